/*
 * Exposes a native mic-queue session and turns its JSON replies into KMicItem objects.
 * fetchMicItemList is the core reader. The first-item, second-item and on-queue checks each call
 * it again, so every check asks native code for a fresh list and parses it. The first and second
 * helpers also read room info through KRoomJNI. When the room's pk property is 1 but the native PK
 * status is not 1, they report no item at all.
 */
package JNI.pack;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.KMicItem;
import com.quavovo.hsing.model.KRoomInfo;
import com.quavovo.hsing.utils.AppLogger;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KMicJNI {
    private static native String getItem(int itemId);

    private static native String getItemList();

    private static native String getPKItems();

    public static native boolean changeOrder(int itemId, int i2);

    public static native boolean changeTime(int i, int i2);

    public static native boolean clear();

    public static native int getCreator(int i);

    public static native int getCurItemId();

    public static native int getHostVoiceData(byte[] packet, int[] stamp, int hostId);

    public static native int getMicMode();

    public static native int getMicStatus(int i);

    public static native int getMicType(int i);

    public static native int getPKStatus();

    public static native int getVoiceData(byte[] packet, int[] stamp);

    public static native boolean joinQueue(int musicId, int video, String songName, String lyricUrl, int seconds);

    public static native boolean leaveQueue();

    public static native int preSendGift();

    public static native boolean removeItem(int itemId, int queueId);

    public static native int setJitterGap(float msecond, int hostId);

    public static native boolean setMicMode(int i);

    public static native boolean start(int i);

    public static native boolean stop(int i);

    public static native boolean syncList();

    public static native void watch(int i);

    /**
     * Null or empty native text gives null, and so does JSON without an item field. Otherwise the
     * item field is handed to KMicItem.praseFromJson.
     */
    public static KMicItem fetchMicItem(int itemId) {
        String item = getItem(itemId);
        KMicItem kMicItem = null;
        try {
            if (!(item == null || item.equals(""))) {
                JSONObject jSONObject = new JSONObject(item);
                kMicItem = KMicItem.praseFromJson(jSONObject.getString("item"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return kMicItem;
    }

    /**
     * Synchronised on the KMicJNI class, so concurrent callers fetch and parse one at a time. The
     * list sits under the itemlist key; a JSONException is printed and returns null rather than an
     * empty list.
     */
    public static synchronized List<KMicItem> fetchMicItemList() {
        ArrayList<KMicItem> arrayList = null;
        String itemList = getItemList();
        AppLogger.info("TEST", "getKItemList  " + itemList);
        try {
            arrayList = KMicItem.praseListFromJson(new JSONObject(itemList).getString("itemlist"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return arrayList;
    }

    /**
     * Unlike fetchMicItemList, the native text is parsed directly as the list, with no wrapping
     * object and no exception handling.
     */
    public static List<KMicItem> fetchPkMicItems() {
        String pKItems = getPKItems();
        AppLogger.info("TEST", "getPKItems  " + pKItems);
        return KMicItem.praseListFromJson(pKItems);
    }

    /**
     * Returns the entry at index 1 of the queue, or null when the list has fewer than two entries;
     * a queue of one item gives null.
     */
    public static KMicItem fetchSecondMicItem() {
        KRoomInfo fetchKRoomInfo = KRoomJNI.fetchKRoomInfo();
        if (fetchKRoomInfo != null && fetchKRoomInfo.getPropers() != null && fetchKRoomInfo.getPropers().getPk() == 1 && getPKStatus() != 1) {
            return null;
        }
        List<KMicItem> fetchMicItemList = fetchMicItemList();
        return (fetchMicItemList == null || fetchMicItemList.size() <= 1) ? null : fetchMicItemList.get(1);
    }

    /**
     * Matches by uid against HSingApplication's current uid; a null list counts as not on the
     * queue.
     */
    public static boolean isUserOnMicQueue() {
        List<KMicItem> fetchMicItemList = fetchMicItemList();
        AppLogger.info("TEST", "isOnMicQueue micItems is null " + (fetchMicItemList == null));
        if (fetchMicItemList != null) {
            AppLogger.info("TEST", "isOnMicQueue micItems size is " + fetchMicItemList.size());
            for (KMicItem item : fetchMicItemList) {
                if (item.getUid() == HSingApplication.getInstance().getUid()) {
                    AppLogger.info("TEST", "isOnMicQueue true");
                    return true;
                }
            }
        }
        return false;
    }

    static {
        new Gson();
    }

    public static KMicItem fetchFirstMicItem() {
        KRoomInfo fetchKRoomInfo = KRoomJNI.fetchKRoomInfo();
        if (fetchKRoomInfo != null && fetchKRoomInfo.getPropers() != null && fetchKRoomInfo.getPropers().getPk() == 1 && getPKStatus() != 1) {
            return null;
        }
        List<KMicItem> fetchMicItemList = fetchMicItemList();
        return (fetchMicItemList == null || fetchMicItemList.isEmpty()) ? null : fetchMicItemList.get(0);
    }
}
