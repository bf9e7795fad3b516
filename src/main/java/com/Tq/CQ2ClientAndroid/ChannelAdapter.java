/*
 * Connects the game's native layer to UnionGameSDK through static methods that all act on the one
 * Activity stored by init, so init must run before any other call. Login, payment, exit and
 * third-party account actions are passed to the SDK. Their asynchronous results come back through
 * callbacks that either notify native code via RelayNative or act on the hosting
 * CQ2ClientActivity. The lifecycle methods forward each Activity event to the SDK with that same
 * stored Activity. The third-party account calls build two JSON strings, gameParam and
 * activityExtra, and send them with a customer-center URL as Intent extras to
 * UnionGameSDK.extraAction.
 */
package com.Tq.CQ2ClientAndroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.Tq.C3Engine.RelayNative;
import com.nd.union.UnionCallback;
import com.nd.union.UnionGameSDK;
import com.nd.union.model.UnionPayInfo;

import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelAdapter 
{	
	/*
	*  某个渠道专用，其他渠道忽略
	*/
    public static boolean bInitSDK = false;
    /**
     * ChannelInit reads this flag: when it is true, login starts as soon as the SDK is marked
     * ready.
     */
    public static boolean bInitToLogin = false;  
	/**
	 * Shared by every SDK call and null until init runs; several callbacks cast it to
	 * CQ2ClientActivity, so it must be an instance of that class.
	 */
	static Activity sContext;
	/**
	 * No method in this class assigns it, so within this class GetInitResult returns Java's
	 * default of 0.
	 */
	static int m_nInitCode;
	private static int m_nChannelId = 1090;				/// 渠道ID
	private static String m_strAppId = "302001";					/// 应用ID
	/**
	 * This empty region is passed unchanged into every payment.
	 */
	private static String m_strRegion = "";					/// 物品所属的区域代码
	private static String m_strCurrency = "USD";					/// 货币代码
	

	
	/*
	* 初始化，必需
	*/	
	public static void init( Activity context, String sdkSignal )
	{
		sContext = context;
		// The literal's equals is called, so a null sdkSignal falls through to the default branch,
		// and any signal other than "AR" or "SP" resets the app ID to the default.
		if ( "AR".equals(sdkSignal) )
		{
			m_strAppId = "302003";
		}
		else if ( "SP".equals(sdkSignal) )
		{
			m_strAppId = "302005";
		}
		else
		{
			m_strAppId = "302001";
		}
	}
	


	
	/*
	*  取得渠道Id
	*/
	public static int GetChannelId() {
		return m_nChannelId;
	}
	/*
	*  取得渠道AppId
	*/
	public static String GetAppId() {
		return m_strAppId;
	}
	
	/*
	*  取得初始化结果
	*/
	public static int GetInitResult() {
		return m_nInitCode;
	}
	
	/*
	*  生成随机订单号
	*/
	public static String getRandOrderCode() {
		// Gives a random 36-character UUID string; ChannelPayment does not use it and builds its
		// own order number.
		return UUID.randomUUID().toString();
	}
	
	/**
	* 渠道标准登陆
	*/
	public static void ChannelLogin(){	
		AccountLogin.login(sContext);
	}
	
	/*
	* 渠道其他登陆方式，没有不用实现
	*/
	public static void ChannelLoginOther() {}
	
	/*
	* 渠道切换账号
	*/
	public static void ChannelSwitchAccount(){
		AccountLogin.switchAccount(sContext);
	}
	
	/*
	* 渠道标准登出，并通知本地
	*/
	public static void ChannelLogout(){
		UnionGameSDK.logout(sContext);
		// Native code is told of the logout as soon as the SDK call returns, without waiting for
		// any SDK result.
		RelayNative.nativeChannelCommonSdkOnLogout( 1 );
	}
	
	/*
	* 渠道标准退出
	*/
	public static void ChannelExit()
	{
		UnionGameSDK.exitGame(sContext, new UnionCallback<Boolean>() {
			@Override
			public void callback(int code, Boolean data) {
				// A true answer closes the app; any other answer makes the activity show hint box
				// 1 instead.
				if (data) {
					((CQ2ClientActivity)sContext).exitApp();
				} else {
					((CQ2ClientActivity)sContext).onHintBox(1);
				}
			}
		});	
	}
	
	/*
	* 发送游戏角色的基本信息，用于渠道数据统计
	*/
	public static void ChannelSendUserInfo( String strUserCode, String strAccount, String strLevel, String strServerID, String  strServerName, String strGameID, String strGameName ){
		BaseCode.LogMsg( "==ChannelSendUserInfo===");
		Bundle param = new Bundle();

		param.putString("roleId", strUserCode);
		param.putString("roleName", strAccount);
		param.putString("roleLevel", strLevel);
		param.putString("serverId", strServerID);
		param.putString("serverName", strServerName);
		// The server ID and name are sent a second time as the zone fields, so the SDK sees a zone
		// that equals the server.
		param.putString("zoneId", strServerID);
		param.putString("zoneName", strServerName);
		UnionGameSDK.trackEvent(sContext, "enter_game", param);
	}

	/*
	* 用来发送文本信息，空实现
	*/
	public static void ChannelSendMessage( String strContent ){}
	
	/**
	* 渠道标准支付
	* strCPOrderID 物品ID
	* strEx 额外信息，同时作为角色ID
	* iReal 单价，iPayCode 数量，nServerID 服务器ID
	* 订单号由系统时间加随机数生成
	*/
	public static void ChannelPayment( String strCPOrderID, String strProductName, String strEx,int iReal, int iPayCode, int nServerID ){
		UnionPayInfo payInfo = new UnionPayInfo();
		try
		{
			payInfo.productName = strProductName;
			payInfo.description = payInfo.productName;
			payInfo.extra = strEx;
			
			payInfo.region = m_strRegion; // 国家代码
			payInfo.currency = m_strCurrency; // 货币代码
			payInfo.productId = strCPOrderID;  // 物品ID
			payInfo.price = iReal; // 单价
			payInfo.count = iPayCode; // 数量
			// The total is computed from the fields just set, e.g. price 5 and count 3 give amount
			// 15.
			payInfo.amount = payInfo.count * payInfo.price; // 总额

			// strEx fills both extra and roleId, so callers must pass the role ID in that
			// argument.
			payInfo.roleId = strEx;
			payInfo.serverId = Integer.toString(nServerID);//服务器Id

		}
		catch ( Exception e )
		{
			// Any exception while filling the fields aborts the payment before the SDK is called.
			e.printStackTrace();
			return;
		}	

		String sTime = "" + System.currentTimeMillis();		/// 取得系统时间
		Random random = new Random();
		String sRandom = "" + random.nextInt(1000);			
		// The random part is 0-999 with no padding, so its width varies: time "123456" with random
		// 7 gives "1234567", and with random 42 gives "12345642".
		String sOrderID = sTime + sRandom;
		
		payInfo.orderId = sOrderID;						/// 设置订单号
		BaseCode.LogMsg("===ChannelPayment orderId=" + sOrderID );
		UnionGameSDK.charge(sContext, payInfo, new UnionCallback<String>() {
			@Override
			public void callback(int code, String reason) {
				// Only code 0 reaches native code; failures and cancellations produce no native
				// callback.
				if (code == 0) { // 支付成功
					RelayNative.nativeChannelCommonSdkOnPay(1);
				}
			}
		});
	}
	
	/*记录服务器ID*/
	public static void SetChannelServerID( String strServerID )
	{
		// The ID is only logged and is not stored.
		BaseCode.LogMsg("strServerID:" + strServerID);
	}

	
	/*
	*   标记SDK初始化完成并通知本地，如需要则继续登陆
	*/
	public static boolean ChannelInit()
	{	
		// The flag is set before native code is notified. Login follows only if bInitToLogin was
		// set earlier, and the method always returns true.
		bInitSDK = true;
		RelayNative.nativeChannelCommonSdkOnInit( 1 );	
		if ( bInitToLogin )
		{
			ChannelLogin();
		}
		
		return true;
	}
	
	/*
	*  渠道SDK的暂停，必需
	*/
	public static void ChannelonPause(){
			UnionGameSDK.onPause(sContext);
	}
		
	/*
	* 渠道SDK的重启，必需
	*/
	public static void ChannelonRestart(){
		UnionGameSDK.onRestart(sContext);
	}
	
	/*
	* 渠道SDK的重新开始，必需
	*/
	public static void ChannelonResume(){
			UnionGameSDK.onResume(sContext);
	}

	/*
	* 渠道SDK的开始
	*/
	public static void ChannelonStart(){
		UnionGameSDK.onStart(sContext);
	}
	
	/*
	* 渠道SDK的停止，必需
	*/
	public static void ChannelonStop(){
		UnionGameSDK.onStop(sContext);
	}
	
	/*
	* 渠道SDK的销毁
	*/
	public static void ChannelonDestroy(){
		UnionGameSDK.onDestroy(sContext);
	}	
	
	/*
	* 渠道处理onActivityResult
	*/
	public static void ChannelonActivityResult(int requestCode,int resultCode,Intent data){
			UnionGameSDK.onActivityResult(sContext, requestCode, resultCode, data);
	}
	
	/*
	* 渠道处理onNewIntent
	*/
	public static void ChannelonNewIntent(Intent data) {
		UnionGameSDK.onNewIntent(sContext, data);
	}
	
	/*
	*  取得客户中心的url
	*/
	public static String getCustomerUrl( boolean isdebug){
			// Returns the test endpoint when isdebug is true and the production endpoint
			// otherwise.
			if(isdebug){
		    	 return "https://account.testreg.example/v3/handlerclient/";
		     }else{
		    	 return "https://account.example/v3/handlerclient/";
		     }
	} 
	
	/*
		取得客户中心的gameParam参数(json)
	*/
	public static String getGameParam( String strClintGuid, String strRoleID, int nGameArea, int nServerID ){
		int cop = 1187;
	    int gameType;
	    String language = "en_us";
	    int clientType = 2;
		try {
			int nChannel = CQ2ClientActivity.Instance().GetChannel();
			// For channel 1 the result is cop 1187 with gameType 724, and for channel 2 it is cop
			// 1187 with gameType 489. Any other channel gets cop 114 with gameType 104.
			if ( nChannel == 1 )
		    {
		    	gameType = 724;
		    }
		    else if ( nChannel == 2 )
		    {
		    	gameType = 489;
		    }
		    else
		    {
		    	cop = 114;
		    	gameType = 104;
		    }
			JSONObject json = new JSONObject();
			json.put("ClientGuid", strClintGuid);
		    json.put("Cooperation", cop);
		    json.put("GameType", gameType);
		    json.put("Language", language);
		    json.put("GameArea", nGameArea);
		    json.put("ServerId", nServerID);
			json.put("RoleId", strRoleID);
			json.put("ClientType", clientType);
			return json.toString();
		} catch (Exception e) {
			// Any exception from the channel lookup or the JSON building makes the method return
			// "{}".
			e.printStackTrace();
		}
		return "{}";
	}
	
	/*
		取得客户中心的activityExtra参数(json)
	*/
	public static String getActivityExtra( String strRoleID, int nServerID, int nAwardID, int nNumber )
	{
		// The JSON is built by concatenation, and the numeric arguments appear as quoted strings,
		// e.g. nServerID 12 gives "ServerId":"12". sContext must already be set.
		String activityExtra = "{" +
				"\"ActCode\":\"MONTH_THIRD_ACCOUNT_BIND\"," +
				"\"ServerId\":" + "\"" + nServerID + "\", " +
				"\"RoleId\":" + " \"" + strRoleID + "\", " +
				"\"ItemId\":" + " \"" + nAwardID + "\", " +
				"\"Amount\":" + " \"" + nNumber + "\", " +
				"\"PackageName\" :" + "\"" + sContext.getPackageName() + "\"" +
				"}";
		return activityExtra;
	}
	
	
	//绑定第三方平台
	public static void doThirdBind( String strRoleID, int nGameArea, int nServerID, boolean isDebug, int nAwardID, int nNumber ){
		Intent intent = new Intent("OPEN_BIND_THIRD_PLATFORM_DIALOG");
		// The current time in milliseconds serves as the ClientGuid for this one request.
		String clintGuid = String.valueOf(System.currentTimeMillis());
		intent.putExtra("url", getCustomerUrl(isDebug));
		String gameParam = getGameParam(clintGuid, strRoleID, nGameArea, nServerID);
		String activityExtra = getActivityExtra(strRoleID, nServerID, nAwardID, nNumber);
		intent.putExtra("gameParam", gameParam);
		intent.putExtra("activityExtra",activityExtra);
		BaseCode.LogMsg("doThirdBind gameParam:" + gameParam);
		BaseCode.LogMsg("doThirdBind activityData:" + activityExtra);
		UnionGameSDK.extraAction(sContext, intent,new UnionCallback<String>() {
			@Override
			public void callback(int code, String data) {
				// Only code 4 leads to further work: it re-reads the bound-platform list, so
				// native code receives the updated list. Codes 7 and -5 only log, and all other
				// codes are ignored.
				if(code == 4)//绑定
				{
					BaseCode.LogMsg("doThirdBind BIND Success");
					doThirdGetBinds();
					return;
				}
				else if(code == 7)//领奖
				{
					BaseCode.LogMsg("doThirdBind BIND Success award success");
					return;
				}
				else if(code == -5)
				{
					BaseCode.LogMsg("doThirdBind BIND failed");
					return;
				}
				else
				{
					return;
				}
			}
		});
	}
	

	//取已绑定第三方平台列表
	public static void doThirdGetBinds(){
		Intent intent = new Intent("GET_HAS_BIND_THIRD_PLATFORM_LIST");
		UnionGameSDK.extraAction(sContext, intent, new UnionCallback<String>() {
			@Override
			public void callback(int code, String data) {
				// On success, data is parsed as an array of objects and each thirdType is appended
				// with a trailing comma, e.g. types 3 and 5 give "3,5,". A missing thirdType reads
				// as 0 through optInt.
				if(code == 0){
					BaseCode.LogMsg(String.format("doThirdGetBinds success:%s", data));
					String strBinds = "";
					try {
						JSONArray jsonArray = new JSONArray(data);
						JSONObject jsondata;
						
						// An empty array sends native code an empty string.
						if(jsonArray.length() == 0)
						{
							RelayNative.nativeChannelCommonSdkBinds(strBinds);
							return;
						}
						for(int i=0;i<jsonArray.length();i++){
							jsondata = jsonArray.getJSONObject(i);
							int iThirdType = jsondata.optInt("thirdType");
							BaseCode.LogMsg(String.format("doThirdGetBinds substring:%d", iThirdType));
							strBinds += iThirdType+",";
						}
					} catch (JSONException e) {
						// After a parse error, whatever was collected before the error is still
						// sent to native code below.
						e.printStackTrace();
						
					}
					
					BaseCode.LogMsg(String.format("doThirdGetBinds strBinds:%s", strBinds));
					RelayNative.nativeChannelCommonSdkBinds(strBinds);
				}else{
					BaseCode.LogMsg(String.format("doThirdGetBinds faild:%d", code));
				}
			}
		});
	}
	
	//第三方登陆/绑定校验/第三方平台解绑
	public static void doThirdVerify(String roleID,int gameArea, int serverID,boolean isDebug, int thirdPlatformType, int awardID, int number){
		Intent intent = new Intent("OPEN_THIRD_PLATFORM_INFO");
		String clintGuid = String.valueOf(System.currentTimeMillis());
		intent.putExtra("thirdPlatformType",thirdPlatformType);
		intent.putExtra("url", getCustomerUrl(isDebug));
		
		String gameParam = getGameParam(clintGuid,roleID, gameArea, serverID);
		String activityExtra = getActivityExtra(roleID, serverID, awardID, number);
		
		intent.putExtra("gameParam", gameParam);
		intent.putExtra("activityExtra", activityExtra);
		
		BaseCode.LogMsg("doThirdVerify gameParam:" + gameParam);
		BaseCode.LogMsg("doThirdVerify activityData:" + activityExtra);
		
		UnionGameSDK.extraAction(sContext, intent,new UnionCallback<String>() {
			@Override
			public void callback(int code, String data) {
				// Every branch only logs; nothing is relayed to native code.
				if(code == 5)//校验
				{
					BaseCode.LogMsg("doThirdVerify Verity Success");
					return;
				}else if(code == 8){//领奖
					BaseCode.LogMsg("doThirdVerify Verity award");
					return;
				}else if(code == 6)//解绑
				{
					BaseCode.LogMsg("doThirdVerify unbind faild");
					return;
				}
				else if(code == -5)
				{
					BaseCode.LogMsg("doThirdVerify failde");
					return;
				}
			}
		});
	}
	
	  /**
	   * 获取用户登录时所使用的（第三方）登录平台。
	   */
	public static void doGetLoginTpy(){
		Intent intent = new Intent();
		intent.setAction("GET_THIRD_PLATFORM_TYPE");
		UnionGameSDK.extraAction(sContext, intent, new UnionCallback<String>() {
			@Override
			public void callback(int code, String data) {
				if(code == 0)
				{
					BaseCode.LogMsg("doGetLoginTpy Success data = " + data);
					// The data string is parsed as an integer and passed to native code.
					RelayNative.nativeChannelCommonSdkLoginTpy(Integer.parseInt(data));
					return;
				}else
				{
					BaseCode.LogMsg("doGetLoginTpy faild");
					return;
				}
			}
		});
	}
		
	 /**
	  * Passes the caller-supplied URL, cooperation, game type and language to the
	  * account-cancellation screen; the SDK result is ignored.
	  */
	 public static void LogOff(String strUrl, String strCoop, String strGameTpy, String strLang){
		 Intent intent = new Intent();
		 intent.setAction("OPEN_ACCOUNT_CANCELLATION");
		 intent.putExtra("url", strUrl);
		 intent.putExtra("language", strLang);
		 intent.putExtra("cooperation", strCoop);
    	 intent.putExtra("gameType", strGameTpy);
    	 BaseCode.LogMsg("strUrl ="+strUrl+"strCoop ="+strCoop+"strGameTpy ="+strGameTpy+"strLang ="+strLang);
    	 UnionGameSDK.extraAction(sContext, intent,new UnionCallback<String>() {
				@Override
				public void callback(int code, String data) {
					return;
				}});
	}
	
	/*
	*	取得令牌，通过登陆流程
	*/
	public static void GetUnionToken()
	{
		// Gets the token through the ordinary login flow, passing null rather than sContext.
		AccountLogin.login(null);
	}
}
