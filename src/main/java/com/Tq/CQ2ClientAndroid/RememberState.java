/*
 * Gates persistence with a counter that starts at 1. Callers capture generation(), invalidate()
 * makes every captured value stale, and commit() runs an action only for the current value and
 * then advances, so each captured value can commit at most once.
 */
package com.Tq.CQ2ClientAndroid;

/** Generation gate for persistence actions. */
public final class RememberState {
    private long generation = 1L;

    public synchronized long generation() { return generation; }
    public synchronized long invalidate() { return ++generation; }
    public synchronized boolean current(long value) {
        // Zero is never current, because the counter starts at 1 and only increases.
        return value != 0L && value == generation;
    }

    /** Runs the action only when the generation is current, then advances it. */
    public synchronized boolean commit(long expected, Runnable persist) {
        if (!current(expected)) return false;
        if (persist == null) throw new IllegalArgumentException("Persistence action required");
        // If persist throws, the generation is not advanced, so the same value can be retried.
        persist.run();
        ++generation;
        return true;
    }
}
