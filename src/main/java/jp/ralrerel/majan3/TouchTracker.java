/*
 * Tracks up to four touch pointers in fixed slots so that each finger keeps its slot while others
 * go down or up. onTouchEvent must be called first: it stores the event, folds pointer down and up
 * into DOWN and UP, and claims a slot on DOWN. getPointerCoords then reads positions per slot and,
 * on UP, releases the lifted finger's slot, so that release happens only when it is called.
 */
package jp.ralrerel.majan3;

import android.view.MotionEvent;

/**
 * 
 * <pre>
 * Description:
 * マルチタッチの最大4タッチまで対応されるクラス
 * </pre>
 */
class TouchTracker {
    /**
     * -1 marks a free slot; any other value is a MotionEvent pointer id.
     */
    private int[] pointerIds = new int[4];
    private MotionEvent lastEvent;
    private int actionType;
    private int actionIndex;
    private int pointerCount;
    private int pointerId;

    public TouchTracker() {
        for (int i = 0; i < 4; i++) {
            pointerIds[i] = -1;
        }
    }

    public int onTouchEvent(MotionEvent motionEvent) {
        lastEvent = motionEvent;
        // 押された／放された指のインデックスを抽出する
        actionIndex = (motionEvent.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
        actionType = lastEvent.getAction() & MotionEvent.ACTION_MASK;
        if (actionType == MotionEvent.ACTION_POINTER_DOWN) {
            actionType = MotionEvent.ACTION_DOWN;
        } else if (actionType == MotionEvent.ACTION_POINTER_UP) {
            actionType = MotionEvent.ACTION_UP;
        }
        // 5点以上押されたら認識しない
        if (lastEvent.getPointerCount() > 4) {
            // This return happens before pointerCount, pointerId or any slot changes, although
            // lastEvent already holds the new event.
            return MotionEvent.ACTION_CANCEL;
        }
        pointerCount = lastEvent.getPointerCount();
        pointerId = lastEvent.getPointerId(actionIndex);
        if (actionType == MotionEvent.ACTION_DOWN) {
            for (int i = 0; i < 4; i++) {
                // If all four slots are taken, the new pointer gets no slot.
                if (pointerIds[i] == -1) {
                    pointerIds[i] = pointerId;
                    break;
                }
            }
        }
        return actionType;
    }

    private int findPointerIndex(int i) {
        int j;
        for (j = 0; j < pointerCount; j++) {
            if (lastEvent.getPointerId(j) == pointerIds[i]) {
                break;
            }
        }
        // A slot whose pointer is missing from the event reads pointer index 0.
        if (j >= pointerCount) {
            j = 0;
        }
        return j;
    }

    public void getPointerCoords(float[] fxSlots, float[] fxSlots2) {
        // 先に離れた指の枠は空きのまま残るので、4つの枠を見る
        for (int i = 0; i < 4; i++) {
            if (pointerIds[i] == -1) continue;
            fxSlots[i] = lastEvent.getX(findPointerIndex(i));
            fxSlots2[i] = lastEvent.getY(findPointerIndex(i));
        }
        // Slots are released only after reading, so a lifted finger still reports its last
        // position; on UP, call getActiveSlot before this, since this frees the slot it looks up.
        if (actionType == MotionEvent.ACTION_UP) {
            for (int j = 0; j < 4; j++) {
                if (pointerIds[j] == pointerId) {
                    pointerIds[j] = -1;
                    break;
                }
            }
            // When the last finger lifts, every slot is cleared.
            if (pointerCount == 1) {
                for (int k = 0; k < 4; k++) {
                    pointerIds[k] = -1;
                }
            }
        }
    }

    public int getActiveSlot() {
        for (int i = 0; i < 4; i++) {
            if (pointerId == pointerIds[i]) {
                return i;
            }
        }
        return 0;
    }

    /** 使っている枠の数（空いた枠の後ろの指まで） */
    public int getPointerCount() {
        int n = 0;
        for (int i = 0; i < 4; i++) {
            if (pointerIds[i] != -1) n = i + 1;
        }
        return n;
    }
}
