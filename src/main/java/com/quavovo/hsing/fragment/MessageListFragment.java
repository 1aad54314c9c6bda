/*
 * Shows the list of chat sessions in one of two modes chosen by the "mSessionType" argument: mode
 * 0 adds a header row with comment, praise, gift and recent-audience counters, and mode 1 shows
 * the list alone. Sessions arrive by callback from the SessionDispatcher singleton, which is asked
 * to reload in onResume and whenever a session or message changes. Each loaded batch is split so
 * that types 101, 102 and 103 feed the header counters and all other items replace the adapter's
 * list in place. Views must be found in initViews before setupListAndHeader registers the
 * listeners, and onDestroy unregisters them. While the notification permission stays off, becoming
 * visible can prompt the user to open the system notification settings.
 */
package com.quavovo.hsing.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.app.NotificationManagerCompat;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.BaseWebViewActivity;
import com.quavovo.hsing.activity.ListenersActivity;
import com.quavovo.hsing.activity.PrivateChatActivity;
import com.quavovo.hsing.activity.SessionClanActivity;
import com.quavovo.hsing.database.SessionStore;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.model.ListenerItem;
import com.quavovo.hsing.model.MessageItem;
import com.quavovo.hsing.model.SessionItem;
import com.quavovo.hsing.ui.session.SessionCommentActivity;
import com.quavovo.hsing.ui.session.SessionDispatcher;
import com.quavovo.hsing.ui.session.SessionFansActivity;
import com.quavovo.hsing.ui.session.SessionGiftActivity;
import com.quavovo.hsing.ui.session.SessionHiActivity;
import com.quavovo.hsing.ui.session.SessionListAdapter;
import com.quavovo.hsing.ui.session.SessionNoticeActivity;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.ListenHistoryManager;
import com.quavovo.hsing.utils.NotificationHelper;
import com.quavovo.hsing.utils.PopupDialogManager;
import com.quavovo.hsing.utils.AppPrefs;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.SessionItemComparator;
import com.quavovo.hsing.views.BottomTab;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.MsgNoticeTextView;
import com.quavovo.hsing.views.NoDataView2;

import java.util.ArrayList;
import java.util.Collections;

public class MessageListFragment extends LazyFragment implements
        SessionDispatcher.SessionListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, View.OnClickListener, ListenHistoryManager.ListenHistoryListener {

    /**
     * 0 means the header layout with counters, and 1 means the plain list; onResume, onPause, the
     * click handlers and both load callbacks branch on it.
     */
    private int sessionType = 0;
    /**
     * The same instance is handed to the adapter, so loads clear and refill it rather than
     * replacing the reference.
     */
    private ArrayList<SessionItem> sessionItems;
    private SessionListAdapter adapter;
    private ListView listView;

    private SessionDispatcher sessionManager;
    /**
     * Created on the first long press and reused; only its positive action is rebound for each
     * press.
     */
    private ConfirmDialog reminderDialog;
    private SessionItemComparator comparator;
    private NoDataView2 emptyView;
    /**
     * Taken from the host activity's intent in setupListAndHeader; onPause writes an unread total
     * to this session in mode 1.
     */
    private int sessionId;

    /**
     * The header and its four counters exist only in mode 0, so in mode 1 these stay null and code
     * that uses them checks for null first.
     */
    private View headerView;
    private MsgNoticeTextView commentText;
    private MsgNoticeTextView giftText;
    private MsgNoticeTextView praiseText;
    private MsgNoticeTextView audienceText;

    public MessageListFragment() {
        comparator = new SessionItemComparator();
        sessionType = 0;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        // getInt gives 0 when the key is absent, which selects the header layout.
        sessionType = args.getInt("mSessionType");
    }

    @Override
    protected void onVisibleChanged(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            // The guide returns at once in mode 1, because audienceText is only created with the
            // header.
            showAudienceGuide();
            //检查通知提醒
            showNotificationReminder();
        }
    }

    private void showNotificationReminder() {
        NotificationManagerCompat manager = NotificationManagerCompat.from(HSingApplication.getInstance());
        boolean isEnabled = manager.areNotificationsEnabled();
        AppPrefs preferenceStore = AppPrefs.getInstance();
        long lastTime = preferenceStore.getLong("key_not_open_notifactions", 0);
        // The stored time works as a weekly clock. The first check with notifications off only
        // records the time, so no dialog appears on that pass. If the time was stored at T, the
        // dialog appears on the first visible check after T + 604,800,000 ms (7 days) and the
        // clock restarts. Turning notifications on resets the clock to 0.
        if (!isEnabled && (lastTime != 0 && System.currentTimeMillis() - lastTime > 7 * 24 * 3600 * 1000)) {
            // 提醒用户设置打开
            preferenceStore.putLong2("key_not_open_notifactions", System.currentTimeMillis());

            final ConfirmDialog dialog = new ConfirmDialog(getContext());
            dialog.setTitle(HSingApplication.getResString(R.string.open_notifactions_setting_title));
            dialog.setMessage(HSingApplication.getResString(R.string.open_notifcations_setting_tip));
            dialog.setNegativeButton(HSingApplication.getResString(R.string.skip2), new ItemSelectListener() {

                @Override
                public void onItemSelected(DialogHandle dialog, int position) {
                    dialog.dismiss();
                }
            });
            dialog.setPositiveButton(HSingApplication.getResString(R.string.to_open), new ItemSelectListener() {

                @Override
                public void onItemSelected(DialogHandle dialog, int position) {
                    openNotificationSettings();
                }
            });
            dialog.show();
        } else if (!isEnabled && lastTime == 0) {
            // 记录启动时间，提醒更新周期使用
            preferenceStore.putLong2("key_not_open_notifactions", System.currentTimeMillis());
        } else if (isEnabled) {
            // 用户设置打开时，重置
            preferenceStore.putLong2("key_not_open_notifactions", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_msg_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initViews must run first, because setupListAndHeader attaches the header and adapter to
        // the listView it finds.
        initViews();
        setupListAndHeader();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (reminderDialog != null) {
            reminderDialog.dismiss();
            reminderDialog = null;
        }

        // Both are app-wide singletons, so without this they would keep calling back into a
        // destroyed fragment.
        ListenHistoryManager.getInstance().removeListener(this);
        sessionManager.removeListener(this);
        sessionManager = null;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // If LazyFragment has no custom view for this id, the menu stays unchanged.
        View item = getCustomMenuItem(R.id.menu_friends);
        if (item != null)
            item.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the framework never calls onPrepareOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (sessionType == 0) {
            // Mode 0 answers through onSessionsRefreshed and mode 1 through onSessionListLoaded;
            // each callback ignores data meant for the other mode.
            sessionManager.loadSessions();
            sessionManager.checkNotices();
        } else {
            sessionManager.loadSessionList();
        }

        // The argument 1 matches the songId filter in onNewListenNum, which is the only place that
        // updates the recent-audience counter.
        ListenHistoryManager.getInstance().requestNewListenNum(1);

        NotificationHelper.cancelNotification(NotificationHelper.CHAT_NOTIFY_ID);
    }

    @Override
    public void onPause() {
        super.onPause();
        // 手动按照入口点会话改动
        if (sessionType == 1) {
            int unread = SessionStore.getInstance(getActivity().getApplicationContext()).getHiUnreadTotal();
            SessionStore.getInstance(getActivity().getApplicationContext()).updateUnreadCount(sessionId, unread);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // 是否作为主tab显示，减去header view
        if (sessionType != 1) {
            if (position == 0 || position == 1)
                return;
        }

        // For example, in mode 0 a tap at position 2 minus 2 headers gives item 0; in mode 1 there
        // are no headers, so position and index match.
        SessionItem item = sessionItems.get(position - listView.getHeaderViewsCount());
        Intent intent = null;
        // Types 94, 95, 96, 97 and 99 open their own screens, and any other type opens a private
        // chat with the session's uid.
        switch (item.mType) {
            case 94:
                intent = new Intent(getActivity(), SessionClanActivity.class);
                break;
            case 96:
                intent = new Intent(getActivity(), SessionNoticeActivity.class);
                intent.putExtra("extra_activity", 10);
                break;
            case 97:
                intent = new Intent(getActivity(), SessionFansActivity.class);
                break;
            case 99:
                intent = new Intent(getActivity(), SessionHiActivity.class);
                break;
            case 95:
                intent = new Intent(getActivity(), BaseWebViewActivity.class);
                intent.putExtra("base_webview_url", ApiConfig.announceUrl);
                // This type's unread count is cleared as soon as it is opened, because the web
                // page gives no read receipt back to the store.
                SessionStore.getInstance(getActivity().getApplicationContext()).updateUnreadCount(item.mId, 0);
                break;
            default:
                intent = new Intent(getActivity(), PrivateChatActivity.class);
                intent.putExtra("opposite_uid", item.mUid);
        }
        // This is added after the switch, so every target receives the session id, including the
        // private chat.
        intent.putExtra("extra_session_id", item.mId);
        ActivityNavigator.startActivitySafely(getActivity(), intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {
        // This guards both ends: a press on a header row gives a negative index, and a press
        // beyond the list, such as a footer, gives an index past the end.
        if (position - ((ListView) parent).getHeaderViewsCount() < 0 ||
                sessionItems.size() <= position - ((ListView) parent).getHeaderViewsCount())
            return true;

        final SessionItem item =
                sessionItems.get(position - ((ListView) parent).getHeaderViewsCount());
        // Returning true still consumes the press, so these types get neither the delete dialog
        // nor a click.
        if (item.mType == 101 || item.mType == 102 || item.mType == 103)
            return true;

        if (reminderDialog == null) {
            reminderDialog = new ConfirmDialog(getActivity());
            reminderDialog.setContentGravity(Gravity.CENTER);
            reminderDialog.setTitle(ResourceManager.getInstance().getString(R.string.tip_hsing));
            reminderDialog.setMessage(ResourceManager.getInstance().getString(R.string.confirm_delete_this_msg));
            reminderDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.no), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int position) {
                    dialog.cancel();
                }
            });
        }
        // This is rebound on each press because the listener captures the item that was pressed;
        // the dialog is shared, so keeping the old listener would act on a stale session.
        reminderDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.yes), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle dialog, int position) {
                dialog.cancel();
                // The dialog only sends the change to the dispatcher; the list refreshes later
                // through onSessionRemoved.
                sessionManager.postSessionChange(sessionType, item);
            }
        });
        reminderDialog.show();

        // Returning true marks the long press as handled, so ListView does not also fire
        // onItemClick for the same touch.
        return true;
    }

    private void setupListAndHeader() {
        sessionId = getActivity().getIntent().getIntExtra("extra_session_id", 0);
        sessionItems = new ArrayList<SessionItem>();
        if (sessionType != 1) {
            headerView = LayoutInflater.from(getContext()).inflate(R.layout.head_message_item, listView, false);
            commentText = (MsgNoticeTextView)headerView.findViewById(R.id.tv_msg_comment);
            commentText.setText(ResourceManager.getInstance().getString(R.string.comment));
            commentText.setOnClickListener(this);
            praiseText = (MsgNoticeTextView)headerView.findViewById(R.id.tv_msg_praise);
            praiseText.setText(ResourceManager.getInstance().getString(R.string.praise));
            praiseText.setOnClickListener(this);
            giftText = (MsgNoticeTextView)headerView.findViewById(R.id.tv_msg_gift);
            giftText.setText(ResourceManager.getInstance().getString(R.string.gift));
            giftText.setOnClickListener(this);
            audienceText = (MsgNoticeTextView)headerView.findViewById(R.id.tv_msg_recent_audience);
            audienceText.setText(ResourceManager.getInstance().getString(R.string.recent_audience));
            audienceText.setOnClickListener(this);

            // Headers are added before setAdapter, which older ListView versions require.
            listView.addHeaderView(headerView);
            //添加header分隔线view
            View headerDivideView= LayoutInflater.from(getContext()).inflate(
                    R.layout.include_divide_block, listView, false);
            listView.addHeaderView(headerDivideView);
        }

        adapter = new SessionListAdapter(getActivity(), sessionItems);
        listView.setAdapter(adapter);

        sessionManager = SessionDispatcher.getInstance(getActivity().getApplicationContext());
        // Registering only now means no load callback can arrive before sessionItems and adapter
        // exist.
        sessionManager.addListener(this);

        ListenHistoryManager.getInstance().addListener(this);
    }

    private void initViews() {
        emptyView = (NoDataView2) getView().findViewById(R.id.empty);
        emptyView.setNoDataText(ResourceManager.getInstance().getString(R.string.no_msg2));
        emptyView.setImageVisible(true);

        listView = (ListView)getView().findViewById(R.id.listview);
        listView.setDivider(null);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_msg_comment:
                // The tag holds the session id and is set only when a load delivers a matching
                // item, so taps before the first load do nothing.
                if (commentText.getTag() == null) return;
                Intent intent = new Intent(getActivity(), SessionCommentActivity.class);
                // The tag was stored as an Integer from mId, so this cast unboxes it.
                intent.putExtra("extra_session_id", (int)commentText.getTag());
                ActivityNavigator.startActivitySafely(getActivity(), intent);
                break;

            case R.id.tv_msg_praise:
                if (praiseText.getTag() == null) return;
                Intent likeIntent = new Intent(getActivity(), SessionNoticeActivity.class);
                likeIntent.putExtra("extra_session_id", (int)praiseText.getTag());
                likeIntent.putExtra("extra_activity", 0);
                ActivityNavigator.startActivitySafely(getActivity(), likeIntent);
                break;

            case R.id.tv_msg_gift:
                if (giftText.getTag() == null) return;
                Intent giftIntent = new Intent(getActivity(), SessionGiftActivity.class);
                giftIntent.putExtra("extra_session_id", (int)giftText.getTag());
                ActivityNavigator.startActivitySafely(getActivity(), giftIntent);
                break;

            case R.id.tv_msg_recent_audience:
                Intent audienceIntent = new Intent(getActivity(), ListenersActivity.class);
                audienceIntent.putExtra("from_activity", 1);
                ActivityNavigator.startActivitySafely(getActivity(), audienceIntent);
                break;

            default:
                // Any other view routed here just triggers a reload of the sessions.
                sessionManager.loadSessions();

                break;
        }
    }

    @Override
    public void onSessionListLoaded(ArrayList<SessionItem> items) {
        // This path serves mode 1 only; mode 0 data comes through onSessionsRefreshed.
        if (items == null || sessionType != 1) return;

        ArrayList<SessionItem> listItem = new ArrayList<SessionItem>();
        for (SessionItem it : items) {
            if (it.mType == 103 ||
                    it.mType == 101 ||
                    it.mType == 102) {
                // In mode 1 the counter views are null, so header-type items are skipped and also
                // never reach the list.
                if (commentText == null) continue;
                switch (it.mType) {
                    case 101:
                        commentText.setNoticeNumber(it.mUnReadCount);
                        commentText.setTag(it.mId);
                        break;
                    case 103:
                        praiseText.setNoticeNumber(it.mUnReadCount);
                        praiseText.setTag(it.mId);
                        break;
                    case 102:
                        giftText.setNoticeNumber(it.mUnReadCount);
                        giftText.setTag(it.mId);
                        break;

                    default:
                        break;
                }
            } else {
                listItem.add(it);
            }
        }
        // Unlike onSessionsRefreshed, this path keeps the order the dispatcher delivered and does
        // not sort.
        sessionItems.clear();
        sessionItems.addAll(listItem);
        adapter.notifyDataSetChanged();

        requestUserStatus();
    }

    private void requestUserStatus() {
        ArrayList<Integer> uids = new ArrayList<Integer>();
        // The uids come from the filtered list, so header-type sessions are excluded from what is
        // passed on.
        for (SessionItem item : sessionItems) {
            uids.add(item.mUid);
        }
        // The list of uids from the displayed sessions is passed straight to the dispatcher's
        // deleteMessages.
        sessionManager.deleteMessages(uids);
    }

    @Override
    public void onSessionsRefreshed(ArrayList<SessionItem> items) {
        if (items == null || sessionType != 0) return;

        // The Messages tab of the main screen (MainActivity's fifth page) shows a dot while any
        // session has unread messages.
        int unread = 0;
        // The sum covers every item, header types 101 to 103 included, so the badge can show even
        // when the list below is empty.
        for (SessionItem it : items) {
            unread += it.mUnReadCount;
        }
        View tab = getActivity() == null ? null : getActivity().findViewById(R.id.main_bottom_tab);
        if (tab instanceof BottomTab) {
            ((BottomTab) tab).setBadgeVisible(unread > 0, 5);
        }

        ArrayList<SessionItem> listItem = new ArrayList<SessionItem>();
        for (SessionItem it : items) {
            if (it.mType == 103 ||
                    it.mType == 101 ||
                    it.mType == 102) {
                // No null check is needed here, because in mode 0 setupListAndHeader has always
                // created the counters.
                switch (it.mType) {
                    case 101:
                        commentText.setNoticeNumber(it.mUnReadCount);
                        commentText.setTag(it.mId);
                        break;
                    case 103:
                        praiseText.setNoticeNumber(it.mUnReadCount);
                        praiseText.setTag(it.mId);
                        break;
                    case 102:
                        giftText.setNoticeNumber(it.mUnReadCount);
                        giftText.setTag(it.mId);
                        break;

                    default:
                        break;
                }
            } else {
                listItem.add(it);
            }
        }
        // Only this mode-0 path orders the visible sessions, using SessionItemComparator.
        Collections.sort(listItem, comparator);
        sessionItems.clear();
        sessionItems.addAll(listItem);
        adapter.notifyDataSetChanged();

        requestUserStatus();
    }

    @Override
    public void onSessionUpdated(SessionItem item) {
        // This reloads for mode 0 regardless of sessionType.
        sessionManager.loadSessions();
    }

    @Override
    public void onSessionRemoved(SessionItem item) {
        if (sessionType == 0) {
            sessionManager.loadSessions();
        } else {
            sessionManager.loadSessionList();
        }
    }

    @Override
    public void onMessagesDeleted() {
        // The callback can come after the fragment has left its activity; touching views then
        // would be wasted or would fail.
        if (getActivity() == null || getActivity().isFinishing() || isDetached()) return;

        if (adapter != null)
            adapter.notifyDataSetChanged();
        // The empty placeholder is toggled only here, not in the load callbacks.
        if (sessionItems.isEmpty()) {
            emptyView.showNoData();
        } else {
            emptyView.hide();
        }
    }

    private void showAudienceGuide() {
        if (audienceText == null) return;

        int[] location = new int[2];
        // The popup is anchored below the counter: y is its top on screen plus its height, and x
        // is offset by a third of its width from the end edge.
        audienceText.getLocationOnScreen(location);
        // The preference defaults to true and is set to false right after showing, so the guide
        // appears at most once per stored preference.
        if (AppPrefs.getInstance().getBoolean(
                "is_show_guide_audience_move", true)) {
            PopupDialogManager.getInstance().showDialog(getActivity(),
                    Gravity.END|Gravity.TOP, audienceText.getMeasuredWidth()/3,
                    location[1] + audienceText.getMeasuredHeight(), 5,
                    ResourceManager.getInstance().getString(R.string.audience_move_tips));
            AppPrefs.getInstance().putBoolean2("is_show_guide_audience_move", false);
        }
    }

    /**
     * The listen-history callbacks below, apart from onNewListenNum, are not needed here and are
     * left empty.
     */
    @Override
    public void onBuyMusicResult(boolean flag, boolean signature, int musicId, int buyToSing) {

    }

    @Override
    public void onCheckPermissionResult(boolean flag, boolean isFree, int musicId, int buyToSing) {

    }

    @Override
    public void onMyListenHistory(int errCode, int total, boolean hasUpdate, long hasNewNum, ArrayList<ListenerItem> items) {

    }

    @Override
    public void onSongListenHistory(int errCode, int page, int total, boolean hasUpdate, long hasNewNum, ArrayList<ListenerItem> items) {

    }

    @Override
    public void onCachedListenHistory(boolean isMySong, int errCode, int num, ArrayList<ListenerItem> items) {

    }

    @Override
    public void onNewListenNum(boolean success, int num, int songId) {
        if (getActivity() == null || getActivity().isFinishing()) return;

        // Only answers to the request made with 1 in onResume are applied; other songIds belong to
        // other listeners.
        if (success && 1 == songId) {
            if (audienceText != null) {
                // Negative counts are clamped, so for example num = -3 shows as 0, the same as no
                // notice.
                if (num <= 0) {
                    audienceText.setNoticeNumber(0);
                } else {
                    audienceText.setNoticeNumber(num);
                }
            }
        }
    }

    /**
     * These per-type loads are for the detail screens; this list only reacts to session-level
     * changes.
     */
    @Override
    public void onType96Loaded(ArrayList<MessageItem> mItems) {

    }

    @Override
    public void onType97Loaded(ArrayList<MessageItem> mItems) {

    }

    @Override
    public void onType101Loaded(ArrayList<MessageItem> mItems) {

    }

    @Override
    public void onType102Loaded(ArrayList<MessageItem> mItems) {

    }

    @Override
    public void onType103Loaded(ArrayList<MessageItem> mItems) {

    }

    @Override
    public void onMessageSaved(MessageItem item) {

    }

    @Override
    public void onMessageDeleted(MessageItem item) {

    }

    @Override
    public void onMessageUpdated(MessageItem item) {
        // These three message events reload sessions the mode-0 way, whatever sessionType is.
        sessionManager.loadSessions();
    }

    @Override
    public void onMessageSynced(MessageItem item) {
        sessionManager.loadSessions();
    }

    @Override
    public void onMessageInserted(MessageItem item) {
        sessionManager.loadSessions();
    }

    //打开应用设置
    private void openNotificationSettings(){
        String packageName = getContext().getApplicationContext().getPackageName();
        int uid = getContext().getApplicationInfo().uid;

        try {
            Intent intent = new Intent().setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            // Up to API 25 the settings screen reads the undocumented "app_package" and "app_uid"
            // extras; from API 26 it uses the public Settings extras.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                intent.putExtra("app_package", packageName);
                intent.putExtra("app_uid", uid);
            } else {
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, uid);
            }
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // If the notification screen cannot be opened, this falls back to the app's general
            // details page, addressed by a package: URI.
            startActivity(new Intent().setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.fromParts("package", packageName, null)));
        }
    }
}
