/*
 * Holds at most one in-memory session (account, realm and a 32-byte verifier) together with a
 * generation counter. clear() wipes the session and returns a new generation. handoff() installs a
 * session only if the caller's generation is still current, then runs the native submit outside
 * the lock and keeps the session only if nothing replaced it meanwhile. emitFresh() signs the
 * current verifier with the current time in seconds and a fresh SecureRandom. Every path that
 * rejects or drops a verifier zeroes the array, so the cache owns any array passed to handoff().
 */
package com.Tq.CQ2ClientAndroid;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Holds the current login verifier in memory and emits signed proofs from it.
 */
public final class LoginSessionCache {
    public interface TokenSink { void emit(String token) throws Exception; }
    /** Invoked outside the cache's monitor once the new session is installed. */
    public interface NativeHandoff { void submit() throws Exception; }

    private static final class Session {
        final String account, realm; final byte[] verifier;
        Session(String account, String realm, byte[] verifier) {
            this.account = account; this.realm = realm; this.verifier = verifier;
        }
    }

    private Session current;
    /**
     * Starts at 0; callers capture the value clear() returns and pass it back to handoff().
     */
    private long generation;

    /** Clears plaintext and invalidates every captured handoff generation. */
    public synchronized long clear() {
        if (current != null) discard(current.verifier);
        current = null;
        return ++generation;
    }

    /** Returns false when a clear or replacement won the race. */
    public boolean handoff(long expectedGeneration, String account, String realm, byte[] verifier,
            NativeHandoff nativeHandoff) throws Exception {
        Session session;
        synchronized (this) {
            // Even a stale call zeroes the caller's array, so the caller must not reuse it.
            if (expectedGeneration != generation) { discard(verifier); return false; }
            try {
                H2Proof.nativeAccount(account);
                H2Proof.validateRealm(realm);
                if (verifier == null || verifier.length != 32 || nativeHandoff == null)
                    throw new IllegalArgumentException("Verifier and native handoff required");
            } catch (RuntimeException failure) {
                discard(verifier); throw failure;
            }
            // Replacing a session wipes the previous verifier first.
            if (current != null) discard(current.verifier);
            session = new Session(account, realm, verifier);
            current = session;
        }
        boolean accepted = false;
        // The submit runs without the monitor, so clear() or another handoff can win meanwhile;
        // success requires this session to still be installed afterwards.
        try {
            nativeHandoff.submit();
            synchronized (this) { accepted = current == session; return accepted; }
        } finally {
            // On failure, the session is wiped only if it is still ours; a replacement or clear()
            // has already zeroed it otherwise.
            if (!accepted) synchronized (this) {
                if (current == session) { discard(session.verifier); current = null; }
            }
        }
    }

    /** Signs the current verifier and emits the token while holding the monitor. */
    public synchronized boolean emitFresh(TokenSink sink) throws Exception {
        // A slow sink blocks clear() and handoff() until it returns.
        if (current == null) return false;
        sink.emit(H2Proof.signVerifier(current.account, current.verifier,
                current.realm, System.currentTimeMillis() / 1000L, new SecureRandom()));
        return true;
    }

    public static void discard(byte[] verifier) {
        // Zeroes the array in place; null is ignored.
        if (verifier != null) Arrays.fill(verifier, (byte)0);
    }
}
