/*
 * Builds login proof strings of the form "H2:seconds:nonce:mac" from an account and a password.
 * The password is stretched with PBKDF2-HMAC-SHA1 into a 32-byte verifier, using 20,000 iterations
 * and a salt taken from the lowercased account. That verifier then keys an HMAC-SHA256 over a
 * pipe-joined message of account, realm, time and nonce. create draws a random nonce, and
 * createWithNonce checks every input and performs both steps. deriveVerifier and signVerifier
 * split the two steps, so a kept verifier can sign later proofs without the password. Temporary
 * byte arrays are zero-filled in finally blocks, and either a Cancellation or thread interruption
 * can abort the slow derivation.
 */
package com.Tq.CQ2ClientAndroid;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class H2Proof {
    /**
     * Both PBKDF2 blocks use this count; changing it changes every verifier, so new proofs would
     * not match verifiers derived with the old count.
     */
    public static final int ITERATIONS = 20_000;
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Polled during derivation; returning true makes the derivation throw InterruptedException.
     */
    public interface Cancellation { boolean cancelled(); }

    private H2Proof() {}

    public static String create(String account, char[] password, String realm,
            long proofSeconds, SecureRandom r, Cancellation c)
            throws GeneralSecurityException, InterruptedException {
        if (r == null) throw new IllegalArgumentException("Random source required");
        // 16 random bytes become a 32-character lowercase hex nonce, inside the 16-64 range that
        // createWithNonce accepts.
        byte[] nonceBytes = new byte[16];
        try {
            r.nextBytes(nonceBytes);
            return createWithNonce(account, password, realm, proofSeconds, hex(nonceBytes), c);
        } finally {
            // The nonce bytes are cleared even when derivation fails or is cancelled.
            Arrays.fill(nonceBytes, (byte) 0);
        }
    }

    public static String createWithNonce(String account, char[] password, String realm,
            long proofSeconds, String nonceHex, Cancellation c)
            throws GeneralSecurityException, InterruptedException {
        String canonical = canonicalAccount(account); validateRealm(realm);
        // The time must be between 1 and 99,999,999,999, so it has at most 11 digits.
        if (proofSeconds <= 0 || proofSeconds > 99_999_999_999L) throw new IllegalArgumentException("Invalid proof time");
        if (nonceHex == null || nonceHex.length() < 16 || nonceHex.length() > 64) throw new IllegalArgumentException("Invalid nonce length");
        // The nonce is lowercased before it is checked and signed, so upper- and lower-case hex
        // give the same proof.
        String nonce = nonceHex.toLowerCase(Locale.ROOT);
        for (int i = 0; i < nonce.length(); i++) {
            char ch = nonce.charAt(i); if (!((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f'))) throw new IllegalArgumentException("Invalid nonce characters");
        }
        // The salt is a fixed prefix plus the lowercased account, so "Player_1" and "player_1"
        // share one verifier.
        byte[] pw = passwordBytes(password); byte[] salt = ("QahrMobile|" + canonical).getBytes(StandardCharsets.UTF_8);
        byte[] verifier = null; byte[] message = null; byte[] mac = null;
        try {
            // Cancellation is checked once more after the slow derivation and before signing.
            verifier = pbkdf2(pw, salt, c); checkCancelled(c);
            String seconds = Long.toString(proofSeconds);
            // Fields are joined with '|'. The account, realm, digits and hex nonce can never
            // contain '|', so the message splits unambiguously.
            message = ("QahrMobileLogin2|" + canonical + "|" + realm + "|" + seconds + "|" + nonce).getBytes(StandardCharsets.UTF_8);
            Mac hmac = Mac.getInstance("HmacSHA256"); hmac.init(new SecretKeySpec(verifier, "HmacSHA256")); mac = hmac.doFinal(message);
            String proof = "H2:" + seconds + ":" + nonce + ":" + hex(mac);
            // With the checks above the longest proof is 3 + 11 + 1 + 64 + 1 + 64 = 144
            // characters, below this limit.
            if (proof.length() > 200) throw new IllegalArgumentException("Proof exceeds server reader");
            return proof;
        } finally {
            Arrays.fill(pw, (byte) 0); Arrays.fill(salt, (byte) 0);
            if (verifier != null) Arrays.fill(verifier, (byte) 0);
            if (message != null) Arrays.fill(message, (byte) 0);
            if (mac != null) Arrays.fill(mac, (byte) 0);
        }
    }

    /**
     * Runs the same derivation as the first step of createWithNonce; the returned 32 bytes are not
     * cleared here.
     */
    public static byte[] deriveVerifier(String account, char[] password, Cancellation c)
            throws GeneralSecurityException, InterruptedException {
        String canonical = canonicalAccount(account); byte[] pw = passwordBytes(password); byte[] salt = ("QahrMobile|" + canonical).getBytes(StandardCharsets.UTF_8);
        try { return pbkdf2(pw, salt, c); }
        finally { Arrays.fill(pw, (byte) 0); Arrays.fill(salt, (byte) 0); }
    }

    /**
     * Produces the same format as createWithNonce for the same verifier, but always draws a fresh
     * 16-byte nonce.
     */
    public static String signVerifier(String account, byte[] verifier, String realm,
            long proofSeconds, SecureRandom r) throws GeneralSecurityException {
        // Exactly 32 bytes are required, the length that pbkdf2 returns.
        if (verifier == null || verifier.length != 32) throw new IllegalArgumentException("Verifier required");
        if (r == null) throw new IllegalArgumentException("Random source required");
        String canonical = canonicalAccount(account); validateRealm(realm);
        byte[] nonceBytes = new byte[16]; r.nextBytes(nonceBytes); String nonce = hex(nonceBytes);
        String seconds = Long.toString(proofSeconds);
        byte[] message = ("QahrMobileLogin2|" + canonical + "|" + realm + "|" + seconds + "|" + nonce).getBytes(StandardCharsets.UTF_8);
        Mac hmac = Mac.getInstance("HmacSHA256"); hmac.init(new SecretKeySpec(verifier, "HmacSHA256"));
        return "H2:" + seconds + ":" + nonce + ":" + hex(hmac.doFinal(message));
    }

    public static String nativeAccount(String account) {
        if (account == null) throw new IllegalArgumentException("Account required");
        // The account is trimmed before the length check, so " abcd " is accepted as "abcd".
        String trimmed = account.trim(); if (trimmed.length() < 4 || trimmed.length() > 16) throw new IllegalArgumentException("Account must be 4-16 letters, digits or underscore");
        for (int i = 0; i < trimmed.length(); i++) { char c = trimmed.charAt(i); if (!((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_')) throw new IllegalArgumentException("Account must be 4-16 letters, digits or underscore"); }
        return trimmed;
    }

    /**
     * Uses Locale.ROOT, so the result does not depend on the device locale.
     */
    public static String canonicalAccount(String account) { return nativeAccount(account).toLowerCase(Locale.ROOT); }

    public static void validateRealm(String realm) {
        // The realm must already be trimmed and 1-48 characters long; the loop below limits it to
        // printable ASCII with no space and no '|'.
        if (realm == null || realm.length() == 0 || realm.length() > 48 || !realm.equals(realm.trim())) throw new IllegalArgumentException("Exact realm required");
        for (int i = 0; i < realm.length(); i++) { char c = realm.charAt(i); if (c < 0x21 || c > 0x7e || c == '|') throw new IllegalArgumentException("Invalid realm"); }
    }

    private static byte[] passwordBytes(char[] password) {
        if (password == null || password.length < 6 || password.length > 32) throw new IllegalArgumentException("Password must be 6-32 printable nonspace ASCII characters");
        for (char c : password) if (c < '!' || c > '~') throw new IllegalArgumentException("Password must be 6-32 printable nonspace ASCII characters");
        // Each char converts to a byte exactly, because the loop above limited them to '!'..'~'
        // (0x21-0x7e); this matches their ASCII encoding.
        byte[] out = new byte[password.length]; for (int i = 0; i < out.length; i++) out[i] = (byte) password[i]; return out;
    }

    // PBKDF2-HMAC-SHA1 with a 32-byte output (two blocks), zeroing intermediates
    private static byte[] pbkdf2(byte[] password, byte[] salt, Cancellation c)
            throws GeneralSecurityException, InterruptedException {
        Mac mac = Mac.getInstance("HmacSHA1"); mac.init(new SecretKeySpec(password, "HmacSHA1"));
        // The salt is copied with 4 extra zero bytes for the big-endian block index; only the last
        // byte is ever set, because counter is 1 or 2.
        byte[] block = Arrays.copyOf(salt, salt.length + 4); byte[] derived = new byte[32]; byte[] previous = null; byte[] result = null;
        boolean done = false;
        try {
            for (int counter = 1; counter <= 2; counter++) {
                checkCancelled(c); block[block.length - 1] = (byte) counter; previous = mac.doFinal(block); result = previous.clone();
                // The other 19,999 rounds each HMAC the previous output and XOR it into result.
                for (int i = 1; i < ITERATIONS; i++) {
                    // Checks for cancellation every 256 rounds (i = 256, 512, ...) rather than on
                    // every round.
                    if ((i & 255) == 0) checkCancelled(c);
                    byte[] next = mac.doFinal(previous); Arrays.fill(previous, (byte) 0); previous = next;
                    for (int j = 0; j < result.length; j++) result[j] ^= previous[j];
                }
                // Block 1 fills bytes 0-19; block 2 supplies only 12 of its 20 bytes at offset 20,
                // giving 32 in total.
                int offset = (counter - 1) * 20; System.arraycopy(result, 0, derived, offset, Math.min(20, derived.length - offset));
                Arrays.fill(previous, (byte) 0); Arrays.fill(result, (byte) 0); previous = null; result = null;
            }
            done = true;
            return derived;
        } finally { Arrays.fill(block, (byte) 0); if (previous != null) Arrays.fill(previous, (byte) 0); if (result != null) Arrays.fill(result, (byte) 0); if (!done) Arrays.fill(derived, (byte) 0); }
    }

    private static void checkCancelled(Cancellation c) throws InterruptedException {
        // Reads the interrupt flag without clearing it.
        if (Thread.currentThread().isInterrupted() || (c != null && c.cancelled())) throw new InterruptedException("Login attempt cancelled");
    }

    private static String hex(byte[] data) {
        char[] out = new char[data.length * 2];
        // Each byte becomes two lowercase hex characters, high nibble first, e.g. 0xAF gives "af".
        for (int i = 0; i < data.length; i++) { int v = data[i] & 255; out[i * 2] = HEX[v >>> 4]; out[i * 2 + 1] = HEX[v & 15]; }
        return new String(out);
    }
}
