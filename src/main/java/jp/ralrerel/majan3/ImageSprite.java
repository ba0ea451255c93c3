package jp.ralrerel.majan3;

import android.graphics.Bitmap;

/**
 * 画像1枚を保持するクラス
 *
 */
class ImageSprite {
    /** 2倍サイズ画像（-i2x）かどうか。trueならビットマップは論理サイズの2倍 */
    boolean doubleSize;

    /** The decoded picture; null when decoding failed. GameCanvas skips a null bitmap. */
    Bitmap bitmap;

    ImageSprite(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** 論理ピクセルでの横幅（2倍サイズ画像はビットマップの半分） */
    public int getWidth() {
        if (bitmap == null) return 0;
        return doubleSize ? bitmap.getWidth() / 2 : bitmap.getWidth();
    }

    /** 論理ピクセルでの高さ（2倍サイズ画像はビットマップの半分） */
    public int getHeight() {
        if (bitmap == null) return 0;
        return doubleSize ? bitmap.getHeight() / 2 : bitmap.getHeight();
    }
}
