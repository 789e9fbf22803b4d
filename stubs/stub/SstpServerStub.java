/*
 * SSTP サーバのスタンドイン (stand-in) です. 本物の SSTP サーバ (Windows で動くデスクトップマスコット) の
 * 代わりに 127.0.0.1 で待ち受け, 送られてきたリクエストから応答を作ります. 試用とテストのためのもので,
 * 本体のコードではありません.
 *
 *   java -cp target/classes stub.SstpServerStub [port] [ghost name]    (port 9801, ghost ゴースト が既定)
 */
package stub;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 1 接続につき 1 リクエストを読み, 応答して接続を閉じる SSTP サーバのスタンドインです.
 */
public class SstpServerStub implements Runnable, Closeable {

    /** このスタンドインのバージョンです. */
    static final String VERSION = "SstpServerStub 1.0";

    /** SSTP の Charset 名に対応する Java の文字セット名です. */
    static final Map<String, String> CHARSETS = Map.of("SJIS", "Shift_JIS", "JIS", "ISO-2022-JP", "EUC", "EUC-JP",
            "UTF-8", "UTF-8");

    /** Charset ヘッダです. */
    static final Pattern CHARSET = Pattern.compile("\r\nCharset: *(\\S+)");

    private final ServerSocket server;

    /** このサーバのゴースト名です. */
    private final String ghost;

    /** SetCookie で設定された値です. */
    private final Map<String, String> cookies = new HashMap<>();

    /** 最後に受け取ったリクエストです (Charset でデコード済み). */
    public volatile String lastRequest;

    public SstpServerStub(final int port, final String ghost) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.ghost = ghost;
    }

    public static void main(final String[] args) throws IOException {
        SstpServerStub stub = new SstpServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 9801,
                args.length > 1 ? args[1] : "ゴースト");
        System.out.println("SSTP server stand-in on 127.0.0.1:" + stub.getPort() + ", ghost " + stub.ghost);
        stub.run();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /**
     * 閉じられるまでリクエストに応えます.
     */
    public void run() {
        while (!server.isClosed()) {
            try (Socket sock = server.accept()) {
                sock.setSoTimeout(5000);
                answer(sock);
            } catch (IOException e) {
                if (!server.isClosed()) System.out.println("! " + e);
            }
        }
    }

    public void close() throws IOException {
        server.close();
    }

    /**
     * 空行までを読み, Charset でデコードして, 同じ Charset で応答します.
     */
    private void answer(final Socket sock) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        InputStream in = sock.getInputStream();
        int last = 0;
        int b;
        while (last != 0x0D0A0D0A && (b = in.read()) >= 0) {
            head.write(b);
            last = (last << 8) | b;
        }
        Matcher charsetHeader = CHARSET.matcher(head.toString(StandardCharsets.ISO_8859_1));
        String charset = charsetHeader.find() ? CHARSETS.get(charsetHeader.group(1)) : null;
        String request = head.toString(charset != null ? charset : "ISO-8859-1");
        lastRequest = request;
        System.out.println("> " + request.trim().replace("\r\n", "\n> "));

        String reply = "400 Bad Request";
        if (charset != null) {
            try {
                reply = reply(request.split("\r\n"));
            } catch (RuntimeException e) {
                reply = "400 Bad Request";
            }
        }
        System.out.println("< " + reply.replace("\n", "\n< "));
        Writer out = new OutputStreamWriter(sock.getOutputStream(), charset != null ? charset : "ISO-8859-1");
        out.write("SSTP/1.4 " + reply.replace("\n", "\r\n") + "\r\n");
        out.flush();
    }

    /**
     * リクエストの行から応答 (ステータスと, 続く行) を作ります.
     */
    private String reply(final String[] lines) {
        String method = lines[0].split(" ")[0];
        if ("SEND".equals(method)) {
            // A SEND below version 1.4 only gets 200 OK here and no script is played, whereas an
            // SSTP server also plays the script of such a request.
            if (!lines[0].endsWith("/1.4")) return "200 OK";
            // 自分のゴースト名を含む最初の IfGhost ブロックを再生する
            String played = "";
            boolean mine = false;
            for (String line : lines) {
                if (line.startsWith("IfGhost: ")) {
                    mine = played.isEmpty() && Arrays.asList(value(line).split(",")).contains(ghost);
                    if (mine) played = value(line);
                } else if (mine && line.startsWith("Script: ")) {
                    System.out.println("* plays " + value(line));
                }
            }
            return ok(played);
        }
        if ("EXECUTE".equals(method)) {
            String command = header(lines, "Command");
            int open = command.indexOf('[');
            String[] args = open < 0 ? new String[0]
                    : command.substring(open + 1, command.lastIndexOf(']')).split(",", 2);
            switch ((open < 0 ? command : command.substring(0, open)).toLowerCase()) {
            case "getname":
                return ok(ghost);
            case "getversion":
                return ok(VERSION);
            case "setcookie":
                cookies.put(args[0], args[1]);
                return ok("");
            case "getcookie":
                return ok(cookies.getOrDefault(args[0], ""));
            default:
                // This stub knows only GetName, GetVersion, SetCookie and GetCookie and answers
                // 501 to anything else, whereas the SSTP protocol defines further EXECUTE
                // commands.
                return "501 Not Implemented";
            }
        }
        if ("COMMUNICATE".equals(method)) {
            String sentence = header(lines, "Sentence");
            return ok(sentence.isEmpty() ? "" : ghost + "「" + sentence + "、ですか。」");
        }
        return "400 Bad Request";
    }

    private static String ok(final String body) {
        return body.isEmpty() ? "200 OK" : "200 OK\n" + body;
    }

    private static String value(final String line) {
        return line.substring(line.indexOf(':') + 1).trim();
    }

    private static String header(final String[] lines, final String name) {
        for (String line : lines) {
            if (line.startsWith(name + ":")) return value(line);
        }
        throw new IllegalArgumentException("no " + name);
    }
}
