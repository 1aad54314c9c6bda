/*
 * Posts and clears status bar notifications through one NotificationManager from getManager, which
 * on Android O and later first creates any of the five channels that are missing. The player
 * notification uses a fixed id and broadcast PendingIntents kept inside the app package. Chat and
 * push notifications get activity PendingIntents from notifyIntent, and applyAlert picks their
 * sound and vibration. The static alertNext flag is state shared by every chat and push call:
 * updateStateOnChange sets it, and cancelling the chat notification or all notifications sets it
 * back to true.
 */
package com.quavovo.hsing.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.PrivateChatActivity;
import com.quavovo.hsing.activity.notify.NotifyActivity;
import com.quavovo.hsing.model.IMMessage;
import com.quavovo.hsing.service.MediaService;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Status bar notifications: the player of MediaService (buttons broadcast to its MusicReceiver),
 * new chat messages and pushes. Chat and push notifications open NotifyActivity with a data URI
 * ending in notify_url_suffix + "/" + {"controller", "property"} JSON, which
 * ActivityNavigator.bringAppToFront turns into the screen to show.
 */
public class NotificationHelper {

    /**
     * A fixed id, so each call to showMusicNotification replaces the previous player notification
     * instead of adding another one.
     */
    public static final int MUSIC_NOTIFY_ID = 1001;
    public static final int CHAT_NOTIFY_ID = 1002;
    /**
     * Push ids run from 2000 to 2099; showPushNotification cycles through them.
     */
    private static final int PUSH_NOTIFY_ID_BASE = 2000;

    private static final String CHANNEL_MUSIC = "music";
    private static final String CHANNEL_MESSAGE = "message";
    /**
     * On O and later, sound and vibration belong to a channel and are fixed once it is created, so
     * applyAlert gets each mix by choosing one of these channels.
     */
    private static final String CHANNEL_MESSAGE_SOUND = "message_sound";
    private static final String CHANNEL_MESSAGE_VIBRATE = "message_vibrate";
    private static final String CHANNEL_MESSAGE_SILENT = "message_silent";

    /**
     * Counts pushes shown since the class was loaded; only its value modulo 100 is used, to pick
     * the id.
     */
    private static int pushCount = 0;
    /**
     * Whether the next chat or push notification may sound and vibrate. Set back to true when the
     * notifications are cleared.
     */
    private static boolean alertNext = true;

    /**
     * Returns null when the service is unavailable, and every caller checks for that. Channels are
     * created only when getNotificationChannel returns null, so calling this on every notification
     * does not reset a channel that already exists.
     */
    private static NotificationManager getManager() {
        Context context = HSingApplication.getInstance();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (manager.getNotificationChannel(CHANNEL_MUSIC) == null) {
                NotificationChannel music = new NotificationChannel(CHANNEL_MUSIC,
                        ResourceManager.getInstance().getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                // Low importance and no sound keep the frequent player updates quiet.
                music.setSound(null, null);
                manager.createNotificationChannel(music);
            }
            if (manager.getNotificationChannel(CHANNEL_MESSAGE) == null) {
                NotificationChannel message = new NotificationChannel(CHANNEL_MESSAGE,
                        ResourceManager.getInstance().getString(R.string.msg_notify), NotificationManager.IMPORTANCE_HIGH);
                manager.createNotificationChannel(message);
            }
            // Sound only, vibration only, and neither; the plain message channel above covers
            // sound with vibration.
            createMessageChannel(manager, CHANNEL_MESSAGE_SOUND, true, false);
            createMessageChannel(manager, CHANNEL_MESSAGE_VIBRATE, false, true);
            createMessageChannel(manager, CHANNEL_MESSAGE_SILENT, false, false);
        }
        return manager;
    }

    /**
     * Called only from the O branch of getManager.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private static void createMessageChannel(NotificationManager manager, String id, boolean sound, boolean vibrate) {
        if (manager.getNotificationChannel(id) == null) {
            NotificationChannel channel = new NotificationChannel(id,
                    ResourceManager.getInstance().getString(R.string.msg_notify), NotificationManager.IMPORTANCE_HIGH);
            // A new channel plays the default sound unless the sound is cleared, so a channel
            // without sound has to clear it here.
            if (!sound) {
                channel.setSound(null, null);
            }
            channel.enableVibration(vibrate);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * FLAG_UPDATE_CURRENT lets a matching existing PendingIntent take the new intent's extras.
     * FLAG_IMMUTABLE exists from API 23, and Android 12 and later reject PendingIntents that set
     * neither mutability flag.
     */
    private static int pendingFlags() {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }

    /**
     * Setting the package limits the broadcast to receivers in this app. Each player button passes
     * its own request code.
     */
    private static PendingIntent musicAction(Context context, String action, int requestCode) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, requestCode, intent, pendingFlags());
    }

    /**
     * Shows the player notification: title is the song, text the singer's nick. playStateIcon is
     * the pause/resume button's icon; the others are next and close. Tapping it opens the work.
     */
    public static void showMusicNotification(Bitmap cover, String nick, String songName, int playStateIcon) {
        Context context = HSingApplication.getInstance();
        NotificationManager manager = getManager();
        if (manager == null) {
            return;
        }
        // The notification is ongoing, and cannot be swiped away, only while the pause icon is
        // shown. setOnlyAlertOnce keeps each later update to the same id silent.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_MUSIC)
                .setSmallIcon(R.drawable.small_logo)
                .setContentTitle(songName)
                .setContentText(nick)
                .setOngoing(playStateIcon == R.drawable.frd_pause)
                .setOnlyAlertOnce(true)
                .setContentIntent(musicAction(context, MediaService.MusicReceiver.ACTION_START_ACTIVITY, 1))
                .addAction(playStateIcon, "", musicAction(context, MediaService.MusicReceiver.ACTION_PAUSE_OR_RESUME, 2))
                .addAction(R.drawable.frd_re_play_new, "", musicAction(context, MediaService.MusicReceiver.ACTION_NEXT, 3))
                .addAction(R.drawable.kroom_cancel, "", musicAction(context, MediaService.MusicReceiver.ACTION_STOP, 4));
        // A recycled bitmap cannot be drawn, so in that case the notification is shown without a
        // large icon.
        if (cover != null && !cover.isRecycled()) {
            builder.setLargeIcon(cover);
        }
        manager.notify(MUSIC_NOTIFY_ID, builder.build());
    }

    /**
     * The extra JSON is URL-encoded as the last path segment. For example, {"a":1} becomes
     * %7B%22a%22%3A1%7D. A null extra, or a failed encoding, leaves the segment empty, so the URI
     * ends in "/". The request code is the notification id.
     */
    private static PendingIntent notifyIntent(Context context, String extra, int requestCode) {
        Intent intent = new Intent(context, NotifyActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        String encoded = "";
        if (extra != null) {
            try {
                encoded = URLEncoder.encode(extra, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        intent.setData(Uri.parse(context.getPackageName() + "://"
                + ResourceManager.getInstance().getString(R.string.notify_url_suffix) + "/" + encoded));
        // The context is the application rather than an activity, and starting an activity from
        // such a context needs NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, requestCode, intent, pendingFlags());
    }

    /**
     * Sets both the builder defaults, used before O, and the channel, used from O. When alertNext
     * is false the silent channel is used. Otherwise: sound and vibration keep the builder's
     * CHANNEL_MESSAGE, sound alone uses CHANNEL_MESSAGE_SOUND, vibration alone uses
     * CHANNEL_MESSAGE_VIBRATE, and neither uses CHANNEL_MESSAGE_SILENT. Lights stay on whenever an
     * alert is allowed.
     */
    private static void applyAlert(NotificationCompat.Builder builder) {
        if (!alertNext) {
            // Clearing the defaults, the sound and the vibration pattern silences the notification
            // before O; the channel does the same from O.
            builder.setDefaults(0).setSound(null).setVibrate(null);
            builder.setChannelId(CHANNEL_MESSAGE_SILENT);
            return;
        }
        int defaults = NotificationCompat.DEFAULT_LIGHTS;
        if (AppPreferences.getInstance().isRemindSound()) {
            defaults |= NotificationCompat.DEFAULT_SOUND;
        }
        if (AppPreferences.getInstance().isRemindVibrate()) {
            defaults |= NotificationCompat.DEFAULT_VIBRATE;
        }
        builder.setDefaults(defaults);
        if ((defaults & NotificationCompat.DEFAULT_SOUND) == 0) {
            builder.setChannelId((defaults & NotificationCompat.DEFAULT_VIBRATE) == 0
                    ? CHANNEL_MESSAGE_SILENT : CHANNEL_MESSAGE_VIBRATE);
        } else if ((defaults & NotificationCompat.DEFAULT_VIBRATE) == 0) {
            builder.setChannelId(CHANNEL_MESSAGE_SOUND);
        }
    }

    /**
     * Shows a received chat message. A private message opens the chat with its sender.
     */
    public static void showNewMessage(IMMessage message, int notifyId) {
        // A null message shows nothing.
        if (message == null) {
            return;
        }
        Context context = HSingApplication.getInstance();
        NotificationManager manager = getManager();
        if (manager == null) {
            return;
        }
        // Group messages keep this empty, so their URI carries no target JSON.
        String extra = "";
        if (!message.isGroupChat()) {
            try {
                JSONObject property = new JSONObject();
                // For uid 42 and no speaker name, extra becomes
                // {"controller":"com.quavovo.hsing.activity.PrivateChatActivity","property":{"opposite_uid":"42"}}.
                // The uid is stored as a string.
                property.put("opposite_uid", String.valueOf(message.oppositeId));
                if (message.speakerName != null) {
                    property.put("opposite_nick", message.speakerName);
                }
                JSONObject json = new JSONObject();
                json.put("controller", PrivateChatActivity.class.getName());
                json.put("property", property);
                extra = json.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A null or empty speaker name falls back to the app name.
        String title = TextUtils.isEmpty(message.speakerName)
                ? ResourceManager.getInstance().getString(R.string.app_name) : message.speakerName;
        String text = message.displayBody();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_MESSAGE)
                .setSmallIcon(R.drawable.small_logo)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(text)
                .setAutoCancel(true)
                .setContentIntent(notifyIntent(context, extra, notifyId));
        // Runs after the builder is made because it may replace the CHANNEL_MESSAGE given to the
        // constructor.
        applyAlert(builder);
        // The caller chooses the id, so a later message with the same id replaces this one.
        manager.notify(notifyId, builder.build());
    }

    /**
     * Shows a push. extra is the {"controller", "property"} JSON to open; an image URL, when
     * given, is loaded as the large icon. Each push gets its own notification id.
     */
    public static void showPushNotification(String imageUrl, String title, String message, String ticker,
                                            String extra, int uid, String pushId, String sound, String group) {
        Context context = HSingApplication.getInstance();
        NotificationManager manager = getManager();
        if (manager == null) {
            return;
        }
        // The first push gets 2000 and the hundredth gets 2099. The 101st gets 2000 again and
        // replaces that notification if it is still shown, so at most 100 pushes are shown at
        // once.
        int notifyId = PUSH_NOTIFY_ID_BASE + (pushCount++ % 100);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_MESSAGE)
                .setSmallIcon(R.drawable.small_logo)
                .setContentTitle(TextUtils.isEmpty(title) ? ResourceManager.getInstance().getString(R.string.app_name) : title)
                .setContentText(message)
                .setTicker(ticker)
                .setAutoCancel(true)
                .setContentIntent(notifyIntent(context, extra, notifyId));
        // The system bundles notifications that share a group key.
        if (!TextUtils.isEmpty(group)) {
            builder.setGroup(group);
        }
        if (!TextUtils.isEmpty(imageUrl)) {
            try {
                // loadImageSync blocks the calling thread until the image is loaded. A null result
                // or an exception only leaves out the large icon.
                Bitmap image = ImageLoader.getInstance().loadImageSync(imageUrl);
                if (image != null) {
                    builder.setLargeIcon(image);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        applyAlert(builder);
        manager.notify(notifyId, builder.build());
    }

    /**
     * The value holds until the next call, or until a cancel of the chat id or of all
     * notifications sets it back to true.
     */
    public static void updateStateOnChange(boolean alert) {
        alertNext = alert;
    }

    public static void cancelNotification(int notifyId) {
        NotificationManager manager = getManager();
        if (manager != null) {
            manager.cancel(notifyId);
        }
        // Only the chat id resets the flag; cancelling a push or the player leaves it as it is.
        if (notifyId == CHAT_NOTIFY_ID) {
            alertNext = true;
        }
    }

    /**
     * Also removes the player notification.
     */
    public static void cancelAllNotifications() {
        NotificationManager manager = getManager();
        if (manager != null) {
            manager.cancelAll();
        }
        alertNext = true;
    }
}
