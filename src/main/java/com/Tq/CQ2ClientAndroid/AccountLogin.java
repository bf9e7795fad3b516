/*
 * Shows a full-screen account sign-in dialog over an Activity and turns the entered password, or a
 * verifier remembered on the phone, into a signed proof that is passed by reflection to the native
 * engine. The static entry points clear the session cache and build one Controller per request on
 * the UI thread, and the static `active` field keeps only the newest one live. Slow work
 * (migration, key derivation, restoring and forgetting saved accounts) runs on worker threads.
 * Each worker posts back to the UI thread, which rechecks that the Activity is usable, the
 * controller is still `active` and the attempt token or store generation is unchanged before using
 * any result.
 */
package com.Tq.CQ2ClientAndroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.WeakHashMap;

/**
 * Local H2 account login dialog: derives and signs a verifier from the entered
 * or remembered credentials and hands it to the native engine.
 */
public final class AccountLogin {
  private AccountLogin() {}

  /**
   * Passed as the third string argument of every native login or switch-account call made in
   * finishAttempt.
   */
  private static final String APP_ID = "YOUR_APP_ID";

  /**
   * Shared by every controller: start() clears it to get a new generation, finishAttempt hands
   * verified logins to it, and sendUnionToken reads from it.
   */
  private static final LoginSessionCache sessions = new LoginSessionCache();
  /**
   * Weak keys let the ResumeOnce for an Activity be collected with that Activity, so a re-created
   * dialog on the same Activity reuses the record of its earlier restore attempts.
   */
  private static final WeakHashMap<Activity, ResumeOnce> resumeAttempts =
      new WeakHashMap<>();
  /**
   * The only controller allowed to act on UI-thread callbacks; workers compare against it so
   * results from a replaced controller are dropped. It is read and written only on the UI thread.
   */
  private static Controller active;

  /**
   * A null Activity means there is no dialog to show, so the call only forwards a session token to
   * the engine.
   */
  public static void login(Activity activity) {
    if (activity == null) sendUnionToken();
    else start(activity, false);
  }

  /**
   * Same flow as login, but the dialog is built in switching mode, which blocks automatic restore
   * and makes the handoff use the switch-account native callback.
   */
  public static void switchAccount(Activity activity) {
    start(activity, true);
  }

  public static void clearSession() {
    sessions.clear();
  }

  /**
   * Reflection failures and failures inside emitFresh are swallowed, so if the engine class is not
   * loaded this call does nothing.
   */
  private static void sendUnionToken() {
    try {
      sessions.emitFresh(new LoginSessionCache.TokenSink() {
        public void emit(String unionToken) throws Exception {
          Class.forName("com.Tq.C3Engine.RelayNative")
              .getMethod("nativeSetUnionToken", String.class)
              .invoke(null, unionToken);
        }
      });
    } catch (Exception ignored) {}
  }

  private static void start(final Activity activity, final boolean switching) {
    if (activity == null) return;
    // Clearing runs on the calling thread before the UI work is posted; the generation it returns
    // is handed to the new controller so its later handoff belongs to this start and not to an
    // older one.
    final long sessionGeneration = sessions.clear();
    // Any pending remember-store work started by an earlier dialog is invalidated before the
    // replacement appears.
    AndroidRememberStore.invalidatePending();
    activity.runOnUiThread(new Runnable() {
      public void run() {
        // The previous controller is disposed before the Activity check, so a second start on a
        // finishing Activity still closes the old dialog and leaves none open.
        if (active != null) active.dispose();
        if (activity.isFinishing() || activity.isDestroyed()) return;
        Controller controller = new Controller(activity, switching, sessionGeneration);
        active = controller;
        controller.open();
      }
    });
  }

  /**
   * getIdentifier returns 0 when a name is missing, so a name not found under the running package
   * is looked up again under the fixed package name; 0 is returned only if both lookups miss.
   */
  private static int resource(Context context, String name, String type) {
    int id = context.getResources().getIdentifier(name, type,
        context.getPackageName());
    return id == 0 ? context.getResources().getIdentifier(name, type,
        "com.Tq.CQ2ClientAndroid") : id;
  }

  /** Per-Activity lifecycle owner of the login dialog. */
  private static final class Controller implements Application.ActivityLifecycleCallbacks {
    /**
     * Held weakly so a pending worker thread does not keep a destroyed Activity alive; usable()
     * turns a cleared reference into null.
     */
    private final WeakReference<Activity> activity;
    private final Application application;
    private final boolean switching;
    private final long sessionGeneration;
    private Dialog dialog;
    private EditText account;
    private EditText password;
    private TextView confirm;
    private TextView rememberToggle;
    private StrictLoginPolicy policy;
    /**
     * Issues the token for each sign-in or restore attempt; workers stop or throw away their
     * results once their token is no longer current.
     */
    private final AttemptGate gate = new AttemptGate();
    private ResumeOnce resumeOnce;
    /**
     * Starts true because the dialog opens on an Activity that is in the foreground;
     * onActivityPaused and onActivityResumed flip it, and submit and finishAttempt refuse to run
     * while it is false.
     */
    private boolean resumed = true;
    /**
     * Volatile because worker threads read it through usable() while dispose() writes it on the UI
     * thread.
     */
    private volatile boolean disposed;
    /**
     * Set while migration or a forget is running; together with authenticating and submitted it
     * blocks submit, account choice and the remember toggle.
     */
    private boolean loading;
    private boolean submitted;
    private boolean authenticating;
    private LoginPanel panel;

    /**
     * Registers for lifecycle callbacks at once, so dispose() must always run to unregister; every
     * failure path in open() calls it.
     */
    Controller(Activity activity, boolean switching, long sessionGeneration) {
      this.activity = new WeakReference<Activity>(activity);
      this.application = activity.getApplication();
      this.switching = switching;
      this.sessionGeneration = sessionGeneration;
      application.registerActivityLifecycleCallbacks(this);
      // Locked because the WeakHashMap is static and not thread-safe; get-or-create keeps one
      // ResumeOnce per Activity.
      synchronized (resumeAttempts) {
        resumeOnce = resumeAttempts.get(activity);
        if (resumeOnce == null) {
          resumeOnce = new ResumeOnce();
          resumeAttempts.put(activity, resumeOnce);
        }
      }
    }

    void open() {
      final Activity owner = usable();
      if (owner == null) { dispose(); return; }
      // Any old "pass" entry is removed with a blocking commit before the dialog appears; if the
      // write fails, the dialog is never shown.
      if (!owner.getSharedPreferences("account_login", Context.MODE_PRIVATE)
          .edit().remove("pass").commit()) {
        fail("Unable to remove old login credential"); dispose(); return;
      }
      // The policy asset is loaded first because its realm is needed by every store and proof
      // call; a missing asset or view id makes the catch below show an error and dispose.
      try (InputStream stream = owner.getAssets().open(StrictLoginPolicy.ASSET)) {
        policy = StrictLoginPolicy.load(stream);
        dialog = new Dialog(owner, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        panel = new LoginPanel(owner, switching, new LoginPanel.Listener() {
          public void choose(String accountId) {
            // Choosing is ignored while any work is in flight, so the selected account cannot
            // change under a running derivation, restore or handoff.
            if (loading || authenticating || submitted || usable() == null) return;
            // Cancelling the gate makes any running attempt's token stale, so its result is
            // discarded when it arrives.
            gate.cancel();
            AndroidRememberStore.select(owner, accountId, policy.realm);
            account.setText(accountId);
            password.getText().clear();
            confirm.setEnabled(true);
            refreshAccounts(owner);
            updateConnectLabel();
            panel.status(arabic() ? "جاهز. اضغط دخول لتحميل شخصية الحساب."
                : "Ready. Connect to load this account's character.");
          }
          public void another() {
            if (loading || authenticating || submitted || usable() == null) return;
            gate.cancel();
            // Starting a different account drops any pending remember-store work and leaves the
            // fields empty for typing.
            AndroidRememberStore.invalidatePending();
            account.setText("");
            password.getText().clear();
            confirm.setEnabled(true);
            account.requestFocus();
            updateConnectLabel();
            panel.status("");
          }
          // Labels that depend on the dialog language are rebuilt here; the forget label is looked
          // up again by id because configureRememberControls keeps no field for it.
          public void languageChanged() {
            updateRememberLabel(owner);
            updateConnectLabel();
            refreshAccounts(owner);
            if (rememberToggle != null) {
              required(owner, "nd_forget_pwd", TextView.class)
                  .setText(arabic() ? "نسيان الحساب المحدد" : "Forget selected account");
            }
          }
        });
        dialog.setContentView(panel.root);
        account = required(owner, "nd_et_login_account", EditText.class);
        password = required(owner, "nd_et_login_password", EditText.class);
        // Turning off saved state and frozen text keeps the typed password out of the instance
        // state the framework saves for the view.
        password.setSaveEnabled(false);
        password.setSaveFromParentEnabled(false);
        password.setFreezesText(false);
        password.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The autofill API exists only from API level 26, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          password.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
        confirm = required(owner, "nd_tv_confirm_btn_confirm", TextView.class);
        confirm.setText(arabic() ? "تسجيل الدخول" : "Sign in");
        View close = required(owner, "nd_iv_dialog_close", View.class);
        // The last account that signed in successfully (written in finishAttempt) prefills the
        // field; a remembered record, if present, then replaces it.
        account.setText(owner.getSharedPreferences("qahr_h2_login", Context.MODE_PRIVATE)
            .getString("last_account", ""));
        password.getText().clear();
        AndroidRememberStore.note(owner, "open enabled="
            + AndroidRememberStore.enabled(owner) + " record="
            + AndroidRememberStore.hasRecord(owner) + " switching=" + switching);
        if (AndroidRememberStore.hasRecord(owner)) {
          account.setText(AndroidRememberStore.accountLabel(owner));
          confirm.setText(arabic() ? "دخول بالحساب المحفوظ"
              : "Connect saved account");
        }
        configureRememberControls(owner);
        // Only onTextChanged acts; it keeps the button label in step with whether the typed
        // account has a saved verifier while the password is empty.
        TextWatcher updateConnect = new TextWatcher() {
          public void beforeTextChanged(CharSequence c, int s, int b, int a) {}
          public void onTextChanged(CharSequence c, int s, int b, int a) {
            if (!loading && !submitted) updateConnectLabel();
          }
          public void afterTextChanged(Editable editable) {}
        };
        account.addTextChangedListener(updateConnect);
        password.addTextChangedListener(updateConnect);
        confirm.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) { submit(); }
        });
        close.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) { dispose(); }
        });
        // Back-press cancel and the close button both go through dispose(), so cancelling also
        // unregisters callbacks and cancels the gate.
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface d) { dispose(); }
        });
        dialog.show();
        if (dialog.getWindow() != null) {
          dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT);
          dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams
              .SOFT_INPUT_ADJUST_RESIZE);
          // The dialog copies the Activity's system UI flags so it uses the same full-screen mode
          // as the game.
          dialog.getWindow().getDecorView().setSystemUiVisibility(owner
              .getWindow().getDecorView().getSystemUiVisibility());
        }
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
          public boolean onEditorAction(TextView v, int a, KeyEvent e) {
            if (a == EditorInfo.IME_ACTION_DONE) {
              submit();
              return true;
            }
            return false;
          }
        });
        // Controls stay locked until the migration thread reports back, so nothing can be
        // submitted while saved accounts are being read.
        loading = true;
        confirm.setEnabled(false);
        panel.status(arabic() ? "جاري تحميل الحسابات…"
            : "Loading saved accounts…");
        // The generation is taken on the UI thread before the thread starts, so migrateLegacy can
        // tell whether the store changed in the meantime.
        final long migrationGeneration = AndroidRememberStore.generation();
        new Thread(new Runnable() { public void run() {
          final boolean migrated = AndroidRememberStore.migrateLegacy(owner,
              policy.realm, migrationGeneration);
          Activity current = usable();
          if (current == null) return;
          current.runOnUiThread(new Runnable() { public void run() {
            // A controller that was disposed or replaced while migration ran leaves the UI
            // untouched.
            if (usable() == null || active != Controller.this) return;
            loading = false;
            confirm.setEnabled(true);
            refreshAccounts(owner);
            if (AndroidRememberStore.hasRecord(owner)) {
              account.setText(AndroidRememberStore.accountLabel(owner));
            }
            updateConnectLabel();
            // An empty status means migration succeeded; otherwise the user is asked to enter the
            // password once to renew the saved sign-in.
            panel.status(migrated ? ""
                : arabic() ? "أدخل كلمة المرور مرة واحدة لتجديد الحفظ."
                : "Enter your password once to renew saved sign-in.");
            // With the saved accounts loaded, a non-switching dialog restores the remembered
            // account once by itself.
            tryRemembered(false);
          }});
        }}, "ZenrelixAccountMigration").start();
      } catch (Exception ignored) {
        fail("Local H2 login is unavailable: policy or original login resources missing");
        dispose();
      }
    }

    /**
     * The fast-register and forget-password views of the login layout are reused as the remember
     * toggle and the forget-account link.
     */
    private void configureRememberControls(final Activity owner) {
      rememberToggle = required(owner, "nd_tv_fast_register_link", TextView.class);
      rememberToggle.setVisibility(View.VISIBLE);
      // On devices where the remember store is not supported the toggle is shown but cannot be
      // pressed.
      rememberToggle.setEnabled(AndroidRememberStore.supported());
      updateRememberLabel(owner);
      rememberToggle.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          if (loading || authenticating || submitted) return;
          gate.cancel();
          confirm.setEnabled(true);
          AndroidRememberStore.setEnabled(
              owner, !AndroidRememberStore.enabled(owner));
          updateRememberLabel(owner);
        }
      });

      TextView forget = required(owner, "nd_forget_pwd", TextView.class);
      forget.setVisibility(View.VISIBLE);
      forget.setText(arabic() ? "نسيان الحساب المحدد"
          : "Forget selected account");
      forget.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) { requestForget(owner); }
      });
    }

    /**
     * Until the panel exists the device locale decides; afterwards the panel's language choice
     * wins.
     */
    private boolean arabic() {
      return panel != null ? panel.arabic()
          : "ar".equals(Locale.getDefault().getLanguage());
    }

    private void updateRememberLabel(Activity owner) {
      rememberToggle.setText((AndroidRememberStore.enabled(owner) ? "☑ " : "☐ ")
          + (arabic() ? "حفظ هذا الحساب على الهاتف"
          : "Save this account on this phone"));
    }


    /**
     * The saved-account label is used only when the password is empty and the store holds a record
     * for exactly the typed account in this realm. A store call that rejects the text falls back
     * to the plain sign-in label.
     */
    private void updateConnectLabel() {
      if (confirm == null || submitted) return;
      Activity owner = usable();
      boolean remembered = false;
      if (owner != null && password != null && password.length() == 0) {
        try {
          remembered = AndroidRememberStore.hasRecord(
              owner, account.getText().toString(), policy.realm);
        } catch (RuntimeException rejected) {
          remembered = false;
        }
      }
      confirm.setText(remembered
          ? (arabic() ? "دخول بالحساب المحفوظ" : "Connect saved account")
          : (arabic() ? "تسجيل الدخول" : "Sign in"));
    }

    /**
     * A store read failure is reported in the status line and leaves the previous list in place.
     */
    private void refreshAccounts(Activity owner) {
      try {
        panel.accounts(AndroidRememberStore.entries(owner, policy.realm),
            account.getText().toString());
      } catch (RuntimeException rejected) {
        panel.status(arabic() ? "تعذرت قراءة الحسابات المحفوظة. استخدم كلمة المرور."
            : "Saved accounts unavailable. Use your password.");
      }
    }

    /**
     * The typed account is made canonical before the store lookup; text that cannot be made
     * canonical is treated as if no account were chosen.
     */
    private void requestForget(final Activity owner) {
      if (loading || authenticating || submitted) return;
      final String account;
      try {
        account = H2Proof.canonicalAccount(this.account.getText().toString());
      } catch (IllegalArgumentException rejected) {
        fail(arabic() ? "اختر حسابًا محفوظًا أولًا." : "Choose a saved account first.");
        return;
      }
      if (!AndroidRememberStore.hasAccount(owner, account, policy.realm)) {
        fail(arabic() ? "الحساب غير محفوظ على الهاتف."
            : "This account is not saved on this phone.");
        return;
      }
      new AlertDialog.Builder(owner)
          .setTitle(arabic() ? "نسيان هذا الحساب؟" : "Forget this account?")
          .setMessage(account + (arabic()
              ? " — حذف الدخول المحفوظ من الهاتف فقط. شخصيتك تظل على السيرفر."
              : " — Remove local sign-in only. Your character stays on the server."))
          .setNegativeButton(arabic() ? "إلغاء" : "Cancel", null)
          .setPositiveButton(arabic() ? "نسيان" : "Forget",
              new DialogInterface.OnClickListener() { public void onClick(
                  DialogInterface d, int w) {
                // Confirming cancels any attempt and pending store work and captures the
                // generation, so forget fails instead of removing an entry that changed since the
                // capture.
                gate.cancel();
                AndroidRememberStore.invalidatePending();
                final long expected = AndroidRememberStore.generation();
                loading = true;
                confirm.setEnabled(false);
                new Thread(new Runnable() { public void run() {
                  final boolean removed = AndroidRememberStore.forget(
                      owner, account, policy.realm, expected);
                  Activity current = usable();
                  if (current == null) return;
                  current.runOnUiThread(new Runnable() { public void run() {
                    // The forget result is shown only if this controller is still active; a
                    // removed or failed forget both reach the user through the status line.
                    if (usable() == null || active != Controller.this) return;
                    loading = false;
                    confirm.setEnabled(true);
                    password.getText().clear();
                    refreshAccounts(owner);
                    updateConnectLabel();
                    fail(removed
                        ? (arabic() ? "تم نسيان الدخول المحفوظ. بيانات اللعبة كما هي."
                            : "Saved sign-in removed. Your game data is unchanged.")
                        : (arabic() ? "تعذر نسيان الحساب. أعد المحاولة."
                            : "Unable to forget account. Please retry."));
                  }});
                }}, "ZenrelixForgetAccount").start();
              }})
          .show();
    }

    /** Signs in with the verifier saved for the remembered account. */
    private void tryRemembered(final boolean explicit) {
      // The restore request is logged before any guard so the note shows attempts that are then
      // refused.
      final Activity owner = usable();
      if (owner != null) AndroidRememberStore.note(owner,
          "restore requested explicit=" + explicit
          + " record=" + AndroidRememberStore.hasRecord(owner));
      // In switching mode restore runs only when explicitly asked for, so opening a switch-account
      // dialog never signs back into the saved account by itself.
      if (owner == null || (!explicit && switching)
          || !AndroidRememberStore.hasRecord(owner)) return;
      final String label = AndroidRememberStore.accountLabel(owner);
      final boolean shouldAttempt;
      try {
        // ResumeOnce decides whether this account and realm may be restored now; an invalid label
        // rejects the restore without any message.
        shouldAttempt = resumeOnce.shouldRestore(label, policy.realm, switching, explicit);
      } catch (IllegalArgumentException rejected) {
        return;
      }
      if (!shouldAttempt) return;
      // A zero token is treated as refusal, and the method returns before any control is locked.
      final long token = gate.begin();
      if (token == 0) return;
      // The store generation captured here is compared again on the worker and on the UI thread,
      // so a forget or new save in between voids the restore.
      final long expected = AndroidRememberStore.generation();
      final String realm = policy.realm;
      setAuthenticationBusy(true);
      new Thread(new Runnable() { public void run() {
        AndroidRememberStore.Record record =
            AndroidRememberStore.load(owner, realm, expected);
        String proofAccount = label;
        byte[] verifier = null;
        String proof = null;
        try {
          // The verifier is taken only while the token is still current; the signature covers the
          // account, verifier, realm and whole seconds, so 5,999 ms becomes 5.
          if (record != null && gate.current(token)) {
            proofAccount = record.scope.account;
            verifier = record.takeVerifier();
            proof = H2Proof.signVerifier(proofAccount, verifier, realm,
                System.currentTimeMillis() / 1000L, new SecureRandom());
          }
        } catch (Exception ignored) {
          // On any signing failure the verifier bytes are discarded and both values nulled, which
          // the UI thread turns into the "enter your password" message.
          LoginSessionCache.discard(verifier);
          verifier = null;
          proof = null;
        } finally {
          // The record is discarded on every path, whether or not its verifier was taken.
          if (record != null) record.discard();
        }
        Activity current = usable();
        // Checks are repeated after the slow work, since the Activity, token, record or generation
        // may all have changed while it ran.
        if (current == null || !gate.current(token) || !AndroidRememberStore.hasRecord(owner)
            || AndroidRememberStore.generation() != expected) {
          LoginSessionCache.discard(verifier);
          return;
        }
        final byte[] deliveredVerifier = verifier;
        final String deliveredProof = proof;
        final String deliveredAccount = proofAccount;
        current.runOnUiThread(new Runnable() { public void run() {
          // The last check runs on the UI thread because resumed and active are only written
          // there; a paused Activity drops the verifier. A restore that began while paused was
          // never released by a pause, so a token still current is released here.
          if (usable() == null || !resumed || active != Controller.this
              || !gate.current(token)
              || AndroidRememberStore.generation() != expected) {
            LoginSessionCache.discard(deliveredVerifier);
            if (gate.current(token)) { gate.cancel(); setAuthenticationBusy(false); }
            return;
          }
          // A record that could not be loaded or signed unlocks the controls and clears the token
          // before the error is shown.
          if (deliveredVerifier == null || deliveredProof == null) {
            gate.cancel();
            setAuthenticationBusy(false);
            fail(arabic() ? "تعذر استعادة الدخول. أدخل كلمة المرور."
                : "Saved sign-in unavailable. Enter your password.");
            return;
          }
          account.setText(deliveredAccount);
          finishAttempt(token, deliveredAccount, realm, deliveredVerifier,
              deliveredProof, null);
        }});
      }}, "QahrRememberRestore").start();
    }

    private <T extends View> T required(Activity owner, String idName, Class<T> type) {
      return panel.control(idName, type);
    }

    private void hide(Activity owner, String... names) {
      for (String name : names) {
        View view = dialog.findViewById(resource(owner, name, "id"));
        if (view != null) view.setVisibility(View.GONE);
      }
    }

    /**
     * Submission needs an idle controller, a resumed Activity and a loaded policy; a repeated tap
     * during an attempt does nothing.
     */
    private void submit() {
      if (loading || authenticating || submitted || usable() == null || !resumed
          || policy == null) return;
      final String acc;
      // The account is normalised to the engine's form first; text that fails gets the format
      // message and the password field is left as it is.
      try { acc = H2Proof.nativeAccount(account.getText().toString()); }
      catch (IllegalArgumentException rejected) {
        fail("Account: 4-16 letters, digits or underscore"); return;
      }
      AndroidRememberStore.note(usable(), "submit empty="
          + (password.length() == 0) + " record="
          + AndroidRememberStore.hasRecord(usable())
          + " matches=" + H2Proof.canonicalAccount(acc)
          .equals(AndroidRememberStore.accountLabel(usable())));
      // An empty password with a saved verifier for this account switches to the remembered path
      // instead of deriving one.
      if (password.length() == 0 && AndroidRememberStore.hasRecord(usable(), acc, policy.realm)) {
        AndroidRememberStore.select(usable(), acc, policy.realm);
        tryRemembered(true); return;
      }
      // Marking the account tells ResumeOnce a manual sign-in was made for it.
      resumeOnce.mark(acc, policy.realm);
      // Generation and the remember setting are captured on the UI thread, so the save later made
      // by the worker follows the state at the moment of submit.
      final long captureGeneration = AndroidRememberStore.generation();
      final boolean remember = AndroidRememberStore.enabled(usable());
      AndroidRememberStore.note(usable(), "save_new=" + remember);
      final long token = gate.begin();
      if (token == 0) return;
      // The password is copied into a char array and the field cleared at once; the array is
      // zero-filled after derivation or if the thread cannot start. For an 8-character password
      // the array has length 8.
      final Editable editable = password.getText();
      final char[] passwordChars = new char[editable.length()];
      editable.getChars(0, editable.length(), passwordChars, 0);
      editable.clear();
      setAuthenticationBusy(true);
      final String realm = policy.realm;
      try {
      new Thread(new Runnable() { public void run() {
        byte[] verifier = null;
        String proof = null;
        boolean metadataReady = false;
        AndroidRememberStore.PreparedSave save = null;
        try {
          // Derivation and store preparation poll this to stop early once the gate token is no
          // longer current.
          H2Proof.Cancellation cancellation = new H2Proof.Cancellation() {
            public boolean cancelled() { return !gate.current(token); }
          };
          verifier = H2Proof.deriveVerifier(acc, passwordChars, cancellation);
          proof = H2Proof.signVerifier(acc, verifier, realm,
              System.currentTimeMillis() / 1000L, new SecureRandom());
          // Remembering runs in two steps: account metadata first, then the prepared verifier
          // save. An IllegalStateException from the first step is logged as "slots_full", which
          // the UI uses to choose its message.
          if (remember) {
            Activity owner = usable();
            if (owner != null) {
              try {
                metadataReady = AndroidRememberStore.rememberAccount(
                    owner, acc, realm, captureGeneration);
              } catch (Exception error) {
                AndroidRememberStore.recordFailure(owner,
                    error instanceof IllegalStateException ? "slots_full" : "metadata",
                    error);
                metadataReady = false;
              }
              if (metadataReady) {
                try {
                  save = AndroidRememberStore.prepare(owner, acc, realm, verifier,
                      captureGeneration, cancellation);
                } catch (Exception error) {
                  AndroidRememberStore.recordFailure(owner, "keystore", error);
                }
              }
            }
          }
        } catch (Exception failed) {
          metadataReady = false;
        } finally {
          // The password chars are wiped whether derivation succeeded, failed or was cancelled.
          Arrays.fill(passwordChars, '\0');
        }
        final byte[] deliveredVerifier = verifier;
        final String deliveredProof = proof;
        final boolean labelSaved = metadataReady;
        boolean completed = false;
        try {
          // Commit is tried only when remembering is on, a save was prepared and the token is
          // current; a RuntimeException counts as not completed.
          completed = remember && save != null && gate.current(token) && save.commit();
        } catch (RuntimeException rollback) {
          completed = false;
        }
        // For example, remember on, metadata saved but no prepared save gives failedAtCompletion
        // true and the note "label_only".
        final boolean failedAtCompletion = remember && !completed;
        Activity metric = usable();
        if (metric != null) AndroidRememberStore.note(metric, "save_result="
            + (!remember ? "disabled"
            : completed ? "saved"
            : labelSaved ? "label_only"
            : gate.current(token) ? "storage_failed" : "cancelled"));
        Activity current = usable();
        // With no usable Activity the verifier is discarded and the gate cancelled, since no UI
        // thread can take the result.
        if (current == null) {
          LoginSessionCache.discard(deliveredVerifier);
          gate.cancel();
          return;
        }
        try { current.runOnUiThread(new Runnable() { public void run() {
          // The remember outcome toast is shown only if this attempt is still current; the four
          // messages follow completed, labelSaved and the recorded save problem in that order.
          if (remember && usable() != null && gate.current(token)) {
            String message = !failedAtCompletion
                ? (arabic() ? "تم حفظ الحساب للدخول مرة أخرى."
                    : "Account saved for your next sign-in.")
                : labelSaved
                ? (arabic() ? "تم حفظ اسم الحساب. ستحتاج كلمة المرور عند الدخول."
                    : "Account name saved. Enter your password next time.")
                : "slots_full".equals(AndroidRememberStore.saveProblem())
                ? (arabic()
                    ? "قائمة الحسابات ممتلئة. انسَ حسابًا قديمًا لإضافة حساب جديد."
                    : "Saved accounts are full. Forget one account to add another.")
                : (arabic() ? "تعذر حفظ الدخول على الهاتف. يمكنك الدخول بكلمة المرور والمحاولة مجددًا."
                    : "Sign-in could not be saved on this phone. You can still use your password and retry.");
            Toast.makeText(usable(), message, Toast.LENGTH_LONG).show();
          }
          // The save was already committed on the worker, so null is passed and finishAttempt does
          // no second commit.
          finishAttempt(token, acc, realm, deliveredVerifier, deliveredProof, null);
        }}); } catch (RuntimeException closed) {
          LoginSessionCache.discard(deliveredVerifier);
          gate.cancel();
        }
      }}, "QahrH2Derivation").start();
      } catch (RuntimeException launch) {
        // If the thread cannot be started, the copied password is wiped and the controls unlocked
        // right away.
        Arrays.fill(passwordChars, '\0');
        gate.cancel();
        setAuthenticationBusy(false);
        fail("Unable to start login attempt");
      }
    }

    /**
     * Shared end of both the password and the remembered path; it runs on the UI thread and owns
     * the verifier, discarding it on every early return.
     */
    private void finishAttempt(long token, String acc, String realm, byte[] verifier,
        String proof, AndroidRememberStore.PreparedSave save) {
      Activity owner = usable();
      // gate.complete(token) must succeed, so an attempt cancelled or replaced since it began
      // never reaches the engine.
      if (owner == null || !resumed || active != this || !gate.complete(token)) {
        LoginSessionCache.discard(verifier); return;
      }
      // A missing proof or verifier means derivation or signing failed; the user is asked to enter
      // the password again.
      if (proof == null || verifier == null) {
        LoginSessionCache.discard(verifier);
        setAuthenticationBusy(false);
        fail("Login proof could not be prepared; re-enter a 6-32 character ASCII password");
        return;
      }
      // submitted is set before the handoff so text changes, taps and pause handling no longer
      // touch the button state.
      submitted = true;
      confirm.setText(arabic() ? "جاري الاتصال…" : "Connecting…");
      try {
        // The session cache checks the generation from start() and runs the native callback; a
        // false result closes the dialog without recording the account.
        boolean accepted = sessions.handoff(sessionGeneration, acc, realm, verifier,
            new LoginSessionCache.NativeHandoff() { public void submit() throws Exception {
          NativeLoginRoute.submit(switching, new NativeLoginRoute.Callback() {
            private void invoke(String method) throws Exception {
              // Reflection keeps the engine class out of compile-time dependencies; login and
              // switch differ only in the method name, and all five arguments are the same.
              Class.forName("com.Tq.C3Engine.RelayNative")
                  .getMethod(method, int.class, String.class, String.class, String.class,
                      String.class)
                  .invoke(null, 1, acc, APP_ID, proof, "");
            }
            public void login() throws Exception {
              invoke("nativeChannelCommonSdkOnLogin");
            }
            public void switchAccount() throws Exception {
              invoke("nativeChannelCommonSdkOnSwitchAccount");
            }
          });
        }});
        // A refused handoff closes the dialog and skips the save and last-account update.
        if (!accepted) {
          dispose(); return;
        }
        if (save != null) {
          save.commit();
        }
        // The account is stored as last_account only after the engine accepted the handoff, so the
        // next open prefills an account known to work.
        owner.getSharedPreferences("qahr_h2_login", Context.MODE_PRIVATE)
            .edit().putString("last_account", acc).apply();
        dispose();
      } catch (Exception ignored) {
        // A failing native call resets submitted and the label so the user can try again from the
        // same dialog.
        submitted = false;
        confirm.setText(arabic() ? "تسجيل الدخول" : "Sign in");
        setAuthenticationBusy(false);
        fail("Native login callback unavailable");
      }
    }

    /**
     * Every callback and worker goes through this; null means the controller is disposed or the
     * Activity is gone or finishing.
     */
    private Activity usable() {
      Activity current = activity.get();
      return disposed || current == null || current.isFinishing() || current.isDestroyed()
          ? null : current;
    }

    private void setAuthenticationBusy(boolean busy) {
      authenticating = busy;
      if (account != null) account.setEnabled(!busy);
      if (password != null) password.setEnabled(!busy);
      // The confirm button stays disabled while loading even after authentication ends, so
      // migration or forget still blocks sign-in.
      if (confirm != null) confirm.setEnabled(!busy && !loading);
      if (rememberToggle != null) {
        rememberToggle.setEnabled(!busy && AndroidRememberStore.supported());
      }
    }

    /**
     * Messages go to the dialog status line when the panel exists, and to a toast before it is
     * built.
     */
    private void fail(String message) {
      Activity owner = usable();
      if (owner == null) return;
      if (panel != null) panel.status(message);
      else Toast.makeText(owner, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Idempotent: the disposed flag makes later calls from close, cancel, destroy or a new start
     * do nothing.
     */
    void dispose() {
      if (disposed) return;
      disposed = true;
      // Closing the gate ends any running attempt, so its worker drops its verifier instead of
      // handing it off.
      gate.close();
      application.unregisterActivityLifecycleCallbacks(this);
      if (password != null) password.getText().clear();
      if (dialog != null) dialog.dismiss();
      // Fields are nulled so stray callbacks cannot reach the views; active is cleared only if it
      // still points here, so a newer controller is kept.
      dialog = null; account = null; password = null; confirm = null;
      if (active == this) active = null;
    }

    /**
     * Leaving the Activity cancels the current attempt; only a return to this
     * Activity re-arms the controls.
     */
    public void onActivityPaused(Activity paused) {
      // Callbacks come for every Activity in the application, so only the owning one is handled.
      if (activity.get() != paused) return;
      resumed = false;
      gate.cancel();
      // Once the handoff has been submitted the busy state is kept.
      if (authenticating && !submitted) setAuthenticationBusy(false);
      // The password is cleared on every pause, even during a submitted handoff.
      if (password != null) password.getText().clear();
    }

    public void onActivityResumed(Activity owner) {
      if (activity.get() != owner) return;
      resumed = true;
      // Re-enabling confirm ignores loading, so the button can be pressed while migration runs;
      // submit() still refuses it.
      if (confirm != null && !submitted) confirm.setEnabled(true);
    }

    /**
     * Destroying the owning Activity disposes the controller so its callbacks are unregistered.
     */
    public void onActivityDestroyed(Activity destroyed) {
      if (activity.get() == destroyed) dispose();
    }

    public void onActivityCreated(Activity activity, Bundle state) {}
    public void onActivityStarted(Activity activity) {}
    public void onActivityStopped(Activity activity) {}
    public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
  }
}
