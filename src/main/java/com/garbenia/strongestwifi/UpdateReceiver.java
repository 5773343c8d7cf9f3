/*
 * Acts only on ACTION_MY_PACKAGE_REPLACED, which the app receives after it is updated, and then
 * sets the expiry alarm again through Helper.setExpiredAlarm.
 */
package com.garbenia.strongestwifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Reset the trial expiry alarm after app update
public class UpdateReceiver extends BroadcastReceiver {
	@Override
    public void onReceive(Context context, Intent intent) {
    	Context ctx = MyApp.getAppCtx();

	    String action = intent.getAction();
	    // Any other action returns at once, doing nothing.
	    if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
	        return;
	    }
	    doWork(ctx);
    }
    
    private void doWork(Context ctx) {
    	Helper.setExpiredAlarm(ctx, false);
    	if(!Helper.hasExpired((ctx)))
    		Helper.getPref(ctx, "serviceEnabled", true);
    }
}
