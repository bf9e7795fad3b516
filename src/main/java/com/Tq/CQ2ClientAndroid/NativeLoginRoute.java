/*
 * Dispatches one native submission to exactly one of two callback methods chosen by a flag,
 * rejecting a null callback before either runs; callback exceptions propagate unchanged.
 */
package com.Tq.CQ2ClientAndroid;

/**
 * Routes a native submission to either the login or the switch-account callback.
 */
public final class NativeLoginRoute {
    public interface Callback {
        void login() throws Exception;
        void switchAccount() throws Exception;
    }

    private NativeLoginRoute() {}

    public static void submit(boolean requestSwitchAccount, Callback callback)
            throws Exception {
        if (callback == null)
            throw new IllegalArgumentException("Native callback required");
        if (requestSwitchAccount) callback.switchAccount();
        else callback.login();
    }
}
