package jp.ralrerel.majan3;

import android.graphics.Bitmap;

/**
 * 画像リソースの保持クラス
 * ImageLoaderがデコード済みのBitmapを渡し、getSpriteでImageSpriteを取り出す。
 */
class GifDecoder {
    /** Set by setBitmap; ImageLoader writes its doubleSize flag right after. */
    ImageSprite image;

    public GifDecoder() {
    }

    /**
     * Wraps the Bitmap, which may be null (unknown name or failed decode), so image is never null
     * after this call.
     */
    public void setBitmap(Bitmap bitmap) {
        image = new ImageSprite(bitmap);
    }

    /** The Bitmap is already decoded, so there is nothing left to do; image stays as it is. */
    public void parse() {
    }

    public ImageSprite getSprite() {
        return image;
    }
}
