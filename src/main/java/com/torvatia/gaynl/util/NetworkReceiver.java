/*
 * Handles connectivity broadcasts by storing on the application object whether the network is up,
 * the inverse of the broadcast's no-connectivity flag.
 */
package com.torvatia.gaynl.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.torvatia.gaynl.controller.GayNLApplication;

public class NetworkReceiver extends BroadcastReceiver
{


	@Override
	public void onReceive(Context context, Intent intent)
	{
		// An absent extra counts as connected.
		boolean isNetworkDown = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
		
		
		((GayNLApplication)context.getApplicationContext()).setNetworkState(!isNetworkDown);
		
	}
	
	
}
