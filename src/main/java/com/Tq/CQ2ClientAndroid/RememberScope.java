/*
 * Normalises the account through H2Proof.canonicalAccount and validates the realm, then builds
 * associated-data bytes that tie remembered data to that exact pair.
 */
package com.Tq.CQ2ClientAndroid;

import java.nio.charset.StandardCharsets;

/** Account/realm remember scope. */
public final class RememberScope {
    public final String account, realm;

    public RememberScope(String account, String realm) {
        this.account = H2Proof.canonicalAccount(account);
        H2Proof.validateRealm(realm);
        this.realm = realm;
    }

    public byte[] aad() {
        // The NUL separators keep the prefix, account and realm boundaries visible in the encoded
        // bytes.
        return ("QahrRememberH2V1\0" + account + "\0" + realm).getBytes(StandardCharsets.UTF_8);
    }

    public static void requireVerifier(byte[] verifier) {
        if (verifier == null || verifier.length != 32) throw new IllegalArgumentException("Verifier required");
    }
}
