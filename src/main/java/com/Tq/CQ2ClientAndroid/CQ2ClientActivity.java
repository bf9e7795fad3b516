/*
 * The game activity that LaunchActivity opens once the device is clear. It hands itself to
 * ChannelAdapter, which the native engine calls, runs the in-game ClickerGate through its
 * lifecycle, forwards every lifecycle event to the channel SDK and passes each touch through
 * TouchGuard before the game sees it.
 */
package com.Tq.CQ2ClientAndroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import com.zenrelix.protection.ClickerGate;
import com.zenrelix.protection.TouchGuard;

import java.util.Locale;

public class CQ2ClientActivity extends Activity
{
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this activity, so a
	 * newer instance created before the old one is destroyed keeps its reference.
	 */
	private static CQ2ClientActivity sInstance;

	/**
	 * Returns the most recently created activity, or null before the first onCreate and after that
	 * activity is destroyed.
	 */
	public static CQ2ClientActivity Instance() {
		return sInstance;
	}

	/*
	*  取得渠道，启动Intent的"channel"参数，缺省为1
	*/
	public int GetChannel() {
		// Reads the launching intent's "channel" int extra, giving 1 when the extra is absent.
		return getIntent().getIntExtra( "channel", 1 );
	}

	public void exitApp() {
		finishAndRemoveTask();
	}

	/*
	*  提示框，1为退出确认
	*/
	public void onHintBox( int nType ) {
		// Only type 1 shows anything; any other value returns without a dialog.
		if ( nType != 1 ) return;
		// Arabic texts are chosen when the default locale's language code is "ar"; any other
		// language gets the English ones.
		boolean arabic = Locale.getDefault().getLanguage().equals("ar");
		new AlertDialog.Builder(this)
			.setMessage(arabic ? "هل تريد الخروج من اللعبة؟" : "Exit the game?")
			.setNegativeButton(arabic ? "إلغاء" : "Cancel", null)
			.setPositiveButton(arabic ? "خروج" : "Exit", (dialog, which) -> exitApp())
			.show();
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		sInstance = this;
		// The "sdkSignal" extra is null when the intent lacks it. ChannelInit runs only after the
		// adapter has been given this activity and ClickerGate has started.
		ChannelAdapter.init( this, getIntent().getStringExtra("sdkSignal") );
		ClickerGate.onCreate(this);
		ChannelAdapter.ChannelInit();
	}

	@Override
	protected void onStart() {
		super.onStart();
		ChannelAdapter.ChannelonStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		ChannelAdapter.ChannelonRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ClickerGate.onResume(this);
		ChannelAdapter.ChannelonResume();
	}

	@Override
	protected void onPause() {
		// On the way down, the SDK and ClickerGate hooks run before super, mirroring onCreate,
		// onStart and onResume, where super runs first.
		ClickerGate.onPause(this);
		ChannelAdapter.ChannelonPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		ChannelAdapter.ChannelonStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		ClickerGate.onDestroy(this);
		ChannelAdapter.ChannelonDestroy();
		if ( sInstance == this ) sInstance = null;
		super.onDestroy();
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult(requestCode, resultCode, data);
		ChannelAdapter.ChannelonActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onNewIntent( Intent intent ) {
		super.onNewIntent(intent);
		ChannelAdapter.ChannelonNewIntent(intent);
	}

	@Override
	public boolean dispatchTouchEvent( MotionEvent event ) {
		// TouchGuard.filter may return null, which drops the event: the method then returns false,
		// and the views never see it. Otherwise the views get whatever event the filter returns.
		MotionEvent filtered = TouchGuard.filter(getWindow().getDecorView(), event);
		return filtered != null && super.dispatchTouchEvent(filtered);
	}
}
