/*
 * Drives a home screen widget that shows the remote downloader's speed, its running and finished
 * counts, its IP and its run state. Each update request, whether from the system or from a tap on
 * the widget, starts UpdateService. The service first paints a loading state. Then, on its worker
 * thread, it queries the server at the stored ip and port and pushes the finished views to every
 * instance of this widget.
 */
package com.nordezo.jdownloaderrc;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.nordezo.jdownloaderrc_api.JDownloader_API_NIGHTLY;
import com.nordezo.jdownloaderrc_api.Jdownloader_API;

public class JDownloaderRCWidget extends AppWidgetProvider {
	public static final String TAG = "JDownloaderRC";
    /**
     * Build numbers above this, or -1, switch the widget to the nightly API variant.
     */
    private final static int JDownloaderRC_Stable_version = 9568;
	
	public static class UpdateService extends IntentService {
		static final String PREFS = "JdownloaderRCPrefsFile";
		SharedPreferences settings;
		RemoteViews updateViews = null; 

		public UpdateService() {
			super("JDownloaderRCWidget$UpdateService");
		}
		
		@Override
		public void onHandleIntent(Intent intent) {
			// Updating by component name replaces the views of every placed instance of this
			// widget at once.
			ComponentName me = new ComponentName(this,
					JDownloaderRCWidget.class);
			AppWidgetManager mgr = AppWidgetManager.getInstance(this);

			mgr.updateAppWidget(me, buildUpdate(this));
		}

		@Override
		public void onStart(Intent intent, int startId) {
			// This runs before the intent is queued, so the loading icon and texts show while the
			// network calls are pending.
			RemoteViews updateLoadingViews = buildLoadingUpdate(this);
			ComponentName thisWidget = new ComponentName(
					this, JDownloaderRCWidget.class);
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(thisWidget, updateLoadingViews);
			
			// IntentService hands the intent to onHandleIntent on its worker thread, which builds
			// the update there and stops the service once it is done.
			super.onStart(intent, startId);

		}
		
		public RemoteViews buildLoadingUpdate(Context context) {
			updateViews = new RemoteViews(context.getPackageName(),
					R.layout.widget_jdownloaderrc);
			Resources res = context.getResources();
			Bitmap bMap = BitmapFactory.decodeResource(res, R.drawable.refresh);
			updateViews.setImageViewBitmap(R.id.widget_ImageView, bMap);
			updateViews.setTextViewText(R.id.widget_speed,"loading...");
			updateViews.setTextViewText(R.id.widget_count,"loading...");
			updateViews.setTextViewText(R.id.widget_ip,"ip  : loading...");
			return updateViews;
		}
		
		public RemoteViews buildUpdate(Context context) {
			Resources res = context.getResources();
			RemoteViews updateViews = new RemoteViews(context.getPackageName(),
					R.layout.widget_jdownloaderrc);
			Intent i = new Intent(this, JDownloaderRCWidget.class);
			// The tap intent targets this provider with no action, which onReceive turns into
			// another service start, so tapping the widget refreshes it.
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
			updateViews.setOnClickPendingIntent(R.id.LinearLayoutWidget,pi);

			try {
				settings = getSharedPreferences(PREFS, MODE_PRIVATE);
				String jdownloader_ip = settings.getString("ip","127.0.0.1");
				int jdownloader_port = settings.getInt("port",10025);
				Jdownloader_API api = new Jdownloader_API(jdownloader_ip,jdownloader_port);

		    	// A version of 9600 is above 9568 and selects the nightly API, while 9568 itself
		    	// keeps the default one. Non-numeric text throws and ends the update.
		    	int JDownloaderRC_version = Integer.valueOf(api.getRCVersion());
		    	if (JDownloaderRC_version > JDownloaderRC_Stable_version || JDownloaderRC_version == -1){    			
		    		api = new JDownloader_API_NIGHTLY(api.getIpServer(),api.getPortServer());
		    	} 		
				
				String speed = api.getSpeed();
				String downloadstatus = api.getDownloadStatus();
				String currentcount = api.getDownloadCurrentCount();
				String finishedcount = api.getDownloadFinishedCount();
				String ip = api.getIp();
				
				updateViews.setTextViewText(R.id.widget_speed,speed+" kB/s");
				updateViews.setTextViewText(R.id.widget_count,"run/done: "+currentcount+"/"+finishedcount);
				updateViews.setTextViewText(R.id.widget_ip,"ip: "+ip);
				
				Bitmap bMap;
				// Only the exact status "RUNNING" shows the play icon; any other value shows stop.
				if(downloadstatus.equals("RUNNING"))
					bMap = BitmapFactory.decodeResource(res, R.drawable.play);
				else 
					bMap = BitmapFactory.decodeResource(res, R.drawable.stop);
				updateViews.setImageViewBitmap(R.id.widget_ImageView, bMap);

			} catch (Exception e) {
			}
			// Reached after success or any failure. A failure ends the fill at that step, so the
			// views built so far, including at least the tap handler, are what get shown.
			return updateViews;
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

	}

	@Override
    public void onReceive(Context ctxt, Intent intent) {
        // Action-less broadcasts come from the widget's own tap intent; everything else goes to
        // the normal provider dispatch.
        if (intent.getAction() == null) {
            ctxt.startService(new Intent(ctxt, UpdateService.class));
        } else {
            super.onReceive(ctxt, intent);
        }
    }
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		context.startService(new Intent(context, UpdateService.class));
	}
	
}
