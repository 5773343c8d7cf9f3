/*
 * On boot it calls Helper.setExpiredAlarm with the application context; unless Helper.hasExpired,
 * it starts WifiService when the service is enabled and refreshes the widget.
 */
package com.garbenia.strongestwifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
		ContextWrapper ctx = MyApp.getAppCtx();
        Helper.setExpiredAlarm(ctx, false);

        if (!Helper.hasExpired(ctx)) {
			if (Helper.isServiceEnabled()) {
				Helper.startWifiService(ctx, true);
				Helper.writeDebug("Boot completed, starting WifiService");
			}
        	Helper.updateWidget(ctx);
		}
    }
}
