/*
 * Plays a player against the sign-in dialog that ChannelAdapter opens. Widgets are found by their
 * text through views(), the account and password are typed, and buttons are clicked. waitFor
 * covers the background work and the results it posts to the main looper. Every proof the engine
 * receives is checked by recomputing it with H2Proof.createWithNonce from the password and the
 * proof's own seconds and nonce. The tests cover password sign-in, validation messages, saved
 * accounts (including the automatic restore and the case where the game pauses during it), account
 * switching and union tokens.
 */
package com.Tq.CQ2ClientAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.Tq.C3Engine.RelayNative;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The engine opens the sign-in dialog through ChannelAdapter; the test types and taps as a player. */
public class SignInTest extends GameTestBase {
    private static final String LOGIN = "nativeChannelCommonSdkOnLogin";
    /**
     * Reassigned by every open and by the tests that fetch the latest dialog themselves, so the
     * helpers below always search the newest dialog.
     */
    private Dialog dialog;

    /** Plays the engine's call, then waits until the dialog has loaded the saved accounts. */
    private void open(Runnable engine) throws InterruptedException {
        engine.run();
        dialog = ShadowDialog.getLatestDialog();
        // The confirm button becomes enabled only once the dialog has loaded the saved accounts,
        // so open waits for that.
        waitFor(() -> confirm().isEnabled());
    }

    private Button button(String prefix) {
        List<Button> found = views(dialog.getWindow().getDecorView(), Button.class, prefix);
        // Returns the first button in view order whose text starts with prefix, or null when none
        // does.
        return found.isEmpty() ? null : found.get(0);
    }

    private Button confirm() {
        Button signIn = button("Sign in");
        // The confirm button is labelled "Sign in" when a password is typed, and "Connect saved
        // account" when a saved account is selected.
        return signIn != null ? signIn : button("Connect saved account");
    }

    private EditText field(int index) {
        // Index 0 is the account field and 1 is the password field, in the order they sit in the
        // view tree.
        return views(dialog.getWindow().getDecorView(), EditText.class, null).get(index);
    }

    private String status() {
        for (TextView view : views(dialog.getWindow().getDecorView(), TextView.class, null)) {
            // The status line is recognised as the TextView announced through a polite live
            // region. The first such view is returned, or null when there is none.
            if (view.getAccessibilityLiveRegion() == View.ACCESSIBILITY_LIVE_REGION_POLITE) {
                return view.getText().toString();
            }
        }
        return null;
    }

    private void signIn(String account, String password) {
        field(0).setText(account);
        field(1).setText(password);
        confirm().performClick();
    }

    /** In a new game, signs in with the password "secret99", turning on saving first if asked. */
    private void signInNewGame(String account, boolean save) throws InterruptedException {
        startGame(new Intent());
        open(ChannelAdapter::ChannelLogin);
        if (save) button("☐ Save this account on this phone").performClick();
        signIn(account, "secret99");
        // Saving is toggled by the checkbox-styled button before typing, and the helper returns
        // once the login callback has reached the engine.
        waitFor(() -> lastNative(LOGIN) != null);
    }

    /** Checks the proof against the password's own derivation and HMAC. */
    private static void assertProof(String account, String password, String proof) throws Exception {
        String[] parts = proof.split(":");
        assertEquals("H2", parts[0]);
        // Only the account, password and realm are fixed; the timestamp and nonce are taken from
        // the proof itself.
        assertEquals(proof, H2Proof.createWithNonce(account, password.toCharArray(), "Zenrelix",
            Long.parseLong(parts[1]), parts[2], null));
    }

    @Test
    public void passwordSignInHandsTheEngineAProofAndPrefillsTheAccount() throws Exception {
        signInNewGame("Player_1", false);
        Object[] call = lastNative(LOGIN);
        // The engine receives 1, the account as typed with its case, the app id, the proof, and an
        // empty string. The dialog closes, and the next open prefills the account.
        assertEquals(1, call[1]);
        assertEquals("Player_1", call[2]);
        assertEquals("YOUR_APP_ID", call[3]);
        assertProof("Player_1", "secret99", (String) call[4]);
        assertEquals("", call[5]);
        assertFalse(dialog.isShowing());

        open(ChannelAdapter::ChannelLogin);
        assertEquals("Player_1", field(0).getText().toString());
    }

    @Test
    public void badAccountAndShortPasswordShowTheirMessages() throws Exception {
        startGame(new Intent());
        open(ChannelAdapter::ChannelLogin);
        signIn("ab", "secret99");
        // A two-letter account fails at once with the format message. A three-digit password
        // passes that check and fails only when the proof is prepared in the background; the
        // engine gets nothing and the button is enabled again.
        assertEquals("Account: 4-16 letters, digits or underscore", status());
        signIn("Player_1", "123");
        waitFor(() -> status().startsWith("Login proof could not be prepared"));
        assertNull(lastNative(LOGIN));
        assertTrue(confirm().isEnabled());
    }

    @Test
    public void rememberedAccountSignsInWithoutPasswordAndRestoresOnceByItself() throws Exception {
        signInNewGame("Player_1", true);
        // The toast confirms the save.
        assertEquals("Account saved for your next sign-in.", ShadowToast.getTextOfLatestToast());

        // The same game: the dialog offers the saved account; an empty password uses it.
        RelayNative.calls.clear();
        open(ChannelAdapter::ChannelLogin);
        // Reopening offers the saved account without sending anything; the click does.
        assertEquals("Connect saved account", confirm().getText().toString());
        assertNull(lastNative(LOGIN));
        confirm().performClick();
        waitFor(() -> lastNative(LOGIN) != null);
        // The saved account comes back lower-cased as "player_1", yet the proof still checks
        // against "Player_1" because the derivation lower-cases the account.
        assertEquals("player_1", lastNative(LOGIN)[2]);
        assertProof("Player_1", "secret99", (String) lastNative(LOGIN)[4]);

        // A restarted game signs back in by itself once the saved accounts are loaded.
        RelayNative.calls.clear();
        startGame(new Intent());
        ChannelAdapter.ChannelLogin();
        // No dialog is opened in this test: a new game's login request signs in by itself as soon
        // as the saved accounts load.
        waitFor(() -> lastNative(LOGIN) != null);
        assertProof("Player_1", "secret99", (String) lastNative(LOGIN)[4]);

        // A switching dialog never does.
        RelayNative.calls.clear();
        startGame(new Intent());
        open(ChannelAdapter::ChannelSwitchAccount);
        // A switching dialog shows the saved account but never signs in by itself, so no switch
        // callback is made and the dialog stays open.
        assertNull(lastNative("nativeChannelCommonSdkOnSwitchAccount"));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void restoreThatBeginsWhileTheGameIsPausedLeavesTheDialogUsable() throws Exception {
        signInNewGame("Player_1", true);

        // A restarted game is sent to the background before the saved accounts have loaded.
        RelayNative.calls.clear();
        startGame(new Intent());
        ChannelAdapter.ChannelLogin();
        dialog = ShadowDialog.getLatestDialog();
        // Pausing before the saved accounts finish loading stops the automatic sign-in. The dialog
        // must still end with its fields and button enabled.
        games.get(games.size() - 1).pause();
        waitFor(() -> field(0).isEnabled() && confirm().isEnabled());
        assertNull(lastNative(LOGIN));

        games.get(games.size() - 1).resume();
        // After resume, the player's own click signs in with the saved account.
        confirm().performClick();
        waitFor(() -> lastNative(LOGIN) != null);
        assertProof("Player_1", "secret99", (String) lastNative(LOGIN)[4]);
    }

    @Test
    public void savedAccountsPanelChoosesUsesAnotherForgetsAndKeepsTheLanguage() throws Exception {
        signInNewGame("Alpha_1", true);
        open(ChannelAdapter::ChannelLogin);
        // "Use another account" empties the account field. Beta_22 then signs in with a new
        // password, and afterwards the list marks beta_22 with "  ✓".
        button("Use another account").performClick();
        assertEquals("", field(0).getText().toString());
        signIn("Beta_22", "password7");
        waitFor(() -> "Beta_22".equals(lastNative(LOGIN)[2]));

        open(ChannelAdapter::ChannelLogin);
        assertNotNull(button("beta_22  ✓"));
        // Choosing alpha_1 fills the field, moves the check mark to it, switches the button to
        // connecting and shows the ready message.
        button("alpha_1").performClick();
        assertEquals("alpha_1", field(0).getText().toString());
        assertNotNull(button("alpha_1  ✓"));
        assertEquals("Connect saved account", confirm().getText().toString());
        assertEquals("Ready. Connect to load this account's character.", status());

        button("Forget selected account").performClick();
        AlertDialog confirmForget = ShadowAlertDialog.getLatestAlertDialog();
        // Forgetting asks for confirmation first. Once confirmed, only alpha_1 disappears from the
        // list.
        confirmForget.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Saved sign-in removed. Your game data is unchanged.".equals(status()));
        assertNull(button("alpha_1"));
        assertNotNull(button("beta_22"));

        // The language button switches the labels to Arabic. The dialog is then closed with "×"
        // and opened again, and it is still in Arabic, with "EN" offered as the way back.
        button("عربي").performClick();
        assertNotNull(button("تسجيل الدخول"));
        button("×").performClick();
        ChannelAdapter.ChannelLogin();
        dialog = ShadowDialog.getLatestDialog();
        assertNotNull(button("EN"));
        assertNotNull(button("نسيان الحساب المحدد"));
    }

    @Test
    public void switchAccountHandsOffToTheSwitchCallback() throws Exception {
        startGame(new Intent());
        open(ChannelAdapter::ChannelSwitchAccount);
        // The switching dialog shows the "Switch account" title exactly once.
        assertEquals(1, views(dialog.getWindow().getDecorView(), TextView.class, "Switch account").size());
        signIn("Player_1", "secret99");
        waitFor(() -> lastNative("nativeChannelCommonSdkOnSwitchAccount") != null);
        assertProof("Player_1", "secret99", (String) lastNative("nativeChannelCommonSdkOnSwitchAccount")[4]);
        // The proof goes to the switch callback, and the login callback is never called.
        assertNull(lastNative(LOGIN));
    }

    @Test
    public void unionTokenIsAFreshProofOfTheSignedInSessionOnly() throws Exception {
        signInNewGame("Player_1", false);
        ChannelAdapter.GetUnionToken();
        // While a session is signed in, GetUnionToken hands the engine a new proof for it. After
        // clearSession, nothing is sent.
        assertProof("Player_1", "secret99", (String) lastNative("nativeSetUnionToken")[1]);

        AccountLogin.clearSession();
        RelayNative.calls.clear();
        ChannelAdapter.GetUnionToken();
        assertNull(lastNative("nativeSetUnionToken"));
    }
}
