package com.mimetec.weather;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns the periodic update task; the actual work is provided as a
 * {@link Runnable}.
 *
 * <p>Uses {@link ScheduledExecutorService} so that a long blocking network call
 * runs on a worker thread. The next run is scheduled from the completion of the
 * previous one, so updates never overlap.
 */
public final class WeatherScheduler {
    private static final Logger LOGGER = LoggerFactory.getLogger("MimeTec");

    private final ScheduledExecutorService executor;
    private ScheduledFuture<?> task;

    public WeatherScheduler(ScheduledExecutorService executor) {
        this.executor = executor;
    }

    /**
     * Starts (or restarts) the periodic task: it runs after
     * {@code initialDelayMillis}, then again {@code periodMillis} after each
     * completion. Any previously scheduled task is cancelled first.
     *
     * @param action             work to run on the scheduler's worker thread
     * @param initialDelayMillis delay before the first run
     * @param periodMillis       delay between the end of one run and the next
     */
    public synchronized void start(Runnable action, long initialDelayMillis, long periodMillis) {
        // Cancelling first means a restart never leaves two schedules running.
        stop();
        // After shutdown, task stays null and isRunning reports false.
        if (executor.isShutdown()) {
            return;
        }
        // Only RuntimeException is caught; an Error still ends the schedule.
        Runnable guarded = () -> {
            try {
                action.run();
            } catch (RuntimeException e) {
                // Never let an exception kill the whole schedule.
                LOGGER.error("[Weather Tracker] Scheduled update failed: {}", e.toString());
            }
        };
        try {
            this.task = executor.scheduleWithFixedDelay(
                    guarded,
                    Math.max(0L, initialDelayMillis),
                    periodMillis,
                    TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // Executor no longer accepts tasks; nothing to schedule.
            this.task = null;
        }
    }

    /** Cancels the periodic task if one is running. */
    public synchronized void stop() {
        if (task != null) {
            // false lets an update already in progress finish rather than interrupting its network
            // call.
            task.cancel(false);
            task = null;
        }
    }

    public synchronized boolean isRunning() {
        return task != null && !task.isDone();
    }
}
