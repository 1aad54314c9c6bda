/*
 * Device events reach registered listeners through a broadcast receiver and a phone-state
 * listener, both set up in onCreate and torn down in onDestroy. Screens bind to the service, get
 * the instance from HSingBinder.getService, then add themselves to one of four listener lists. The
 * network list, the headset list, the call-start list and the mic list are each filled only
 * through their own register and add methods. onCreate also pushes the current network once, so
 * NetworkMonitor has a value before the first connectivity broadcast arrives.
 */
package com.quavovo.hsing.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.quavovo.hsing.event.ResponseCallback;
import com.quavovo.hsing.event.StateCallback;
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.PairKey;
import com.quavovo.hsing.utils.http.NetworkMonitor;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's bound core service. It watches the device for the screens and players that register
 * with it:
 * - network changes: the active network is stored through NetworkMonitor.setNetworkInfo (which
 *   tells the protocol layer) and handed to the ResponseCallback listeners (null when offline);
 * - headset plug: StateCallback.onState(plugged, hasMic) to the accompaniment players;
 * - phone calls: StateCallback.onState(true, true) to recording screens when a call rings or is
 *   taken, and ServiceCallback.onMicToggled(inCall) to rooms.
 * Callbacks run on the main thread.
 */
public class HSingService extends Service {

    /**
     * Told when a phone call takes the microphone (micOff true) and when it gives it back.
     */
    public interface ServiceCallback {
        void onMicToggled(boolean micOff);
    }

    public class HSingBinder extends Binder {
        /**
         * The binder hands out this object directly, so only clients in the same process can call
         * the register methods on it.
         */
        public HSingService getService() {
            return HSingService.this;
        }
    }

    private final HSingBinder binder = new HSingBinder();

    /**
     * Copy-on-write lists let a callback unregister itself while its list is being iterated: each
     * loop walks a snapshot, so there is no ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<ResponseCallback> networkListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<StateCallback> stateCallbacks = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<StateCallback> activityCallbacks = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<ServiceCallback> serviceCallbacks = new CopyOnWriteArrayList<>();

    private boolean headsetPlugged;
    private boolean headsetHasMic;
    private boolean inCall;
    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
     * onDestroy checks this flag first.
     */
    private boolean receiverRegistered;
    private TelephonyManager telephonyManager;

    private final BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                onNetworkChanged();
            } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // The standard headset extras use 1 for plugged and 1 for a microphone; a missing
                // extra defaults to 0 and reads as false.
                headsetPlugged = intent.getIntExtra("state", 0) == 1;
                headsetHasMic = intent.getIntExtra("microphone", 0) == 1;
                AppLogger.info("HSingService", "headset " + headsetPlugged + " mic " + headsetHasMic);
                for (StateCallback callback : stateCallbacks) {
                    callback.onState(headsetPlugged, headsetHasMic);
                }
            }
        }
    };

    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            // Ringing and off-hook both count as a call, so a call that rings and is then answered
            // changes inCall only once. Example: IDLE→RINGING gives onMicToggled(true),
            // RINGING→OFFHOOK returns here, and OFFHOOK→IDLE gives onMicToggled(false).
            boolean calling = state != TelephonyManager.CALL_STATE_IDLE;
            if (calling == inCall) {
                return;
            }
            inCall = calling;
            AppLogger.info("HSingService", "call state " + state);
            // Recording screens are told only when a call begins; the end of the call reaches only
            // the ServiceCallback list.
            if (calling) {
                for (StateCallback callback : activityCallbacks) {
                    callback.onState(true, true);
                }
            }
            for (ServiceCallback callback : serviceCallbacks) {
                callback.onMicToggled(calling);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(deviceReceiver, filter);
        receiverRegistered = true;
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // Without the phone-state permission, listen can throw SecurityException; catching it
            // lets the service start anyway, but then no call events are delivered.
            try {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        // At creation the network list is still empty, so this first query only updates
        // NetworkMonitor.
        onNetworkChanged();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the system kills the service, it is not restarted on its own; it comes back only when
        // started or bound again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiverRegistered) {
            unregisterReceiver(deviceReceiver);
            receiverRegistered = false;
        }
        if (telephonyManager != null) {
            try {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        // Clearing the lists drops the service's references to the screens that registered.
        networkListeners.clear();
        stateCallbacks.clear();
        activityCallbacks.clear();
        serviceCallbacks.clear();
    }

    private void onNetworkChanged() {
        PairKey network = NetworkMonitor.queryActiveNetwork();
        // A null PairKey means there is no active network and is logged as "none".
        AppLogger.info("HSingService", "network " + (network == null ? "none" : network.row + "/" + network.column));
        NetworkMonitor.setNetworkInfo(network);
        for (ResponseCallback listener : networkListeners) {
            listener.onResponse(network);
        }
    }

    // ---- network listeners ----

    public void registerListener(ResponseCallback listener) {
        if (listener != null) {
            // addIfAbsent keeps a single entry per listener, so registering twice still gives one
            // call per event; null is ignored.
            networkListeners.addIfAbsent(listener);
        }
    }

    public void unregisterListener(ResponseCallback listener) {
        networkListeners.remove(listener);
    }

    /**
     * addListener, addCallback and registerListener all feed the same list, so a listener added
     * through one name can be removed through any of the matching remove methods.
     */
    public void addListener(ResponseCallback listener) {
        registerListener(listener);
    }

    public void removeListener(ResponseCallback listener) {
        unregisterListener(listener);
    }

    public void addCallback(ResponseCallback listener) {
        registerListener(listener);
    }

    public void removeCallback(ResponseCallback listener) {
        unregisterListener(listener);
    }

    // ---- headset ----

    public void registerStateCallback(StateCallback callback) {
        if (callback != null) {
            stateCallbacks.addIfAbsent(callback);
        }
    }

    public void unregisterStateCallback(StateCallback callback) {
        stateCallbacks.remove(callback);
    }

    /**
     * These are the same headset list as registerStateCallback and unregisterStateCallback.
     */
    public void addStateCallback(StateCallback callback) {
        registerStateCallback(callback);
    }

    public void removeStateCallback(StateCallback callback) {
        unregisterStateCallback(callback);
    }

    // ---- phone calls ----

    public void addActivityCallback(StateCallback callback) {
        // A StateCallback in this list receives only onState(true, true) when a call starts, not
        // headset changes.
        if (callback != null) {
            activityCallbacks.addIfAbsent(callback);
        }
    }

    public void removeActivityCallback(StateCallback callback) {
        activityCallbacks.remove(callback);
    }

    public void registerCallback(ServiceCallback callback) {
        if (callback != null) {
            serviceCallbacks.addIfAbsent(callback);
        }
    }

    public void unregisterCallback(ServiceCallback callback) {
        serviceCallbacks.remove(callback);
    }
}
