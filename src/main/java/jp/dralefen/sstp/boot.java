package jp.dralefen.sstp;

import jp.common.Simplex;

/**
 * 起動用のクラスです.
 *
 */
public class boot extends Simplex {

    public static void main(String[] args) {

        // Simplex の main を利用して起動
        boot util = new boot();
        // Simplex's main starts the given unit with the command-line arguments.
        main(util, args);
    }
}
