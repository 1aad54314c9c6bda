/*
 * Fills a static table of gain values keyed by device model string on the first call only, then
 * looks up the running device's Build.MODEL in that table.
 */
package app.audio;

import android.os.Build;

import java.util.HashMap;

public class DeviceGain {
    private static HashMap<String, Float> gainTable = null;

    public static void loadDeviceGains() {
        if (gainTable != null)
            return;
        gainTable = new HashMap<String, Float>();
        gainTable.put("HUAWEI G750-T01", 0.25F);
        gainTable.put("M351", 0.25F);
        gainTable.put("NX403A", 0.25F);
        gainTable.put("Coolpad8198T", 0.5F);
        gainTable.put("Coolpad8750", 0.25F);
        Object o = gainTable.get(Build.MODEL);
        if (o != null)
            Float.parseFloat(o.toString());
    }
}
