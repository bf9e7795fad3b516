/*
 * Drives one cold start the way a launcher would, under Robolectric. It builds LaunchActivity with
 * a main-launcher intent and checks whether the gate forwarded an intent; if it did, it builds
 * CQ2ClientActivity from that same intent and starts the channel sign-in. Nothing is asserted: the
 * printed lines, including the calls the stub engine bridge and stub channel SDK recorded, are the
 * whole result.
 */
package com.Tq.CQ2ClientAndroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;

import androidkeystore.AndroidKeyStoreProvider;

import com.Tq.C3Engine.RelayNative;
import com.nd.union.UnionGameSDK;
import com.zenrelix.protection.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * Starts the app under Robolectric, its host here, as the launcher would: LaunchActivity runs the
 * clicker gate, and the intent it forwards starts CQ2ClientActivity. Prints what happened.
 * Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() {
        // Registered before either activity is built, so that AndroidKeyStore lookups resolve;
        // install adds the provider only if none by that name is present.
        AndroidKeyStoreProvider.install();
        Intent launcher = Intent.makeMainActivity(new ComponentName(
            RuntimeEnvironment.getApplication(), LaunchActivity.class))
            .putExtra("sdkSignal", System.getProperty("sdkSignal", "AR"));
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
        Intent game = shadowOf(launch).getNextStartedActivity();
        // No started activity means the gate held the launch, so only the dialog state is reported
        // and the game is never built.
        if (game == null) {
            Dialog warning = ShadowDialog.getLatestDialog();
            System.out.println("Launch held by the clicker gate; warning shown: "
                + (warning != null && warning.isShowing()));
            return;
        }
        System.out.println("Launch gate clear; LaunchActivity finishing: " + launch.isFinishing());
        System.out.println("Forwarded to " + game.getComponent().getClassName() + " with action "
            + game.getAction() + " and sdkSignal " + game.getStringExtra("sdkSignal"));
        // The game activity receives the forwarded intent as it is, with the action and sdkSignal
        // printed above.
        CQ2ClientActivity client = Robolectric.buildActivity(CQ2ClientActivity.class, game).setup().get();
        System.out.println("Game running: " + (CQ2ClientActivity.Instance() == client)
            + "; app id " + ChannelAdapter.GetAppId() + ", channel " + client.GetChannel());
        ChannelAdapter.ChannelLogin();
        Dialog signIn = ShadowDialog.getLatestDialog();
        System.out.println("Engine asked for sign-in; dialog showing: " + (signIn != null && signIn.isShowing()));
        // Both lists are static and never cleared here, so they hold every call made during this
        // JVM run.
        for (Object[] call : RelayNative.calls) System.out.println("Engine received " + Arrays.toString(call));
        for (Object[] call : UnionGameSDK.calls) System.out.println("Channel SDK received " + call[0]);
    }
}
