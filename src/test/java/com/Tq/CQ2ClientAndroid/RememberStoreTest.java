/*
 * Runs AndroidRememberStore on a Robolectric device with a keystore provider installed. Every
 * mutating call takes a generation from AndroidRememberStore.generation(). invalidatePending, a
 * select, or a successful commit move that generation on, after which calls carrying an older one
 * are refused. A record written in the older "qahr_remember_h2_v1" preferences is copied once into
 * the newer index, and a "legacy_migrated" flag in "qahr_remember_h2_v2" marks that the copy is
 * done.
 */
package com.Tq.CQ2ClientAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidkeystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The remembered-account store on a device that has its keystore. */
@RunWith(RobolectricTestRunner.class)
public class RememberStoreTest {
    private static final String REALM = "Zenrelix";
    private Context context;

    @Before
    public void device() {
        AndroidKeyStoreProvider.install();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Writes an enabled old-format record for player_1 with an all-zero IV of the given length and
     * a 48-byte all-zero ciphertext. Only the lengths matter to what follows.
     */
    private SharedPreferences legacy(int ivBytes) {
        SharedPreferences legacy = context.getSharedPreferences("qahr_remember_h2_v1", Context.MODE_PRIVATE);
        legacy.edit().putBoolean("enabled", true).putString("account", "player_1").putString("realm", REALM)
            .putString("iv", Base64.encodeToString(new byte[ivBytes], Base64.NO_WRAP))
            .putString("ciphertext", Base64.encodeToString(new byte[48], Base64.NO_WRAP)).commit();
        return legacy;
    }

    private boolean migrated() {
        return context.getSharedPreferences("qahr_remember_h2_v2", Context.MODE_PRIVATE)
            .getBoolean("legacy_migrated", false);
    }

    @Test
    public void legacyRecordMigratesOnceIntoTheIndex() {
        legacy(11);
        // An 11-byte IV makes the migration fail; the 12-byte record written next is accepted
        // later.
        assertFalse(AndroidRememberStore.migrateLegacy(context, REALM, AndroidRememberStore.generation()));
        legacy(12);
        long stale = AndroidRememberStore.generation();
        AndroidRememberStore.invalidatePending();
        // A generation taken before invalidatePending is refused, so nothing migrates.
        assertFalse(AndroidRememberStore.migrateLegacy(context, REALM, stale));
        // Another realm leaves the record for a later call.
        assertTrue(AndroidRememberStore.migrateLegacy(context, "Other", AndroidRememberStore.generation()));
        // Migrating for another realm returns true but leaves the flag unset and the store still
        // enabled, so the record stays for the matching realm.
        assertFalse(migrated());
        assertTrue(AndroidRememberStore.enabled(context));

        assertTrue(AndroidRememberStore.migrateLegacy(context, REALM, AndroidRememberStore.generation()));
        // The matching realm copies the record, sets the flag and labels the store with the
        // record's account.
        assertTrue(migrated());
        assertTrue(AndroidRememberStore.hasRecord(context));
        assertEquals("player_1", AndroidRememberStore.accountLabel(context));
        // The copied record was never made with this device's key, so it does not load.
        assertNull(AndroidRememberStore.load(context, REALM, AndroidRememberStore.generation()));
    }

    @Test
    public void staleGenerationsAreRefused() throws Exception {
        AndroidRememberStore.setEnabled(context, true);
        long stale = AndroidRememberStore.generation();
        AndroidRememberStore.invalidatePending();
        // A stale generation is refused, and saveProblem reports "cancelled".
        assertFalse(AndroidRememberStore.rememberAccount(context, "Player_1", REALM, stale));
        assertEquals("cancelled", AndroidRememberStore.saveProblem());

        long generation = AndroidRememberStore.generation();
        assertTrue(AndroidRememberStore.rememberAccount(context, "Player_1", REALM, generation));
        byte[] verifier = new byte[32];
        AndroidRememberStore.PreparedSave save =
            AndroidRememberStore.prepare(context, "Player_1", REALM, verifier, generation, () -> false);
        // A select between prepare and commit moves the generation on, so the prepared save fails
        // and no record exists for player_1.
        AndroidRememberStore.select(context, "player_1", REALM);
        assertFalse(save.commit());
        assertFalse(AndroidRememberStore.hasRecord(context, "player_1", REALM));

        generation = AndroidRememberStore.generation();
        // With a current generation the save commits, and load on a fresh generation gives back
        // the 32-byte verifier.
        assertTrue(AndroidRememberStore.prepare(context, "Player_1", REALM, verifier, generation, () -> false).commit());
        AndroidRememberStore.Record record = AndroidRememberStore.load(context, REALM, AndroidRememberStore.generation());
        assertEquals(32, record.takeVerifier().length);

        // The commit moved the generation on, so forget with the generation it used fails. Only a
        // freshly taken generation removes the account.
        assertFalse(AndroidRememberStore.forget(context, "player_1", REALM, generation));
        assertTrue(AndroidRememberStore.forget(context, "player_1", REALM, AndroidRememberStore.generation()));
        assertFalse(AndroidRememberStore.hasAccount(context, "player_1", REALM));
    }
}
