package com.quavovo.hsing.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.cwj.hsing.R;
import com.quavovo.hsing.model.MsgItem;
import com.quavovo.hsing.room.KRoomDialogManager;

/**
 * Keeps a room's message list on screen: the list view, its adapter over msgList and the
 * new-message view that counts messages that came while the user was reading further up.
 * Subclasses make the adapter and the scroll listener in initAdapters.
 */
public abstract class RoomMsgController implements View.OnClickListener {
    protected BoundedList<MsgItem> msgList;
    protected ListView listView;
    protected View newMsgView;
    protected BaseAdapter adapter;
    protected AbsListView.OnScrollListener scrollListener;
    protected boolean hasUnread;
    protected int unreadCount;

    public RoomMsgController(KRoomDialogManager manager, BoundedList<MsgItem> msgList) {
        this.msgList = msgList;
    }

    /**
     * Takes the list view and the new-message view (R.id.new_msg_tv) from the container.
     */
    public void init(ViewGroup listViewContainer) {
        listView = findListView(listViewContainer);
        newMsgView = listViewContainer.findViewById(R.id.new_msg_tv);
        if (newMsgView != null) {
            newMsgView.setOnClickListener(this);
        }
        initAdapters(listViewContainer);
    }

    private static ListView findListView(ViewGroup group) {
        if (group instanceof ListView) {
            return (ListView) group;
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                ListView found = findListView((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected abstract void initAdapters(ViewGroup listViewContainer);

    public abstract void selectLast();

    public abstract void onAtBottom(boolean atBottom);

    /**
     * Call after msgList has changed. At the bottom the list follows the newest message; further
     * up the new message is counted and the new-message view is shown.
     */
    public void onMsgListChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (hasUnread) {
            unreadCount++;
            if (newMsgView != null) {
                newMsgView.setVisibility(View.VISIBLE);
            }
        } else {
            selectLast();
        }
    }

    public void scrollToLatest() {
        hasUnread = false;
        unreadCount = 0;
        if (newMsgView != null) {
            newMsgView.setVisibility(View.GONE);
        }
        selectLast();
        onAtBottom(true);
    }
}
