/*
 * Holds one per-ghost request for SstpConnection.send(GhostScript[]): two ghost names, a script
 * and an optional list of entries. They are plain fields that the sender reads directly rather
 * than through the getters. They start as null and are stored exactly as given, and the entry
 * array is kept by reference, so later changes to the caller's array show up here.
 */
package jp.dralefen.sstp;

/**
 * SstpConnection.send(GhostScript[])のための情報を格納することを目的とした構造クラスです.
 *
 */
public class GhostScript {
    /** ゴースト（本体） */
    String ghostNameMainBody = null;

    /** ゴースト（うにゅう） */
    String ghostNameUnyu = null;

    /** SakuraScriptの内容 */
    String sakuraScript = null;

    /** SSTPのEntry */
    String entry[] = null;

    public GhostScript() {
        ghostNameMainBody = null;
        ghostNameUnyu = null;
        sakuraScript = null;
        entry = null;
    }

    /**
     * A null name is written into the IfGhost line as the text null, while a null entry array
     * simply adds no Entry lines.
     */
    public GhostScript(final String tmpGhostBodyName, final String tmpGhostUnyuName,
            final String tmpSakuraScript, final String[] tmpEntry) {
        ghostNameMainBody = tmpGhostBodyName;
        ghostNameUnyu = tmpGhostUnyuName;
        sakuraScript = tmpSakuraScript;
        entry = tmpEntry;
    }

    public void setGhostBody(String ghostBodySrc) {
        ghostNameMainBody = ghostBodySrc;
    }

    public String getGhostBody() {
        return ghostNameMainBody;
    }

    public void setGhostUnyu(String ghostUnyuSrc) {
        ghostNameUnyu = ghostUnyuSrc;
    }

    public String getGhostUnyu() {
        return ghostNameUnyu;
    }

    public String getSakuraScript() {
        return sakuraScript;
    }

    public void setSakuraScript(String scriptSrc) {
        sakuraScript = scriptSrc;
    }

    public String[] getEntry() {
        return entry;
    }

    public void setEntry(String[] entrySrc) {
        entry = entrySrc;
    }

}
