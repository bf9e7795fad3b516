/*
 * Shared helpers of the game client; ChannelAdapter writes its trace through LogMsg.
 */
package com.Tq.CQ2ClientAndroid;

import android.util.Log;

public class BaseCode
{
	public static void LogMsg( String strMsg )
	{
		Log.d( "CQ2Client", strMsg );
	}
}
