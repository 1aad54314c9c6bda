package com.quavovo.hsing.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.KRoomMsgAdapter2;
import com.quavovo.hsing.model.MsgItem;
import com.quavovo.hsing.room.KRoomDialogManager;

/**
 * Message list for the room. Unread state follows the scroll position.
 */
public class MsgListView extends RoomMsgController {
    public MsgListView(KRoomDialogManager manager, BoundedList<MsgItem> msgList) {
        super(manager, msgList);
    }

    @Override
    protected void initAdapters(ViewGroup listViewContainer) {
        scrollListener = new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {

            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // The last item is visible when first + visible == total, for example 10 + 5 ==
                // 15. That clears the unread count and hides the new-message view; any other
                // position marks unread.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    hasUnread = false;
                    unreadCount = 0;
                    newMsgView.setVisibility(View.GONE);
                } else {
                    hasUnread = true;
                }
            }
        };

        adapter = new KRoomMsgAdapter2(HSingApplication.getInstance(), msgList);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(scrollListener);
    }

    @Override
    public void selectLast() {
        if (listView != null) {
            listView.setSelection(msgList.size());
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.new_msg_tv) {
            scrollToLatest();
        }
    }

    @Override
    public void onAtBottom(boolean atBottom) {
        // Hides the new-message view when not at the bottom; at the bottom it is left as is.
        if (!atBottom && newMsgView != null) {
            newMsgView.setVisibility(View.GONE);
        }
    }
}
