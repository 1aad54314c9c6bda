/*
 * Builds, parses, stores and pages instant-messaging records held in IMMessageDbHelper.
 * loadHistoryAsync reads one page of history on a worker thread, interleaves time-label rows and
 * posts the page to EventBus. parseMessage turns an incoming JSON object into an IMMessage, and
 * createMessage builds one from separate fields. saveMessage inserts a message and then pushes a
 * summary to SessionDispatcher through notifySession. Instance methods use the Context given to
 * the constructor for both the database helper and the session dispatcher.
 */
package com.quavovo.hsing.utils;

import android.content.Context;

import com.cwj.hsing.R;
import com.google.gson.Gson;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.database.IMMessageDbHelper;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.IMMessage;
import com.quavovo.hsing.model.ImToast;
import com.quavovo.hsing.request.ThreadPoolManager;
import com.quavovo.hsing.ui.session.SessionDispatcher;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class IMMessageManager {

    /**
     * Context handed to IMMessageDbHelper and SessionDispatcher; it is kept for the object's
     * lifetime.
     */
    private Context context;

    private IMMessageDbHelper messageDao;

    public IMMessageManager(Context context) {
        this.context = context;
    }

    /**
     * 每次异步加载20条历史消息，并且插入时间
     * @param what 加载历史消息完成时发送的消息
     * @param jid 指定查询哪条聊天的消息
     * @param time 从指定时间之前的20条，并且插入时间消息
     * @param isNeedDelay 是否需要延迟
     */
    public static void loadHistoryAsync(final int what, final int jid, final long time, final boolean isNeedDelay) {
        ThreadPoolManager.getInstance().executeShort(new Runnable() {
            @Override
            public void run() {
                EventBus.EventMessage message = new EventBus.EventMessage(what);
                message.target = jid;
                ArrayList<IMMessage> tempList = new ArrayList<IMMessage>();
                // Fills tempList with at most 20 messages before time for jid; the returned value
                // reaches listeners as message.extra.
                long id = IMMessageDbHelper.getInstance(HSingApplication.getInstance())
                        .queryHistory(0, jid, 20, time, tempList);
                ArrayList<IMMessage> list = new ArrayList<IMMessage>();
                if (tempList.size() > 0) {
                    // The page is walked from its end and each entry is inserted at index 0, so
                    // list keeps tempList's order while each step compares against the message
                    // that follows it.
                    for (int i = tempList.size() - 1; i >= 0; i--) {
                        IMMessage imMessage = tempList.get(i);
                        imMessage.setItemViewType();
                        if (list.size() > 0) {
                            IMMessage tmp = list.get(0);
                            // A label carrying the later message's time is inserted when the gap
                            // is at least 600,000 ms; for example, timestamps 1,000,000 and
                            // 1,700,000 differ by 700,000, so a label precedes the second.
                            if (tmp.timestamp - imMessage.timestamp >= 10 * 60 * 1000) {
                                IMMessage m = new IMMessage();
                                m.mItemViewType = 6;
                                m.body = TimeFormatter.formatRelativeWithTime(HSingApplication.getInstance(), tmp.timestamp);
                                list.add(0, m);
                            }
                        }
                        list.add(0, imMessage);
                    }
                    // A leading label with the first message's time heads every non-empty page.
                    IMMessage tm = new IMMessage();
                    tm.mItemViewType = 6;
                    tm.body = TimeFormatter.formatRelativeWithTime(HSingApplication.getInstance(), list.get(0).timestamp);
                    list.add(0, tm);
                    message.success = true;
                    message.data = list;
                    message.extra = id;
                } else {
                    // An empty page is posted with empty set, leaving success and data untouched.
                    message.empty = true;
                }
                // The optional 500 ms pause happens on the worker thread, before posting.
                if (isNeedDelay) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                EventBus.getInstance().post(message);
            }
        });
    }

    public IMMessage parseMessage(JSONObject jsonObject) {

        if (jsonObject == null) {
            return null;
        }

        try {
            // Each missing field falls back to 0 or an empty string; uid fills both oppositeId and
            // speakerId.
            int id = jsonObject.has("uid") ? jsonObject.getInt("uid") : 0;
            String number = jsonObject.has("name") ? jsonObject.getString("name") : "";
            int type = jsonObject.has("type") ? jsonObject.getInt("type") : 0;
            long timestamp = jsonObject.has("timestamp") ? jsonObject.getLong("timestamp") : 0;
            String body = jsonObject.has("body") ? jsonObject.getString("body") : "";
            String info = jsonObject.has("info") ? jsonObject.getString("info") : "";
            String name = "";
            JSONObject infoObject = null;
            int vipType = 0;
            // info must itself be JSON object text; otherwise JSONException ends parsing and the
            // method returns null.
            if (jsonObject.has("info")) {
                info = jsonObject.getString("info");
                infoObject = new JSONObject(info);
                if (infoObject.has("name")) {
                    name = infoObject.getString("name");
                }
                // The speaker name falls back from info.name to info.user.nick and then to
                // info.clan.name; optString yields an empty string for an absent key, so each
                // fallback triggers only on an empty result.
                if (name.isEmpty()) {
                    JSONObject user = infoObject.optJSONObject("user");
                    if (user != null) {
                        name = user.optString("nick");
                    }
                }
                if (name.isEmpty()) {
                    JSONObject clan = infoObject.optJSONObject("clan");
                    if (clan != null) {
                        name = clan.optString("name");
                    }
                }
                vipType = infoObject.optInt("subType");
            }
            ImToast imt = null;
            if (infoObject != null && infoObject.has("toast")) {
                Gson serializer = new Gson();
                JSONObject toastObject = infoObject.getJSONObject("toast");
                // The toast object is round-tripped through its string form so Gson can map it
                // onto ImToast.
                imt = serializer.fromJson(toastObject.toString(), ImToast.class);
            }
            IMMessage message = new IMMessage();
            message.oppositeId = id;
            message.speakerId = id;
            message.number = number;
            message.info = info;
            message.speakerName = name;
            message.vipSubType = vipType;
            message.type = type;
            // A zero or absent timestamp is replaced by the current time.
            message.timestamp = timestamp == 0 ? System.currentTimeMillis() : timestamp;
            message.toast = imt;
            // Only types accepted by MessageTypes.isSpecialMessageType keep their body; any other
            // type gets the localized version_too_low_to_immessage string instead.
            if (MessageTypes.isSpecialMessageType(message.type)) {
                message.body = body;
            } else {
                message.body = ResourceManager.getInstance().getString(R.string.version_too_low_to_immessage);
            }
            return message;
        } catch (JSONException e) {
            AppLogger.info("IMMessageManager", "Error in parser json to immessage.");
            e.printStackTrace();
        }

        return null;
    }

    private void notifySession(IMMessage msg, boolean fromMine) {
        int type = msg.type;
        String fromPerson = msg.speakerName;
        String toPerson = msg.oppositeName;
        // For a message the user sent, the session is named after the other party; otherwise it is
        // named after the speaker.
        String name = fromMine ? toPerson : fromPerson;
        int jid = msg.oppositeId;
        long time = msg.timestamp;
        String body = msg.displayBody();
        SessionDispatcher.getInstance(context).addSessionMessage(type, name, jid, time, body, msg.speakerId, msg.isOnLine, 0);
    }

    private IMMessageDbHelper getMessageDao() {
        if (messageDao == null) {
            messageDao = IMMessageDbHelper.getInstance(context);
        }
        return messageDao;
    }

    public IMMessage createMessage(int groupId, int jid, int speakerId, int status, int type, String body,
                                   long msgTag, long msgId, String speakerName) {
        IMMessage imMessage = new IMMessage();
        imMessage.groupId = groupId;
        imMessage.oppositeId = jid;
        imMessage.speakerId = speakerId;
        imMessage.type = type;
        imMessage.status = status;
        imMessage.body = body;
        imMessage.fileTag = msgTag;
        imMessage.speakerName = speakerName;
        // msgId doubles as the timestamp, and 0 means use the current time.
        imMessage.timestamp = msgId == 0 ? System.currentTimeMillis() : msgId;
        // Status 2 also marks the message read with value 2.
        if (status == 2) {
            imMessage.read = 2;
        }
        return imMessage;
    }

    public long saveMessage(IMMessage imMessage, boolean fromMine) {
        if (imMessage == null) {
            return 0;
        }

        // An id of 0 from the insert means nothing was stored, so the session is not notified.
        long id = IMMessageDbHelper.getInstance(context).insertMessage(imMessage);
        if (id == 0) {
            return 0;
        }
        imMessage._id = id;

        notifySession(imMessage, fromMine);
        return id;
    }

    /**
     * Returns whatever deleteById on the database helper returns for jid, or 0 if no helper
     * instance is obtained.
     */
    public int getUnreadCount(long jid) {
        IMMessageDbHelper helper = IMMessageDbHelper.getInstance(context);
        if (helper != null) {
            return helper.deleteById(jid);
        }
        return 0;
    }

    /**
     * Returns the result of updateStatus on the cached helper for jid and type.
     */
    public int getMessageCountByType(long jid, int type) {
        return getMessageDao().updateStatus(jid, type);
    }

}
