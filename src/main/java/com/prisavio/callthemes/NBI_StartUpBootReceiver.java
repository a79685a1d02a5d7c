/*
 * Starts NBI_Incoming_Service on any broadcast this receiver gets. It uses startForegroundService
 * on Android O and later and startService on earlier versions.
 */
package com.prisavio.callthemes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class NBI_StartUpBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        //code to start service
        Log.e("BootTest : ","\nOnBootReceiver - Received a broadcast!");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, NBI_Incoming_Service.class));
        }else
            context.startService(new Intent(context, NBI_Incoming_Service.class));

    }
}
