/*
 * A Swing window that collects a script, two option flags and a sender name. It turns button and
 * menu actions into command strings run through SstpWrapper.JpCommandRunning instead of calling
 * the wrapper's methods directly. After each send or execute, it reads results back from the
 * wrapper's string properties: the Exception property fills the status field and the getname
 * property fills the execution result field. Closing the window runs the wrapper's close command.
 */
package jp.dralefen.sstp;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class SstpFrame extends JFrame  implements WindowListener, ActionListener {

    private static final long serialVersionUID = -3794684864031039217L;

    /** 呼び出し元のユニット */
    SstpWrapper superUnit = null;
    
    JTextArea msginput;
    JTextField execresult;
    JTextField status;
    JTextField sender;
    JCheckBoxMenuItem nodescript;
    JCheckBoxMenuItem notranslate;
    JButton send;
    JButton execute;
    JButton clear;
    
    public SstpFrame(final SstpWrapper tmpUnit) {
        super();

        JMenuBar menuBar = new JMenuBar();
        JMenu menuSystem = new JMenu("メニュー");

        JMenuItem itemVersion = new JMenuItem("バージョン");
        itemVersion.addActionListener(this);
        // Menu items carry a full command string from getJpCommand as their action command, which
        // actionPerformed recognizes by its jp. text and runs as it is.
        itemVersion.setActionCommand(getJpCommand("version"));
        itemVersion.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.ALT_MASK));
        menuSystem.add(itemVersion);
        menuSystem.addSeparator();

        JMenuItem itemQuit = new JMenuItem("終了する");
        itemQuit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, KeyEvent.CTRL_MASK));
        itemQuit.addActionListener(this);
        itemQuit.setActionCommand(getJpCommand("close"));
        menuSystem.add(itemQuit);

        menuBar.add(menuSystem);
        this.setJMenuBar(menuBar);

        superUnit = tmpUnit;

        // getImage returns null when sstp.png cannot be found next to this class.
        this.setIconImage(getImage("sstp.png"));

        JPanel pnlBase = new JPanel();
        pnlBase.setLayout(new BorderLayout());

        // The size is fixed at 400 by 300, and passing null to setLocationRelativeTo centres the
        // window on the screen.
        this.setSize(400, 300);
        this.setResizable(false);
        this.setLocationRelativeTo(null);
        this.addWindowListener(this);


        JPanel pnlUpper = new JPanel();
        pnlUpper.setLayout(new GridLayout(1, 3));

        JPanel pnlFirst = new JPanel();
        pnlFirst.setLayout(new GridLayout(1, 3));
        JLabel lblCaption = new JLabel("さくらスクリプト入力");
        pnlFirst.add(lblCaption);
        // The option flags are check-box menu items placed in a panel rather than a menu;
        // actionPerformed passes their getState values to send.
        nodescript = new JCheckBoxMenuItem("nodescript");
        notranslate = new JCheckBoxMenuItem("notranslate");
        pnlFirst.add(nodescript);
        pnlFirst.add(notranslate);
        pnlUpper.add(pnlFirst);

        pnlBase.add(pnlUpper,BorderLayout.NORTH);

        msginput = new JTextArea("",40,10);

        msginput.setLineWrap(true);
        pnlBase.add(msginput,BorderLayout.CENTER);

        JPanel pnlUnder = new JPanel();
        pnlUnder.setLayout(new GridLayout(4, 1));

        JPanel pnlButton = new JPanel();
        pnlButton.setLayout(new GridLayout(1, 3));

        send = new JButton("SEND");
        execute = new JButton("EXEC(getname)");
        clear = new JButton("clear");

        send.addActionListener(this);
        execute.addActionListener(this);
        clear.addActionListener(this);

        pnlButton.add(send);
        pnlButton.add(execute);
        pnlButton.add(clear);

        pnlUnder.add(pnlButton);


        JPanel pnlExecresult = new JPanel();
        pnlExecresult.setLayout(new GridLayout(1, 2));

        JLabel lblResult = new JLabel("EXEC結果");
        pnlExecresult.add(lblResult);

        execresult = new JTextField();
        // The result and status fields are disabled, so they only show values written by
        // actionPerformed.
        execresult.setEnabled(false);
        pnlExecresult.add(execresult);

        pnlUnder.add(pnlExecresult);

        JPanel pnlSender = new JPanel();
        pnlSender.setLayout(new GridLayout(1, 2));
        lblCaption = new JLabel("Sender:");
        lblCaption.setLocation(54, 180);
        lblCaption.setSize(50, 16);
        pnlSender.add(lblCaption);

        sender = new JTextField(SstpWrapper.DEFAULT_SENDER);
        sender.setSize(200, 24);
        sender.setLocation(104, 176);
        pnlSender.add(sender);
        pnlUnder.add(pnlSender);



        JPanel pnlStatus = new JPanel();
        pnlStatus.setLayout(new GridLayout(1, 2));

        lblCaption = new JLabel("Status:");
        lblCaption.setLocation(54, 206);
        lblCaption.setSize(50, 16);
        pnlStatus.add(lblCaption);

        status = new JTextField();
        status.setEnabled(false);
        status.setSize(200, 24);
        status.setLocation(104, 200);
        pnlStatus.add(status);

        pnlUnder.add(pnlStatus);

        pnlBase.add(pnlUnder,BorderLayout.SOUTH);

        add(pnlBase);
    }

    public void actionPerformed(final ActionEvent e) {
            String strCommand = e.getActionCommand();
            // Only menu commands contain jp.; buttons use their label as the action command (SEND,
            // EXEC(getname), clear), so they fall through to the checks below, and a semicolon is
            // added to end each menu command.
            if (strCommand.indexOf("jp.") >= 0) {
                SstpWrapper.JpCommandRunning(strCommand + ";");
                return;
            }
            // Clear only empties the input and skips the sender update and the status refresh.
            if (e.getSource() == clear) {
                msginput.setText("");
                return;
            }
            // A non-empty sender field is pushed to the wrapper before each send or execute, with
            // single quotes doubled so the name stays inside the quoted argument, e.g. a'b becomes
            // 'a''b'.
            if (!"".equals(sender.getText()) && (sender.getText() != null)) {
                SstpWrapper.JpCommandRunning("jp.SstpWrapper.setSender('" + sender.getText().replace("'", "''") + "');");
            }

            // The status is emptied before the command runs and filled afterwards from the
            // Exception property, which the wrapper resets at the start of send and execute.
            status.setText("");
            if (e.getSource() == send) {
                // Script text and option flags are embedded in a quoted command string, with quotes in
                // the text doubled and the flags written as true or false.
                SstpWrapper.JpCommandRunning("jp.SstpWrapper.send( '" + msginput.getText().replace("'", "''") + "'"
                + "," + nodescript.getState()
                + "," + notranslate.getState()
                + ");"
                );
            }
            if (e.getSource() == execute) {
                SstpWrapper.JpCommandRunning("jp.SstpWrapper.execute('getname');");
                // On success the wrapper stores each execute reply under the command name, so the
                // getname property holds the reply to this call.
                execresult.setText(superUnit.getString("getname"));
            }
            status.setText(superUnit.getString("Exception"));
    }

    public String getJpCommand(final String strCommand) {
        // Builds a command from the wrapper's stored path, e.g. path a.b with version gives
        // jp.a.b.version(); doAction sets that path before it builds this frame.
        return "jp." + SstpWrapper.getMyJpPath() + "." + strCommand + "();";
    }

    /**
     * Looks the image up relative to this class's package and returns null when it is not found or
     * the lookup throws.
     */
    public Image getImage(final String tmpImagePath) {
        Image retImage = null;

        URL resourceURL = null;
        try {
            resourceURL = getClass().getResource(tmpImagePath);
            if (resourceURL == null) {
                return null;
            } else {
                retImage = Toolkit.getDefaultToolkit().getImage(resourceURL);
            }
        } catch (Exception e) {
            retImage = null;
        }
        return retImage;
    }

    public void windowOpened(final WindowEvent e) {
    }

    public void windowClosing(final WindowEvent e) {
        // Closing the window goes through the wrapper's close command rather than disposing the
        // frame here.
        SstpWrapper.JpCommandRunning("jp.SstpWrapper.close();");
    }

    public void windowClosed(final WindowEvent e) {
    }

    public void windowIconified(final WindowEvent e) {
    }

    public void windowDeiconified(final WindowEvent e) {
    }

    public void windowActivated(final WindowEvent e) {
    }

    public void windowDeactivated(final WindowEvent e) {
    }

}
