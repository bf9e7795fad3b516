/*
 * Allows one attempt at a time: begin hands out a nonzero token only when the gate is open and
 * idle, and current accepts only the latest token while busy. complete releases the gate, cancel
 * invalidates the token, and after close every later begin returns 0.
 */
package com.Tq.CQ2ClientAndroid;

public final class AttemptGate {

    private long generation;
    private boolean busy, closed;

    public synchronized long begin() {
        if (closed || busy) return 0;
        busy = true;
        return ++generation;
    }

    public synchronized boolean current(long token) {
        return !closed && busy && token != 0 && token == generation;
    }

    public synchronized boolean complete(long token) {
        if (!current(token)) return false;
        busy = false;
        return true;
    }

    public synchronized void cancel() {
        busy = false;
        generation++;
    }

    public synchronized void close() {
        cancel();
        closed = true;
    }
}
