/*
 * Starts the program once through boot.main with the host localhost and finds the SstpFrame it
 * opened, then works its buttons and menu on the Swing event thread while an SstpServerStub
 * records each request. The frame is shared by all tests, so sender text and option check boxes
 * set in one test stay set for the later tests. Each test gets its own server on
 * SstpWrapper.DEFAULT_PORT.
 */
package jp.dralefen.sstp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import jp.common.JpDetailBean;
import stub.SstpServerStub;

/**
 * boot から起動したウィンドウと, その Jp コマンドのテストです (Xvfb の下で実行します).
 * ウィンドウは localhost の 9801 番ポートに接続するので, SSTP サーバのスタンドインをそこで動かします.
 */
public class SstpWrapperTest {

    static SstpFrame frame;

    SstpServerStub stub;

    Thread server;

    @BeforeClass
    public static void start() {
        boot.main(new String[] {"localhost"});
        // If more than one SstpFrame is open, the last one listed is kept.
        for (Frame f : Frame.getFrames()) {
            if (f instanceof SstpFrame) frame = (SstpFrame) f;
        }
    }

    @Before
    public void startServer() throws Exception {
        stub = new SstpServerStub(SstpWrapper.DEFAULT_PORT, "ゴースト");
        server = new Thread(stub);
        server.start();
    }

    /** 待ち受けのスレッドが終わるまで待ち, ポートを次のテストのために空けます. */
    @After
    public void stopServer() throws Exception {
        stub.close();
        server.join();
    }

    static void click(final JButton button) throws Exception {
        // invokeAndWait returns only after doClick has finished on the event thread, so the
        // listener's work in that call is done before the assertions read lastRequest or the
        // fields.
        SwingUtilities.invokeAndWait(button::doClick);
    }

    @Test
    public void bootOpensWindowForHostInArguments() {
        assertNotNull(frame);
        assertTrue(frame.isVisible());
        assertEquals("SSTP WRAPPER(localhost)", frame.getTitle());
    }

    @Test
    public void versionMenuShowsUnitProperties() throws Exception {
        // invokeLater is used because the message dialog is modal; invokeAndWait would block until
        // someone closed it, so the loop below polls for the dialog instead.
        SwingUtilities.invokeLater(() -> frame.getJMenuBar().getMenu(0).getItem(0).doClick());
        JDialog dialog = null;
        // The loop checks up to 100 times, 50 ms apart, which gives the dialog about 5 seconds to
        // appear.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) dialog = (JDialog) w;
            }
        }
        assertNotNull(dialog);
        // The JOptionPane is the first component of the dialog's content pane, and its message is
        // the text that viewVersion built.
        String message = (String) ((JOptionPane) dialog.getContentPane().getComponent(0)).getMessage();
        SwingUtilities.invokeAndWait(dialog::dispose);
        assertEquals("UnitName: SSTP WRAPPER\nversion: 0.1.0\ncreator: サンプル作者\nsince: 2009.01.16", message);
    }

    @Test
    public void jpCommandPassesQuotedTextAndBooleansToUnit() {
        // The doubled ';' makes an empty statement, which the STATEMENT pattern skips; the comma,
        // ';', the parentheses and the newline stay inside the quoted argument, and true,false
        // become Boolean arguments matched to boolean parameters by accepts.
        JpDetailBean.JpCommandRunning("jp.SstpWrapper.setSender('送る人');;jp.SstpWrapper.send('\\0a, b;(c)\n\\e',true,false);");
        assertEquals("SEND SSTP/1.1\r\nSender: 送る人\r\nScript: \\0a, b;(c)\n\\e\r\nOption: nodescript\r\nCharset: SJIS\r\n\r\n",
                stub.lastRequest);
    }

    @Test
    public void sendButtonSendsScriptWithOptionsAndSender() throws Exception {
        frame.msginput.setText("\\0\\s[0]こんにちは、世界。\\e");
        frame.nodescript.setState(true);
        frame.notranslate.setState(true);
        frame.sender.setText("テスト送信者");
        click(frame.send);
        assertEquals("SEND SSTP/1.1\r\nSender: テスト送信者\r\nScript: \\0\\s[0]こんにちは、世界。\\e\r\n"
                + "Option: nodescript,notranslate\r\nCharset: SJIS\r\n\r\n", stub.lastRequest);
        assertEquals("", frame.status.getText());
        // Single quotes in the script must reach the server unchanged.
        frame.msginput.setText("\\0It's 'fine'.\\e");
        click(frame.send);
        assertEquals("SEND SSTP/1.1\r\nSender: テスト送信者\r\nScript: \\0It's 'fine'.\\e\r\n"
                + "Option: nodescript,notranslate\r\nCharset: SJIS\r\n\r\n", stub.lastRequest);
    }

    @Test
    public void sendButtonSendsNoEmptyScriptAndShowsError() throws Exception {
        frame.msginput.setText("");
        click(frame.send);
        // The stub is new for this test, so null shows that the empty script sent no request at
        // all.
        assertNull(stub.lastRequest);
        // Once the server is closed, the second send cannot connect, and the status label must
        // show the exception's message.
        stub.close();
        frame.msginput.setText("\\0a\\e");
        click(frame.send);
        assertEquals("Connection refused", frame.status.getText());
    }

    @Test
    public void execButtonShowsGhostNameAndEmptySenderKeepsTheLast() throws Exception {
        frame.sender.setText("一人目");
        click(frame.execute);
        frame.sender.setText("");
        // Clearing the result first proves that the second click, the one with an empty sender,
        // wrote the ghost name.
        frame.execresult.setText("");
        click(frame.execute);
        assertEquals("ゴースト", frame.execresult.getText());
        // The request still carries the first sender, and the command goes out in lower case.
        assertTrue(stub.lastRequest.startsWith("EXECUTE SSTP/1.0\r\nSender: 一人目\r\nCommand: getname\r\n"));
    }

    @Test
    public void clearButtonEmptiesScript() throws Exception {
        frame.msginput.setText("abc");
        click(frame.clear);
        assertEquals("", frame.msginput.getText());
    }
}
