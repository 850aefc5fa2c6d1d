/*
 * Startup screen that decides where to send the user and blocks entry during maintenance or when a
 * forced update is pending. onCreate reads flags from the "config" preferences and version strings
 * from the AppDataDao cache, then either stops with an install notice or checks the network after
 * one second. With a network, the steps run one after another: the maintenance check, then the app
 * update check, then the data update, then entering the app; each server reply comes back through
 * onSuccess under the message code passed to ApiClient. The shared handler turns these steps into
 * dialogs, toasts and activity starts. The fields it reads (hasNetwork, isFirstLaunch, isLoggedIn)
 * must already be set by the earlier steps.
 */
package com.dratazo.shanwoxing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.google.gson.Gson;
import com.squareup.okhttp.RequestBody;
import com.igexin.sdk.PushManager;
import com.dratazo.shanwoxing.common.database.AppDataDao;
import com.dratazo.shanwoxing.common.network.ApiClient;
import com.dratazo.shanwoxing.common.network.ResponseCallback;
import com.dratazo.shanwoxing.common.model.KeyValue;
import com.dratazo.shanwoxing.common.model2.AppUpdateResponse;
import com.dratazo.shanwoxing.common.model2.MaintenanceStatusResponse;
import com.dratazo.shanwoxing.common.model2.VersionUpdateResponse;
import com.dratazo.shanwoxing.common.service.UpdateAppService;
import com.dratazo.shanwoxing.common.system.DateUtils;
import com.dratazo.shanwoxing.common.system.SystemUtils;
import com.dratazo.shanwoxing.common.system.ToastUtil;
import com.dratazo.shanwoxing.common.widget.ConfirmDialog;
import com.dratazo.shanwoxing.getui.PushDemoReceiver;
import com.dratazo.shanwoxing.login.LoginActivity;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WelcomeActivity extends Activity implements AMapLocationListener, ResponseCallback {
	/**
	 * Set in onCreate to the most recently created instance; onDestroy here does not reset it.
	 */
	public static WelcomeActivity instance;
	private AppDataDao cacheStore;
	private LocationManagerProxy locationManager;
	private SharedPreferences prefs;
	private String pushClientId;
	private Boolean pushServiceRunning;
	/**
	 * These codes serve two roles: 10, 20 and 30 are passed to ApiClient as request types and come
	 * back as requestType in onSuccess, while the others are only handler message codes.
	 * MSG_UPDATE_CHECK is used both ways.
	 */
	private static final int MSG_MAINT_CHECK=10;
    private static final int MSG_UPDATE_CHECK=20;
    private static final int MSG_DATA_UPDATE=30;
	private static final int MSG_MAINT_NOTICE=40;
	private static final int MSG_CHECK_DONE=50;
	private static final int MSG_ENTER_APP=60;
	private static final int MSG_INSTALL_NOTICE=70;
	private static final int MSG_NEXT_STEP=80;
	private static final int MSG_MAINT_DIALOG=90;
    private static final int MSG_ERROR = 0;

	private ConnectivityManager connectivityManager;
	/**
	 * Starts false and is only ever set to true, by checkNetwork when any network reports
	 * CONNECTED.
	 */
	private boolean hasNetwork;
	
	/**
	 * Keys in the AppDataDao cache under which a preset maintenance window is stored as strings
	 * and later parsed by checkMaintenance.
	 */
	private String maintFlagKey ="serverMaintFlag";
	private String maintFromKey ="serverMaintFrom";
	private String maintToKey = "serverMaintTo";
	private boolean serverMaintenance=false;
	private String codeVersion;
	private String dataVersion;
	private boolean isFirstLaunch=true;
	private int versionCode;
	private boolean isLoggedIn=false;
	/**
	 * Mirrors the "downLoading" preference; when true, onCreate skips every check and shows the
	 * install notice.
	 */
	private boolean downloading=false;
	private Gson gson = new Gson();
	private String province;
	private String city;
	private String district;

	/**
	 * Created during activity construction without a Looper argument, so it is bound to the main
	 * thread; dialogs, toasts and activity starts therefore run on the UI thread even when they
	 * are triggered from network callbacks.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_ERROR:
				// obj holds the boxed error code set by onFailure.
				int errorCode = (Integer) msg.obj;
				SystemUtils.showServerStatusDialog(WelcomeActivity.this, errorCode);
				break;
			case MSG_UPDATE_CHECK:
				AppUpdateResponse apkResponse = (AppUpdateResponse)msg.obj;
				// The dialog needs a non-empty download link; onSuccess only posts this message
				// for forced updates.
				if (apkResponse.result.updateLink!=null&&!apkResponse.result.updateLink.isEmpty()){
					showUpdateDialog(apkResponse);
				}
                break;
            // Shows a toast, then exits through MSG_CHECK_DONE.
            case MSG_MAINT_NOTICE:
                Toast.makeText(WelcomeActivity.this, "系统正在维护", Toast.LENGTH_LONG).show();
                handler.sendEmptyMessage(MSG_CHECK_DONE);
                break;
            case MSG_CHECK_DONE:
                ToastUtil.exitApp(WelcomeActivity.this);
                break;
            case MSG_ENTER_APP:
                // Without a network no activity is started and the welcome screen just closes.
                if(hasNetwork){
                	Intent intent;
                	// First launch wins over login state. For example, with isFirst true and
                	// isLogin true, the user still goes to NavagationActivity.
                	if(isFirstLaunch){
                		intent = new Intent(WelcomeActivity.this, NavagationActivity.class);
                	}
                	else if(isLoggedIn){
                		intent = new Intent(WelcomeActivity.this, MainActivity.class);
                	}
                	else{
                		intent = new Intent(WelcomeActivity.this, LoginActivity.class);
                	}
                	// Passes along any bundle the welcome screen was launched with, so the next
                	// screen receives it unchanged.
                	if(getIntent().getBundleExtra("launchBundle")!=null){
                		intent.putExtra("launchBundle", getIntent().getBundleExtra("launchBundle"));
                	}
                	startActivity(intent);
                }
                finish();
                break;
            case MSG_NEXT_STEP:
            	// Offline, routing depends on the stored login state alone; the first-launch guide
            	// and all server checks are skipped.
            	if(!hasNetwork){
					//如果没有网络(2/2/4G)
					Intent intent;
					if(isLoggedIn){
						intent = new Intent(WelcomeActivity.this, MainActivity.class);
					}else{
						intent = new Intent(WelcomeActivity.this, LoginActivity.class);
					}
					startActivity(intent);
					finish();
				}else{
					//检测服务器是否在维护
	                requestMaintCheck();
				}
            	break;
            case MSG_INSTALL_NOTICE:
            	// Reached after the update download is started, or at startup when the download
            	// flag is set; the app closes either way.
            	Toast.makeText(WelcomeActivity.this, "请安装新版本后再来使用", Toast.LENGTH_SHORT).show();
                finish();
                break;
            case MSG_MAINT_DIALOG:
            	// The dialog cannot be cancelled and its only button closes the activity, so the
            	// user cannot get past maintenance.
            	new ConfirmDialog.AlertDialogBuilder(WelcomeActivity.this)
                .setCancelable(false)
                .setMessage("系统正在维护")
                .setPositiveButton(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                    }
                }).create().show();
            	break;
            default:
                break;
			}
		}
	};

	@Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_welcome);
            instance=this;
            // initLocation asks for network-based location updates at least one minute apart;
            // results land in onLocationChanged(AMapLocation).
            initLocation();
            locationManager.requestLocationData(LocationProviderProxy.AMapNetwork, 60 * 1000, 15, this);
            connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            prefs = this.getSharedPreferences("config",Context.MODE_PRIVATE);
            // Defaults to true, so a fresh install with no preferences is treated as a first
            // launch.
            isFirstLaunch = prefs.getBoolean("isFirst", true);
            // Defaults to true, so push starts unless it was explicitly switched off earlier.
            pushServiceRunning = prefs.getBoolean("isGeTuiServiceRunning", true);
            versionCode = SystemUtils.getVersionCode(WelcomeActivity.this);
            cacheStore = new AppDataDao(this);
            // May be null when nothing is cached yet; both values are sent as request parameters.
            codeVersion = cacheStore.getValue("CodeVersion");
            dataVersion = cacheStore.getValue("DataVersion");
		if (pushServiceRunning){
			pushClientId = initPush();
		}
		else{
			PushManager.getInstance().stopService(getApplicationContext());
		}
		isLoggedIn=prefs.getBoolean("isLogin", false);
		downloading=prefs.getBoolean("downLoading", false);
		// A pending download takes priority over every other startup step.
		if(downloading){
			handler.sendEmptyMessage(MSG_INSTALL_NOTICE);
		}else{
			// 等待1秒后再检测网络
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					checkNetwork();
				}
			}, 1000);
			
		}
		
	}
	/**
	 * Posts the cached data version with platform 2; the reply arrives in onSuccess as
	 * MSG_DATA_UPDATE and is parsed as VersionUpdateResponse.
	 */
	private void requestDataUpdate(){

		Map<String,Object> params = new HashMap<String, Object>();
		params.put("dataversion", dataVersion);
        params.put("platform", 2);
		String paramsString = gson.toJson(params);
		RequestBody body = RequestBody.create(AppConstants.jsonMediaType, paramsString);
		ApiClient.getInstance().post("https://api.service.example/AppAdmin/initial/dataUpdate.do",
				WelcomeActivity.this,
				body,
				MSG_DATA_UPDATE, this, VersionUpdateResponse.class);
	}
	/**
	 * Posts the cached code version; the AppUpdateResponse reply decides between the forced-update
	 * dialog and the data update.
	 */
	private void requestUpdateCheck(){

		Map<String,Object> params = new HashMap<String, Object>();
		params.put("codeversion", codeVersion);
        params.put("platform", 2);
		String paramsString = gson.toJson(params);
		RequestBody body = RequestBody.create(AppConstants.jsonMediaType, paramsString);
		ApiClient.getInstance().post("https://api.service.example/AppAdmin/initial/checkUpdate.do",
				WelcomeActivity.this,
				body,
				MSG_UPDATE_CHECK, this, AppUpdateResponse.class);
	}
    /**
     * First server call of the online path; its reply, or the cached window if the reply is not
     * usable, decides whether to continue.
     */
    private void requestMaintCheck(){

		Map<String,Object> params = new HashMap<String, Object>();
		params.put("codeversion", codeVersion);
        params.put("platform", 2);
		String paramsString = gson.toJson(params);
		RequestBody body = RequestBody.create(AppConstants.jsonMediaType, paramsString);
		ApiClient.getInstance().post("https://api.service.example/AppAdmin/initial/checkMaint.do",
				WelcomeActivity.this,
				body,
				MSG_MAINT_CHECK, this, MaintenanceStatusResponse.class);
    }


	/**
	 * 检测手机联网模式
	 */
	private void checkNetwork() {
		// The loop does not stop at the first match; any connected network sets the flag.
		NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
		for (NetworkInfo networkInfo : networkInfos) {
			if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
				hasNetwork=true;
			}
		}
        // Queues the step on the handler rather than calling it directly, so routing happens in a
        // later message on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(MSG_NEXT_STEP);
            }
        });
	}
	/**
	 * Uses the cached maintenance window. Maintenance applies only when the stored flag parses as
	 * true and both bounds are present, parse, and contain the current time. Every other case,
	 * including a parse failure, continues with the update check. For example, flag "true" with a
	 * window from 01:00 to 03:00 and a current time of 02:00 shows the dialog, while 04:00 moves
	 * on.
	 */
	public void checkMaintenance(){

        String maintFlag = cacheStore.getValue(maintFlagKey);
        String maintFrom = cacheStore.getValue(maintFromKey);
        String maintTo = cacheStore.getValue(maintToKey);
        boolean maintenanceFlag = false;
        if (maintFlag!=null&&!maintFlag.isEmpty()){
            // Boolean.parseBoolean gives true only for "true", ignoring case; any other text
            // counts as no maintenance.
            maintenanceFlag = Boolean.parseBoolean(maintFlag);
        }
        Date currentDate = new Date();
        if (maintenanceFlag){
            if(maintFrom==null || maintFrom.isEmpty() || maintTo==null || maintTo.isEmpty()){
                requestUpdateCheck();
            }else{
                try {
                    Date MaintFromDate = DateUtils.parseDate(maintFrom);
                    Date MaintToDate = DateUtils.parseDate(maintTo);
                    // Both bounds are inclusive, so a time exactly at the start or end of the
                    // window counts as maintenance.
                    if (currentDate.getTime()>=MaintFromDate.getTime() && currentDate.getTime()<=MaintToDate
                            .getTime()){
						serverMaintenance = true;
						handler.sendEmptyMessage(MSG_MAINT_DIALOG);
                    }else{
                        requestUpdateCheck();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                    requestUpdateCheck();
                }
            }
        }else{
            requestUpdateCheck();
        }
    }
	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(int requestType, Object resultObject) {
        switch (requestType){
            case MSG_MAINT_CHECK:
                MaintenanceStatusResponse maintResponse = (MaintenanceStatusResponse)resultObject;
                // An unsuccessful or empty reply does not block startup; it falls back to the
                // cached window in checkMaintenance.
                if (maintResponse.success){
                    if (maintResponse.result!=null){
                        // Maintenance that is already active stops startup at once, without
                        // consulting the cache.
                        if (maintResponse.result.maintFlag){
							serverMaintenance = true;
							handler.sendEmptyMessage(MSG_MAINT_DIALOG);
                        }else if (maintResponse.result.presetMaintFlag){
                            String maintFlag = cacheStore.getValue(maintFlagKey);
                            String maintFrom = cacheStore.getValue(maintFromKey);
                            String maintTo = cacheStore.getValue(maintToKey);
                            // A key counts as absent when its value is null or empty, and is then
                            // inserted; otherwise the existing entry is updated.
                            if (maintFlag==null||maintFlag.isEmpty()){
								cacheStore.insert(new KeyValue(maintFlagKey, maintResponse.result.presetMaintFlag+""));
                            }else{
								cacheStore.updateValue(maintFlagKey, new KeyValue(maintFlagKey, maintResponse.result.presetMaintFlag+""));
                            }
                            if (maintFrom==null||maintFrom.isEmpty()){
                                cacheStore.insert(new KeyValue(maintFromKey, maintResponse.result.serverMaintFrom));
                            }else{
                                cacheStore.updateValue(maintFromKey, new KeyValue(maintFromKey, maintResponse.result.serverMaintFrom));
                            }
                            if (maintTo==null||maintTo.isEmpty()){
                                cacheStore.insert(new KeyValue(maintToKey, maintResponse.result.serverMaintTo));
                            }else{
                                cacheStore.updateValue(maintToKey, new KeyValue(maintToKey, maintResponse.result.serverMaintTo));
                            }
                            checkMaintenance();
                        }else{
                            checkMaintenance();
                        }
                    }else{
                        checkMaintenance();
                    }
                }else{
                    checkMaintenance();
                }
                break;
            case MSG_UPDATE_CHECK:
                AppUpdateResponse apkResponse = (AppUpdateResponse)resultObject;
                if (apkResponse.success) {
                    // Only forced updates reach the dialog; a non-forced update goes straight on
                    // to the data update.
                    if (apkResponse.result != null && apkResponse.result.forceUpdate) {
                        Message msg = Message.obtain();
                        msg.what = MSG_UPDATE_CHECK;
                        msg.obj = apkResponse;
                        handler.sendMessage(msg);
                    } else {
                        requestDataUpdate();
                    }
                } else {
                    requestDataUpdate();
                }
                break;
            case MSG_DATA_UPDATE:
                VersionUpdateResponse dataResponse = (VersionUpdateResponse) resultObject;
                if (dataResponse.success) {
                    // Applies each action from the server to the key-value cache. "update" and
                    // "insert" both act as an upsert, "delete" removes only keys whose stored
                    // value is non-empty, and any other action name is ignored.
                    if (dataResponse.result.update){
                        for (VersionUpdateResponse.Result.UpdateAction action : dataResponse.result.updateAction){
                            if (action.action.equals("update")){
                                for (Map.Entry<String, String> entry : action.value.entrySet()) {
									if (cacheStore.getValue(entry.getKey())==null || cacheStore.getValue(entry.getKey())
											.isEmpty())
                                        cacheStore.insert(new KeyValue(entry
                                                .getKey(), entry.getValue()));
                                    else cacheStore.updateValue(entry.getKey(),
											new KeyValue(entry.getKey(), entry.getValue()));
                                }
							}else if (action.action.equals("insert")){
								for (Map.Entry<String, String> entry : action.value.entrySet()) {
									if (cacheStore.getValue(entry.getKey())==null || cacheStore.getValue(entry.getKey())
											.isEmpty())
										cacheStore.insert(new KeyValue(entry
												.getKey(), entry.getValue()));
									else cacheStore.updateValue(entry.getKey(),
											new KeyValue(entry.getKey(), entry.getValue()));
                                }
                            }else if (action.action.equals("delete")){
								for (Map.Entry<String, String> entry : action.value.entrySet()) {
									if (cacheStore.getValue(entry.getKey())!=null && !cacheStore.getValue(entry.getKey())
											.isEmpty())
                                        cacheStore.deleteByKey(entry.getKey());
                                }
                            }
                        }
                    }
                    // Enters the app once the reply is successful, whether or not any data
                    // changed.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            handler.sendEmptyMessage(MSG_ENTER_APP);
                        }
                    });
                } else {
                    // A failed data update does not stop entry; the existing cache is kept.
                    handler.sendEmptyMessage(MSG_ENTER_APP);
                }
                break;

            default:
                break;
        }

	}

	@Override
	public void onFailure(int errorCode, int requestType) {
		// Every request failure ends up here; only the status dialog is shown, and the startup
		// chain is not continued.
		Message msg = new Message();
		msg.what = MSG_ERROR;
		msg.obj = errorCode;
		handler.sendMessage(msg);
	}

	/**
	 * Accepting starts UpdateAppService with the link and then closes the app. Declining a forced
	 * update shows a toast and exits one second later. Declining otherwise enters the app one
	 * second later.
	 */
	private void showUpdateDialog(final AppUpdateResponse response) {
		Dialog dialog;
		ConfirmDialog.AlertDialogBuilder builder = new ConfirmDialog.AlertDialogBuilder(
				WelcomeActivity.this)
				.setCancelable(true)
				.setTitle("发现新版本")
				.setMessage("更新后才可以使用,是否选择更新?")
				.setPositiveButton(new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int which) {
						Intent updateIntent = new Intent(WelcomeActivity.this,
								UpdateAppService.class);
						updateIntent.putExtra("updateLink",
								response.result.updateLink);
						startService(updateIntent);
						handler.sendEmptyMessage(MSG_INSTALL_NOTICE);
					}
				})
				.setNegativeButton(new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int which) {
						if (response.result.forceUpdate) {
							Toast.makeText(WelcomeActivity.this, "升级后才可以使用", Toast.LENGTH_LONG)
									.show();
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									handler.sendEmptyMessage(MSG_CHECK_DONE);
								}
							}, 1000);
						} else {
							dialog.dismiss();
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									handler.sendEmptyMessage(MSG_ENTER_APP);
								}
							}, 1000);
						}
					}
				});
		// The dialog is built either way, but only shown for a forced update.
		if (response.result.forceUpdate) {
			dialog = builder.create();
			dialog.show();
		}
	}
	/**
	 * Saves the push-running flag as true, starts the push service, and returns the current text
	 * of the receiver's shared message log as the client id.
	 */
	private String initPush(){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("isGeTuiServiceRunning", true);
		editor.commit();
		PushManager.getInstance().initialize(this.getApplicationContext());
		String clientIdLog = PushDemoReceiver.messageLog.toString();
		if(PushDemoReceiver.messageLog!=null){
		}
		return clientIdLog;
		
	}
	
	@Override
	public void onDestroy() {
		// 立即释放资源
		PushDemoReceiver.messageLog.delete(0, PushDemoReceiver.messageLog.length());
		super.onDestroy();
	}
	
	private void initLocation() {
    	locationManager = LocationManagerProxy.getInstance(this);
    	locationManager.requestLocationData(
    			LocationProviderProxy.AMapNetwork, 60 * 1000, 15, this);
    }

    /**
     * 当位置变更
     * 
     * @see android.location.LocationListener#onLocationChanged(android.location.Location)
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    /**
     * provider状态变更
     * 
     * @see android.location.LocationListener#onStatusChanged(java.lang.String,
     *      int, android.os.Bundle)
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * provider可用
     * 
     * @see android.location.LocationListener#onProviderEnabled(java.lang.String)
     */
    @Override
    public void onProviderEnabled(String provider) {
    }

    /**
     * provider禁用
     * 
     * @see android.location.LocationListener#onProviderDisabled(java.lang.String)
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * 解除Provider 注册
     */
    @Override
    public void onPause() {
        // Unregisters this listener and releases the location proxy when the screen leaves the
        // foreground.
        super.onPause();
        locationManager.removeUpdates(this);
        locationManager.destroy();
    }
    
    @Override
    public void onLocationChanged(AMapLocation aLoc) {
        // An error code of 0 means a valid fix. A missing province is stored as an empty string,
        // while city and district are stored exactly as returned.
        if (aLoc != null && aLoc.getAMapException().getErrorCode() == 0) {
        	if (aLoc.getProvince() == null) {
        		province = "";
        	} else {
        		province = aLoc.getProvince();
        	}
        	city = aLoc.getCity();
        	district = aLoc.getDistrict();
		}
    }
}
