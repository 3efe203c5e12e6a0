/*
 * Launches MainActivity in a new task whenever a broadcast reaches this receiver, after logging
 * whether the active network is connected; the connectivity check only changes the log message,
 * never whether the activity starts.
 */
package com.raldalio.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

public class BootUpReceiver extends BroadcastReceiver{
	protected long time = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
		try{
			ConnectivityManager cm =
				(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

			if(cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {
				Log.out("AttractiveBroadcast: Conectado a internet!");
			}else{
				Log.out("AttractiveBroadcast: Sem conexão com a internet!");
			}

		}catch(Exception e){
			Log.out("AttractiveBroadcast[ERROR]: Sem conexão com a internet!");
		}

		Intent it = new Intent(context, MainActivity.class);
		// Needed because a receiver's context is not an Activity, so starting an activity from it
		// requires a new task.
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(it);
    }    
}
