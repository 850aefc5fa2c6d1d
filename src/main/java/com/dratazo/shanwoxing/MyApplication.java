/*
 * Sets up process-wide services at app start: a java.net CookieManager that accepts all cookies is
 * handed to the ApiClient singleton, and the Universal Image Loader is configured with memory and
 * disk caching. The application context is kept in a static field so the static toast helpers can
 * run from anywhere without a context argument. Each toast helper narrows down to
 * showToastMessage, which inflates a custom layout and drops a repeat of the same text shown
 * within two seconds.
 */
package com.dratazo.shanwoxing;

import android.app.Application;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.dratazo.shanwoxing.common.network.ApiClient;

import java.net.CookieManager;
import java.net.CookiePolicy;

public class MyApplication extends Application {
	private static long lastToastTime;
	private static String lastToastText = "";
	static Context appContext;
	
	public static Boolean initialized = false;
	
	@Override
	public void onCreate() {
		super.onCreate();	
		// getInstance casts this stored context back to MyApplication, so every toast helper
		// depends on onCreate having run first.
		appContext = getApplicationContext();
		// 设置cookies
		ApiClient ac = ApiClient.getInstance();
		CookieManager cManager = new java.net.CookieManager();

		// ACCEPT_ALL stores cookies from any host, not only the one the request was sent to.
		cManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

		ac.setCookieManager(cManager);
		
		initImageLoader(getApplicationContext());
	}
	
	public void initImageLoader(Context context) {
		// image loader configuration with default display options
    	DisplayImageOptions options = new DisplayImageOptions.Builder()
		.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).resetViewBeforeLoading(true)
		.showImageForEmptyUri(R.mipmap.ic_launcher).build();
        
		// The value passed to diskCacheSize is 50 * 1024 * 1024 = 52,428,800 bytes.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.threadPoolSize(3)
				.threadPriority(3).denyCacheImageMultipleSizesInMemory()
				.diskCacheSize(50 * 1024 * 1024)
				.defaultDisplayImageOptions(options)
				.diskCacheFileCount(300).build();
		ImageLoader.getInstance().init(config);
	}
	
	/**
	 * 获得当前app运行的AppContext
	 */
	public static synchronized MyApplication getInstance() {
		return (MyApplication) appContext;
	}

	public static void showToast(final int resId){
		showToastAt(resId, Toast.LENGTH_LONG, 0);
	}
	
	public static void showToastAt(final int resId, final int duration, final int iconId){
		showToastResAt(resId, duration, iconId, Gravity.BOTTOM);
	}
	
	public static void showToastResAt(final int resId, final int duration, final int iconId, final int position){
		showToastMessage(getInstance().getString(resId), duration, iconId, position);
	}
	
	public static void showToastMessage(final String message, final int duration, final int iconId, final int position){
		if(message != null && !message.equalsIgnoreCase("")){
			long now = System.currentTimeMillis();
			// Different text is always shown; the same text is shown again only after 2000 ms,
			// e.g. shown at t=1000, repeated at t=2500 (gap 1500) is dropped, at t=3100 (gap 2100)
			// it shows. Math.abs keeps a clock set backwards from blocking toasts for good.
			if (!message.equalsIgnoreCase(lastToastText) || (Math.abs(now - lastToastTime) > 2000))
			{
				View toastView = LayoutInflater.from(MyApplication.getInstance()).inflate(R.layout.view_toast, null); 
				
				TextView toastText = toastView.findViewById(R.id.title_tv);
				toastText.setText(message);
				
				// With iconId 0 the icon view keeps whatever visibility the layout gives it.
				if(iconId != 0)
				{
					((ImageView)toastView.findViewById(R.id.icon_iv)).setImageResource(iconId);
					((ImageView)toastView.findViewById(R.id.icon_iv)).setVisibility(View.VISIBLE);
				}
				
				Toast toast = new Toast(MyApplication.getInstance());
				toast.setView(toastView); 
				// CENTER gets no offset; any other gravity, such as the BOTTOM default, is lifted
				// 35 pixels.
				if(position == Gravity.CENTER){
					toast.setGravity(position, 0, 0);
				}else{
					toast.setGravity(position, 0, 35);
				}
				toast.setDuration(duration);
				toast.show();
				
				lastToastText = message;
				lastToastTime = System.currentTimeMillis();
        	}
		}	
	} 
}
