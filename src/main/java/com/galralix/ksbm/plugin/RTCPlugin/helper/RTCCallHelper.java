/*
 * Plays call ringtones or vibrates through a shared singleton, following the device ringer mode
 * and restoring audio state afterwards. params must be called first: it stores the context and
 * AudioManager that playRing uses, and it saves the music volume and audio mode that stopRing
 * writes back. playRing stops any current ring, then either vibrates, loops a raw resource, or
 * plays it twice and then notifies the listener.
 */
package com.galralix.ksbm.plugin.RTCPlugin.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import java.io.IOException;

public class RTCCallHelper {
    private static final String TAG = "RTCCallHelper";
    private MediaPlayer mediaPlayer;
    private Vibrator vibrator;
    private Context mContext;
    private AudioManager mAudioManager;
    /**
     * Saved by params and restored by stopRing, so calling params while a ring is playing would
     * save the raised volume instead.
     */
    private int musicVolume;
    private int audiomode;
    private static RTCCallHelper sInstance;
    /**
     * Counts completed plays in the play-twice mode; reset to 0 by each playRing.
     */
    private int count;
    private IRTCCallHelperListener mListener;

    public static RTCCallHelper getInstance() {
        if (sInstance == null) {
            synchronized (RTCCallHelper.class) {
                sInstance = new RTCCallHelper();
            }
        }
        return sInstance;
    }

    private RTCCallHelper() {
    }

    // 监听接口
    public interface IRTCCallHelperListener {
        void onComplete();
    }

    public void setCompleteListener(IRTCCallHelperListener listener) {
        mListener = listener;
    }

    public void params(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        musicVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audiomode = mAudioManager.getMode();
    }

    /**
     * Casts directly, so any drawable that is not a BitmapDrawable throws ClassCastException.
     */
    public Bitmap drawableToBitamp(Drawable drawable) {
        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
        Bitmap bitmap = bitmapDrawable.getBitmap();
        return bitmap;
    }

    /**
     * @function 播放铃声
     */
    public void playRing(int id, boolean hanguped) {
        // Always passes bSpeaker true, so in vibrate ringer mode this vibrates instead of playing.
        playRing(id, true, hanguped);
    }

    private void playRing(int id, boolean bSpeaker, final boolean hanguped) {
        stopRing();
        count = 0;
        if (mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {

            // 震动模式下只震动,不播放铃声
            if (bSpeaker && mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                vibrator = (Vibrator) mContext.getSystemService(android.content.Context.VIBRATOR_SERVICE);

                // Delay 0 ms, on 1000 ms, off 1000 ms; repeat index 1 loops from the on phase
                // until cancel.
                long[] pattern = {0, 1000, 1000};
                vibrator.vibrate(pattern, 1);
            } else {
                mediaPlayer = MediaPlayer.create(mContext, id);
                if (mediaPlayer != null) {
                    if (mAudioManager != null) {
                        // Sets music to 70% of its maximum, e.g. a max of 15 gives (int)10.5 = 10.
                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                (int) (mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.7), 0);
                        mAudioManager.setMode(AudioManager.MODE_RINGTONE);
                    }

                    // When hanguped is true, the first completion restarts playback and the second
                    // resets count and calls onComplete, so a listener must be set before this.
                    if (hanguped) {
                        // 播放两遍后通知监听者
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                count++;
                                if (count >= 2) {
                                    count = 0;
                                    mListener.onComplete();
                                } else {
                                    mAudioManager.setMode(AudioManager.MODE_RINGTONE);
                                    mediaPlayer.start();
                                }
                            }
                        });
                    } else {
                        mediaPlayer.setLooping(true);
                    }
                    // Exceptions from stop and prepare are only printed, and start still runs
                    // afterwards.
                    try {
                        if (mediaPlayer != null) {
                            mediaPlayer.stop();
                        }
                        mediaPlayer.prepare();

                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mAudioManager.setMode(AudioManager.MODE_RINGTONE);
                    mediaPlayer.start();
                }
            }
        }
    }

    /**
     * @function 停止播放铃声
     */
    public void stopRing() {

        // Restores the volume and mode saved by params; because playRing calls this first, each
        // ring starts from the saved state.
        if (mAudioManager != null) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, 0);
            mAudioManager.setMode(audiomode);
        }

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }
}
