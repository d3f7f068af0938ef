package com.syleria.app;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the device's audio output (used by the start runner and the tests).
 * Robolectric's ShadowAudioTrack reports every written byte as already played
 * (getPlaybackHeadPosition = bytes written / frame size) and accepts any amount of data,
 * so ExoPlayer's position jumps to the end at once. This shadow plays PCM in step with the
 * fake clock (SystemClock.uptimeMillis): head = min(written, elapsed playing time * sampleRate),
 * and a non-blocking write only fills the free part of the track buffer.
 */
@Implements(AudioTrack.class)
public class PacedShadowAudioTrack extends ShadowAudioTrack {
    @RealObject private AudioTrack track;

    /** Tracks that were started, in order (test code clears it). */
    public static final java.util.List<PacedShadowAudioTrack> started = new java.util.concurrent.CopyOnWriteArrayList<>();

    private volatile float volume = 1f;
    private long totalBytesWritten;
    private long writtenFrames;
    private long playedFramesBeforeResume;
    private long resumedAtMs = -1;

    private long playedFrames() {
        long played = playedFramesBeforeResume;
        if (resumedAtMs >= 0) {
            played += (SystemClock.uptimeMillis() - resumedAtMs) * track.getSampleRate() / 1000;
        }
        return Math.min(played, writtenFrames);
    }

    private int frameSize() {
        int bytes;
        switch (track.getAudioFormat()) {
            case AudioFormat.ENCODING_PCM_8BIT: bytes = 1; break;
            case AudioFormat.ENCODING_PCM_FLOAT: case AudioFormat.ENCODING_PCM_32BIT: bytes = 4; break;
            case AudioFormat.ENCODING_PCM_24BIT_PACKED: bytes = 3; break;
            default: bytes = 2;
        }
        return bytes * track.getChannelCount();
    }

    private int allowed(int size) {
        long capacity = (long) track.getBufferSizeInFrames() * frameSize();
        long queued = (writtenFrames - playedFrames()) * frameSize();
        long free = Math.max(0, capacity - queued);
        return (int) Math.min(size, free - free % frameSize());
    }

    @Implementation
    @Override
    protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
        // The write is cut to the free buffer space even when blocking is true. A real AudioTrack
        // in blocking mode waits until all the data is taken.
        int n = super.native_write_byte(data, offset, allowed(size), format, blocking);
        if (n > 0) { writtenFrames += n / frameSize(); totalBytesWritten += n; }
        return n;
    }

    @Implementation
    @Override
    protected int native_write_native_bytes(ByteBuffer data, int position, int size, int format, boolean blocking) {
        int n = super.native_write_native_bytes(data, position, allowed(size), format, blocking);
        if (n > 0) { writtenFrames += n / frameSize(); totalBytesWritten += n; }
        return n;
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        return (int) playedFrames();
    }

    @Implementation
    @Override
    protected void play() {
        super.play();
        if (!started.contains(this)) started.add(this);
        if (resumedAtMs < 0) resumedAtMs = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void native_setVolume(float left, float right) {
        // The right gain is ignored, whereas a real AudioTrack sets each channel.
        volume = left;
        volumeCalls.add(left);
    }

    public final java.util.List<Float> volumeCalls = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Last volume the app (ExoPlayer's DefaultAudioSink) applied to this track. */
    public float getLastVolume() { return volume; }

    public long getTotalBytesWritten() { return totalBytesWritten; }

    public AudioTrack getTrack() { return track; }

    @Implementation
    protected void native_pause() {
        playedFramesBeforeResume = playedFrames();
        resumedAtMs = -1;
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        writtenFrames = 0;
        playedFramesBeforeResume = 0;
        if (resumedAtMs >= 0) resumedAtMs = SystemClock.uptimeMillis();
    }
}
