/*
 * Records which canonical account/realm pairs have been tried in a set, so remembered restore is
 * granted once per pair unless explicitly requested.
 */
package com.Tq.CQ2ClientAndroid;

import java.util.HashSet;

/** One-shot remembered restore per account/realm scope. */
public final class ResumeOnce {
    private final HashSet<String> tried = new HashSet<>();

    /**
     * Constructing RememberScope canonicalises and validates, so invalid input throws, and
     * spellings that canonicalise alike share one key.
     */
    private String key(String account, String realm) {
        RememberScope scope = new RememberScope(account, realm);
        return scope.account + "\0" + scope.realm;
    }

    /** True exactly once per canonical account/realm pair. */
    public synchronized boolean claim(String account, String realm) {
        return tried.add(key(account, realm));
    }

    /** An explicit request always restores; otherwise restore once unless suppressed. */
    public synchronized boolean shouldRestore(String account, String realm, boolean suppressed, boolean explicit) {
        // An explicit request also marks the pair, so a later automatic claim for it returns
        // false.
        if (explicit) { mark(account, realm); return true; }
        // A suppressed call returns false without consuming the claim, so a later unsuppressed
        // call can still restore.
        return !suppressed && claim(account, realm);
    }

    public synchronized void mark(String account, String realm) { tried.add(key(account, realm)); }
}
