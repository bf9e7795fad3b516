/*
 * Holds the app launch behind the clicker gate. Once the device is clear while this activity is
 * resumed, it hands the original launch intent to the game activity and finishes; its lifecycle
 * callbacks only forward to the gate.
 */
package com.zenrelix.protection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Boot activity: runs the clicker gate, then forwards the launch intent to the
 * game activity and finishes itself.
 */
public final class LaunchActivity extends Activity {
    private static final String GAME_ACTIVITY =
        "com.Tq.CQ2ClientAndroid.CQ2ClientActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClickerGate.attach(this, this::openGame);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ClickerGate.onResume(this);
    }

    @Override
    protected void onPause() {
        ClickerGate.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        ClickerGate.onDestroy(this);
        super.onDestroy();
    }

    private void openGame() {
        Intent original = getIntent();
        // The launch intent is copied so its action, data and extras reach the game. The selector
        // is cleared so the explicit class applies, and setFlags replaces the copied flags so an
        // existing game activity in the task is reused instead of stacked.
        Intent game = new Intent(original);
        game.setSelector(null);
        game.setClassName(this, GAME_ACTIVITY);
        game.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(game);
        // Finishing keeps this entry activity out of the back stack.
        finish();
    }
}
