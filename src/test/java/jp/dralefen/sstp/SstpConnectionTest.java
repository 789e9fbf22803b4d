/*
 * Runs SstpConnection against an SstpServerStub and checks two things: the stub's lastRequest, the
 * decoded text of the last request it read, against the exact request each call is expected to
 * write, and the values each call returns against the stub's replies. For every test, startServer
 * gives a new server on a free loopback port and a new connection to it, and stopServer closes
 * that server again. The last test uses a bare ServerSocket instead, which writes a broken status
 * line so that the connection's status-0 error can be checked.
 */
package jp.dralefen.sstp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stub.SstpServerStub;

/**
 * {@link SstpConnection} を SSTP サーバのスタンドインに対して使うテストです.
 */
public class SstpConnectionTest {

    SstpServerStub stub;

    SstpConnection sstp;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which getPort then reads back; "ゴースト" is the
        // name the stub returns for GetName and looks for in IfGhost lists.
        stub = new SstpServerStub(0, "ゴースト");
        // The socket is already bound in the constructor, so the connection below is queued even
        // if this thread has not reached accept yet.
        new Thread(stub).start();
        sstp = new SstpConnection("127.0.0.1", stub.getPort());
    }

    @After
    public void stopServer() throws IOException {
        // Closing the socket makes the pending accept throw; run then sees isClosed and ends
        // without printing anything.
        stub.close();
    }

    @Test
    public void sendPutsOptionsOnOneHeader() throws IOException {
        sstp.send("\\0a\\e");
        // With no options there must be no Option header at all, and the sender defaults to "SSTP
        // WRAPPER" and the charset to SJIS.
        assertEquals("SEND SSTP/1.1\r\nSender: SSTP WRAPPER\r\nScript: \\0a\\e\r\nCharset: SJIS\r\n\r\n", stub.lastRequest);
        // Both flags together must produce one Option header with the two names joined by a comma,
        // not two headers.
        sstp.send("\\0a\\e", true, true);
        assertTrue(stub.lastRequest.contains("\r\nScript: \\0a\\e\r\nOption: nodescript,notranslate\r\nCharset"));
        sstp.send("\\0a\\e", true, false);
        assertTrue(stub.lastRequest.contains("\r\nOption: nodescript\r\n"));
        sstp.send("\\0a\\e", false, true);
        assertTrue(stub.lastRequest.contains("\r\nOption: notranslate\r\n"));
    }

    @Test
    public void sendEntrySendsOneHeaderPerEntry() throws IOException {
        sstp.sendEntry("\\0a\\e", new String[] {"x", "y"});
        // Each array element gets its own Entry header, in array order, and the request version
        // becomes 1.2.
        assertEquals("SEND SSTP/1.2\r\nSender: SSTP WRAPPER\r\nScript: \\0a\\e\r\nEntry: x\r\nEntry: y\r\nCharset: SJIS\r\n\r\n",
                stub.lastRequest);
    }

    @Test
    public void sendGhostScriptsMadeWithConstructorOrSetters() throws IOException {
        GhostScript mine = new GhostScript();
        mine.setGhostBody("ゴースト");
        mine.setGhostUnyu("うにゅう");
        mine.setSakuraScript("\\0やあ\\e");
        mine.setEntry(new String[] {"e1"});
        // The stub answers with the first IfGhost list that contains its own name, so the block
        // for 他人 is skipped and the reply body is "ゴースト,うにゅう"; the null entry must leave no Entry
        // header after the first Script.
        String reply = sstp.send(new GhostScript[] {new GhostScript("他人", "うにゅう", "\\0違う\\e", null), mine});
        assertEquals("ゴースト,うにゅう", reply);
        assertTrue(stub.lastRequest.startsWith("SEND SSTP/1.4\r\nSender: SSTP WRAPPER\r\nIfGhost: 他人,うにゅう\r\n"
                + "Script: \\0違う\\e\r\nIfGhost: ゴースト,うにゅう\r\nScript: \\0やあ\\e\r\nEntry: e1\r\nCharset"));
    }

    @Test
    public void executeReturnsReply() throws IOException {
        assertEquals("ゴースト", sstp.execute("GetName"));
    }

    @Test
    public void cookieComesBack() throws IOException {
        // The stub keeps cookies in a field, so the value set over one request is read back over
        // the next.
        sstp.setCookie("色", "青");
        assertEquals("青", sstp.getCookie("色"));
    }

    @Test
    public void getVersionReturnsServersVersion() throws IOException {
        assertEquals("SstpServerStub 1.0", sstp.getVersion());
    }

    @Test
    public void communicateReturnsAnswerOrNull() throws IOException {
        // The stub answers COMMUNICATE with the ghost name followed by 「<sentence>、ですか。」.
        assertEquals("ゴースト「晴れ、ですか。」", sstp.communicate("晴れ"));
        assertEquals("ゴースト「雨、ですか。」", sstp.communicate("雨", 9821));
        assertTrue(stub.lastRequest.contains("\r\nPort: 9821\r\nSentence: 雨\r\nCharset"));
        // An empty sentence makes the stub answer a bare "200 OK" without a body line, which must
        // come back as null.
        assertNull(sstp.communicate(""));
    }

    @Test
    public void japaneseCrossesIntactInEachEncoding() throws IOException {
        // The stub decodes each request with the Java charset it maps to the Charset header (SJIS
        // to Shift_JIS, JIS to ISO-2022-JP, EUC to EUC-JP), so the Japanese text only matches if
        // the connection encoded it with that same charset.
        for (String encode : new String[] {"SJIS", "JIS", "EUC", "UTF-8"}) {
            sstp.setEncode(encode);
            sstp.setSender("送信者");
            sstp.send("\\0日本語の台詞\\e");
            assertEquals("SEND SSTP/1.1\r\nSender: 送信者\r\nScript: \\0日本語の台詞\\e\r\nCharset: " + encode + "\r\n\r\n",
                    stub.lastRequest);
            // The value ends with the encoding name, so each pass checks a new cookie rather than
            // one left over from the last pass.
            sstp.setCookie("名前", "漢字かな" + encode);
            assertEquals("漢字かな" + encode, sstp.getCookie("名前"));
        }
    }

    @Test
    public void unsupportedEncodingThrowsAndChangesNothing() throws IOException {
        sstp.setEncode("EUC");
        // The rejected name must leave EUC in place, which the Charset header of the next request
        // shows.
        assertThrows(UnsupportedEncodingException.class, () -> sstp.setEncode("ISO-8859-1"));
        sstp.send("\\0日本\\e");
        assertTrue(stub.lastRequest.endsWith("Script: \\0日本\\e\r\nCharset: EUC\r\n\r\n"));
    }

    @Test
    public void errorStatusThrowsWithStatusAndLine() {
        // Unknown is not one of the stub's four commands, so the stub answers "SSTP/1.4 501 Not
        // Implemented"; the message must be that whole line.
        SstpException e = assertThrows(SstpException.class, () -> sstp.execute("Unknown"));
        assertEquals(501, e.getStatus());
        assertEquals("SSTP/1.4 501 Not Implemented", e.getMessage());
    }

    @Test
    public void missingOrGarbledStatusLineThrowsStatusZero() throws Exception {
        // The replies are, in turn, no reply at all, a status line without a code, and a status
        // line whose code is not a number.
        for (String reply : new String[] {"", "SSTP/1.4\r\n", "SSTP/1.4 OK\r\n"}) {
            try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                new Thread(() -> {
                    try (Socket sock = server.accept()) {
                        sock.getOutputStream().write(reply.getBytes("US-ASCII"));
                        // The server writes its reply first and then reads until the client
                        // closes, so the client can still write its request while this socket
                        // stays open.
                        sock.shutdownOutput();
                        sock.getInputStream().readAllBytes();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }).start();
                SstpConnection conn = new SstpConnection(InetAddress.getLoopbackAddress(), server.getLocalPort());
                assertEquals(0, assertThrows(SstpException.class, conn::getVersion).getStatus());
            }
        }
    }
}
