/*
 * Passes JSON location-query events to registered ChatCallback listeners and, when asked, starts a
 * device location lookup whose result goes to the native LocateInterface. dispatchJson switches on
 * the "method" field. Method 1 posts work to the main thread that may start LocationHelper and
 * then reports the sub_type code. Methods 2 and 3 forward the whole JSON text as a notice or as a
 * text message. The class registers itself as the LocationHelper callback, so onLocation later
 * receives the fix and sends latitude, longitude and the current user's sex plus one. One eagerly
 * created instance holds the listener queue, the last locate time and the helper reference.
 */
package com.quavovo.hsing.event;

import JNI.pack.LocateInterface;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.LocationHelper;
import com.quavovo.hsing.utils.UserInfoManager;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class LocateQueryEventDispatcher implements LocationHelper.LocationCallback {
    /**
     * Weakly consistent iteration lets listeners be added or removed from other threads, or from
     * inside a callback, while a notify loop runs, without a ConcurrentModificationException.
     */
    private ConcurrentLinkedQueue<ChatCallback> listeners = new ConcurrentLinkedQueue<>();

    private static LocateQueryEventDispatcher instance = new LocateQueryEventDispatcher();

    private LocateQueryEventDispatcher() {
        AppLogger.info("location=======", "LocateQueryEventDispatcher 構造方法");
    }

    public void addListener(ChatCallback l) {
        if (l == null) {
            return;
        }

        // Removing first keeps one entry per listener, matched with equals, and moves a re-added
        // listener to the end of the notify order.
        listeners.remove(l);
        listeners.add(l);
    }

    private void notifyLocateText(String info) {
        for (ChatCallback l : listeners) {
            if (l != null) {
                l.onChatText(info);
            }
        }
    }

    public static LocateQueryEventDispatcher getInstance() {
        return instance;
    }

    public void removeListener(ChatCallback l) {
        listeners.remove(l);
    }

    private Handler handler = new Handler(Looper.getMainLooper());
    private LocationHelper locationManager;

    /**
     * A missing or mistyped field raises JSONException, which is swallowed, so a malformed event
     * reaches no listener and starts no location request.
     */
    public void dispatchJson(JSONObject data) {
        try {
            switch (data.getInt("method")) {
                case 1:
                    final int subType = data.getInt("sub_type");
                    // Runs on the main thread, so lastLocateTime and locationManager are only
                    // written there and onChatCode is called on that thread too.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // start locating at most once an hour
                            if (subType== 1 &&System.currentTimeMillis() - lastLocateTime > 60 * 60 * 1000) {
                                // lastLocateTime starts at 0, so the first sub_type 1 request
                                // always passes the hour check; a second request 30 minutes later
                                // skips locating but still reports its code.
                                locationManager = LocationHelper.getInstance(HSingApplication.getInstance());
                                locationManager.addListener(LocateQueryEventDispatcher.this);
                                locationManager.requestLocation();
                                lastLocateTime = System.currentTimeMillis();
                                AppLogger.info("location=======", "LocateQueryEventDispatcher 開啟定位");
                            }

                            notifyLocateCode(subType);
                        }
                    });
                    break;
                case 2:
                    // Listeners get the complete JSON text, method field included, not only a
                    // payload part.
                    notifyLocateMessage(data.toString());
                    break;
                case 3:
                    notifyLocateText(data.toString());
                    break;
                default:

                    break;
            }
        } catch (JSONException ignored) {
        }
    }

    private void notifyLocateCode(int subType) {
        for (ChatCallback l : listeners) {
            if (l != null) {
                l.onChatCode(subType);
            }
        }
    }

    private void notifyLocateMessage(String info) {
        for (ChatCallback l : listeners) {
            if (l != null) {
                l.onChatNotice(info);
            }
        }
    }


    private long lastLocateTime;

    @Override
    public void onLocation(Location location, boolean isFinal) {
        if (location == null) {
            return;
        }

        int sex = UserInfoManager.getInstance().getCurrentUser().sex;
        // The native call gets sex plus one, so a sex of 0 is sent as 1.
        LocateInterface.SetLocateInfo(location.getLatitude(), location.getLongitude(), sex + 1);
        if (!isFinal) {
            locationManager.stopLocationUpdates();
        }
        AppLogger.info("location=======", "LocateQueryEventDispatcher 上報定位信息");
    }

    @Override
    public void onLocationError(int errorCode) {

    }
}
