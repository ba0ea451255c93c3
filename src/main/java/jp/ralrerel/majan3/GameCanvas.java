package jp.ralrerel.majan3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.SurfaceHolder;

/**
 * ゲーム画面の描画クラス
 * 論理座標（盤面240×240が(0,0)、ボタン帯やサイドパネルはその外側）で描く。
 * 描画先はビューと同じ大きさのオフスクリーンBitmapで、setTransformの拡大率と位置を掛ける。
 * endDraw等でその内容をSurfaceHolderへ表示する（lockCanvasがnullなら表示せず保持のみ）。
 */
class GameCanvas {
    private final SurfaceHolder holder;
    private final Bitmap frame;             // オフスクリーン画面
    private final Canvas canvas;
    private final Paint paint = new Paint();                            // 図形
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);   // 文字
    private final Paint imagePaint = new Paint();                       // 画像

    private float scale = 1f;
    private int offsetX;
    private int offsetY;

    private int rotation;                   // 画像の回転モード 0, 3, 4, 5
    private int fontSize = 12;              // 文字サイズ（論理ピクセル）

    private boolean clipped;
    private int clipX, clipY, clipW, clipH;

    private volatile boolean locked;        // beginDraw～endDraw の間 true

    /**
     * @param width  画面（ビュー）の横幅ピクセル
     * @param height 画面（ビュー）の高さピクセル
     */
    GameCanvas(SurfaceHolder holder, int width, int height) {
        this.holder = holder;
        // A view that is not laid out yet reports 0; a bitmap needs at least 1x1.
        frame = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLACK);
        canvas = new Canvas(frame);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(fontSize);
        imagePaint.setFilterBitmap(false);
        applyState();
    }

    /**
     * 拡大率と表示位置の設定
     * @param scale   論理1ピクセルあたりの画面ピクセル数
     * @param offsetX 論理座標(0,0)の画面上のx（ピクセル）
     * @param offsetY 論理座標(0,0)の画面上のy（ピクセル）
     */
    public synchronized void setTransform(float scale, int offsetX, int offsetY) {
        this.scale = scale;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        applyState();
    }

    /** 変換とクリップをCanvasに設定し直す */
    private void applyState() {
        canvas.restoreToCount(1);
        canvas.save();
        canvas.translate(offsetX, offsetY);
        canvas.scale(scale, scale);
        if (clipped) {
            canvas.clipRect(clipX, clipY, clipX + clipW, clipY + clipH);
        }
    }

    /** 今の画面（コピー）。起動部やテストが画像保存に使う */
    public synchronized Bitmap getFrame() {
        return frame.copy(Bitmap.Config.ARGB_8888, false);
    }

    /** 画面をSurfaceに表示する。Surfaceが無ければ何もしない（画面は保持） */
    private synchronized void present() {
        Canvas screen = holder.lockCanvas();
        if (screen == null) return;
        try {
            screen.drawBitmap(frame, 0, 0, null);
        } finally {
            holder.unlockCanvasAndPost(screen);
        }
    }

    // ---- 描画の開始・終了

    public void beginDraw() {
        locked = true;
    }

    public void endDraw() {
        locked = false;
        present();
    }

    public boolean isLocked() {
        return locked;
    }

    public void forceUnlock() {
        locked = false;
    }

    /** Marks the yes/no dialog of playRound; the argument's meaning is not known. Nothing to do here. */
    public void beginOverlay(int n) {
    }

    /** Ends the dialog that beginOverlay marked. Nothing to do here. */
    public void endOverlay(int n) {
    }

    /** 再描画指定：保持している画面を表示し直す */
    public void requestRedraw(int n) {
        present();
    }

    /** Surface再作成後に画面を表示し直す */
    public void restoreSurface() {
        present();
    }

    /** 画面全体（盤面外も含む）を黒で消す */
    public synchronized void clear() {
        frame.eraseColor(Color.BLACK);
    }

    /** There is a single layer, so nothing to select. */
    public void selectLayer(int layer) {
    }

    /** 描いた内容を表示する */
    public void flush() {
        present();
    }

    /** The effect's kind is not known and nothing shows it; does nothing. */
    public void playEffect(int effect) {
    }

    // ---- 画像

    /** 回転モード 0:なし 3:180度 4:左90度（反時計回り） 5:右90度（時計回り） */
    public synchronized void setRotation(int mode) {
        rotation = mode;
    }

    public void drawImage(ImageSprite s, int x, int y) {
        if (s == null) return;
        drawImageRegion(s, x, y, 0, 0, s.getWidth(), s.getHeight());
    }

    /** 画像の一部 (sx,sy,w,h)（論理ピクセル）を (dx,dy) に描く */
    public synchronized void drawImageRegion(ImageSprite s, int dx, int dy, int sx, int sy, int w, int h) {
        drawRegion(s, dx, dy, sx, sy, w, h, w, h);
    }

    /** 画像の一部を scalePercent ％に拡大縮小して描く（100で等倍） */
    public synchronized void drawScaledImage(ImageSprite s, int dx, int dy, int sx, int sy, int w, int h, int scalePercent) {
        drawRegion(s, dx, dy, sx, sy, w, h, w * scalePercent / 100, h * scalePercent / 100);
    }

    /**
     * Draws source (sx,sy,w,h) into a dw x dh box at (dx,dy). With rotation 4 or 5 the box is
     * dh wide and dw tall (the picture turned on its side); its top-left stays at (dx,dy).
     */
    private void drawRegion(ImageSprite s, int dx, int dy, int sx, int sy, int w, int h, int dw, int dh) {
        if (s == null || s.bitmap == null) return;
        int f = s.doubleSize ? 2 : 1;
        Rect src = new Rect(sx * f, sy * f, (sx + w) * f, (sy + h) * f);
        switch (rotation) {
            case 3: {
                canvas.save();
                canvas.rotate(180, dx + dw / 2f, dy + dh / 2f);
                canvas.drawBitmap(s.bitmap, src, new RectF(dx, dy, dx + dw, dy + dh), imagePaint);
                canvas.restore();
                break;
            }
            case 4:
            case 5: {
                float cx = dx + dh / 2f;
                float cy = dy + dw / 2f;
                canvas.save();
                canvas.rotate(rotation == 5 ? 90 : -90, cx, cy);
                canvas.drawBitmap(s.bitmap, src, new RectF(cx - dw / 2f, cy - dh / 2f, cx + dw / 2f, cy + dh / 2f), imagePaint);
                canvas.restore();
                break;
            }
            default:
                canvas.drawBitmap(s.bitmap, src, new RectF(dx, dy, dx + dw, dy + dh), imagePaint);
                break;
        }
    }

    // ---- 図形

    /** @param argb 色（アルファ有効） */
    public synchronized void setColor(int argb) {
        paint.setColor(argb);
        textPaint.setColor(argb);
    }

    public synchronized void fillRect(int x, int y, int w, int h) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x, y, x + w, y + h, paint);
    }

    /** 枠線。(x,y)～(x+w,y+h) の画素を通る（幅w+1、高さh+1） */
    public synchronized void drawRect(int x, int y, int w, int h) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        canvas.drawRect(x + 0.5f, y + 0.5f, x + w + 0.5f, y + h + 0.5f, paint);
    }

    /** 両端の画素を含む線 */
    public synchronized void drawLine(int x1, int y1, int x2, int y2) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, paint);
    }

    public synchronized void setClip(int x, int y, int w, int h) {
        clipped = true;
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
        applyState();
    }

    public synchronized void resetClip() {
        clipped = false;
        applyState();
    }

    // ---- 文字

    /** @param y ベースラインのy */
    public synchronized void drawString(String str, int x, int y) {
        canvas.drawText(str, x, y, textPaint);
    }

    /** 文字サイズ（論理ピクセルの高さ） */
    public synchronized int getFontSize() {
        return fontSize;
    }

    public synchronized void setFontSize(int px) {
        fontSize = px;
        textPaint.setTextSize(px);
    }

    /** ベースラインより下の高さ */
    public synchronized int getDescent() {
        return Math.round(textPaint.descent());
    }

    public synchronized int stringWidth(String str) {
        return (int) Math.ceil(textPaint.measureText(str));
    }
}
