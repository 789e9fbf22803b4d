package jp.common;

import java.util.ServiceLoader;

import javax.swing.JOptionPane;

/**
 * Jp のユニットを起動するクラスです.<br>
 * このクラスのインスタンスは, Jp パス common のユニットとして Jp コマンドに応えます.
 *
 */
public class Simplex {

    /**
     * 自分を Jp パス common に登録し, META-INF/services/jp.common.UnitBaseCtrl に登録されたユニットを
     * 起動します.<br>
     * 各ユニットには Jp パス (クラスの単純名) を MyJpPath に, 起動時の引数を boot.args に格納し,
     * doAction を呼びます.
     *
     * @param common Jp パス common のユニット
     * @param args 起動時の引数
     */
    public static void main(final Simplex common, final String[] args) {
        // Simplex registers itself before any unit starts, so jp.common commands work inside a
        // unit's doAction.
        JpDetailBean.getUnitDetail(common).setString("MyJpPath", "common");
        for (UnitBaseCtrl unit : ServiceLoader.load(UnitBaseCtrl.class)) {
            JpDetailBean detail = JpDetailBean.getUnitDetail(unit);
            // The simple class name is the path, so units with the same simple name in different
            // packages collide in getDetail.
            detail.setString("MyJpPath", unit.getClass().getSimpleName());
            // Both set calls notify UnitInterfaceListener before doAction runs. doAction runs on
            // this thread, so a blocking unit delays every unit loaded after it.
            detail.set("boot.args", args);
            unit.doAction();
        }
    }

    /**
     * ユニットのバージョン情報 (UnitName, version, creator, since) を表示します.
     *
     * @param strJpPath ユニットの Jp パス (jp.SstpWrapper など)
     */
    public void viewVersion(final String strJpPath) {
        // A leading "jp." is dropped, so "jp.SstpWrapper" and "SstpWrapper" find the same unit.
        JpDetailBean detail = JpDetailBean.getDetail(strJpPath.replaceFirst("^jp\\.", ""));
        if (detail == null) {
            System.err.println("Jp ユニットがありません: " + strJpPath);
            return;
        }
        JOptionPane.showMessageDialog(null,
                "UnitName: " + detail.getString("UnitName")
                + "\nversion: " + detail.getString("version")
                + "\ncreator: " + detail.getString("creator")
                + "\nsince: " + detail.getString("since"),
                "バージョン", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * プロパティを格納します. キーが SystemExit の場合はプログラムを終了します.
     *
     * @param key キー
     * @param value 値
     */
    public void setString(final String key, final String value) {
        JpDetailBean.getUnitDetail(this).setString(key, value);
        if ("SystemExit".equals(key)) {
            // The value is stored before exiting. Simplex is not a UnitBaseCtrl, so no listener
            // hears of it.
            System.exit(0);
        }
    }
}
