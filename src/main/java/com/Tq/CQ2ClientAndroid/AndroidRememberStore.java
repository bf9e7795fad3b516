/*
 * Keeps remembered logins in private SharedPreferences: an encoded account index, the selected
 * key, a language choice, and per-account AES-GCM records whose key lives in the Android Keystore.
 * Every read-modify-write of the preferences runs while holding the shared state object, and every
 * write that can race with user actions first checks a generation token taken from generation(). A
 * save has two steps: prepare encrypts outside the lock, then PreparedSave.commit writes the
 * record under the lock only if the token still holds. The older single-record store is read for
 * the enabled default and is migrated once into the indexed store, after which legacy_migrated is
 * set.
 */
package com.Tq.CQ2ClientAndroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.security.Key;
import java.security.KeyStore;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class AndroidRememberStore {

    /**
     * The v1 file holds one record under the keys enabled, account, realm, iv and ciphertext. The
     * v2 file holds the index plus per-account iv.<key> and cipher.<key> entries.
     */
    private static final String PREFS = "qahr_remember_h2_v2", LEGACY = "qahr_remember_h2_v1";
    /**
     * Serves as the monitor for every multi-step preference access, and as the source of the
     * generation tokens that pending saves are checked against.
     */
    private static final RememberState state = new RememberState();
    /**
     * This is volatile so that saveProblem() on another thread sees the latest reason.
     * rememberAccount resets it to "none" and recordFailure overwrites it.
     */
    private static volatile String saveProblem = "none";

    private AndroidRememberStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static SharedPreferences legacy(Context context) {
        return context.getApplicationContext().getSharedPreferences(LEGACY, Context.MODE_PRIVATE);
    }

    /**
     * Keystore AES-GCM key generation through KeyGenParameterSpec needs API 23. Below that,
     * prepare returns null, hasRecord is false and setEnabled always stores false.
     */
    public static boolean supported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static long generation() {
        return state.generation();
    }

    public static void invalidatePending() {
        state.invalidate();
    }

    /**
     * Only the whitelisted message shapes reach the log, and anything else is dropped silently.
     * For example, "save_result=saved" is logged but "save_result=other" is not.
     */
    public static void note(Context context, String message) {
        if (message.matches("save_result=(saved|label_only|disabled|cancelled|storage_failed)")
                || message.matches("save_new=(true|false)")
                || message.matches("save_problem=(none|metadata|slots_full|keystore|disk|cancelled)")
                || message.matches("store_frame=[A-Za-z0-9_$]+\\.[A-Za-z0-9_$]+:[0-9]+"))
            Log.i("QahrRemember", message);
    }

    public static String saveProblem() {
        return saveProblem;
    }

    public static void recordFailure(Context context, String problem, Exception ex) {
        saveProblem = problem;
        note(context, "save_problem=" + problem);
        Log.i("QahrRemember", "secure save unavailable: " + ex.getClass().getSimpleName());
        for (StackTraceElement element : ex.getStackTrace()) {
            String name = element.getClassName();
            if (name.startsWith("com.Tq.CQ2ClientAndroid."))
                note(context, "store_frame=" + name.substring("com.Tq.CQ2ClientAndroid.".length())
                        + "." + element.getMethodName() + ":" + Math.max(0, element.getLineNumber()));
        }
    }

    /**
     * The caller must hold the state lock. When the selected key is empty or no longer indexed,
     * this falls back to the first index entry, and it returns null only for an empty index.
     */
    private static SavedAccountIndex.Entry selected(Context context) {
        SavedAccountIndex index = index(context);
        String selected = selectedKey(context);
        for (SavedAccountIndex.Entry entry : index.all())
            if (entry.key.equals(selected)) return entry;
        return index.all().isEmpty() ? null : index.all().get(0);
    }

    /**
     * Any runtime failure while reading the index yields an empty label instead of propagating.
     */
    public static String accountLabel(Context context) {
        synchronized (state) {
            try {
                SavedAccountIndex.Entry entry = selected(context);
                return entry == null ? "" : entry.account;
            } catch (RuntimeException ignored) {
                return "";
            }
        }
    }

    /**
     * True only when the selected account also has ciphertext stored. Being indexed is not enough.
     */
    public static boolean hasRecord(Context context) {
        synchronized (state) {
            try {
                SavedAccountIndex.Entry entry = selected(context);
                return entry != null && hasRecord(context, entry.account, entry.realm);
            } catch (RuntimeException ignored) {
                return false;
            }
        }
    }

    /**
     * Once save_new has been written it wins. Until then, the legacy enabled flag serves as the
     * default, so users who opted in under v1 stay opted in.
     */
    public static boolean enabled(Context context) {
        return supported() && prefs(context).getBoolean("save_new", legacy(context)
                .getBoolean("enabled", false));
    }

    /**
     * Invalidating before the write keeps a save prepared under the old setting from passing its
     * generation check. commit() puts the flag on disk before the lock is released.
     */
    public static void setEnabled(Context context, boolean enabled) {
        synchronized (state) {
            state.invalidate();
            prefs(context).edit().putBoolean("save_new", supported() && enabled).commit();
        }
    }

    /**
     * Stores only the account label and selection, with no ciphertext, so hasRecord stays false
     * for an account added this way. A stale token or disabled saving sets "cancelled", and a
     * failed disk write sets "disk".
     */
    public static boolean rememberAccount(Context context, String account, String realm,
                                          long generation) {
        synchronized (state) {
            saveProblem = "none";
            if (!state.current(generation) || !enabled(context)) {
                saveProblem = "cancelled";
                return false;
            }
            SavedAccountIndex updated = index(context).put(account, realm, System.currentTimeMillis());
            String key = SavedAccountIndex.key(account, realm);
            // preserveIndex runs first, so an existing index that cannot be decoded is copied
            // aside before the re-encoded one replaces it.
            boolean saved = preserveIndex(context, prefs(context).edit())
                    .putString("index", updated.encode())
                    .putString("selected", key)
                    .putBoolean("legacy_migrated", true)
                    .commit();
            if (!saved) saveProblem = "disk";
            return saved;
        }
    }

    public static String language(Context context) {
        return prefs(context).getString("language", "");
    }

    public static void language(Context context, String language) {
        // Only "ar" and "en" are stored, and other values are ignored without error. apply()
        // writes asynchronously.
        if (!"ar".equals(language) && !"en".equals(language)) return;
        prefs(context).edit().putString("language", language).apply();
    }

    /**
     * An empty or missing index is passed to decode as ""; if decode throws
     * IllegalArgumentException, the same string is handed to SavedAccountIndex.recover.
     */
    private static SavedAccountIndex index(Context context) {
        String encoded = prefs(context).getString("index", "");
        try {
            return SavedAccountIndex.decode(encoded);
        } catch (IllegalArgumentException ignored) {
            return SavedAccountIndex.recover(encoded);
        }
    }

    /**
     * Returns the same editor for chaining. It adds the backup key only when the current index
     * fails to decode and no backup exists yet.
     */
    private static SharedPreferences.Editor preserveIndex(Context context, SharedPreferences.Editor editor) {
        String encoded = prefs(context).getString("index", "");
        try {
            SavedAccountIndex.decode(encoded);
        } catch (IllegalArgumentException ignored) {
            // Keep the first undecodable index so later writes do not overwrite it.
            if (!prefs(context).contains("index_recovery_original"))
                editor.putString("index_recovery_original", encoded);
        }
        return editor;
    }

    public static List<SavedAccountIndex.Entry> entries(Context context, String realm) {
        synchronized (state) {
            return index(context).forRealm(realm);
        }
    }

    public static String selectedKey(Context context) {
        return prefs(context).getString("selected", "");
    }

    public static boolean hasAccount(Context context, String account, String realm) {
        synchronized (state) {
            return index(context).find(account, realm) != null;
        }
    }

    /**
     * Requires API 23 and a cipher.<key> entry, so label-only entries from rememberAccount report
     * false.
     */
    public static boolean hasRecord(Context context, String account, String realm) {
        synchronized (state) {
            try {
                SavedAccountIndex.Entry entry = index(context).find(account, realm);
                return supported() && entry != null
                        && prefs(context).contains("cipher." + entry.key);
            } catch (IllegalArgumentException ignored) {
                return false;
            }
        }
    }

    /**
     * Pending work is invalidated before the selection changes. apply() persists the new key
     * asynchronously.
     */
    public static void select(Context context, String account, String realm) {
        synchronized (state) {
            state.invalidate();
            prefs(context).edit()
                    .putString("selected", SavedAccountIndex.key(account, realm)).apply();
        }
    }

    /**
     * Returns true when migration is done or has nothing to do. It returns false for a stale
     * token, an unsupported device, a malformed legacy record or a failed write, so a later call
     * can retry.
     */
    public static boolean migrateLegacy(Context context, String realm, long generation) {
        synchronized (state) {
            if (!state.current(generation) || !supported()) return false;
            SharedPreferences current = prefs(context), old = legacy(context);
            // The checks are ordered. An already-migrated store short-circuits, and a disabled or
            // empty legacy record just sets the flag.
            if (current.getBoolean("legacy_migrated", false)) return true;
            if (!old.getBoolean("enabled", false) || !old.contains("ciphertext"))
                return current.edit().putBoolean("legacy_migrated", true).commit();
            // A realm mismatch returns true but leaves the flag unset, so a later call with the
            // legacy realm can still migrate the record.
            if (!realm.equals(old.getString("realm", ""))) return true;
            try {
                RememberScope scope = new RememberScope(old.getString("account", ""), realm);
                String iv = old.getString("iv", ""), ciphertext = old.getString("ciphertext", "");
                // The lengths must match what prepare produces: a 12-byte IV and 48 bytes of
                // ciphertext, which is 16 and 64 Base64 characters. The string caps are checked
                // first so that oversized values are never decoded.
                if (iv.length() > 32 || ciphertext.length() > 128
                        || Base64.decode(iv, Base64.NO_WRAP).length != 12
                        || Base64.decode(ciphertext, Base64.NO_WRAP).length != 48) return false;
                SavedAccountIndex index = index(context);
                // If the account is already indexed, the v2 data is kept as is and only the
                // migrated flag is set.
                if (index.find(scope.account, realm) != null)
                    return current.edit().putBoolean("legacy_migrated", true).commit();
                SavedAccountIndex next = index.put(scope.account, realm, System.currentTimeMillis());
                String key = SavedAccountIndex.key(scope.account, realm);
                // The legacy IV and ciphertext are copied byte for byte, and the account becomes
                // the selection in the same commit.
                return current.edit()
                        .putString("index", next.encode())
                        .putString("iv." + key, iv)
                        .putString("cipher." + key, ciphertext)
                        .putString("selected", key)
                        .putBoolean("legacy_migrated", true)
                        .commit();
            } catch (RuntimeException ignored) {
                return false;
            }
        }
    }

    /**
     * The index update, removal of the cipher and IV, and the selection clear go out in one
     * commit. The pending state is invalidated only after that commit succeeds.
     */
    public static boolean forget(Context context, String account, String realm, long generation) {
        synchronized (state) {
            if (!state.current(generation)) return false;
            SavedAccountIndex next = index(context).remove(account, realm);
            String key = SavedAccountIndex.key(account, realm);
            SharedPreferences.Editor edit = prefs(context).edit()
                    .putString("index", next.encode())
                    .remove("iv." + key)
                    .remove("cipher." + key)
                    .putBoolean("legacy_migrated", true);
            if (selectedKey(context).equals(key)) edit.remove("selected");
            boolean done = edit.commit();
            if (done) {
                state.invalidate();
                SharedPreferences old = legacy(context);
                try {
                    // The v1 store keeps the canonical account form, so the record there is
                    // cleared only when both the realm and H2Proof.canonicalAccount(account)
                    // match. Failures here are swallowed because the v2 removal has already
                    // succeeded.
                    if (realm.equals(old.getString("realm", ""))
                            && H2Proof.canonicalAccount(account)
                            .equals(old.getString("account", "")))
                        old.edit().remove("account").remove("realm").remove("iv")
                                .remove("ciphertext").putBoolean("enabled", false).apply();
                } catch (RuntimeException ignored) {
                }
            }
            return done;
        }
    }

    /**
     * Encryption runs outside the lock, and the generation and cancellation are checked both
     * before and after it, returning null if either has gone stale. The locked index put builds a
     * throwaway index and is never saved.
     */
    public static PreparedSave prepare(Context context, String account, String realm,
                                       byte[] verifier, long generation,
                                       H2Proof.Cancellation cancellation) throws Exception {
        if (!supported() || !state.current(generation) || !enabled(context)
                || cancellation.cancelled()) return null;
        RememberScope.requireVerifier(verifier);
        RememberScope scope = new RememberScope(account, realm);
        synchronized (state) {
            index(context).put(scope.account, realm, System.currentTimeMillis());
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, Api23.key(true));
        cipher.updateAAD(scope.aad());
        // The keystore key requires randomized encryption, so the cipher picks the IV itself. With
        // the default 16-byte GCM tag, 48 bytes of ciphertext means a 32-byte verifier.
        byte[] encrypted = cipher.doFinal(verifier), iv = cipher.getIV();
        if (iv.length != 12 || encrypted.length != 48)
            throw new IllegalStateException("Invalid encrypted record length");
        if (!state.current(generation) || cancellation.cancelled()) return null;
        return new PreparedSave(context.getApplicationContext(), scope,
                Base64.encodeToString(iv, Base64.NO_WRAP),
                Base64.encodeToString(encrypted, Base64.NO_WRAP), generation);
    }

    /**
     * Decryption happens between two locked sections. The second section rechecks the token and
     * that the record still exists, so a forget or invalidate during decryption yields null. Any
     * exception also yields null.
     */
    public static Record load(Context context, String account, String realm, long generation) {
        byte[] plaintext = null;
        try {
            RememberScope scope = new RememberScope(account, realm);
            byte[] iv, ciphertext;
            synchronized (state) {
                if (!state.current(generation) || !hasRecord(context, account, realm)) return null;
                SavedAccountIndex.Entry entry = index(context).find(account, realm);
                String ivValue = prefs(context).getString("iv." + entry.key, "");
                String cipherValue = prefs(context).getString("cipher." + entry.key, "");
                if (ivValue.length() > 32 || cipherValue.length() > 128) return null;
                iv = Base64.decode(ivValue, Base64.NO_WRAP);
                ciphertext = Base64.decode(cipherValue, Base64.NO_WRAP);
            }
            if (iv.length != 12 || ciphertext.length != 48) return null;
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, Api23.key(false), new GCMParameterSpec(128, iv));
            cipher.updateAAD(scope.aad());
            plaintext = cipher.doFinal(ciphertext);
            RememberScope.requireVerifier(plaintext);
            synchronized (state) {
                if (!state.current(generation) || !hasRecord(context, account, realm)) return null;
                Record record = new Record(scope, plaintext);
                // Clearing the local reference hands the array to Record, so the finally block
                // does not wipe it. On every other exit, the decrypted bytes are discarded.
                plaintext = null;
                return record;
            }
        } catch (Exception ignored) {
            return null;
        } finally {
            LoginSessionCache.discard(plaintext);
        }
    }

    /**
     * Returns null unless the selected entry belongs to the requested realm.
     */
    public static Record load(Context context, String realm, long generation) {
        synchronized (state) {
            SavedAccountIndex.Entry entry;
            try {
                entry = selected(context);
            } catch (RuntimeException ignored) {
                return null;
            }
            if (entry == null || !entry.realm.equals(realm)) return null;
            return load(context, entry.account, realm, generation);
        }
    }

    private static final class Api23 {

        private static final String ALIAS = "QahrH2RememberV1";

        /**
         * Synchronized on Api23 so that two callers cannot both generate a key under the same
         * alias. key(false) throws when the key is absent, so load fails instead of creating a new
         * key that could never decrypt existing ciphertext.
         */
        private static synchronized SecretKey key(boolean create) throws Exception {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            Key existing = store.getKey(ALIAS, null);
            if (existing instanceof SecretKey) return (SecretKey) existing;
            if (!create) throw new IllegalStateException("Remember key missing");
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .setKeySize(256)
                    .build());
            return generator.generateKey();
        }
    }

    /**
     * Carries a finished encryption from prepare to commit, along with the application context and
     * the generation it was prepared under.
     */
    public static final class PreparedSave {

        private final Context app;
        private final RememberScope scope;
        private final String iv, ciphertext;
        private final long expected;

        PreparedSave(Context app, RememberScope scope, String iv, String ciphertext, long expected) {
            this.app = app;
            this.scope = scope;
            this.iv = iv;
            this.ciphertext = ciphertext;
            this.expected = expected;
        }

        /**
         * The index is re-read under the lock at commit time, so entries written since prepare are
         * kept. The write runs inside state.commit with the expected token, and the saved array
         * lets the Runnable report whether the disk commit succeeded. The result is true only when
         * both succeed.
         */
        public boolean commit() {
            synchronized (state) {
                if (!state.current(expected) || !enabled(app)) return false;
                final SavedAccountIndex next = index(app)
                        .put(scope.account, scope.realm, System.currentTimeMillis());
                final String key = SavedAccountIndex.key(scope.account, scope.realm);
                final boolean[] saved = {false};
                boolean done = state.commit(expected, new Runnable() {
                    @Override
                    public void run() {
                        saved[0] = preserveIndex(app, prefs(app).edit())
                                .putString("index", next.encode())
                                .putString("iv." + key, iv)
                                .putString("cipher." + key, ciphertext)
                                .putString("selected", key)
                                .putBoolean("legacy_migrated", true)
                                .commit();
                    }
                });
                return done && saved[0];
            }
        }
    }

    /**
     * Owns the decrypted verifier. takeVerifier hands it out once and throws on a second call,
     * after which discard passes null to LoginSessionCache.discard.
     */
    public static final class Record {

        public final RememberScope scope;
        private byte[] verifier;

        Record(RememberScope scope, byte[] verifier) {
            RememberScope.requireVerifier(verifier);
            this.scope = scope;
            this.verifier = verifier;
        }

        public byte[] takeVerifier() {
            byte[] value = verifier;
            if (value == null) throw new IllegalStateException("Saved verifier already consumed");
            verifier = null;
            return value;
        }

        public void discard() {
            LoginSessionCache.discard(verifier);
            verifier = null;
        }
    }
}
