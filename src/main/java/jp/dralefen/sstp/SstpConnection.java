/*
 * Sends SSTP requests over a new socket for each call and returns the response body as text. Each
 * public send, execute, cookie, version or communicate method builds the header lines for one
 * request type and passes them, with a request line, to request. request opens the socket, wraps
 * it in a reader and writer in the chosen charset, and hands them to requestMain. requestMain adds
 * the Sender and Charset headers, writes the request, checks the status code and collects the
 * remaining lines. The sender, stream charset and Charset header name are shared state, set by the
 * constructors, setSender and setEncode, and read on every request.
 */
package jp.dralefen.sstp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import jp.common.socket.JpSocket;

public class SstpConnection {

    /**
     * 接続先のアドレスです.
     */
    private InetAddress addr;

    /**
     * 接続先のポートです.
     */
    private int port;

    /**
     * サーバーに通知する送信者情報です.
     */
    String sender = null;

    /**
     * サーバーとの通信で使用するエンコーディング名です.
     */
    String encoding = null;

    /**
     * サーバに通知するエンコード名です.
     */
    String encodingSstp = null;

    /**
     * 新しい {@link SstpConnection} を構築します.
     *
     * <p>接続先は localhost:9801 です.</p>
     *
     * @throws UnknownHostException ホスト名を解決 (resolve) できない場合に投げられます
     */
    public SstpConnection() throws UnknownHostException {
        this(SstpWrapper.LOCAL_HOST, SstpWrapper.DEFAULT_PORT);
    }

    /**
     * 新しい {@link SstpConnection} を構築します.
     *
     * @param addr 接続先アドレスの {@link InetAddress}
     * @param port 接続先ポート
     */
    public SstpConnection(InetAddress addr, int port) {
        this.addr = addr;
        this.port = port;

        // The Java charset used for the streams and the name sent in the Charset header start out
        // equal; setEncode can later make them differ, e.g. JIS becomes ISO-2022-JP for the
        // streams while the header keeps JIS.
        encoding = "SJIS";
        encodingSstp = encoding;
        setSender(SstpWrapper.DEFAULT_SENDER);
    }

    /**
     * 新しい {@link SstpConnection} を構築します.
     *
     * @param host 接続先ホスト
     * @param port 接続先ポート
     * @throws UnknownHostException ホスト名を解決 (resolve) できない場合に投げられます
     */
    public SstpConnection(String host, int port) throws UnknownHostException {
        this(InetAddress.getByName(host), port);
    }

    /**
     * 新しい {@link SstpConnection} を構築します.
     *
     * @param addr 接続先アドレスの {@link InetAddress}
     */
    public SstpConnection(InetAddress addr) {
        this(addr, SstpWrapper.DEFAULT_PORT);
    }

    /**
     * 新しい {@link SstpConnection} を構築します.
     *
     * @param host 接続先ホスト
     * @throws UnknownHostException ホスト名を解決 (resolve) できない場合に投げられます
     */
    public SstpConnection(String host) throws UnknownHostException {
        this(host, SstpWrapper.DEFAULT_PORT);
    }

    /**
     * サーバに通知する送信者情報を設定します.<br>
     *
     * @param name 送信者情報
     */
    public void setSender(String name) {
        this.sender = name;
    }

    /**
     * 送信者情報を獲得します.
     *
     * @return 送信者情報
     */
    public String getSender() {
        return this.sender;
    }

    /**
     * エンコードを設定する.
     *
     * <p>エンコード文字を UCS-2 から変換する際に使用します.</p>
     *
     * <p>エンコードには SJIS, JIS, EUC, UTF-8 のうちのどれか 1 つを選択できます.</p>
     *
     * <p>エンコードのデフォルト値は SJIS です.</p>
     *
     * @param newEncode エンコード
     * @throws UnsupportedEncodingException 未サポートのエンコードを利用しようとした場合に投げられます
     */
    public void setEncode(String newEncode) throws UnsupportedEncodingException {
        // Maps each accepted SSTP charset name to the Java charset name for the streams; matching
        // is exact and case-sensitive, so sjis or null throws and leaves both fields unchanged.
        if ("SJIS".equals(newEncode)) encoding  = "SJIS";
        else if ("JIS".equals(newEncode)) encoding = "ISO-2022-JP";
        else if ("EUC".equals(newEncode)) encoding = "EUC_JP";
        else if ("UTF-8".equals(newEncode)) encoding = "UTF-8";
        else throw new UnsupportedEncodingException("unsupported by sstp");
        
        // Reached only after a match, so the header name is always one of SJIS, JIS, EUC or UTF-8.
        encodingSstp = newEncode;
    }

    /**
     * SSTPリクエスト.
     *
     * @param request 使用するSSTPのバージョン
     * @param msg リクエストの本体となる文字列(ヘッダ等)
     * @return サーバから返ってきたレスポンスの内容(ヘッダ等)
     * @throws IOException I/O エラーが発生した場合に投げられます
     */
    public String request(final String request, final String msg) throws IOException {
        JpSocket sock = null;
        OutputStreamWriter osw = null;
        InputStreamReader isr = null;
        PrintWriter pw = null;
        BufferedReader br = null;
        String result = null;

        try {
            // A new socket is opened for every request and closed in finally, so no connection is
            // reused between calls.
            sock = new JpSocket(addr, port);
            osw = new OutputStreamWriter(sock.getOutputStream(), encoding);
            isr = new InputStreamReader(sock.getInputStream(), encoding);
            pw = new PrintWriter(osw);
            br = new BufferedReader(isr);

            result = requestMain(request, msg, pw, br);
        } catch (UnsupportedEncodingException e) {
            // Raised when the stream charset cannot be used; it is rethrown as a plain IOException
            // that names the Java charset.
            throw new IOException("can't use " + encoding + " encoding....");
        } catch (IOException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } finally {
            // The wrappers are closed before the socket, and each is checked for null because a
            // failure early in the try block can leave later ones unset.
            if (pw != null) pw.close();
            if (br != null) br.close();
            if (osw != null) osw.close();
            if (isr != null) isr.close();
            if (sock != null) sock.close();
        }

        return result;
    }

    /**
     * Synchronized on this connection, so threads sharing one instance run their exchanges one
     * after another, and the shared sender and Charset name are read inside the lock.
     */
    private synchronized String requestMain(final String request, final String msg, PrintWriter pw , BufferedReader br) throws IOException {
        int len;

        // Builds the request in this order: the request line, the Sender header, the caller's
        // header lines, the Charset header, then an empty line that ends the request.
        StringBuffer send = new StringBuffer(request);
        send.append("\r\n");
        send.append("Sender: ");
        send.append(sender);
        send.append("\r\n");
        send.append(msg);

        // Makes the caller's text end in CRLF before Charset is added: "Script: x" gets one
        // appended, "Script: x\r\n" does not, and text shorter than two characters always gets
        // one.
        len = msg.length();
        if (len < 2) {
            send.append("\r\n");
        } else {
            if (!(msg.substring(len - 2, len).equals("\r\n"))) {
                send.append("\r\n");
            }
        }
        send.append("Charset: ");
        send.append(encodingSstp);
        send.append("\r\n");
        send.append("\r\n");

        String strSendWord = send.toString();

        // WindowsOS対策用コード
        String strOs = System.getProperty("os.name");
        // When os.name contains Windows, six symbols are swapped for other code points before the
        // text is encoded; on other systems the text is sent unchanged.
        if (strOs.indexOf("Windows") != -1) {
            strSendWord = strSendWord.replaceAll("～", "〜");
            strSendWord = strSendWord.replaceAll("－", "−");
            strSendWord = strSendWord.replaceAll("∥", "‖");
            strSendWord = strSendWord.replaceAll("￠", "¢");
            strSendWord = strSendWord.replaceAll("￡", "£");
            strSendWord = strSendWord.replaceAll("￢", "¬");
        }

        pw.print(strSendWord);
        // The flush is needed because PrintWriter buffers the request, and the reply is read
        // before the writer is closed.
        pw.flush();

        //status line
        String status = br.readLine();
        int code = 0;
        
        if (status != null) {
            // The status line is split on whitespace and the second token is taken as the code,
            // e.g. "SSTP/1.4 200 OK" gives 200.
            StringTokenizer token = new StringTokenizer(status);
            try {
                token.nextToken();
                code = Integer.parseInt(token.nextToken());
            }
            catch (NumberFormatException | NoSuchElementException e) {
            }
        }
        // A missing line, a missing second token or a non-numeric code each leave code at 0 and
        // end in SstpException with status 0; any code other than 200 throws with the whole status
        // line as the message.
        if (status == null || code == 0) {
            throw new SstpException(0, "ステータスが取得できませんでした。");
        }
        if (code != 200) throw new SstpException(code, status);

        StringBuffer result = new StringBuffer();
        String temp = null;

        // Reads the remaining lines until the server closes the stream, putting the platform line
        // separator between lines.
        while((temp = br.readLine()) != null) {
            if(result.length() > 0) result.append(System.getProperty("line.separator"));
            result.append(temp);
        }

        len = result.length();
        if (len >= 2) {
            if (result.substring(len - 2, len).equals("\r\n")) {
                result.delete(len - 2, len);
            }
        }

        return result.toString();
    }
/**
 * スクリプトを送信する(SSTP/1.1)。
 * @param sakuraScript   （SakuraScriptな）台詞
 * @throws IOException   例外
 */
public void send(final String sakuraScript) throws IOException {
    send(sakuraScript, false, false);
}

/**
 * スクリプトを送信する(SSTP/1.1)。
 * @param sakuraScript   （SakuraScriptな）台詞
 * @param optionNodescript     nodescript オプションを付けるか
 * @param optionNotranslate    notranslate オプションを付けるか
 * @throws IOException   例外
 */
public void send(final String sakuraScript, final boolean optionNodescript, final boolean optionNotranslate) throws IOException {
    // Builds a Script header and adds one Option line naming nodescript, notranslate or both
    // joined by a comma; with both flags false no Option line is sent, and the response body is
    // discarded.
    StringBuffer msg = new StringBuffer();
    msg.append("Script: ");
    msg.append(sakuraScript);

    if (optionNodescript && optionNotranslate) {
        msg.append("\r\n");
        msg.append("Option: nodescript,notranslate");
    } else if(optionNodescript) {
        msg.append("\r\n");
        msg.append("Option: nodescript");
    } else if (optionNotranslate) {
        msg.append("\r\n");
        msg.append("Option: notranslate");
    }
    request("SEND SSTP/1.1", msg.toString());
}

/**
 * スクリプトを送信する(SSTP/1.2)。
 * @param script   （SakuraScriptな）台詞
 * @param entry    SHIORIに伝える情報（または何か）
 * @return   結果
 * @throws IOException   例外
 */
public String sendEntry(final String script, final String[] entry) throws IOException  {
    StringBuffer msg = new StringBuffer();
    msg.append("Script: ");
    msg.append(script);

    // A null entry array sends only the Script line; otherwise each element becomes its own Entry
    // line, e.g. {"a","b"} adds Entry: a and Entry: b.
    if(entry != null) {
        for (int i = 0; i < entry.length; i++) {
            msg.append("\r\n");
            msg.append("Entry: ");
            msg.append(entry[i]);
        }
    }
    return request("SEND SSTP/1.2", msg.toString());
}

/**
 * ゴースト毎のスクリプトを送信する(SSTP/1.4)。
 * @param gscript   ゴースト毎の送信内容
 * @return   結果
 * @throws IOException   例外
 */
public String send(final GhostScript[] gscript) throws IOException {
    StringBuffer msg = new StringBuffer();

    // Each element adds an IfGhost line with the two names joined by a comma, then a Script line
    // and its Entry lines, and blocks are separated by CRLF; a null array or null element throws
    // NullPointerException.
    for (int i = 0; i < gscript.length; i++) {
        if(i > 0) msg.append("\r\n");

        msg.append("IfGhost: ");
        msg.append(gscript[i].ghostNameMainBody);
        msg.append(",");
        msg.append(gscript[i].ghostNameUnyu);
        msg.append("\r\n");
        msg.append("Script: ");
        msg.append(gscript[i].sakuraScript);

        if(gscript[i].entry != null) {
            for (int n = 0; n < gscript[i].entry.length; n++) {
                msg.append("\r\n");
                msg.append("Entry: ");
                msg.append(gscript[i].entry[n]);
            }
        }
    }
    return request("SEND SSTP/1.4", msg.toString());
}

/**
 * SSPのコマンドを実行する
 * @param command   コマンド
 * @return   結果
 * @throws IOException   例外
 */
public String execute(final String command) throws IOException {
    // Sends the command as a single Command header and returns the body lines of the reply.
    return request("EXECUTE SSTP/1.0", "Command: " + command);
}

/**
 * Cookieに値を設定する
 * @param entry   名前
 * @param value   値
 * @throws IOException   例外
 */
public void setCookie(final String entry, final String value) throws IOException {
    // The request is EXECUTE with Command: SetCookie[entry,value]; commas or brackets inside entry
    // or value are inserted as they are.
    StringBuffer msg = new StringBuffer();
    msg.append("Command: ");
    msg.append("SetCookie[");
    msg.append(entry);
    msg.append(",");
    msg.append(value);
    msg.append("]");

    request("EXECUTE SSTP/1.1", msg.toString());
}

/**
 * Cookieから情報を獲得する
 * @param entry   名前
 * @return   値
 * @throws IOException   例外
 */
public String getCookie(final String entry) throws IOException {
    // Returns the body of the GetCookie[entry] reply as text, which may be empty.
    StringBuffer msg = new StringBuffer();
    msg.append("Command: ");
    msg.append("GetCookie[");
    msg.append(entry);
    msg.append("]");

    return request("EXECUTE SSTP/1.1", msg.toString());
}

/**
 * SSPのバージョンを獲得する
 * @return   値
 * @throws IOException   例外
 */
public String getVersion() throws IOException {
    return request("EXECUTE SSTP/1.2", "Command: GetVersion");
}

/**
 * 文章を送る
 * @param sentence   文章
 * @return   結果（空の場合は null）
 * @throws IOException   例外
 */
public String communicate(final String sentence) throws IOException {
    // An empty response body is turned into null, so callers get null rather than an empty string.
    String result = request("COMMUNICATE SSTP/1.1", "Sentence: " + sentence);
    return result.length() > 0 ? result : null;
}

/**
 * 文章を送る
 * @param sentence   文章
 * @param port   通知するポート
 * @return   結果（空の場合は null）
 * @throws IOException   例外
 */
public String communicate(final String sentence, final int port) throws IOException {
    // Unlike the one-argument form, this text already ends in CRLF, so requestMain adds none
    // before Charset; port is only the number sent in the Port header, not the one connected to.
    StringBuffer msg = new StringBuffer();
    msg.append("Port: ");
    msg.append(Integer.toString(port));
    msg.append("\r\n");
    msg.append("Sentence: ");
    msg.append(sentence);
    msg.append("\r\n");

    String result = request("COMMUNICATE SSTP/1.2", msg.toString());
    return result.length() > 0 ? result : null;
}
}
