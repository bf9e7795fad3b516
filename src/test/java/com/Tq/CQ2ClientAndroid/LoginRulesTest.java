/*
 * Checks, without an Android host, the pure rules that sign-in rests on. H2Proof derives a 32-byte
 * verifier from account and password, then signs a timestamped nonce with it. SavedAccountIndex
 * encodes, decodes, recovers and bounds the list of saved accounts. AttemptGate, RememberState and
 * LoginSessionCache use tokens or generations so that stale or overlapping work is refused.
 * StrictLoginPolicy accepts exactly one policy text. Each expected value is recomputed here with
 * the JDK's own PBKDF2 and HMAC, so the format is pinned independently of H2Proof.
 */
package com.Tq.CQ2ClientAndroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** The rules the sign-in jobs rest on; none of these needs an Android host. */
public class LoginRulesTest {
    private static final String REALM = "Zenrelix";
    /**
     * Calls into H2Proof get PASSWORD.clone(), so whatever a callee does with its array leaves
     * this shared constant intact for later calls.
     */
    private static final char[] PASSWORD = "secret99".toCharArray();

    /**
     * Writes each byte as two lowercase hex digits. A negative byte such as -1 becomes "ff"
     * because the formatter treats a Byte as unsigned.
     */
    private static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (byte b : data) out.append(String.format("%02x", b));
        return out.toString();
    }

    @Test
    public void proofCallsForACaller() throws Exception {
        // The verifier must equal PBKDF2-HMAC-SHA1 over the password with salt "QahrMobile|" plus
        // the lower-cased account, 20000 iterations and 256 bits. So "Player_1" is salted as
        // "player_1", and the result is 32 bytes.
        byte[] verifier = H2Proof.deriveVerifier("Player_1", PASSWORD.clone(), null);
        byte[] pbkdf2 = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
            new PBEKeySpec(PASSWORD, "QahrMobile|player_1".getBytes(StandardCharsets.UTF_8), 20_000, 256))
            .getEncoded();
        assertArrayEquals(pbkdf2, verifier);

        String nonce = "00112233445566778899aabbccddeeff";
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(verifier, "HmacSHA256"));
        // The proof is "H2:" + seconds + ":" + nonce + ":" + hex HMAC-SHA256, keyed with the
        // verifier, over "QahrMobileLogin2|account|realm|seconds|nonce". Account "PLAYER_1" and
        // the upper-case nonce must produce the same lower-case result.
        String mac = hex(hmac.doFinal(("QahrMobileLogin2|player_1|Zenrelix|1700000000|" + nonce)
            .getBytes(StandardCharsets.UTF_8)));
        assertEquals("H2:1700000000:" + nonce + ":" + mac, H2Proof.createWithNonce("PLAYER_1",
            PASSWORD.clone(), REALM, 1_700_000_000L, nonce.toUpperCase(), null));

        // signVerifier chooses the nonce itself, so the third colon-separated field is fed back to
        // check that it matches a recomputation from the password.
        String signed = H2Proof.signVerifier("player_1", verifier, REALM, 1_700_000_000L, new SecureRandom());
        assertEquals(signed, H2Proof.createWithNonce("player_1", PASSWORD.clone(), REALM,
            1_700_000_000L, signed.split(":")[2], null));
        String created = H2Proof.create("player_1", PASSWORD.clone(), REALM, 5L, new SecureRandom(), null);
        // create draws a 32-hex-character nonce from the given SecureRandom.
        assertEquals(32, created.split(":")[2].length());
        assertEquals(created, H2Proof.createWithNonce("player_1", PASSWORD.clone(), REALM, 5L,
            created.split(":")[2], null));
    }

    @Test
    public void h2ProofRejectsBadInput() {
        // Null, three characters, a hyphen and 17 characters are all refused. Surrounding spaces
        // are trimmed and the case is kept, so "  Player_1 " returns "Player_1".
        for (String account : new String[] {null, "abc", "bad-name", "a234567890123456x"}) {
            assertThrows(IllegalArgumentException.class, () -> H2Proof.nativeAccount(account));
        }
        assertEquals("Player_1", H2Proof.nativeAccount("  Player_1 "));
        // Refused: five characters, thirty-three characters, a space, and a non-ASCII letter.
        for (String password : new String[] {"12345", "123456789012345678901234567890123", "pass word", "pässword"}) {
            assertThrows(IllegalArgumentException.class,
                () -> H2Proof.deriveVerifier("player_1", password.toCharArray(), null));
        }
        // The realm is joined with "|" into the signed text, so a pipe, a space anywhere or an
        // empty realm is refused.
        for (String realm : new String[] {"", " Zenrelix", "Zen|relix", "Zen relix"}) {
            assertThrows(IllegalArgumentException.class, () -> H2Proof.validateRealm(realm));
        }
        // The nonce here is valid hex, so it is the seconds, 0 or 100_000_000_000, that make these
        // calls throw.
        for (long seconds : new long[] {0L, 100_000_000_000L}) {
            assertThrows(IllegalArgumentException.class, () -> H2Proof.createWithNonce("player_1",
                PASSWORD.clone(), REALM, seconds, "00112233445566778899", null));
        }
        // A 15-character nonce and one with non-hex characters are both refused.
        for (String nonce : new String[] {"001122334455667", "zz112233445566778899"}) {
            assertThrows(IllegalArgumentException.class, () -> H2Proof.createWithNonce("player_1",
                PASSWORD.clone(), REALM, 5L, nonce, null));
        }
        // A verifier must be 32 bytes, so 31 is refused. create needs a SecureRandom, so null is
        // refused.
        assertThrows(IllegalArgumentException.class,
            () -> H2Proof.signVerifier("player_1", new byte[31], REALM, 5L, new SecureRandom()));
        assertThrows(IllegalArgumentException.class,
            () -> H2Proof.create("player_1", PASSWORD.clone(), REALM, 5L, null, null));
        // The supplier is polled as a cancellation check: when it answers true, derivation stops
        // with InterruptedException.
        assertThrows(InterruptedException.class,
            () -> H2Proof.deriveVerifier("player_1", PASSWORD.clone(), () -> true));
    }

    @Test
    public void savedAccountIndexDecodeRecoverAndLimit() {
        // put returns the updated index, and all() lists the later put first: beta_22 at 2 comes
        // before Alpha_1 at 1.
        SavedAccountIndex index = new SavedAccountIndex().put("Alpha_1", REALM, 1L).put("beta_22", REALM, 2L);
        assertEquals("beta_22", index.all().get(0).account);
        SavedAccountIndex decoded = SavedAccountIndex.decode(index.encode());
        assertEquals(index.encode(), decoded.encode());
        assertEquals(2, decoded.forRealm(REALM).size());
        assertEquals(0, decoded.forRealm("Other").size());

        // decode is strict: an upper-case account in the text or a repeated account makes it
        // throw. recover instead skips the broken line, the bad name and the repeated alpha_1, and
        // keeps exactly alpha_1 and beta_22 in that order.
        assertThrows(IllegalArgumentException.class,
            () -> SavedAccountIndex.decode("Alpha_1\tZenrelix\t1\n"));
        assertThrows(IllegalArgumentException.class,
            () -> SavedAccountIndex.decode("alpha_1\tZenrelix\t1\nalpha_1\tZenrelix\t2\n"));
        SavedAccountIndex recovered = SavedAccountIndex.recover(
            "alpha_1\tZenrelix\t1\r\nbroken\nbad-name\tZenrelix\t3\nalpha_1\tZenrelix\t4\nbeta_22\tZenrelix\t5\n");
        assertEquals(Arrays.asList("alpha_1", "beta_22"),
            Arrays.asList(recovered.all().get(0).account, recovered.all().get(1).account));

        SavedAccountIndex full = new SavedAccountIndex();
        for (int i = 0; i < SavedAccountIndex.LIMIT; i++) full = full.put("player_" + i, REALM, i);
        // At LIMIT entries, putting an account already present neither grows the index nor fails;
        // it moves the entry to the front with usedAt 99. full itself is unchanged, which the
        // remove below relies on.
        SavedAccountIndex same = full.put("player_0", REALM, 99L);
        assertEquals(SavedAccountIndex.LIMIT, same.all().size());
        assertEquals(99L, same.all().get(0).usedAt);
        SavedAccountIndex last = full;
        // A new account at LIMIT throws IllegalStateException, and decode refuses text holding
        // LIMIT + 1 entries. remove matches "PLAYER_3" regardless of case.
        assertThrows(IllegalStateException.class, () -> last.put("player_9", REALM, 9L));
        assertThrows(IllegalArgumentException.class,
            () -> SavedAccountIndex.decode(last.encode() + "player_9\tZenrelix\t9\n"));
        assertEquals(SavedAccountIndex.LIMIT - 1, full.remove("PLAYER_3", REALM).all().size());
    }

    @Test
    public void attemptGateAllowsOneAttemptAtATime() {
        AttemptGate gate = new AttemptGate();
        // begin hands out a non-zero token; while that attempt is open, a second begin returns 0.
        // After cancel, complete on the old token is false.
        long first = gate.begin();
        assertEquals(0, gate.begin());
        assertTrue(gate.current(first));
        gate.cancel();
        assertFalse(gate.complete(first));
        long second = gate.begin();
        // A successful complete ends the attempt, so its token is no longer current. After close,
        // begin returns 0.
        assertTrue(gate.complete(second));
        assertFalse(gate.current(second));
        gate.close();
        assertEquals(0, gate.begin());
    }

    @Test
    public void rememberStateCommitsOncePerGeneration() {
        RememberState state = new RememberState();
        long captured = state.generation();
        // If the action throws, the exception escapes and the generation is not used up, so the
        // next commit with the same generation runs the action. A second commit then returns false
        // without running it, which leaves runs at 1.
        assertThrows(IllegalStateException.class,
            () -> state.commit(captured, () -> { throw new IllegalStateException("disk"); }));
        int[] runs = {0};
        assertTrue(state.commit(captured, () -> runs[0]++));
        assertFalse(state.commit(captured, () -> runs[0]++));
        assertEquals(1, runs[0]);
        long stale = state.generation();
        // invalidate makes any generation taken earlier stale, and 0 is never current.
        state.invalidate();
        assertFalse(state.current(stale));
        assertFalse(state.current(0L));
    }

    @Test
    public void loginSessionCacheDropsStaleHandoffs() throws Exception {
        LoginSessionCache cache = new LoginSessionCache();
        // The second clear makes the first generation stale. The stale handoff returns false
        // without running its callback, and it still zeroes the verifier passed in.
        long stale = cache.clear();
        cache.clear();
        byte[] verifier = new byte[32];
        Arrays.fill(verifier, (byte) 7);
        assertFalse(cache.handoff(stale, "player_1", REALM, verifier, () -> { throw new AssertionError(); }));
        assertArrayEquals(new byte[32], verifier);

        long generation = cache.clear();
        byte[] raced = new byte[32];
        Arrays.fill(raced, (byte) 7);
        // The callback cache::clear runs during the handoff and moves the generation on, so the
        // handoff loses and emitFresh has nothing to give.
        assertFalse(cache.handoff(generation, "player_1", REALM, raced, cache::clear));
        assertFalse(cache.emitFresh(token -> { throw new AssertionError(); }));

        generation = cache.clear();
        // A handoff on the current generation lets emitFresh produce a fresh "H2:" proof. A
        // 31-byte verifier is refused even with a current generation.
        assertTrue(cache.handoff(generation, "player_1", REALM, new byte[32], () -> {}));
        String[] emitted = {null};
        assertTrue(cache.emitFresh(token -> emitted[0] = token));
        assertTrue(emitted[0].startsWith("H2:"));
        assertThrows(IllegalArgumentException.class,
            () -> cache.handoff(cache.clear(), "player_1", REALM, new byte[31], () -> {}));
    }

    @Test
    public void strictLoginPolicyRejectsAnyOtherPolicy() throws Exception {
        // Only these exact four lines load. An extra key, another realm, another mode or a null
        // stream each fail with IOException.
        String exact = "schema=1\nmode=H2_STRICT\nscope=ZENRELIX_BETA\nrealm=Zenrelix\n";
        assertEquals(REALM, StrictLoginPolicy.load(
            new ByteArrayInputStream(exact.getBytes(StandardCharsets.UTF_8))).realm);
        for (String policy : new String[] {exact + "extra=1\n", exact.replace("realm=Zenrelix", "realm=Other"),
                exact.replace("H2_STRICT", "H1")}) {
            assertThrows(java.io.IOException.class, () -> StrictLoginPolicy.load(
                new ByteArrayInputStream(policy.getBytes(StandardCharsets.UTF_8))));
        }
        assertThrows(java.io.IOException.class, () -> StrictLoginPolicy.load(null));
    }
}
