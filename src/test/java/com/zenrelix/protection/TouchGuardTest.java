/*
 * Tests TouchGuard through the running game. Each test starts CQ2ClientActivity and sets a plain
 * View that records every masked action it receives. It then dispatches hand-built single-pointer
 * MotionEvents with chosen timestamps and flags. Counting the DOWNs that arrive shows which taps
 * were forwarded, covering obscured windows, bursts, evenly spaced taps and a gesture cut off when
 * the clicker gate blocks.
 */
package com.zenrelix.protection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.Tq.CQ2ClientAndroid.CQ2ClientActivity;
import com.Tq.CQ2ClientAndroid.GameTestBase;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Touches go to the running game, which passes each through TouchGuard before its views see it. */
public class TouchGuardTest extends GameTestBase {
    /** TouchGuard's state is static, so every test's gestures start well after the last one's. */
    private static long clock = 1_000_000L;
    /**
     * The masked actions the scene view saw, in order; anything TouchGuard drops never lands here.
     */
    private final List<Integer> received = new ArrayList<>();
    private CQ2ClientActivity game;
    private long now;

    @Before
    public void startPlaying() {
        game = startGame(new Intent());
        View scene = new View(game);
        scene.setOnTouchListener((view, event) -> received.add(event.getActionMasked()));
        game.setContentView(scene);
        shadowOf(Looper.getMainLooper()).idle();
        // Each test's timeline starts 100 seconds after the previous one's, so any timestamps left
        // in TouchGuard's static state are long past.
        now = clock += 100_000L;
    }

    private void send(long down, long at, int action, int flags) {
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        pointer.id = 0;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = 40;
        coords.y = 60;
        // One pointer at (40, 60); the last argument sets the event flags, such as
        // FLAG_WINDOW_IS_OBSCURED.
        game.dispatchTouchEvent(MotionEvent.obtain(down, at, action, 1,
            new MotionEvent.PointerProperties[] {pointer}, new MotionEvent.PointerCoords[] {coords},
            0, 0, 1f, 1f, 0, 0, 0, flags));
    }

    /** A tap held 20 ms, starting gap ms after the last one. */
    private void tap(long gap, int flags) {
        now += gap;
        send(now, now, MotionEvent.ACTION_DOWN, flags);
        send(now, now + 20, MotionEvent.ACTION_UP, flags);
    }

    private int forwarded() {
        int downs = 0;
        for (int action : received) if (action == MotionEvent.ACTION_DOWN) downs++;
        return downs;
    }

    @Test
    public void touchReachesTheGameUnlessTheWindowIsObscured() {
        tap(0, 0);
        assertEquals(Arrays.asList(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), received);
        // An obscured tap is dropped whole: neither its DOWN nor its UP arrives.
        tap(500, MotionEvent.FLAG_WINDOW_IS_OBSCURED);
        assertEquals(2, received.size());
    }

    @Test
    public void burstsAreRateLimited() {
        // Of eleven taps 1 ms apart, ten pass and the eleventh is dropped; a tap 50 ms later
        // passes again.
        for (int i = 0; i < 11; i++) tap(1, 0);
        assertEquals(10, forwarded());
        tap(50, 0);
        assertEquals(11, forwarded());
    }

    @Test
    public void machineLikeTapsGetACooldown() {
        // Twenty-six taps exactly 100 ms apart all pass. The twenty-seventh at the same rhythm is
        // held back, and a tap after a 1.5 s pause passes.
        for (int i = 0; i < 26; i++) tap(100, 0);
        assertEquals(26, forwarded());
        tap(100, 0);
        assertEquals(26, forwarded());
        tap(1_500, 0);
        assertEquals(27, forwarded());
    }

    @Test
    public void forwardedGestureIsCancelledOnceTheGateBlocks() {
        // A DOWN forwarded before the gate blocks is closed with one CANCEL; the later MOVEs and
        // the UP are not delivered.
        send(now, now, MotionEvent.ACTION_DOWN, 0);
        install("com.inscode.autoclicker");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        send(now, now + 40, MotionEvent.ACTION_MOVE, 0);
        send(now, now + 60, MotionEvent.ACTION_MOVE, 0);
        send(now, now + 80, MotionEvent.ACTION_UP, 0);
        assertEquals(Arrays.asList(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL), received);
    }
}
