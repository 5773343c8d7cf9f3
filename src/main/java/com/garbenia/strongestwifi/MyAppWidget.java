/*
 * Redraws every home-screen instance of the widget from the current service and Wi-Fi state.
 * onUpdate first builds one status text that all instances share. Then, for each widget id, it
 * picks the icon, enables or disables the two buttons, and attaches broadcasts to
 * WidgetActionReceiver. One broadcast switches the service on or off and the other asks for a
 * scan. Nothing is redrawn when Helper.hasExpired returns true.
 */
package com.garbenia.strongestwifi;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

/**
 * Widget to show the service status. 
 */
public class MyAppWidget extends AppWidgetProvider {
	
public void onUpdate( Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds ) {		  
	  // Returning here skips both updateAppWidget and super.onUpdate, so each widget keeps what it
	  // last showed.
	  if(Helper.hasExpired(context))
		  return;
	  boolean enabled = Helper.isWifiEnabled(context);
	  boolean running = WifiService.isRunning();
	  String contentText = null;
	  String contentTitle = context.getString(R.string.app_name);
	  boolean currentOk = Helper.locationRequirementsOK();
	  boolean showAnimation = Helper.getPref(context, "showAnimation", true);
		   
	  if(running) {
			if(!Helper.wifiConnected)
				contentText = context.getString(R.string.not_connected);
			else if(currentOk) {
			    CurrentConnectionParams params = new CurrentConnectionParams();
			    params.read(context);
			    contentText = params.name;
			    // Names longer than 18 characters are cut to their first 17: a 20-character name
			    // becomes 17 characters, while an 18-character name is kept whole.
			    if(contentText.length() > 18) // Max. widget text length in chars
			    	contentText = contentText.substring(0, 17);
			    
			    if(Helper.getPref(context,  "showMacInNotificationBar", false)) {
			    	if(params != null && params.BSSID != null) {
			    		String text = params.BSSID;
			    		// A preference stored under the BSSID itself, when present, is shown in
			    		// place of the BSSID.
			    		String alias = Helper.getPref(MyApp.getAppCtx(),  params.BSSID, null);
			    		if(alias != null)
			    			text = alias;
			    		if(text.length() > 18)
			    			text = text.substring(0, 17);
			    		// The newline puts the BSSID or its replacement on a second line under the
			    		// network name.
			    		contentText += "\n" + text;
			    	}
				}  
			}
		}
	  
	  // When the service is off, no text was chosen, so the title stays the app name.
	  if(contentText != null)
		  contentTitle = contentText;
	    
	  int iconId;
	  String intentCommand;
	  // These flags are declared outside the loop. When the service is running and a scan is in
	  // progress but currentOk is false, neither flag is assigned, so they keep their values from
	  // before the loop or from the previous widget id.
	  boolean scanButtonEnabled = false, serviceButtonEnabled = true;
	  for (int appWidgetId : appWidgetIds) {
		  RemoteViews remoteViews = new RemoteViews(
				  	context.getPackageName(),
				  	R.layout.widget);
		  if(running) {
			  iconId = R.drawable.widget_on;
			  intentCommand = "DISABLE_SERVICE";
			  if(Helper.scanInProgress) {
				  if(currentOk) { 
					  scanButtonEnabled = false;
					  serviceButtonEnabled = false;
					  // The scanning title and icon replace the network name only when animation
					  // is on or a manual scan is running; otherwise the name stays while both
					  // buttons are still disabled.
					  if(showAnimation || Helper.manuallyScanInProgress) {
						  contentTitle = context.getString(R.string.status_scanning);
						  iconId = R.drawable.widget_scanning;
					  }
				  }
			  }
	       	  else
	       		  scanButtonEnabled = serviceButtonEnabled = true;
		  } else { // Service disabled
			  iconId = R.drawable.widget_off;
			  intentCommand = "ENABLE_SERVICE";
			  serviceButtonEnabled = true;
			  scanButtonEnabled = false;
		  }
		  
		  // Scanning is offered only with Wi-Fi enabled and the location requirements met,
		  // whatever the branch above chose.
		  if(!enabled || !currentOk)
			  scanButtonEnabled = false;
		  
		  remoteViews.setImageViewResource(R.id.widgetIv, iconId);
		  // The scan button's enabled state is set only on API levels above M; on older levels
		  // this update leaves it unchanged.
		  if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
			  remoteViews.setBoolean(R.id.widgetScanBtn, "setEnabled", scanButtonEnabled);
		  remoteViews.setBoolean(R.id.widgetIv, "setEnabled", serviceButtonEnabled);
		  remoteViews.setTextViewText(R.id.widgetBarTv, contentTitle);
		  Intent intent = new Intent(context, WidgetActionReceiver.class);
		  intent.setAction(intentCommand);
		  // Both broadcasts use request code 0, but their actions differ, so they are separate
		  // PendingIntents; FLAG_UPDATE_CURRENT updates an existing one that has the same action.
		  PendingIntent backgroundPendingIntent = PendingIntent.getBroadcast(
				    context,
				    0,
				    intent,
				    PendingIntent.FLAG_UPDATE_CURRENT );
		  remoteViews.setOnClickPendingIntent(R.id.widgetIv, backgroundPendingIntent);
		  intent = new Intent(context, WidgetActionReceiver.class);
		  intent.setAction("SCAN_NOW");
		  backgroundPendingIntent = PendingIntent.getBroadcast(
				    context,
				    0,
				    intent,
				    PendingIntent.FLAG_UPDATE_CURRENT );
		  // A disabled scan button gets no click action from this update.
		  if(scanButtonEnabled)
			  remoteViews.setOnClickPendingIntent(R.id.widgetScanBtn, backgroundPendingIntent);

		  // Tell the AppWidgetManager to perform an update on the current app widget
		  appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
	  }
	  super.onUpdate(context, appWidgetManager, appWidgetIds);
}
}
