/*
 * Part of the Android launcher stand-in (the host's part): keeps Robolectric's clock moving with
 * real time, at a given speed, for as long as it runs. Robolectric's clock stands still unless
 * something moves it; on a phone it is the real clock.
 */
package com.example.batsrus.stubs;

import android.os.SystemClock;
import java.time.Instant;

public final class RealTimeClock implements AutoCloseable {
    private final Thread pump;

    private RealTimeClock(double speed) {
        pump = new Thread(() -> {
            // Instant reads the machine's clock; System.nanoTime is Robolectric's clock here.
            Instant start = Instant.now();
            long clockStart = SystemClock.elapsedRealtime();
            while (!Thread.currentThread().isInterrupted()) {
                long due = (long) (java.time.Duration.between(start, Instant.now()).toMillis() * speed);
                long moved = SystemClock.elapsedRealtime() - clockStart;
                if (due > moved) SystemClock.sleep(due - moved);
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "RealTimeClock");
        pump.setDaemon(true);
        pump.start();
    }

    public static RealTimeClock start(double speed) {
        return new RealTimeClock(speed);
    }

    @Override
    public void close() {
        pump.interrupt();
    }
}
