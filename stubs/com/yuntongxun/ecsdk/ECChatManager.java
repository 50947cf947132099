/* Stand-in for the IM cloud SDK (not served): only the members the app calls. */
package com.yuntongxun.ecsdk;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.yuntongxun.ecsdk.im.ECVoiceMessageBody;

import java.io.FileOutputStream;
import java.io.IOException;

import imservice.IMService;

/**
 * Sending, downloading, read and revoke through the IM service stand-in. The voice recorder is a
 * device: this stand-in writes an AMR file whose size follows the recording time (650 bytes a
 * second), and stops by itself after 60 s.
 */
public class ECChatManager {
    static final long RECORD_LIMIT_MS = 60_000;
    static final int BYTES_PER_SECOND = 650;

    public interface OnSendMessageListener {
        void onSendMessageComplete(ECError error, ECMessage message);

        void onProgress(String msgId, int total, int progress);
    }

    public interface OnDownloadMessageListener {
        void onDownloadMessageComplete(ECError error, ECMessage message);

        void onProgress(String msgId, int total, int progress);
    }

    public interface OnRecordTimeoutListener {
        void onRecordingAmplitude(double amplitude);

        void onRecordingTimeOut(long duration);
    }

    public interface OnStopVoiceRecordingListener {
        void onRecordingComplete();
    }

    public interface OnReadMessageListener {
        void onReadMessageResult(ECError error, ECMessage message);
    }

    public interface OnRevokeMessageListener {
        void onRevokeMessage(ECError error, ECMessage message);
    }

    public interface OnSetPersonInfoListener {
        void onSetPersonInfoComplete(ECError error, int version);
    }

    private ECVoiceMessageBody recording;
    private long recordingSince;

    public void sendMessage(final ECMessage msg, final OnSendMessageListener listener) {
        final int code = IMService.get().send(ECDevice.account(), msg);
        ECDevice.post(() -> listener.onSendMessageComplete(new ECError(code), msg));
    }

    /** Sends are done at once here: a message can't be cancelled, only marked failed. */
    public void cancelSendMessage(ECMessage msg) {
        msg.setMsgStatus(ECMessage.MessageStatus.FAILED);
    }

    public void downloadMediaMessage(final ECMessage msg, final OnDownloadMessageListener listener) {
        final int code = IMService.get().download(msg);
        ECDevice.post(() -> listener.onDownloadMessageComplete(new ECError(code), msg));
    }

    public void downloadThumbnailMessage(ECMessage msg, OnDownloadMessageListener listener) {
        downloadMediaMessage(msg, listener);
    }

    public void readMessage(final ECMessage msg, final OnReadMessageListener listener) {
        final int code = IMService.get().read(ECDevice.account(), msg.getMsgId());
        ECDevice.post(() -> listener.onReadMessageResult(new ECError(code), msg));
    }

    public void revokeMessage(final ECMessage msg, final OnRevokeMessageListener listener) {
        final int code = IMService.get().revoke(ECDevice.account(), msg.getMsgId());
        ECDevice.post(() -> listener.onRevokeMessage(new ECError(code), msg));
    }

    public void startVoiceRecording(final ECVoiceMessageBody body, final OnRecordTimeoutListener listener) {
        recording = body;
        recordingSince = SystemClock.uptimeMillis();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (recording == body) {
                finishRecording();
                listener.onRecordingTimeOut(RECORD_LIMIT_MS);
            }
        }, RECORD_LIMIT_MS);
    }

    public void stopVoiceRecording(final OnStopVoiceRecordingListener listener) {
        finishRecording();
        ECDevice.post(listener::onRecordingComplete);
    }

    private void finishRecording() {
        if (recording == null) {
            return;
        }
        long millis = Math.min(RECORD_LIMIT_MS, SystemClock.uptimeMillis() - recordingSince);
        try (FileOutputStream out = new FileOutputStream(recording.getLocalUrl())) {
            out.write("#!AMR\n".getBytes());
            // Everything after the AMR header is zero bytes, so the file has the size of a
            // recording but holds no sound; the real SDK fills it with audio taken from the
            // microphone. A 10 s recording gives 10,000 × 650 / 1000 = 6,500 zero bytes after the
            // header.
            out.write(new byte[(int) (millis * BYTES_PER_SECOND / 1000)]);
        } catch (IOException e) {
            // the recording is lost; the app finds no file
        }
        recording = null;
    }
}
