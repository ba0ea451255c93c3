package jp.ralrerel.majan3;

import android.media.MediaPlayer;

/**
 * BGM再生クラス（シングルトン）
 * rawリソース1曲をMediaPlayerで再生する。stop後のplayは作り直して最初から再生する。
 */
class MusicPlayer {
    private static MusicPlayer instance;

    private int resId = -1;         // rawリソースID
    private boolean repeat;         // ループ再生
    private int volume = 100;       // 音量（0～100）
    private MediaPlayer player;     // 再生中はnull以外

    public static synchronized MusicPlayer getInstance() {
        if (instance == null) {
            instance = new MusicPlayer();
        }
        return instance;
    }

    public synchronized void load(ResourceRef ref) {
        stop();
        resId = ref.getIndex();
    }

    public synchronized void setRepeat(boolean repeat) {
        this.repeat = repeat;
        if (player != null) {
            player.setLooping(repeat);
        }
    }

    /** @param percent 音量（0～100） */
    public synchronized void setVolume(int percent) {
        volume = percent;
        if (player != null) {
            player.setVolume(percent / 100f, percent / 100f);
        }
    }

    public synchronized void play() {
        if (player == null) {
            player = MediaPlayer.create(MahjongView.appContext, resId);
            // null when the data cannot be played (e.g. Robolectric without registered media
            // info): no sound then.
            if (player == null) return;
            player.setLooping(repeat);
            player.setVolume(volume / 100f, volume / 100f);
        }
        if (!player.isPlaying()) {
            player.start();
        }
    }

    public synchronized void stop() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }
}
