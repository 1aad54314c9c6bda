/*
 * Measures the average download speed of one transfer and acts on it through a Handler. Each run
 * divides the bytes received since startTime by the whole seconds elapsed. A speed below the
 * configured threshold after ten seconds triggers the backup switch count; otherwise the reporter
 * requeues itself a second later until a backup is in use or reportSpeed is set. Once reportSpeed
 * is true, a run cancels queued checks and logs one speed report, after which reported makes later
 * runs return at once.
 */
package com.quavovo.hsing.utils.http;

import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.AppUtils;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.TimeFormatter;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeedReporter implements Runnable {
    public long startTime;
    public long dataSize;
    public long totalSize;
    public boolean finished;
    public String url;
    public long songId;
    public long spare;
    public String type;
    public boolean reportSpeed;
    public boolean reported;
    public Handler handler;

    public SpeedReporter(Handler handler) {
        this.handler = handler;
    }

    private JSONObject buildReport(float speed) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("uid", HSingApplication.getInstance().getUid());
        object.put("url", url);

        if ("mp3".equals(type)) {
            object.put("songid", songId);
        } else if ("accompany".equals(type)) {
            object.put("musicid", songId);
        }

        object.put("speed", speed);
        object.put("oversion", Build.VERSION.RELEASE);
        object.put("appversion", AppUtils.getVersionName(HSingApplication.getInstance()));
        // 0 when there is no active network, otherwise that network's row value.
        object.put("network", NetworkMonitor.queryActiveNetwork() == null ? 0 : NetworkMonitor.queryActiveNetwork().row);
        object.put("starttime", TimeFormatter.formatDateTime(startTime));
        object.put("endtime", TimeFormatter.formatDateTime(System.currentTimeMillis()));
        object.put("finished", finished ? 1 : 0);
        object.put("dsize", dataSize);
        object.put("tsize", totalSize);

        return object;
    }

    @Override
    public synchronized void run() {
        if (reported ||  handler == null) {
            return;
        }
        // Speed is in KB per second over whole seconds: 512000 bytes after 5400 ms gives 500 / 5 =
        // 100.
        float kbs = dataSize / 1024f;
        int s = (int) (System.currentTimeMillis() - startTime) / 1000;

        // When less than one second has elapsed, the run returns without requeuing itself.
        if (s == 0) {
            return;
        }

        float speed = kbs / s;
        AppLogger.info("TEST", "speed  " + speed + " ,s " + s);

        // 超过10秒且速度低于阈值
        if (s >= 10 && speed < Analytics.getConfig().downloadSpeed) {

            Analytics.countSwitchBackup(true);

        } else if (!Analytics.isBackup() && !reportSpeed && handler != null) {
            // 1秒后再检测速度
            handler.sendMessageDelayed(Message.obtain(handler, this), 1000);
        }

        if (reportSpeed) {
            if (handler != null) {
                handler.removeCallbacks(this);
            }

            try {
                if ("mp3".equals(type)) {
                    Analytics.reportLog("song_speed", buildReport(speed).toString());
                } else if ("accompany".equals(type)) {
                    Analytics.reportLog("music_speed", buildReport(speed).toString());
                }

                // Set for any type, so a reporter whose type is neither "mp3" nor "accompany" is
                // marked reported without logging anything; a JSONException leaves it unset.
                reported = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
