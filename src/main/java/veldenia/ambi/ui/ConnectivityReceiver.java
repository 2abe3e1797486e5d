/*
 * Starts or stops the Hue and cloud connectors of the given Casa when a connectivity broadcast
 * arrives. From Lollipop on it scans all networks through the activity's ConnectivityManager;
 * before that it looks up the network type carried in the broadcast. A connected network starts
 * both connectors and a disconnected one stops them. When no network info is found, neither
 * connector is touched.
 */
package veldenia.ambi.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import veldenia.ambi.util.CasaLog;

class ConnectivityReceiver extends BroadcastReceiver {


    final Casa casa;

    ConnectivityReceiver(Casa activity) {

        super();
        casa = activity;

    }

    @Override

    public void onReceive(Context context, Intent intent) {

        // The value is -1 when the broadcast has no network type extra. It is used for the lookup
        // only before Lollipop.
        int networkType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);
        CasaLog.info(this + " connectivity " + intent + " state " + networkType);
        NetworkInfo activeNetworkInfo = null;
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // Stops at the first connected network. If none is connected, the last network
                // with info decides and both are stopped. An empty array leaves the info null and
                // changes nothing.
                Network[] networks = casa.connectivity.getAllNetworks();
                for (Network network : networks) {

                    NetworkInfo info = casa.connectivity.getNetworkInfo(network);
                    if (info == null) continue;
                    activeNetworkInfo = info;
                    if (activeNetworkInfo.isConnected()) break;

                }
            } else {

                activeNetworkInfo = casa.connectivity.getNetworkInfo(networkType);

            }
            if (activeNetworkInfo != null) {

                if (activeNetworkInfo.isConnected()) {

                    CasaLog.info(this + " connected ");
                    if (casa.hue != null) casa.hue.onStart();
                    casa.cloud.onStart();

                } else {

                    CasaLog.info(this + " disconnected");
                    if (casa.hue != null) casa.hue.onStop();
                    casa.cloud.onStop();

                }
            }
        } catch (Throwable ex) {

            // Every Throwable is caught here, so no failure escapes onReceive.
            CasaLog.error(this + " onReceive " + ex, ex);

        }
    }
}
