/*
 * Filters touch events before the game sees them. It drops whole gestures while the window is
 * obscured or ClickerGate blocks input, rate-limits new gestures with a credit bucket, and imposes
 * a short cooldown after a long run of identical, evenly spaced taps. All state is static, so it
 * assumes one stream of events. filter is the entry point; consume applies the rate limit, and
 * finishTap tracks tap rhythm.
 */
package com.zenrelix.protection;

import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

public final class TouchGuard {
    private static final String LOG_TAG = "ZenrelixProtection";
    private static final int ONE_TAP = 1_000;
    private static final int BURST_CREDIT = ONE_TAP * 10;
    private static final int REFILL_PER_MS = 20;
    private static long credit = BURST_CREDIT;
    private static long lastDown = -1L;
    private static boolean discardGesture;
    private static boolean tap;
    private static long gestureStart;
    private static long lastTap = -1L;
    private static long cooldownUntil;
    private static int repeated;
    private static int startX;
    private static int startY;
    private static int lastX;
    private static int lastY;
    private static int lastPeriod;
    private static boolean blockedGesture;
    /**
     * Down time of the gesture whose DOWN was forwarded, or -1 when none is open.
     */
    private static long forwardedDownTime = -1L;

    private TouchGuard() {}

    static void hideOverlays(Window window) {
        // setHideOverlayWindows exists from API 31. If permission is refused, the obscured-touch
        // check in filter still applies.
        if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                window.setHideOverlayWindows(true);
            } catch (SecurityException ignored) {
                Log.w(LOG_TAG, "Overlay permission unavailable; keeping the touch filter active.");
            }
        }
    }

    /**
     * Returns the event to forward, a cancel event when an already forwarded
     * gesture gets blocked, or null to drop the event.
     */
    public static MotionEvent filter(View view, MotionEvent event) {
        int action = event.getActionMasked();
        long gestureId = event.getDownTime();
        if (action == MotionEvent.ACTION_DOWN) {
            blockedGesture = false;
            forwardedDownTime = -1L;
        }
        boolean hidden =
            (event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0;
        if (hidden || ClickerGate.blocksGameInput()) {
            blockedGesture = true;
            tap = false;
            // If this gesture's DOWN already went through, one CANCEL is returned so the receiver
            // ends the gesture; the gesture's later events are dropped.
            if (forwardedDownTime == gestureId) {
                forwardedDownTime = -1L;
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                return cancel;
            }
        }
        // blockedGesture lasts until the next DOWN.
        if (blockedGesture || consume(event)) return null;
        if (action == MotionEvent.ACTION_DOWN) {
            forwardedDownTime = gestureId;
        } else if (action == MotionEvent.ACTION_CANCEL ||
            action == MotionEvent.ACTION_UP) {
            forwardedDownTime = -1L;
        }
        return event;
    }

    private static boolean consume(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            long now = event.getEventTime();
            if (lastDown >= 0L) {
                // Token bucket: each DOWN costs 1000, the refill is 20 per ms with the gap capped
                // at 1000 ms, and a full bucket holds 10000. From an empty bucket, a DOWN 30 ms
                // later gains 600 and is dropped, while one 50 ms later gains 1000 and passes. The
                // steady rate is therefore about one gesture per 50 ms.
                long elapsed = Math.min(ONE_TAP, Math.max(0L, now - lastDown));
                credit = Math.min(BURST_CREDIT, credit + elapsed * REFILL_PER_MS);
            }
            lastDown = now;
            // A dropped DOWN drops its whole gesture, because the same flag is returned until the
            // next DOWN.
            discardGesture = credit < ONE_TAP || now < cooldownUntil;
            tap = !discardGesture;
            if (tap) {
                credit -= ONE_TAP;
                startX = Math.round(event.getX());
                startY = Math.round(event.getY());
                gestureStart = now;
            }
        } else if (action == MotionEvent.ACTION_CANCEL ||
            action == MotionEvent.ACTION_MOVE ||
            action == MotionEvent.ACTION_POINTER_DOWN) {
            // Movement or extra fingers mean the gesture is not a plain tap.
            tap = false;
        } else if (action == MotionEvent.ACTION_UP && tap) {
            finishTap(event.getEventTime());
            tap = false;
        }
        return discardGesture;
    }

    private static void finishTap(long now) {
        long interval = gestureStart - lastTap;
        // Counts a run of machine-like taps: each is held at most 70 ms, starts at the same
        // rounded point as the last, and has a start-to-start gap of 75–1250 ms within 3 ms of the
        // previous gap. With taps every 100 ms on one pixel, the third tap is the first match, so
        // the 26th reaches 24 matches and starts a 1.5 s cooldown.
        boolean shortTap = now - gestureStart >= 0 && now - gestureStart <= 70;
        boolean sameSpot = startX == lastX && startY == lastY;
        boolean humanInterval = interval >= 75 && interval <= 1_250;
        boolean machineInterval = lastTap >= 0 &&
            sameSpot && humanInterval && Math.abs(interval - lastPeriod) <= 3;
        if (shortTap && machineInterval) {
            if (++repeated >= 24) {
                cooldownUntil = now + 1_500L;
                repeated = 0;
            }
        } else {
            repeated = 0;
        }
        lastPeriod = lastTap >= 0 && interval <= 1_250 ? (int) interval : 0;
        // A longer press breaks the chain by clearing lastTap.
        lastTap = shortTap ? gestureStart : -1L;
        lastX = startX;
        lastY = startY;
    }
}
