/*
 * Logs the type name of the active network and of the mobile network each time it receives a
 * broadcast, and does nothing else with them. A missing ConnectivityManager or missing network
 * info is skipped.
 */
package com.evnovio.android.free.controller.service.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ConnectionChangeReceiver extends BroadcastReceiver {

    public ConnectionChangeReceiver(){
        super();
    }
    @Override
    public void onReceive(Context context, Intent intent) {

        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // The mobile network is looked up separately, so it is logged even when a different
            // network is the active one.
            NetworkInfo mobNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if (activeNetwork != null) {
                Log.i("NetworkChange", activeNetwork.getTypeName());
            }

            if (mobNetwork != null) {
                Log.i("NetworkChange", mobNetwork.getTypeName());
            }
        }
    }
}
