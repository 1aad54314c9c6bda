package com.quavovo.hsing.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * The device a work was recorded on, as sent in the "device" field of an upload: system, brand,
 * model, network, app version, headset and volume.
 */
public class DeviceInfo implements Serializable {
    public String system;
    public String brand;
    public String model;
    public String network;
    public String version;
    public boolean headset;
    public int volume;

    public static DeviceInfo parseDeviceInfoFromSongFriendsJson(JSONObject json) {
        DeviceInfo info = new DeviceInfo();
        info.system = json.optString("system");
        info.brand = json.optString("brand");
        info.model = json.optString("model");
        info.network = json.optString("network");
        info.version = json.optString("version");
        info.headset = json.optBoolean("headset");
        info.volume = json.optInt("volume");
        return info;
    }

    /**
     * The JSON text stored in the works table; parseDeviceInfoFromSongFriendsJson reads it back.
     */
    public String getJsonInfo() {
        JSONObject json = new JSONObject();
        try {
            json.put("system", system);
            json.put("brand", brand);
            json.put("model", model);
            json.put("network", network);
            json.put("version", version);
            json.put("headset", headset);
            json.put("volume", volume);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
