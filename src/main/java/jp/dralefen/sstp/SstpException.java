package jp.dralefen.sstp;

import java.io.IOException;

/**
 * SSTP の各種エラーを表します.
 *
 */
public class SstpException extends IOException {

    /** シリアルバージョンID */
    private static final long serialVersionUID = -4618076562596836694L;

    /** エラーステータスコード */
    private int status = 0;

    /**
     * 新しい {@link SstpException} を作成します.
     */
    public SstpException() {}

    /**
     * 新しい {@link SstpException} を作成します.
     *
     * @param status エラーステータス
     * @param errorString エラーメッセージ
     */
    public SstpException(int status, String errorString) {
        super(errorString);
        this.status = status;
    }

    /**
     * このエラーのエラーステータスを取得します.
     *
     * @return エラーステータス
     */
    public int getStatus() {
        return status;
    }

}
