/*
 * Decides on each broadcast whether enough time has passed since the stored badge time to ask a
 * server about badging the app icon, then sets or clears the badge from the answer.
 * handleBroadcast reads and writes the first-use flag, the badge time and the badged flag in
 * UserPreferences. It also records reminderType, which the listener later hands to BadgeUtil.
 * fetchBadgeStatus sends the request on a new thread, so both listener callbacks run off the
 * calling thread, and the stored time is written before that request starts.
 */
package com.pelvarel.videoconverter.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.pelvarel.videoconverter.UserPreferences;
import com.pelvarel.videoconverter.VideoEditorApplication;
import com.pelvarel.videoconverter.imagecache.DownloadConfig;
import com.pelvarel.videoconverter.tool.Logger;
import com.pelvarel.videoconverter.tool.ToastUtil;
import com.pelvarel.videoconverter.util.BadgeUtil;
import com.pelvarel.videoconverter.util.NetworkUtil;
import com.pelvarel.videoconverter.util.VersionUtil;
import com.obsavel.videoeditor.activity.Tools;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.xvideo.videoeditor.database.ConfigServer;

/**
 * 根据上次标记时间决定是否请求服务器并标记应用角标
 */
public class BadgeReceiver {

	private Context context ;
	private Handler handler;
	/**
	 * Badge kind passed to BadgeUtil.setBadge: 2 only for repeat runs in debuggable builds and 1
	 * otherwise. The listener reads it later on the request thread.
	 */
	private int  reminderType =0;

	/**
	 * Connection timeout in milliseconds (5000), read when each request is built, so a change
	 * affects only later requests.
	 */
	public static int connectTimeout = 5* 1000;

	/**
	 * Throttles badge checks by the stored badge time, which the first call only sets. First use waits
	 * 3 days, later runs wait 7 days, and debuggable builds shorten these to 1 and 2 minutes.
	 */
	public void handleBroadcast(final Context context, Intent intent) {
		// Read once so that the elapsed-time checks and the time stored below use the same
		// instant.
		long curTime = System.currentTimeMillis();

			this.context = context;
		    handler = new Handler();
		    if(UserPreferences.isFirstBadgeApp(context)){//第一次用-->隔3天之后才开始标记
		    	if (UserPreferences.getAppIconBadgeTime(context) == 0) {// first use: the wait starts now
		    		UserPreferences.setAppIconBadgeTime(context, curTime);
		    		return;
		    	}
		    	if(Tools.isAppDebuggable(context)){
		    		if (curTime - UserPreferences.getAppIconBadgeTime(context) < 1*60 * 1000) {//1分钟之后
		    			return;
					}
		    		reminderType =1;//角标
			    	ToastUtil.show("------第一次标记----1--"+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		    	}else{
		    		// The wait fits in an int: 3*24*3600*1000 is 259,200,000 ms, and the weekly
		    		// 7*24*3600*1000 below is 604,800,000 ms, both under Integer.MAX_VALUE.
		    		if (curTime - UserPreferences.getAppIconBadgeTime(context) < 3*24*3600 * 1000) {//3天之后
		    			return;
					}
		    		reminderType =1;//角标
		    	}
		    	// Cleared only after the first wait has passed, so the weekly branch applies from
		    	// the next call on.
		    	UserPreferences.setFirstBadgeApp(context, false);
		    }else{//不是第一次用-->一周标记一次
		    	if(Tools.isAppDebuggable(context)){
		    		if (curTime - UserPreferences.getAppIconBadgeTime(context) < 2*60 * 1000) {//2分钟之后
		    			return;
					}
		    		reminderType =2;
		    		ToastUtil.show("---每周重复标记----2--"+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		    	}else{
		    		if (curTime - UserPreferences.getAppIconBadgeTime(context) < 7*24*3600 * 1000) {//一周之后
		    			return;
					}
		    		reminderType =1;
		    	}
		    }
		    // Stored before the request, so a request that has no network, fails or gets no usable
		    // answer still restarts the wait.
		    UserPreferences.setAppIconBadgeTime(context, curTime);
			fetchBadgeStatus(context, new DownloadConfig.ResultListener() {
				@Override
				public void onResult(Object obj) {
					// The badged flag keeps the preference in step with the icon: onResult sets
					// the badge only when it is not already set, and onMessage clears it only when
					// it is set.
					if (!UserPreferences.isBadgeAppIcon(context)) {//已经不标记了
						BadgeUtil.setBadge(context, reminderType);
						UserPreferences.setBadgeAppIcon(context, true);
					}
				}
				@Override
				public void onMessage(String message) {
					if (UserPreferences.isBadgeAppIcon(context)) {
						BadgeUtil.clearBadge(context);
						UserPreferences.setBadgeAppIcon(context, false);
					}
				}
			});
	}
	/**
	 * Returns silently, calling neither callback, when context is null or no network is available.
	 * Otherwise it builds a GET query from the app's locale, package name and version. On a 200
	 * reply with a body it parses the JSON: ret 1 with status 1 calls onResult, ret 1 with any
	 * other status calls onMessage, and any other ret calls onResult.
	 */
	public static void fetchBadgeStatus(final Context context, final DownloadConfig.ResultListener listener){
		if (null == context) {
			return;
		}
		if (!NetworkUtil.isNetworkAvailable(context)) {
			return;
		}
		new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs before ConfigServer supplies the base URL below.
                    VideoEditorApplication.getInstance().initServerConfig();
                    String urlStr =  ConfigServer.getBadgeAppIconUrl()+"getAppVerRedDot"+
					"&lang="+ VideoEditorApplication.localeTag +
					"&"+"osTpye=1"+"&pkgName="+ VideoEditorApplication.packageName +
					"&versionName="+ VersionUtil.formatVersionName(VideoEditorApplication.versionName)+ //当前客户端的 版本名字
					"&"+"versionCode="+ VideoEditorApplication.versionCode;   //versionCode 当前客户端的 版本号
                    DefaultHttpClient client = new DefaultHttpClient();
                    client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
							connectTimeout);
                    HttpGet get = new HttpGet(urlStr);
                    HttpResponse response = client.execute(get);
                    // A non-200 reply or a null entity calls neither callback.
                    if (response.getStatusLine().getStatusCode() == 200) {
                        HttpEntity entity = response.getEntity();
                        if (entity != null) {
                            String result = EntityUtils.toString(entity);
                            JSONObject json = new JSONObject(result);
                            // Because status is read here, a reply without a status key throws
                            // before the ret check and ends in the catch below.
                            Logger.debug("BadgesTaskManager", "status========"+json.getInt("status"));

                            if (json.getInt("ret") == 1) {
								if(json.getInt("status") == 1){
									listener.onResult("标记app");
								}else{
									listener.onMessage("不标记app");
								}
							}else{
								listener.onResult("标记app");
							}
                        }
                    }
                } catch (Exception e) {
                    // Any exception, whether from the connection or from JSON parsing, is treated
                    // as a request to badge, so onResult is called.
                    Logger.debug("BadgesTaskManager", "e" + e.getMessage());
                    listener.onResult("标记app");
                }
            }
        }).start();
	}

}
