package com.zenrelix.protection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchGateTest {
    @Test
    public void clearDeviceForwardsTheLaunchIntentToTheGame() {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("zenrelix://invite/7"))
            .putExtra("sdkSignal", "AR");
        LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class, launch).setup().get();
        Intent game = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.Tq.CQ2ClientAndroid.CQ2ClientActivity", game.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, game.getAction());
        assertEquals("zenrelix://invite/7", game.getDataString());
        assertEquals("AR", game.getStringExtra("sdkSignal"));
        assertTrue(launcher.isFinishing());
    }
}
