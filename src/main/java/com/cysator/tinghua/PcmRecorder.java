/*
 * Captures exactly 30 seconds of mono 16-bit microphone audio on a single background thread and
 * hands it back as WAV bytes. start queues one capture; cancel sets a flag and stops the active
 * AudioRecord so a blocked read returns. Progress, completion and failure are all posted to the
 * main thread and dropped once cancelled, so a cancelled capture reports nothing. The worker shuts
 * down after the capture, so each instance serves one recording.
 */
package com.cysator.tinghua;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class PcmRecorder {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile boolean cancelled;
    /**
     * Published by the worker so that cancel, on another thread, can stop the recorder that read
     * is blocking on.
     */
    private volatile AudioRecord input;

    interface Callback {
        void progress(double seconds, double level);
        void completed(byte[] wav);
        void failed(String message);
    }

    void start(Callback callback) {
        worker.execute(() -> capture(callback));
    }

    void cancel() {
        cancelled = true;
        AudioRecord current = input;
        if (current != null) {
            try {
                current.stop();
            } catch (Exception ignored) {
            }
        }
    }

    private void capture(Callback callback) {
        int sampleRate = 48_000;
        AudioRecord record = null;
        try {
            int minimum = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (minimum <= 0) throw new IOException("当前设备不支持录音，请使用可用麦克风。");
            // The buffer is at least 8192 bytes. If the device cannot initialise at 48 kHz, the
            // capture is retried once at 24 kHz.
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minimum, 8192));
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                sampleRate = 24_000;
                minimum = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minimum, 8192));
            }
            if (record.getState() != AudioRecord.STATE_INITIALIZED) throw new IOException("麦克风无法开启，可能被其他应用占用。");
            // Published before the cancel check so that a cancel arriving in between still finds a
            // recorder to stop.
            input = record;
            if (cancelled) return;
            record.startRecording();
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) throw new IOException("麦克风未开始录音，请检查系统权限。");
            // 30 seconds of samples: 1,440,000 shorts at 48 kHz, or 720,000 at 24 kHz.
            int maximum = sampleRate * 30;
            short[] recorded = new short[maximum];
            short[] chunk = new short[2048];
            int offset = 0;
            long started = NativeDiagnostics.now();
            long lastLevel = 0;
            while (!cancelled && offset < maximum) {
                // The 35-second wall-clock limit fails the capture if samples arrive more slowly
                // than real time, for example while the app is in the background.
                if (NativeDiagnostics.now() - started > 35_000) throw new IOException("实际声音采样不足30秒，请保持应用在前台后重录。");
                // Mode 0 is a blocking read, capped so the last chunk fills the buffer exactly.
                int read = record.read(chunk, 0, Math.min(chunk.length, maximum - offset), 0);
                if (read < 0) throw new IOException("录音已中断，请检查麦克风后重新录制。");
                if (read == 0) continue;
                System.arraycopy(chunk, 0, recorded, offset, read);
                offset += read;
                // Level updates are throttled to about one every 100 ms. The level is the chunk's
                // RMS over full scale: a chunk of constant 16384 gives 0.5.
                if (NativeDiagnostics.now() - lastLevel > 100) {
                    lastLevel = NativeDiagnostics.now();
                    double sumOfSquares = 0;
                    for (int index = 0; index < read; index++) sumOfSquares += (double) chunk[index] * chunk[index];
                    double level = Math.sqrt(sumOfSquares / read) / 32768.0;
                    double seconds = offset / (double) sampleRate;
                    main.post(() -> { if (!cancelled) callback.progress(seconds, level); });
                }
            }
            // A read that fails after cancel has stopped the recorder is reported nowhere, because
            // every callback checks `cancelled`.
            if (cancelled) return;
            if (offset < maximum) throw new IOException("录音不足30秒，请重新录制。");
            byte[] wav = encode(recorded, sampleRate);
            main.post(() -> { if (!cancelled) callback.completed(wav); });
        } catch (SecurityException error) {
            main.post(() -> { if (!cancelled) callback.failed("麦克风权限未开启，请在系统设置中允许录音。"); });
        } catch (Exception error) {
            String message = error.getMessage() == null ? "录音失败，请重新录制。" : error.getMessage();
            main.post(() -> { if (!cancelled) callback.failed(message); });
        } finally {
            input = null;
            if (record != null) {
                try {
                    record.stop();
                } catch (Exception ignored) {
                }
                record.release();
            }
            worker.shutdown();
        }
    }

    /**
     * Delegates to WavCodec with the sample rate that was actually used, 48 or 24 kHz.
     */
    static byte[] encode(short[] pcm, int sampleRate) throws IOException {
        return WavCodec.encode(pcm, sampleRate);
    }

}
