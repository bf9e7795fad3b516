/*
 * Drives ChannelAdapter the way the native engine does, on a game that GameTestBase starts, and
 * then checks two records: what reached the SDK (sdkCalls and sdkPayload over UnionGameSDK.calls)
 * and what reached the engine (lastNative over RelayNative.calls). Requests that wait on the SDK
 * are answered through UnionGameSDK.answer with a code and a result. Each test therefore makes the
 * adapter call first and answers it afterwards. Until that answer, the engine's callback has not
 * fired, which several tests assert with a null from lastNative.
 */
package com.Tq.CQ2ClientAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.nd.union.UnionGameSDK;
import com.nd.union.model.UnionPayInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The engine's calls into ChannelAdapter on the running game; the SDK stand-in answers as told. */
public class ChannelAdapterTest extends GameTestBase {
    @Test
    public void gameStartInitialisesTheChannelAndTellsTheEngine() {
        // With sdkSignal "AR", the app id is "302003", the init callback reaches the engine with
        // 1, the channel id is 1090 and the init result is 0. Each getRandOrderCode call returns a
        // new 36-character string. Because bInitToLogin is false here, starting the game shows no
        // dialog.
        startGame(new Intent().putExtra("sdkSignal", "AR"));
        assertEquals("302003", ChannelAdapter.GetAppId());
        assertEquals(1, lastNative("nativeChannelCommonSdkOnInit")[1]);
        assertEquals(1090, ChannelAdapter.GetChannelId());
        assertEquals(0, ChannelAdapter.GetInitResult());
        assertEquals(36, ChannelAdapter.getRandOrderCode().length());
        assertNotEquals(ChannelAdapter.getRandOrderCode(), ChannelAdapter.getRandOrderCode());
        assertNull(ShadowDialog.getLatestDialog());

        // With no sdkSignal the app id falls back to "302001", and "SP" selects "302005". When
        // bInitToLogin is set before the start, a dialog is already showing once setup returns.
        startGame(new Intent());
        assertEquals("302001", ChannelAdapter.GetAppId());
        ChannelAdapter.bInitToLogin = true;
        startGame(new Intent().putExtra("sdkSignal", "SP"));
        assertEquals("302005", ChannelAdapter.GetAppId());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void lifecycleReachesTheSdk() {
        // setup() runs create, start and resume, so the recorded SDK list begins with onStart and
        // onResume before the explicit steps below.
        ActivityController<CQ2ClientActivity> game =
            Robolectric.buildActivity(CQ2ClientActivity.class).setup();
        game.pause().stop().restart().resume();
        game.newIntent(new Intent("again"));
        game.get().startActivityForResult(new Intent("pick"), 7);
        shadowOf(game.get()).receiveResult(new Intent("pick"), Activity.RESULT_OK, new Intent("picked"));
        game.pause().stop().destroy();
        // The expected order puts onRestart between onStop and the second onStart, as Android's
        // restart sequence does. The result is delivered before the second pause, so
        // onActivityResult comes before that onPause.
        assertEquals(Arrays.asList("onStart", "onResume", "onPause", "onStop", "onRestart", "onStart",
            "onResume", "onNewIntent", "onActivityResult", "onPause", "onStop", "onDestroy"),
            sdkCalls().subList(0, 12));
        // Both hooks pass the Intent they received on to the SDK; each one is identified here by
        // its action.
        assertEquals("picked", ((Intent) sdkPayload("onActivityResult")).getAction());
        assertEquals("again", ((Intent) sdkPayload("onNewIntent")).getAction());
    }

    @Test
    public void logoutTellsTheSdkThenTheEngine() {
        startGame(new Intent());
        ChannelAdapter.ChannelLogout();
        assertTrue(sdkCalls().contains("logout"));
        // The SDK logout is recorded before the engine's logout callback carries 1.
        assertEquals(1, lastNative("nativeChannelCommonSdkOnLogout")[1]);
    }

    @Test
    public void exitEndsTheTaskOrAsksForConfirmation() {
        CQ2ClientActivity game = startGame(new Intent());
        // The exit request waits on the SDK. Answering true finishes the activity directly, while
        // false leaves it running and shows the activity's exit confirmation instead.
        ChannelAdapter.ChannelExit();
        UnionGameSDK.answer(0, true);
        assertTrue(game.isFinishing());

        game = startGame(new Intent());
        ChannelAdapter.ChannelExit();
        UnionGameSDK.answer(0, false);
        assertFalse(game.isFinishing());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The message is the English text because the test locale's language is not "ar".
        assertEquals("Exit the game?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the button click left queued, so the activity is
        // finishing only after this.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.isFinishing());
    }

    @Test
    public void roleInfoIsSentAsTheEnterGameEvent() {
        startGame(new Intent());
        // The first five arguments land in the enter_game bundle as roleId, roleName, roleLevel,
        // zoneId and zoneName, as strings. The last two are not checked.
        ChannelAdapter.ChannelSendUserInfo("r42", "Hero", "30", "7", "Seven", "g1", "Game");
        Bundle role = (Bundle) sdkPayload("trackEvent:enter_game");
        assertEquals("r42", role.getString("roleId"));
        assertEquals("Hero", role.getString("roleName"));
        assertEquals("30", role.getString("roleLevel"));
        assertEquals("7", role.getString("zoneId"));
        assertEquals("Seven", role.getString("zoneName"));
    }

    @Test
    public void paymentChargesTheOrderAndOnlyAPaidAnswerReachesTheEngine() {
        startGame(new Intent());
        // The charged amount is the product of the fourth and fifth arguments: 5 × 3 = 15. The
        // sixth becomes the string serverId "7", and the currency is fixed to "USD". The order id
        // is 14 to 16 digits.
        ChannelAdapter.ChannelPayment("gem60", "60 Gems", "role42", 5, 3, 7);
        UnionPayInfo order = (UnionPayInfo) sdkPayload("charge");
        assertEquals(15, order.amount);
        assertEquals("role42", order.roleId);
        assertEquals("gem60", order.productId);
        assertEquals("7", order.serverId);
        assertEquals("USD", order.currency);
        assertTrue(order.orderId.matches("[0-9]{14,16}"));
        // Nothing reaches the engine's pay callback while the SDK has not answered.
        assertNull(lastNative("nativeChannelCommonSdkOnPay"));

        // Only a test answers paid.
        UnionGameSDK.answer(0, "paid");
        // A code of 0 with the result "paid" makes the engine's pay callback carry 1.
        assertEquals(1, lastNative("nativeChannelCommonSdkOnPay")[1]);
    }

    @Test
    public void thirdPartyBindsReachTheEngine() throws Exception {
        // Channel 2 changes the game parameters: GameType here is 489, where the default channel
        // gives 724.
        startGame(new Intent().putExtra("channel", 2));
        ChannelAdapter.doThirdBind("role42", 3, 7, true, 11, 2);
        Intent bind = (Intent) sdkPayload("extraAction");
        assertEquals("OPEN_BIND_THIRD_PLATFORM_DIALOG", bind.getAction());
        assertEquals(ChannelAdapter.getCustomerUrl(true), bind.getStringExtra("url"));
        JSONObject game = new JSONObject(bind.getStringExtra("gameParam"));
        assertEquals(489, game.getInt("GameType"));
        assertEquals("role42", game.getString("RoleId"));
        JSONObject extra = new JSONObject(bind.getStringExtra("activityExtra"));
        // The item id passed as the int 11 shows up in activityExtra as the string "11", next to
        // the app's package name.
        assertEquals("11", extra.getString("ItemId"));
        assertEquals("com.Tq.CQ2ClientAndroid", extra.getString("PackageName"));

        // Answering the bind dialog with code 4 makes the adapter go on to request the list of
        // bound platforms.
        UnionGameSDK.answer(4, "");
        assertEquals("GET_HAS_BIND_THIRD_PLATFORM_LIST", ((Intent) sdkPayload("extraAction")).getAction());
        UnionGameSDK.answer(0, "[{\"thirdType\":3},{\"thirdType\":5}]");
        // Each element's thirdType is joined with a trailing comma, so [3, 5] becomes "3,5,". An
        // empty array gives "" (checked just below).
        assertEquals("3,5,", lastNative("nativeChannelCommonSdkBinds")[1]);
        ChannelAdapter.doThirdGetBinds();
        UnionGameSDK.answer(0, "[]");
        assertEquals("", lastNative("nativeChannelCommonSdkBinds")[1]);

        ChannelAdapter.doGetLoginTpy();
        // The SDK's string "2" reaches the engine as the int 2.
        UnionGameSDK.answer(0, "2");
        assertEquals(2, lastNative("nativeChannelCommonSdkLoginTpy")[1]);
    }

    @Test
    public void verifyAndLogOffSendTheirExtras() throws Exception {
        startGame(new Intent());
        // The fifth argument becomes thirdPlatformType 5. Passing false selects the other customer
        // URL. ServerId is an int in gameParam but a string in activityExtra.
        ChannelAdapter.doThirdVerify("role42", 3, 7, false, 5, 11, 2);
        Intent verify = (Intent) sdkPayload("extraAction");
        assertEquals("OPEN_THIRD_PLATFORM_INFO", verify.getAction());
        assertEquals(5, verify.getIntExtra("thirdPlatformType", 0));
        assertEquals(ChannelAdapter.getCustomerUrl(false), verify.getStringExtra("url"));
        assertEquals(7, new JSONObject(verify.getStringExtra("gameParam")).getInt("ServerId"));
        assertEquals("7", new JSONObject(verify.getStringExtra("activityExtra")).getString("ServerId"));

        // LogOff passes its four strings through unchanged as the url, cooperation, gameType and
        // language extras.
        ChannelAdapter.LogOff("https://cancel.example/", "1187", "724", "ar");
        Intent logOff = (Intent) sdkPayload("extraAction");
        assertEquals("OPEN_ACCOUNT_CANCELLATION", logOff.getAction());
        assertEquals("https://cancel.example/", logOff.getStringExtra("url"));
        assertEquals("1187", logOff.getStringExtra("cooperation"));
        assertEquals("724", logOff.getStringExtra("gameType"));
        assertEquals("ar", logOff.getStringExtra("language"));
    }

    @Test
    public void gameParamFollowsTheChannel() throws Exception {
        startGame(new Intent());
        // The default channel 1 gives Cooperation 1187 and GameType 724. Channel 9 gives 114 and
        // 104, so getGameParam reads the current game's channel each time it is called.
        JSONObject first = new JSONObject(ChannelAdapter.getGameParam("g", "r", 1, 2));
        assertEquals(1187, first.getInt("Cooperation"));
        assertEquals(724, first.getInt("GameType"));
        startGame(new Intent().putExtra("channel", 9));
        JSONObject other = new JSONObject(ChannelAdapter.getGameParam("g", "r", 1, 2));
        assertEquals(114, other.getInt("Cooperation"));
        assertEquals(104, other.getInt("GameType"));
    }
}
