package jp.common.socket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Jp のユニットが使用するソケットです.
 *
 */
public class JpSocket extends Socket {

    /**
     * 指定したアドレスとポートに接続する新しい {@link JpSocket} を作成します.
     *
     * @param address 接続先アドレス
     * @param port 接続先ポート
     * @throws IOException 接続に失敗した場合に投げられます
     */
    public JpSocket(final InetAddress address, final int port) throws IOException {
        // The connection is made here, so an unreachable address fails at construction.
        super(address, port);
    }
}
