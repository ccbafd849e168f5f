/*
 * Re-runs Store.schedule and Store.scheduleJob whenever this receiver gets a broadcast; any
 * Exception is logged, not propagated.
 */
package com.quarivex.milo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver{
    @Override public void onReceive(Context c, Intent i){
        try{ Store.schedule(c); Store.scheduleJob(c); }
        catch(Exception e){ Log.e("Milo", "Rescheduling failed"); }
    }
}
