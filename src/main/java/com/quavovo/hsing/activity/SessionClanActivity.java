/*
 * Shows the clan notices for one session and lets the user answer, open or delete them. onCreate
 * resets the session's unread count, subscribes to event code 6822 and to ClanMsgManager, builds
 * the list, then asks the manager for messages, which come back through onClanMessagesLoaded and
 * are appended to the list the adapter shows. Agree and reject buttons call acceptInFamily; the
 * answer returns as event 6822, is written onto the matching message, shown and saved through
 * ClanMsgDbHelper. Long-press deletes a message after confirmation, and onDestroy undoes both
 * subscriptions.
 */
package com.quavovo.hsing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cwj.hsing.R;
import com.quavovo.hsing.database.ClanMsgDbHelper;
import com.quavovo.hsing.database.SessionStore;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.model.ClanMsgItem;
import com.quavovo.hsing.ui.session.ClanMsgAdapter;
import com.quavovo.hsing.utils.ClanMsgManager;
import com.quavovo.hsing.utils.FamilyApi;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;

public class SessionClanActivity extends BasicActivity implements AdapterView.OnItemLongClickListener, ItemClickListener, ClanMsgManager.ClanMsgListener, EventBus.EventSubscriber {

    private ListView listView;
    /**
     * The same list instance is handed to the adapter, so every add or remove here must be
     * followed by notifyDataSetChanged; it is cleared and set to null in onDestroy.
     */
    private ArrayList<ClanMsgItem> messages;
    private ClanMsgAdapter adapter;
    private NoDataView2 emptyView;
    /**
     * Taken from the "extra_session_id" intent extra, 0 when absent.
     */
    private int sessionId;
    /**
     * Built on the first long press and reused afterwards.
     */
    private ConfirmDialog confirmDialog;

    /**
     * Must run before requestClanMessages, because the load callback appends to messages and
     * toggles emptyView.
     */
    private void initListView() {
        messages = new ArrayList<ClanMsgItem>();
        listView = (ListView) findViewById(R.id.ptr_recyclerview);
        adapter = new ClanMsgAdapter(this, messages, this);
        listView.setDivider(null);
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(this);
        emptyView = (NoDataView2) findViewById(R.id.empty);
        emptyView.setNoDataText(ResourceManager.getInstance().getString(R.string.no_notice));
    }

    private void requestClanMessages() {
        // Results arrive asynchronously through onClanMessagesLoaded, which receives them only
        // because onCreate registered this activity as a listener first.
        ClanMsgManager.getInstance().loadClanMessages(0);
    }

    @Override
    public void onClanMessagesLoaded(ArrayList<ClanMsgItem> clanMsgs) {
        // A null or empty batch adds nothing, and the empty view is shown only when the
        // accumulated list is still empty, so an empty later batch does not hide earlier messages.
        if (clanMsgs != null && !clanMsgs.isEmpty()) {
            emptyView.setVisibility(View.INVISIBLE);
            messages.addAll(clanMsgs);
            adapter.notifyDataSetChanged();
        }
        if (messages.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.session_clan);
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.clan_notice, backListener);
        EventBus.getInstance().register(this, new int[]{6822});
        // Registered before requestClanMessages so the load result is not missed.
        ClanMsgManager.getInstance().addListener(this);
        sessionId = getIntent().getIntExtra("extra_session_id", 0);
        // Opening the screen marks the session as read by setting its unread count to 0.
        SessionStore.getInstance(getApplicationContext()).updateUnreadCount(sessionId, 0);
        initListView();
        requestClanMessages();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(this);
        ClanMsgManager.getInstance().removeListener(this);
        // Clears the list the adapter also holds, then drops the reference.
        if (messages != null) {
            messages.clear();
            messages = null;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        // The title, message and negative button are set only once; the positive button is set
        // again on every long press so its listener captures the current position.
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog(SessionClanActivity.this);
            confirmDialog.setGravity(Gravity.CENTER);
            confirmDialog.setTitle(ResourceManager.getInstance().getString(R.string.tip_hsing));
            confirmDialog.setMessage(ResourceManager.getInstance().getString(R.string.delete_sure));
            confirmDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.no), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle which, int position) {
                    which.cancel();
                }
            });
        }
        confirmDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.yes), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle which, int position2) {
                // The item is removed from the shown list first, so the list and the manager both
                // lose it.
                ClanMsgItem item = messages.remove(position);
                if (item != null) {
                    // The removed item, not the position, is handed to deleteClanMessage.
                    ClanMsgManager.getInstance().deleteClanMessage(item);
                    adapter.notifyDataSetChanged();
                    if (messages.isEmpty()) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
                which.cancel();
            }
        });
        confirmDialog.show();
        // Returning true consumes the long press.
        return true;
    }


    @Override
    public void onItemClick(int action, int position) {
        // action is the id of the view tapped inside the row, and position indexes into messages.
        switch (action) {
            case R.id.msg_list_item_answer_agree_btn: {
                ClanMsgItem item = messages.get(position);
                FamilyApi.getInstance().acceptInFamily(item.mId, item.mClanId, item.mUid, true);
                break;
            }
            case R.id.msg_list_item_answer_reject_btn: {
                ClanMsgItem item = messages.get(position);
                FamilyApi.getInstance().acceptInFamily(item.mId, item.mClanId, item.mUid, false);
                break;
            }
            case R.id.session_clan_item: {
                ClanMsgItem item = messages.get(position);
                // Sub-types 1 and 2 open the user space of mUid; any other sub-type opens the clan
                // space of mClanId, and sub-type 11 also asks for tab index 0.
                if (item.mSubType == 1 || item.mSubType == 2) {
                    Intent intent = new Intent(this, UserSpaceActivity.class);
                    intent.putExtra("uid", item.mUid);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, ClanSpaceActivity.class);
                    intent.putExtra("extra_clan_id", item.mClanId);
                    if (item.mSubType == 11) {
                        intent.putExtra("extra_default_tab_index", 0);
                    }
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onEvent(EventBus.EventMessage event) {
        // Events that arrive after the activity has started finishing are ignored.
        if (isFinishing()) {
            return;
        }
        // handleError runs for every event that gets past the finishing check, before its code is
        // looked at.
        event.handleError();
        if (event.code == 6822) {
            if (event.success) {
                // store the answer on the message with the returned id
                for (ClanMsgItem clanMsgItem : messages) {
                    // arg is cast to Integer and unboxed for the comparison, so it must hold
                    // an Integer. Only the first item with a matching id is updated.
                    if (clanMsgItem.mId == (Integer) event.arg) {
                        // extra must be a String; extraArg is shown as a toast only when it is a
                        // non-empty String.
                        clanMsgItem.mAnswer = (String) event.extra;
                        if (!TextUtils.isEmpty((String) event.extraArg)) {
                            ToastUtils.showText(getApplicationContext(), (CharSequence) event.extraArg);
                        }
                        adapter.notifyDataSetChanged();
                        // Saves the updated answer so it is still there when the messages are
                        // loaded again.
                        ClanMsgDbHelper.getInstance(getApplicationContext()).updateMessage(clanMsgItem);
                        break;
                    }
                }
            }
        }
    }
}
