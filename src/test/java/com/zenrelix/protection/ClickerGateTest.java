/*
 * Tests the launch gate and its in-game counterpart by setting device state before a launch:
 * installing a clicker package, enabling accessibility services through the secure setting or the
 * accessibility manager, or shadowing Debug so that a debugger reads as attached. Each launch
 * builds LaunchActivity with a deep-link intent. The test then checks either that the intent
 * reaches the game unchanged or that the window is made untouchable and an AlertDialog explains
 * why. The dialog's buttons are pressed as a user would, and enabledLabel's name rules are checked
 * directly.
 */
package com.zenrelix.protection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Debug;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import com.Tq.CQ2ClientAndroid.CQ2ClientActivity;
import com.Tq.CQ2ClientAndroid.GameTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;

/** The device's state is the input: installed packages, accessibility services, a debugger. */
public class ClickerGateTest extends GameTestBase {
    /**
     * Class name of the game activity that the gate forwards to.
     */
    private static final String GAME = "com.Tq.CQ2ClientAndroid.CQ2ClientActivity";
    /**
     * A clicker package whose installation alone holds the launch.
     */
    private static final String CLICKMATE = "com.inscode.autoclicker";

    /** A device whose debugger is attached to the game. */
    @Implements(Debug.class)
    public static class AttachedDebugger {
        @Implementation
        protected static boolean isDebuggerConnected() { return true; }
    }

    /**
     * True when the window carries FLAG_NOT_TOUCHABLE, which the gate sets while it blocks.
     */
    private static boolean untouchable(Activity activity) {
        return (activity.getWindow().getAttributes().flags
            & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0;
    }

    /**
     * The deep link and the sdkSignal extra let the tests check that the forwarded intent keeps
     * its data, action and extras.
     */
    private static LaunchActivity launch() {
        return Robolectric.buildActivity(LaunchActivity.class,
            new Intent(Intent.ACTION_VIEW, Uri.parse("zenrelix://invite/7")).putExtra("sdkSignal", "AR"))
            .setup().get();
    }

    /**
     * Reads, through the dialog's shadow, the message the dialog was built with.
     */
    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void clearDeviceForwardsTheLaunchIntentToTheGame() {
        // With no clicker, service or debugger present, the gate forwards at once and the launcher
        // finishes.
        LaunchActivity launcher = launch();
        Intent game = shadowOf(launcher).getNextStartedActivity();
        assertEquals(GAME, game.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, game.getAction());
        assertEquals("zenrelix://invite/7", game.getDataString());
        assertEquals("AR", game.getStringExtra("sdkSignal"));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void installedClickerBlocksTheLaunchUntilItIsGone() {
        install(CLICKMATE);
        LaunchActivity launcher = launch();
        assertTrue(untouchable(launcher));
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Uninstall Clickmate before opening Zenrelix, then check again.", message(warning));
        assertEquals("Close game", warning.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        // Neutral opens the app-details page of the offending package, here
        // package:com.inscode.autoclicker.
        warning.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Intent settings = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + CLICKMATE, settings.getDataString());

        // Check again while the package is still installed starts nothing and leaves the dialog
        // up.
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNull(shadowOf(launcher).getNextStartedActivity());
        // Once the package is removed, checking again forwards to the game, dismisses the dialog
        // and clears the untouchable flag.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(CLICKMATE);
        assertEquals("Check again", warning.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(GAME, shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertFalse(warning.isShowing());
        assertFalse(untouchable(launcher));
    }

    @Test
    public void closeGameEndsTheTask() {
        install(CLICKMATE);
        LaunchActivity launcher = launch();
        // Negative is Close game; idling the main looper runs whatever the click posted before
        // isFinishing is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(launcher.isFinishing());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void enabledClickerServiceWarnsFromEitherSource() {
        // The secure setting lists enabled services as package/class. This service's simple name
        // marks it as auto-tap, so the warning opens with its package.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.example.tools/com.example.tools.AutoTapService");
        LaunchActivity launcher = launch();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message(warning).startsWith("com.example.tools has an active auto-tap service."));
        // For a service, the neutral button opens accessibility settings rather than app details.
        warning.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS,
            shadowOf(launcher).getNextStartedActivity().getAction());
        assertTrue(untouchable(launcher));

        // The generic name counts when the manager reports gesture capability.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "");
        // The secure setting is now empty, so only the manager's list can trigger this second
        // launch.
        ResolveInfo resolved = new ResolveInfo();
        resolved.serviceInfo = new ServiceInfo();
        resolved.serviceInfo.packageName = "com.example.helper";
        resolved.serviceInfo.name = "com.example.helper.ClickerService";
        AccessibilityServiceInfo service = new AccessibilityServiceInfo();
        // AccessibilityServiceInfo has no public setters for its resolve info or capabilities, so
        // reflection sets these fields to give a ClickerService that can perform gestures.
        ReflectionHelpers.setField(service, "mResolveInfo", resolved);
        ReflectionHelpers.setField(service, "mCapabilities",
            AccessibilityServiceInfo.CAPABILITY_CAN_PERFORM_GESTURES);
        shadowOf((AccessibilityManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.ACCESSIBILITY_SERVICE))
            .setEnabledAccessibilityServiceList(Collections.singletonList(service));
        launch();
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog())
            .startsWith("com.example.helper has an active auto-tap service."));
    }

    @Test
    @Config(shadows = AttachedDebugger.class)
    public void attachedDebuggerWarnsWithoutSettings() {
        LaunchActivity launcher = launch();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A debugger is attached to the game. Disconnect it, then check again.", message(warning));
        assertTrue(untouchable(launcher));
        // A debugger has no settings page to open, so the neutral button is hidden and nothing is
        // started.
        assertEquals(View.GONE, warning.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void clickerAppearingInGameLocksInputThenClosesTheGame() {
        // The game is started directly, without the launcher, to test the gate's watch during
        // play.
        CQ2ClientActivity game = startGame(new Intent());
        assertFalse(untouchable(game));
        install(CLICKMATE);
        // Seven seconds of main-looper time lets the in-game check see the new package, lock input
        // and show the warning.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(untouchable(game));
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).endsWith(
            "\n\nControls are paused. The game will close if this persists for 10 seconds."));
        assertFalse(game.isFinishing());
        // Eleven more seconds runs past the ten-second grace the message names, so the game
        // finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(game.isFinishing());
    }

    @Test
    public void enabledLabelRules() {
        // A listed package maps to a fixed display label instead of its package name.
        assertEquals("Macrorify", ClickerGate.enabledLabel("com.kok_emm.mobile", null, false));
        // A whole package segment matches; part of one does not.
        assertEquals("com.example.autoclicker2", ClickerGate.enabledLabel("com.example.autoclicker2", null, false));
        // Here the clicker word sits inside the segment myautoclicker, so the result is null even
        // with a main class given.
        assertNull(ClickerGate.enabledLabel("com.example.myautoclicker", "com.example.myautoclicker.Main", false));
        // The service's simple name, with '_' and '$' removed.
        assertEquals("com.example.tools",
            ClickerGate.enabledLabel("com.example.tools", "com.example.tools.Auto_Tap$Service", false));
        // TapHelperService does not match, even with gesture capability.
        assertNull(ClickerGate.enabledLabel("com.example.tools", "com.example.tools.TapHelperService", true));
        // The generic name only with gesture capability.
        assertNull(ClickerGate.enabledLabel("com.example.tools", "com.example.tools.ClickerService", false));
        // With gesture capability, ClickerServiceV2 gives the package as its label, unlike
        // ClickerService without that capability.
        assertEquals("com.example.tools",
            ClickerGate.enabledLabel("com.example.tools", "com.example.tools.ClickerServiceV2", true));
        assertNull(ClickerGate.enabledLabel("", "AutoTapService", true));
    }
}
