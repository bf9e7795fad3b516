/*
 * Stand-in for the channel SDK, a sign-in and billing service that is not rebuilt here. Each call
 * is recorded in calls as its name and its payload (the Intent, the Bundle, the UnionPayInfo or
 * null), and the callback of the last call that took one is kept in pending, so a run can answer
 * it as the SDK would. charge answers unpaid at once.
 */
package com.nd.union;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.nd.union.model.UnionPayInfo;

import java.util.ArrayList;
import java.util.List;

public final class UnionGameSDK {
    /** Code that charge answers with: the stand-in takes no payment. */
    private static final int UNPAID = -1;
    /** One entry a call: the method name and its payload. */
    public static final List<Object[]> calls = new ArrayList<>();
    public static UnionCallback<?> pending;

    private UnionGameSDK() {}

    private static void record(String name, Object payload, UnionCallback<?> callback) {
        calls.add(new Object[] {name, payload});
        if (callback != null) pending = callback;
        Log.i("UnionGameSDK", name + " " + payload);
    }

    /** Answers the kept callback as the SDK would. */
    @SuppressWarnings("unchecked")
    public static <T> void answer(int code, T data) {
        ((UnionCallback<T>) pending).callback(code, data);
    }

    public static void logout(Activity activity) { record("logout", null, null); }

    public static void exitGame(Activity activity, UnionCallback<Boolean> callback) {
        record("exitGame", null, callback);
    }

    public static void trackEvent(Activity activity, String event, Bundle params) {
        record("trackEvent:" + event, params, null);
    }

    public static void charge(Activity activity, UnionPayInfo info, UnionCallback<String> callback) {
        record("charge", info, callback);
        callback.callback(UNPAID, "unpaid");
    }

    public static void extraAction(Activity activity, Intent intent, UnionCallback<String> callback) {
        record("extraAction", intent, callback);
    }

    public static void onPause(Activity activity) { record("onPause", null, null); }
    public static void onRestart(Activity activity) { record("onRestart", null, null); }
    public static void onResume(Activity activity) { record("onResume", null, null); }
    public static void onStart(Activity activity) { record("onStart", null, null); }
    public static void onStop(Activity activity) { record("onStop", null, null); }
    public static void onDestroy(Activity activity) { record("onDestroy", null, null); }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode,
            Intent data) {
        record("onActivityResult", data, null);
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        record("onNewIntent", intent, null);
    }
}
