/*
 * Loads an image by file name into a GifDecoder, taking the resource id from PngIds and trying the
 * "-i2x" double-size name before the plain one. GIF names other than Title are first read through
 * ConfigStore and decoded here with their transparent colour cleared. Other names, or any
 * exception on that path, decode the looked-up resource instead.
 */
package jp.ralrerel.majan3;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * 画像読み込みに関するヘルパクラス
 *
 */
abstract class ImageLoader {
    /**
     * loadImage sets this just before it calls decodeGif, which copies it into the image; a direct
     * call to decodeGif sees the value left by the most recent loadImage.
     */
    public static boolean fromPngTable;    // 2倍サイズ画像かどうか

    /**
     * 指定色を消す（透明にする）
     * @param srcImg 元画像
     * @param colRemove 消す色
     * @return 新画像
     */
    private static Bitmap removeColor(Bitmap srcImg, int colRemove) {
        int w = srcImg.getWidth();            // 元画像の横幅
        int h = srcImg.getHeight();           // 元画像の高さ
        // setPixels needs a mutable bitmap, hence the mutable ARGB_8888 copy.
        Bitmap newImg = srcImg.copy(Bitmap.Config.ARGB_8888, true); // 透過色を可能にする
        newImg.setHasAlpha(true);             // アルファチャンネルを使用する
        int[] buff = new int[w * h];          // 一時待避バッファ
        srcImg.getPixels(buff, 0, w, 0, 0, w, h);
        for (int i = 0; i < buff.length; i++) {
            // The comparison includes alpha, which is why decodeGif ORs in 0xFF000000.
            if (buff[i] == colRemove)         // 消す色だったら
                buff[i] = 0;                  // 透明に
        }
        newImg.setPixels(buff, 0, w, 0, 0, w, h);
        return newImg;
    }

    /**
     * 画像のロード
     * @param mode 画像ファイル名
     * @return 画像を記録したモデルクラスのインスタンス
     */
    public static GifDecoder loadImage(String mode) {
        GifDecoder im = new GifDecoder();
        // For example, "HaiAll.gif" becomes "HaiAll-i2x.gif".
        String mode2x = mode.replaceAll("\\.", "-i2x\\.");

        // 2倍サイズ画像があるかどうか判定
        boolean tFromGif = false;
        int id = PngIds.getPngId(mode2x);     // Picture Resource IDを取得
        if (id != -1) {
            tFromGif = true;
        } else {
            id = PngIds.getPngId(mode);
        }

        // GIF対応
        if ((mode.indexOf(".gif") >= 0) && (!(mode2x.equals("Title-i2x.gif")))) {
            try {
                InputStream is = ConfigStore.openFile(mode);
                byte buf[] = new byte[524288];
                is.read(buf);
                is.close();
                fromPngTable = tFromGif;
                return decodeGif(buf);
            } catch (Exception e) {
                // 何もしない
            }
        }
        Bitmap img = BitmapFactory.decodeResource(MahjongView.appContext.getResources(), id);
        im.setBitmap(img);
        im.image.doubleSize = tFromGif;
        return im;
    }

    /**
     * GIF画像をデコードする
     * @param b バイト配列
     * @return 画像を記録したモデルクラスのインスタンス
     */
    public static GifDecoder decodeGif(byte[] b) {
        GifDecoder anim = new GifDecoder();

        // バイト配列を非負整数化する
        int [] bb = new int[b.length];
        for (int i = 0; i < b.length; i++) {
            int bd = (int)b[i];
            if (bd < 0) {
                bd += 256;
            }
            bb[i] = bd;
        }

        Bitmap img = BitmapFactory.decodeByteArray(b, 0, b.length);

        // 透明部分を変換する場合
        int p = bb[10] & 7;
        // In the GIF header, the low 3 bits p of byte 10 give 2^(p+1) colours of 3 bytes each; p=7
        // gives g=768, and the colour table ends at byte 13+g.
        int g = 2;
        for (int j = 0; j < p; j++) {
            g *= 2;
        }
        g *= 3;
        // The values 33 and 249 mark a graphic control extension directly after the colour table;
        // bit 0 of its packed byte flags transparency.
        if (bb[13 + g] == 33 && bb[14 + g] == 249) {
            boolean transflag = (bb[16 + g] & 1) != 0;
            if (transflag) {
                // bb[19 + old g] is the transparent colour index, and its RGB entry sits at byte
                // 13 + 3*index.
                g += 19;
                int col = 0;
                col = (bb[13 + (bb[g] * 3)] << 16) | (bb[14 + (bb[g] * 3)] << 8) | bb[15 + (bb[g] * 3)];
                // 透過色が白か黒の場合は緑に変換
                if (col == 16777215 || col == 0) {
                    // Rewriting that palette entry in b and decoding again turns the keyed pixels
                    // into 0x01FE02, which is 130562, so removeColor keys on that green instead of
                    // on white or black.
                    b[13 + (bb[g] * 3)] = 1;
                    b[14 + (bb[g] * 3)] = -2;
                    b[15 + (bb[g] * 3)] = 2;
                    img = BitmapFactory.decodeByteArray(b, 0, b.length);
                    col = 130562;
                }
                img = removeColor(img, col | 0xFF000000); // 透明にしたい色を透過させる
            }
        }

        anim.setBitmap(img);
        anim.image.doubleSize = fromPngTable;
        return anim;
    }

    /**
     * インデックスの読み込み
     * @param baseFileName 元ファイル名
     * @return リソース参照オブジェクト
     */
    public static ResourceRef loadIndex(String baseFileName) {
        int id = PngIds.getPngId(baseFileName);
        ResourceRef resRef = new ResourceRef();
        resRef.setIndex(id);
        return resRef;
    }
}
