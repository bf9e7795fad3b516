/*
 * Stand-in for the native game engine's Java bridge. The engine is a host that is not rebuilt
 * here: each method only records its call, with the arguments, in calls and logs it, so a run or a
 * test can read what the engine would have received.
 */
package com.Tq.C3Engine;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class RelayNative {
    /** One entry a call: the method name followed by its arguments. */
    public static final List<Object[]> calls = new ArrayList<>();

    private RelayNative() {}

    private static synchronized void record(Object... call) {
        calls.add(call);
        Log.i("RelayNative", Arrays.toString(call));
    }

    public static void nativeChannelCommonSdkOnInit(int result) {
        record("nativeChannelCommonSdkOnInit", result);
    }

    public static void nativeChannelCommonSdkOnLogout(int result) {
        record("nativeChannelCommonSdkOnLogout", result);
    }

    public static void nativeChannelCommonSdkOnPay(int result) {
        record("nativeChannelCommonSdkOnPay", result);
    }

    public static void nativeChannelCommonSdkBinds(String binds) {
        record("nativeChannelCommonSdkBinds", binds);
    }

    public static void nativeChannelCommonSdkLoginTpy(int type) {
        record("nativeChannelCommonSdkLoginTpy", type);
    }

    public static void nativeSetUnionToken(String token) {
        record("nativeSetUnionToken", token);
    }

    public static void nativeChannelCommonSdkOnLogin(int result, String account, String appId,
            String proof, String extra) {
        record("nativeChannelCommonSdkOnLogin", result, account, appId, proof, extra);
    }

    public static void nativeChannelCommonSdkOnSwitchAccount(int result, String account,
            String appId, String proof, String extra) {
        record("nativeChannelCommonSdkOnSwitchAccount", result, account, appId, proof, extra);
    }
}
