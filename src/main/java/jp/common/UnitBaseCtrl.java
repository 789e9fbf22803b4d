package jp.common;

import java.io.Serializable;

/**
 * Jp のユニットの基底クラスです.
 *
 * <p>実装クラスは META-INF/services/jp.common.UnitBaseCtrl に登録し, {@link Simplex#main(Simplex, String[])} から起動されます.</p>
 */
public abstract class UnitBaseCtrl implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 処理内容を定義します.
     */
    public abstract void doAction();

    /**
     * {@link JpDetailBean} のプロパティが変更されたときに呼ばれます.
     *
     * @param strCngDataKey 変更されたキー
     */
    public abstract void UnitInterfaceListener(String strCngDataKey);

    /**
     * Jp コマンドを実行します.
     *
     * @param strCommand Jp コマンド
     */
    public static void JpCommandRunning(final String strCommand) {
        // This is static, so a unit can address any registered unit, including jp.common, without
        // holding an instance.
        JpDetailBean.JpCommandRunning(strCommand);
    }
}
