/*
 * Stand-in for the speaker behind AudioTrack. Robolectric's own shadow counts byte writes only;
 * the app writes shorts. This one takes them, moves the play head at the track's rate on
 * Robolectric's clock while it plays, blocks a streaming write while the buffer is full, and keeps
 * every sample written for a check. Registered for every run in robolectric.properties.
 */
package com.example.batsrus.stubs;

import android.media.AudioTrack;
import android.os.SystemClock;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

@Implements(AudioTrack.class)
public class ShadowSpeaker extends ShadowAudioTrack {
    private static short[] written = new short[0];
    private static int writtenCount;
    private static int lastRate;

    @RealObject private AudioTrack track;
    private long framesWritten;
    private long position;
    private volatile long playingSince = -1;

    /** Every sample written to any track since the last reset. */
    public static synchronized short[] written() {
        return Arrays.copyOf(written, writtenCount);
    }

    /** The rate of the track written to last. */
    public static synchronized int lastRate() {
        return lastRate;
    }

    @Resetter
    public static synchronized void reset() {
        written = new short[0];
        writtenCount = 0;
        lastRate = 0;
    }

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        if ((int) ReflectionHelpers.getField(track, "mDataLoadMode") == AudioTrack.MODE_STREAM) {
            // A streaming track takes no more than its buffer holds beyond the play head; a stop or
            // pause while the write waits ends it with nothing taken.
            boolean waited = false;
            while (playingSince >= 0 && framesWritten + size - head() > track.getBufferSizeInFrames()) {
                waited = true;
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return 0;
                }
            }
            if (waited && playingSince < 0) return 0;
        }
        synchronized (ShadowSpeaker.class) {
            if (writtenCount + size > written.length) written = Arrays.copyOf(written, Math.max(2 * written.length, writtenCount + size));
            System.arraycopy(data, offset, written, writtenCount, size);
            writtenCount += size;
            lastRate = track.getSampleRate();
        }
        synchronized (this) {
            framesWritten += size;
        }
        return size;
    }

    @Override
    @Implementation
    protected synchronized int getPlaybackHeadPosition() {
        return (int) head();
    }

    @Implementation
    protected synchronized int native_set_position(int frames) {
        position = frames;
        if (playingSince >= 0) playingSince = SystemClock.elapsedRealtime();
        return AudioTrack.SUCCESS;
    }

    @Implementation
    protected synchronized void native_start() {
        position = head();
        playingSince = SystemClock.elapsedRealtime();
    }

    @Implementation
    protected synchronized void native_pause() {
        position = head();
        playingSince = -1;
    }

    @Implementation
    protected synchronized void native_stop() {
        native_pause();
    }

    private synchronized long head() {
        long played = playingSince < 0 ? 0 : (SystemClock.elapsedRealtime() - playingSince) * track.getSampleRate() / 1000;
        return Math.min(framesWritten, position + played);
    }
}
