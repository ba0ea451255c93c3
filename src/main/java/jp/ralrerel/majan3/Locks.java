package jp.ralrerel.majan3;

/**
 * 描画の排他制御に使う共有ロック
 *
 */
abstract class Locks {
    /**
     * The one monitor that the game thread and the UI thread (touch dispatch) both take around
     * canvas.beginDraw ... canvas.endDraw.
     */
    public static final Object lock = new Object();
}
