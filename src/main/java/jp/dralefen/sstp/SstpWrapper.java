/*
 * Runs an SstpConnection inside a unit framework. doAction picks the target host, creates the
 * connection and opens an SstpFrame, and that frame reaches the public methods by running command
 * strings named after them. Results and errors go back as string properties of this unit's detail
 * bean: the Exception property after each send or execute, and one property for each executed
 * command. getSstpConnection creates a default connection when none exists yet.
 */
package jp.dralefen.sstp;

import javax.swing.JFrame;

import jp.common.JpDetailBean;
import jp.common.UnitBaseCtrl;

/**
 * {@link SstpConnection} のウィンドウ付きラッパークラスです.
 *
 */
public class SstpWrapper extends UnitBaseCtrl {
    private static final long serialVersionUID = 6054179439916711795L;
    /** 自分自身を示す接続先ホストです. */
    public static final String LOCAL_HOST = "127.0.0.1";

    /** SSTPのデフォルトのポートです. */
    public static final int DEFAULT_PORT = 9801;

    /** SSTPのデフォルトの送信者情報です. */
    public static final String DEFAULT_SENDER = "SSTP WRAPPER";

    /** このクラスのJPclassPathです */
    public static String MyJpPath = "";

    /** SSTP接続に使用する {@link SstpConnection} です */
    SstpConnection sstp = null;

    /**
     * 新しい {@link SstpWrapper} を構築します.
     */
    public SstpWrapper() {
        setString("UnitName", "SSTP WRAPPER");
        setString("version", "0.1.0");
        setString("creator", "サンプル作者");
        setString("since", "2009.01.16");
    }

    /**
     * 処理内容を定義します.
     */
    public void doAction() {
        String host = LOCAL_HOST;

        // 自分のJpパスを格納
        MyJpPath = JpDetailBean.getUnitDetail(this).getString("MyJpPath");

        // のってきた引数を処理
        if ((JpDetailBean.getUnitDetail(this).get("boot.args") != null) && (JpDetailBean.getUnitDetail(this).get("boot.args") instanceof String[])) {
            String[] args = (String[]) JpDetailBean.getUnitDetail(this).get("boot.args");
            if (args.length > 0) {
                host = args[0];
            }
        }

        try {
            // The port is always 9801; if the host cannot be resolved, the error is only printed,
            // sstp stays null and no window opens.
            sstp = new SstpConnection(host, DEFAULT_PORT);
            JFrame window = new SstpFrame(this);
            window.setTitle("SSTP WRAPPER(" + host + ")");
            window.setVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Listener for UnitBean
     */
    public void UnitInterfaceListener(final String strCngDataKey) {
    }

    /**
     * JpDetailBeanから現在のプロパティを取得.
     */
    protected String getString(final String KeyWord) {
        // Every property read and write goes through the detail bean registered for this unit.
        return JpDetailBean.getUnitDetail(this).getString(KeyWord);
    }

    /**
     * JpDetailBeanに現在のプロパティを格納.
     */
    protected void setString(final String KeyWord, final String Value) {
        JpDetailBean.getUnitDetail(this).setString(KeyWord, Value);
    }

    /**
     * 自分のJpPathを獲得する
     * @return   値
     */
    protected static String getMyJpPath() {
        return SstpWrapper.MyJpPath;
    }

    // ↓ここまでは共通の処理↓////////////////////////////////////////////////////////////

    // ↓Jpコマンド用に準備する部分↓




    /**
     * バージョン情報を表示する.
     *
     */
    public void version() {
        String strMyJpPath = "jp." + getString("MyJpPath");
        JpDetailBean.JpCommandRunning("jp.common.viewVersion(" + "'" + strMyJpPath + "');");
    }


    /**
     * サーバに通知する送信者情報を設定します.<br>
     * 存在する場合は上書きされます.
     *
     * @param name 送信者情報
     */
    public void setSender(String name) throws Exception {
        // The name is kept on the shared connection and sent as the Sender header of every later
        // request.
        sstp = getSstpConnection();
        if (sstp == null) return;
        sstp.setSender(name);
    }

    public void send(final String sakuraScript, final boolean optionNoDescript, final boolean optionNoTranslate) throws Exception {
        // An empty script sends nothing and leaves the previous Exception property in place, while
        // a null script throws NullPointerException here.
        if (sakuraScript.length() == 0) return;
        setString("Exception", "");
        try {
            sstp = getSstpConnection();
            if (sstp == null) return;
            sstp.send(sakuraScript, optionNoDescript, optionNoTranslate);
        } catch (Exception ex) {
            // The message is stored before rethrowing so the frame can show it in its status
            // field; it is whatever getMessage returns, which may be null.
            setString("Exception", ex.getMessage());
            throw ex;
        }
    }

    /**
     * SSPのコマンドを実行する
     * @param command   コマンド
     * @return   結果
     * @throws Exception   例外
     */
    public String execute(final String command) throws Exception {
        setString("Exception", "");
        try {
            sstp = getSstpConnection();
            if (sstp == null) return null;
            String retWord = sstp.execute(command);
            // The reply is saved under the command text itself, e.g. execute("getname") stores it
            // as getname, which the frame then reads.
            setString(command, retWord);
            return retWord;
        } catch (Exception ex) {
            ex.printStackTrace();
            setString("Exception", ex.getMessage());
            throw ex;
        }
    }

    /**
     * 新しいインスタンスを構築していなければ, {@link #LOCAL_HOST} の {@link #DEFAULT_PORT} に
     * 接続するための {@link SstpConnection} を構築し, 構築済みなら, このインスタンスを返します.<br>
     *
     * @return 使用する {@link SstpConnection}
     * @throws Exception 構築に失敗した場合に投げられます
     */
    public SstpConnection getSstpConnection() throws Exception {
        if (this.sstp == null) {
            try {
                this.sstp = new SstpConnection(LOCAL_HOST, DEFAULT_PORT);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }
        return this.sstp;
    }

    /**
     * 終了する.
     *
     */
    public void close() {
        // Asks for shutdown by setting the SystemExit property to this unit's name; the connection
        // keeps no socket open between requests, so there is nothing to close here.
        JpCommandRunning("jp.common.setString('SystemExit','SstpWrapper');");
    }

}
