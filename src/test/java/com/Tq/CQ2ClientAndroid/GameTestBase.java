package com.Tq.CQ2ClientAndroid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidkeystore.AndroidKeyStoreProvider;

import com.Tq.C3Engine.RelayNative;
import com.nd.union.UnionGameSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Plays the device and the engine: the keystore a device has, a started game, what the hosts got. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    final List<ActivityController<CQ2ClientActivity>> games = new ArrayList<>();

    @Before
    public void resetHosts() {
        AndroidKeyStoreProvider.install();
        RelayNative.calls.clear();
        UnionGameSDK.calls.clear();
        UnionGameSDK.pending = null;
        ChannelAdapter.bInitToLogin = false;
    }

    /** Ends every game this test started, as the system would, so no dialog outlives its test. */
    @After
    public void endGames() {
        for (ActivityController<CQ2ClientActivity> game : games) game.destroy();
    }

    public CQ2ClientActivity startGame(Intent intent) {
        ActivityController<CQ2ClientActivity> game =
            Robolectric.buildActivity(CQ2ClientActivity.class, intent).setup();
        games.add(game);
        return game.get();
    }

    /** Installs an app on the device. */
    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The arguments of the engine's last call of this name, or null. */
    public static Object[] lastNative(String name) {
        Object[] last = null;
        synchronized (RelayNative.class) {
            for (Object[] call : RelayNative.calls) if (call[0].equals(name)) last = call;
        }
        return last;
    }

    /** The payload of the SDK's last call of this name, or null. */
    public static Object sdkPayload(String name) {
        Object payload = null;
        for (Object[] call : UnionGameSDK.calls) if (call[0].equals(name)) payload = call[1];
        return payload;
    }

    public static List<String> sdkCalls() {
        List<String> names = new ArrayList<>();
        for (Object[] call : UnionGameSDK.calls) names.add((String) call[0]);
        return names;
    }

    /** Lets worker threads finish and the main looper run what they posted. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 4000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Every view under root of the given type whose text starts with prefix (any text when null). */
    public static <T extends View> List<T> views(View root, Class<T> type, String prefix) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root) && (prefix == null
                || root instanceof android.widget.TextView
                && ((android.widget.TextView) root).getText().toString().startsWith(prefix))) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(views(group.getChildAt(i), type, prefix));
        }
        return found;
    }
}
