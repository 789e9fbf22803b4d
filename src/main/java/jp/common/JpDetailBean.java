package jp.common;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ユニットごとのプロパティを保持し, Jp コマンドを実行するクラスです.
 *
 */
public class JpDetailBean {

    /** Jp コマンドの引数 (シングルクォートで囲んだ文字列, true または false) です. 文字列の中の ' は '' と書きます. */
    private static final String ARG = "'((?:[^']|'')*+)'|(true|false)";

    /** Jp コマンドの 1 文 (jp.&lt;パス&gt;.&lt;メソッド&gt;(&lt;引数&gt;)) です. */
    private static final Pattern STATEMENT = Pattern.compile("\\G[\\s;]*jp\\.([\\w.]+)\\.(\\w+)\\(\\s*((?:" + ARG
            + ")\\s*(?:,\\s*(?:" + ARG + ")\\s*)*)?\\)");

    /** 引数を 1 つずつ取り出すためのパターンです. */
    private static final Pattern ARGUMENT = Pattern.compile(ARG);

    /** ユニットごとの {@link JpDetailBean} です. */
    private static final Map<Object, JpDetailBean> details = new IdentityHashMap<>();

    /** このプロパティを持つユニットです. */
    private final Object unit;

    /** プロパティです. */
    private final Map<String, Object> properties = Collections.synchronizedMap(new HashMap<>());

    /**
     * The constructor is private, so beans are made only through getUnitDetail, and each unit
     * object gets at most one.
     */
    private JpDetailBean(final Object unit) {
        this.unit = unit;
    }

    /**
     * ユニットの {@link JpDetailBean} を取得します. 初めて呼ばれたときに作成されます.
     *
     * @param unit ユニット
     * @return そのユニットの {@link JpDetailBean}
     */
    public static synchronized JpDetailBean getUnitDetail(final Object unit) {
        // The map compares units by identity, so two units that are equal() still get separate
        // beans. Entries are never removed, so every registered unit stays reachable.
        return details.computeIfAbsent(unit, JpDetailBean::new);
    }

    /**
     * Jp パス (MyJpPath) で登録されたユニットの {@link JpDetailBean} を取得します.
     *
     * @param strJpPath Jp パス
     * @return 見つからない場合は null
     */
    static synchronized JpDetailBean getDetail(final String strJpPath) {
        // This is a linear scan with no defined order. If two beans share a MyJpPath, either one
        // may be returned. A null path throws NullPointerException.
        for (JpDetailBean detail : details.values()) {
            if (strJpPath.equals(detail.get("MyJpPath"))) return detail;
        }
        return null;
    }

    /**
     * プロパティを取得します.
     *
     * @param key キー
     * @return 値
     */
    public Object get(final String key) {
        return properties.get(key);
    }

    /**
     * 文字列のプロパティを取得します.
     *
     * @param key キー
     * @return 値 (文字列でない場合は null)
     */
    public String getString(final String key) {
        Object value = properties.get(key);
        return (value instanceof String) ? (String) value : null;
    }

    /**
     * 文字列のプロパティを格納します.
     *
     * @param key キー
     * @param value 値
     */
    public void setString(final String key, final String value) {
        set(key, value);
    }

    /**
     * プロパティを格納します. 値が変わった場合はユニットの UnitInterfaceListener に通知します.
     *
     * @param key キー
     * @param value 値
     */
    public void set(final String key, final Object value) {
        Object old = properties.put(key, value);
        // The listener fires only when Objects.equals reports a change, so storing the same value
        // twice notifies once. For arrays this compares identity, so an equal copy still notifies.
        // Units that are not UnitBaseCtrl, such as Simplex, are never notified.
        if (!Objects.equals(old, value) && (unit instanceof UnitBaseCtrl)) {
            ((UnitBaseCtrl) unit).UnitInterfaceListener(key);
        }
    }

    /**
     * Jp コマンド (jp.&lt;パス&gt;.&lt;メソッド&gt;(&lt;引数&gt;);) を実行します.<br>
     * 複数の文を続けて書くことができ, 空の文は読み飛ばします. 文字列の引数の中の ' は '' と書きます.
     * メソッドが投げた例外は出力して, 次の文に進みます.
     *
     * @param strCommand Jp コマンド
     */
    public static void JpCommandRunning(final String strCommand) {
        // \G anchors each match at the end of the previous one, so only whitespace or semicolons
        // may separate statements. The first text that does not parse ends the loop. For example,
        // "jp.a.b('x');junk;jp.a.c()" runs b only and reports "junk;jp.a.c()".
        Matcher statement = STATEMENT.matcher(strCommand);
        int end = 0;
        while (statement.find()) {
            end = statement.end();
            List<Object> args = new ArrayList<>();
            // Group 3 is null when the parentheses are empty, which gives an empty argument list.
            Matcher argument = ARGUMENT.matcher(Objects.toString(statement.group(3), ""));
            while (argument.find()) {
                // Quoted text has '' collapsed to ', so 'It''s' becomes It's. A bare true or false
                // becomes a Boolean.
                args.add(argument.group(1) != null ? argument.group(1).replace("''", "'") : Boolean.valueOf(argument.group(2)));
            }
            invoke(statement.group(1), statement.group(2), args);
        }
        // Statements before the unparsed text have already run by this point.
        if (!strCommand.substring(end).matches("[\\s;]*")) {
            System.err.println("Jp コマンドを解釈できません: " + strCommand.substring(end));
        }
    }

    /**
     * Jp パスで登録されたユニットのメソッドを呼び出します.
     */
    private static void invoke(final String strJpPath, final String strMethod, final List<Object> args) {
        JpDetailBean detail = getDetail(strJpPath);
        if (detail == null) {
            System.err.println("Jp ユニットがありません: " + strJpPath);
            return;
        }
        // getMethods includes inherited public methods, and its order is unspecified. When several
        // overloads accept the arguments, which one runs is not fixed. Only parameters typed
        // String, Boolean, boolean or a supertype such as Object can match.
        for (Method method : detail.unit.getClass().getMethods()) {
            if (method.getName().equals(strMethod) && accepts(method.getParameterTypes(), args)) {
                try {
                    method.invoke(detail.unit, args.toArray());
                } catch (InvocationTargetException e) {
                    // An exception thrown by the unit is printed, and the remaining statements
                    // still run.
                    e.getCause().printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                return;
            }
        }
        System.err.println("Jp コマンドがありません: " + strJpPath + "." + strMethod);
    }

    /**
     * 引数の並びがメソッドの引数の型に合うかを調べます.
     */
    private static boolean accepts(final Class<?>[] types, final List<Object> args) {
        if (types.length != args.size()) return false;
        for (int i = 0; i < types.length; i++) {
            Object arg = args.get(i);
            // isInstance is false for primitive types, so boolean needs this separate check.
            // Method.invoke unboxes the Boolean.
            if (!(types[i].isInstance(arg) || (types[i] == boolean.class && arg instanceof Boolean))) return false;
        }
        return true;
    }
}
