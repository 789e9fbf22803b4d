package jp.dralefen.sstp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import jp.common.JpDetailBean;

/**
 * boot から起動したウィンドウと, その Jp コマンドのテストです (Xvfb の下で実行します).
 */
public class SstpWrapperTest {

    static SstpFrame frame;

    @BeforeClass
    public static void start() {
        boot.main(new String[0]);
        for (Frame f : Frame.getFrames()) {
            if (f instanceof SstpFrame) frame = (SstpFrame) f;
        }
    }

    @Test
    public void bootOpensWindowForLocalHost() {
        assertNotNull(frame);
        assertTrue(frame.isVisible());
        assertEquals("SSTP WRAPPER(127.0.0.1)", frame.getTitle());
    }

    @Test
    public void versionMenuShowsUnitProperties() throws Exception {
        SwingUtilities.invokeLater(() -> frame.getJMenuBar().getMenu(0).getItem(0).doClick());
        JDialog dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) dialog = (JDialog) w;
            }
        }
        assertNotNull(dialog);
        String message = (String) ((JOptionPane) dialog.getContentPane().getComponent(0)).getMessage();
        SwingUtilities.invokeAndWait(dialog::dispose);
        assertEquals("UnitName: SSTP WRAPPER\nversion: 0.1.0\ncreator: サンプル作者\nsince: 2009.01.16", message);
    }

    @Test
    public void jpCommandPassesQuotedTextAndBooleansToUnit() throws Exception {
        JpDetailBean.JpCommandRunning("jp.SstpWrapper.setSender('\\0a, b;(c)\\e');;jp.SstpWrapper.send('x',true,false);");
        assertEquals("\\0a, b;(c)\\e", frame.superUnit.getSstpConnection().getSender());
        // 送信先のサーバがないので, send が呼ばれたことは Exception プロパティで分かる
        assertTrue(frame.superUnit.getString("Exception").length() > 0);
    }
}
