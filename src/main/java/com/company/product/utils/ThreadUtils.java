/*
 * Writes JVM diagnostics to a PrintStream: heap and load figures, and thread stacks taken from the
 * ThreadMXBean. The two thread dumps share cpuTimeMs, which turns a thread's CPU nanoseconds into
 * milliseconds, or 0 when unknown. They also share render, which writes one thread as a header
 * line followed by its frames, using the caller's function to write the CPU time.
 */
package com.company.product.utils;

import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Comparator;
import java.util.function.Function;

/**
 * Dumps of the JVM's threads and memory for support and performance logs.
 */
public final class ThreadUtils {

    private static final long NANOS_PER_MILLI = 1_000_000L;

    private ThreadUtils() {
    }

    /**
     * The memory of the JVM and the load of the machine; the free memory is marked low when its
     * share of the maximum is below the threshold (a fraction, such as 0.1).
     */
    public static void dumpSystemInfo(PrintStream out, Float threshold) {
        Runtime runtime = Runtime.getRuntime();
        long max = runtime.maxMemory();
        long used = runtime.totalMemory() - runtime.freeMemory();
        // Free counts the heap not yet allocated, as the maximum minus what is used. For example,
        // a 1 GiB maximum with 900 MiB used gives 124 MiB, a share of about 0.121, shown as 12.11%
        // and marked LOW for a threshold of 0.15 but not 0.1.
        long free = max - used;
        // A maximum of 0 or less is taken as all free, which avoids dividing by it.
        double freeShare = max <= 0 ? 1 : (double) free / max;
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        out.println("Memory: max " + RenderingUtils.prettyBytes(max) + ", used " + RenderingUtils.prettyBytes(used)
                + ", free " + RenderingUtils.prettyBytes(free) + " (" + RenderingUtils.percentToStr(freeShare * 100) + ")"
                + (threshold != null && freeShare < threshold ? " LOW" : ""));
        out.println("Processors: " + os.getAvailableProcessors() + ", system load average: " + os.getSystemLoadAverage());
        out.println("Threads: " + ManagementFactory.getThreadMXBean().getThreadCount());
    }

    /**
     * The threads that used more CPU time than the milliseconds and whose stacks hold the text
     * (any thread, for an empty text), most CPU time first, with their stacks.
     */
    public static void prettyDumpThreads(PrintStream out, Function<Long, String> durationRenderer, long overCpuTimeMs,
                                         String filterByText) {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        ThreadInfo[] infos = threads.dumpAllThreads(false, false);
        // Threads are sorted by CPU time, highest first; the time is read again for each
        // comparison, and again when printing.
        Arrays.sort(infos, Comparator.comparingLong((ThreadInfo info) -> cpuTimeMs(threads, info)).reversed());
        for (ThreadInfo info : infos) {
            long cpuMs = cpuTimeMs(threads, info);
            if (cpuMs < overCpuTimeMs) {
                continue;
            }
            String text = render(info, durationRenderer, cpuMs);
            // The filter runs on the rendered text, so it matches the thread name, state and lock
            // names as well as the frames.
            if (filterByText == null || filterByText.isEmpty() || text.contains(filterByText)) {
                out.println(text);
            }
        }
    }

    /**
     * All the threads with their stacks, under a heading with the time and the threads whose
     * stacks pass through the package.
     */
    public static void dumpStack(PrintStream out, String packagePrefix, Function<Long, String> durationRenderer, String time) {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        // This dump also asks for locked monitors and synchronizers, unlike the one above.
        ThreadInfo[] infos = threads.dumpAllThreads(true, true);
        // A thread counts once, however many of its frames have a class name starting with the
        // prefix.
        long inPackage = Arrays.stream(infos).filter(info -> Arrays.stream(info.getStackTrace())
                .anyMatch(frame -> frame.getClassName().startsWith(packagePrefix))).count();
        out.println("Thread dump at " + time + ": " + infos.length + " threads, " + inPackage + " in " + packagePrefix);
        out.println();
        for (ThreadInfo info : infos) {
            out.println(render(info, durationRenderer, cpuTimeMs(threads, info)));
        }
    }

    private static long cpuTimeMs(ThreadMXBean threads, ThreadInfo info) {
        try {
            long nanos = threads.isThreadCpuTimeSupported() ? threads.getThreadCpuTime(info.getThreadId()) : -1;
            // The MXBean gives -1 for a thread that has ended or when CPU timing is off; that, and
            // no support at all, become 0. For example, 2,500,000 ns gives 2 ms.
            return nanos < 0 ? 0 : nanos / NANOS_PER_MILLI;
        } catch (UnsupportedOperationException e) {
            return 0;
        }
    }

    private static String render(ThreadInfo info, Function<Long, String> durationRenderer, long cpuMs) {
        StringBuilder text = new StringBuilder();
        text.append('"').append(info.getThreadName()).append("\" id=").append(info.getThreadId())
                .append(' ').append(info.getThreadState()).append(" cpu=").append(durationRenderer.apply(cpuMs));
        if (info.getLockName() != null) {
            text.append(" on ").append(info.getLockName());
        }
        if (info.getLockOwnerName() != null) {
            text.append(" owned by \"").append(info.getLockOwnerName()).append('"');
        }
        // Each thread's text ends with a line separator and println adds another, so threads are
        // separated by a blank line.
        text.append(System.lineSeparator());
        for (StackTraceElement frame : info.getStackTrace()) {
            text.append("\tat ").append(frame).append(System.lineSeparator());
        }
        return text.toString();
    }
}
