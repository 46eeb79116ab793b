package com.garvitro.monoeye;

import android.os.Process;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * CPU load in percent since the previous sample: the whole device from /proc/stat, or, where the
 * system hides that file, this process's share of all cores.
 */
public final class CpuUsageSampler {
    public long lastBusy;
    public long lastTotal;

    public final synchronized int sample() {
        long busy;
        long total;
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"))) {
            // "cpu user nice system idle iowait irq softirq steal ..."; idle and iowait are idle.
            final String[] parts = reader.readLine().trim().split("\\s+");
            busy = 0L;
            total = 0L;
            for (int i = 1; i < parts.length && i <= 8; i++) {
                final long value = Long.parseLong(parts[i]);
                total += value;
                if (i != 4 && i != 5) {
                    busy += value;
                }
            }
        } catch (Throwable t) {
            busy = Process.getElapsedCpuTime();
            total = SystemClock.elapsedRealtime() * Runtime.getRuntime().availableProcessors();
        }
        final long busyDelta = busy - lastBusy;
        final long totalDelta = total - lastTotal;
        final boolean first = lastTotal == 0L;
        lastBusy = busy;
        lastTotal = total;
        if (first || totalDelta <= 0L) {
            return 0;
        }
        return (int) Math.max(0L, Math.min(100L, busyDelta * 100L / totalDelta));
    }
}
