/*
 * Reads device connectivity from ConnectivityManager and passes a chosen network description to
 * native code. queryActiveNetwork builds a PairKey for the first connected Wi-Fi or mobile network
 * but does not store it. setNetworkInfo stores a PairKey and forwards its row and column to
 * ProtoInterface.onNetEnable, and getNetworkInfo returns whatever was last stored there.
 */
package com.quavovo.hsing.utils.http;

import JNI.pack.ProtoInterface;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.utils.PairKey;
import com.quavovo.hsing.utils.ResourceManager;

public class NetworkMonitor {

    private static PairKey networkInfo;

    /**
     * Read from string resources when the class is first loaded.
     */
    public static final String updateUrl = ResourceManager.getInstance().getString(R.string.update_url);

    public static PairKey getNetworkInfo() {
        return networkInfo;
    }

    /**
     * Returns null when the service or the network list is missing, or when no Wi-Fi or mobile
     * network is connected. In the result, row is 1 for Wi-Fi and 2 for mobile, column is the
     * network subtype, and enabled is true.
     */
    public static PairKey queryActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) HSingApplication.getInstance().getSystemService(
                Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return null;
        }

        NetworkInfo[] ni = cm.getAllNetworkInfo();

        if (ni == null) {
            return null;
        }

        for (int i = 0; i < ni.length; i++) {
            if (ni[i] != null) {
                int type = ni[i].getType();
                if ((type == ConnectivityManager.TYPE_MOBILE || type == ConnectivityManager.TYPE_WIFI)
                        && ni[i].getState() == State.CONNECTED) {
                    int network;
                    if (type == ConnectivityManager.TYPE_WIFI) {
                        network = 1;
                    } else {
                        network = 2;
                    }

                    int netType = ni[i].getSubtype();

                    PairKey info = new PairKey();
                    info.enabled = true;
                    info.row = network;
                    info.column = netType;

                    if (type == ConnectivityManager.TYPE_WIFI) {
                        ni[i].getTypeName();
                    } else {
                        ni[i].getSubtypeName();
                    }
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Unlike queryActiveNetwork, a connected network of any type counts here.
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) HSingApplication.getInstance().getSystemService(
                Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return false;
        }

        NetworkInfo[] ni = cm.getAllNetworkInfo();

        if (ni == null) {
            return false;
        }

        for (int i = 0; i < ni.length; i++) {
            if (ni[i].getState() == State.CONNECTED) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAvailable() {
        return isNetworkConnected();
    }

    public static boolean isNetworkAvailable() {
        return isNetworkConnected();
    }

    public static void setNetworkInfo(PairKey n) {

        networkInfo = n;

        ProtoInterface jniCall = ProtoInterface.getInstance();
        if (jniCall != null) {
            // A null PairKey is reported to native code as row 0 and column 0.
            if (n == null) {
                jniCall.onNetEnable(0, 0);
            } else {
                jniCall.onNetEnable(n.row, n.column);
            }
        }

    }

}
