/*
 * Plays one audio file at a time through a single static MediaPlayer. playSound creates the player
 * lazily and reuses it, pause halts it, and release frees it. After release, the next playSound
 * builds a new player.
 */
package com.galralix.ksbm.plugin.imManager;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * 语音播放：共用一个 MediaPlayer
 */
public class MediaManager {
    private static MediaPlayer mediaPlayer;

    /**
     * 播放本地音频文件，播放结束时调用 onCompletion
     */
    public static void playSound(String path, MediaPlayer.OnCompletionListener onCompletion) {
        // A reused player must be reset first: once it has played or failed, it has to return to
        // idle before setDataSource accepts a new path, and reset also stops any sound still
        // playing.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else {
            mediaPlayer.reset();
        }
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(onCompletion);
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            Log.e("MediaManager", "播放失败: " + e.getMessage());
        }
    }

    public static void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public static void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
