/*
 * Finds which phone contacts use the app and lets the viewer follow, unfollow, message or
 * SMS-invite them. After READ_CONTACTS is requested, checkContactsPermission also requires the
 * app's own allow-contacts preference before loadContacts asks FriendFinder to sync. Results come
 * back through EventBus: code 801 fills the list, 3107 and 3205 answer follow and unfollow
 * requests made here by row position, and 3103, 3105 and 3203 update rows by uid. The
 * selectedPosition field ties a row tap to the lazily built action dialog that acts on that row.
 */
package com.quavovo.hsing.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.activity.PrivateChatActivity;
import com.quavovo.hsing.activity.UserSpaceActivity;
import com.quavovo.hsing.adapter.ContactsAdapter;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.ContactsUser;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.AppPreferences;
import com.quavovo.hsing.utils.FriendFinder;
import com.quavovo.hsing.utils.RecyclerScrollListener;
import com.quavovo.hsing.utils.FriendManager;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.ActionMenu;
import com.quavovo.hsing.views.BaseDialog2;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.NoDataView2;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录联系人
 */
public class FindContactsFragment extends Fragment implements EventBus.EventSubscriber, ContactsAdapter.ItemClickListener,
        ContactsAdapter.HsingActionListener, ContactsAdapter.ContactsActionListener {
    private NoDataView2 noDataView;
    private TextView actionButton;
    private RecyclerView recyclerView;
    private ContactsAdapter adapter;
    /**
     * Backing list handed to the adapter in initViews; it is only cleared and refilled in place so
     * the adapter keeps seeing the same instance.
     */
    private ArrayList<ContactsUser> contacts;
    private BaseDialog2 actionDialog;
    /**
     * Row chosen by onHsingAction; the action dialog's items read it later, so it must still index
     * a valid row when the dialog item is picked.
     */
    private int selectedPosition;

    private void loadContacts() {
        LoadingDialog2.show(getActivity(), R.string.loading);
        // The sync result is not returned here; it arrives as event 801 in onEvent, which also
        // dismisses the loading dialog.
        FriendFinder.syncContacts();
    }

    private void initViews() {
        noDataView = getView().findViewById(R.id.fragment_find_contacts_no_friend_tv);
        actionButton = getView().findViewById(R.id.fragment_find_contacts_action_btn);
        recyclerView = getView().findViewById(R.id.fragment_find_contacts_rv);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        contacts = new ArrayList<ContactsUser>();
        adapter = new ContactsAdapter(contacts);
        adapter.setItemClickListener(this);
        adapter.setHsingActionListener(this);
        adapter.setContactsActionListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setOnScrollListener(new RecyclerScrollListener());
    }

    private void showRetryView() {
        noDataView.showLoadFail();
        actionButton.setVisibility(View.GONE);

        // After a failure, tapping the empty view starts a new load.
        noDataView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadContacts();
            }
        });
    }

    private void checkContactsPermission() {
        // Contacts load only once the app preference allows it; otherwise a prompt and an enable
        // button are shown, and tapping the button stores consent and starts the load.
        if (AppPreferences.getInstance().isAllowUseContacts()) {
            noDataView.hide();
            actionButton.setVisibility(View.GONE);
            loadContacts();
        } else {
            noDataView.setNoDataText(ResourceManager.getInstance().getString(R.string.look_at_who_use_qsing_in_contacts));
            noDataView.showNoData();
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(ResourceManager.getInstance().getString(R.string.enable_now));
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppPreferences.getInstance().setAllowUseContacts(true);
                    noDataView.hide();
                    actionButton.setVisibility(View.GONE);
                    loadContacts();
                }
            });
        }
    }

    public void dismissDialog() {
        if (actionDialog != null) {
            actionDialog.dismiss();
        }
    }

    public void releaseDialog() {
        dismissDialog();
        // Dropping the reference makes showDialog build a new dialog the next time.
        actionDialog = null;
    }

    public void showDialog() {
        if (actionDialog == null) {
            // The dialog is built once and reused; createActionDialog also stores it in
            // actionDialog.
            actionDialog = createActionDialog(getActivity());
        }
        actionDialog.show();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        // Subscriptions are for the sync result (801), follow and unfollow results (3107, 3205),
        // and the uid-based focus updates handled in onEvent; 802 is subscribed but has no case
        // there.
        EventBus.getInstance().register(this, new int[]{801, 802, 3107, 3205, 3103, 3203, 3105});
        // Before Android M, or with the permission already granted, the flow goes straight to the
        // preference check; otherwise, onRequestPermissionsResult resumes it with request code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS}, 1);
        } else {
            checkContactsPermission();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            checkContactsPermission();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_find_contacts, container, false);
    }

    @Override
    public void onDestroy() {
        EventBus.getInstance().unregister(this);
        LoadingDialog2.dismiss();
        releaseDialog();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // The preference check runs whatever the grant result is, so a denial does not stall
            // the screen.
            checkContactsPermission();
        }
    }

    private void openPrivateChat(UserInfo info) {
        if (info == null) {
            return;
        }

        Intent i = new Intent(getActivity(), PrivateChatActivity.class);
        i.putExtra("opposite_uid", info.uid);
        i.putExtra("opposite_nick", info.nick);
        ActivityNavigator.startActivitySafely(getActivity(), i);
    }

    @Override
    public void onHsingAction(View v, int position) {
        selectedPosition = position;
        // Rows already followed open the action menu; for others a follow request is sent with the
        // row position as its tag, and event 3107 reads that tag back.
        ContactsUser user = contacts.get(position);
        if (user.isFocus) {
            showDialog();
        } else {
            FriendManager.getInstance().focusUserAsync(user.uid,
                    3107,
                    position, null);
        }
    }

    private BaseDialog2 createActionDialog(Context context) {
        List<ActionMenu.ActionMenuItem> actions = new ArrayList<>();
        // The third value of each item is 0, 1 or -1; the click handler switches on the list
        // position, so a pick at position 2 (cancel) only dismisses the dialog.
        actions.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.private_message), false, 0));
        actions.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.cancel_focus), false, 1));
        actions.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.cancel), false, -1));
        actionDialog = ActionMenu.create(context, actions, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismissDialog();
                switch (position) {
                    case 0:
                        // selectedPosition was set by onHsingAction when the dialog was opened for
                        // this row.
                        openPrivateChat(contacts.get(selectedPosition).userInfo);
                        break;
                    case 1:
                        ContactsUser user = contacts.get(selectedPosition);
                        FriendManager.getInstance().unfocusUserAsync(user.uid,
                                3205,
                                selectedPosition, null);
                        break;
                }
            }
        });
        return actionDialog;
    }

    @Override
    public void onContactsAction(View v, int position) {
        String number = contacts.get(position).mobile;
        // Only the part after the first dash is used; for example, "1-555-0100" splits into ["1",
        // "555", "0100"], and "555" is dialed.
        if (number.contains("-")) {
            String[] numbers = number.split("-", -1);
            number = numbers[1];
        }
        // 用intent发送短信邀请
        Uri smsToUri = Uri.parse("smsto:" + number);
        // ACTION_SENDTO with an smsto: URI opens an SMS app addressed to the number, with the
        // invite text prefilled as sms_body.
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
        intent.putExtra("sms_body", ResourceManager.getInstance().getString(R.string.invite_contacts_friend_text));
        ActivityNavigator.startActivitySafely(getActivity(), intent);
    }

    @Override
    public void onEvent(EventBus.EventMessage m) {
        // Events can arrive after the fragment has left its activity; they are ignored then.
        if (getActivity() == null) {
            return;
        }
        switch (m.code) {
            case 801:
                LoadingDialog2.dismiss();
                if (m.handleError()) {
                    showRetryView();
                    return;
                }
                // The empty case is checked before success, so an empty result shows the
                // no-friends text even when success is set.
                if (m.empty) {
                    actionButton.setVisibility(View.GONE);
                    noDataView.setNoDataText(ResourceManager.getInstance().getString(R.string.your_contacts_have_no_friend));
                    noDataView.showNoData();
                    return;
                }
                if (m.success) {
                    noDataView.hide();
                    actionButton.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    contacts.clear();
                    // The payload is cast to a list of ContactsUser and replaces the current rows.
                    ArrayList<ContactsUser> data = (ArrayList<ContactsUser>) m.data;
                    contacts.addAll(data);
                    adapter.notifyDataSetChanged();
                } else {
                    showRetryView();
                }
                break;
            case 3107:
                if (m.handleError()) {
                    return;
                }
                if (m.success) {
                    // m.tag is treated as the row index passed with the request; that row's focus
                    // flag is updated and only that item is redrawn.
                    contacts.get((Integer) m.tag).isFocus = true;
                    adapter.notifyItemChanged(((Integer) m.tag).intValue());
                }
                break;
            case 3205:
                if (m.handleError()) {
                    return;
                }
                if (m.success) {
                    contacts.get((Integer) m.tag).isFocus = false;
                    adapter.notifyItemChanged(((Integer) m.tag).intValue());
                }
                break;
            case 3103:
                if (m.success) {
                    updateFocusState(m, true);
                }
                break;
            case 3105:
                if (m.success) {
                    updateFocusState(m, true);
                }
                break;
            case 3203:
                if (m.success) {
                    updateFocusState(m, false);
                }
                break;
            default:
                break;
        }
    }

    private void updateFocusState(EventBus.EventMessage m, boolean isFocus) {
        int size = contacts.size();
        // Every row whose uid matches m.extra is updated, so duplicate contacts for one user all
        // change together.
        for (int i = 0; i < size; i++) {
            ContactsUser user = contacts.get(i);
            if (user.uid == ((Integer) m.extra).intValue()) {
                user.isFocus = isFocus;
                adapter.notifyItemChanged(i);
            }
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        int uid = contacts.get(position).uid;
        // Rows with uid 0 do not open a user space.
        if (uid == 0) {
            return;
        }
        Intent i = new Intent(getActivity(), UserSpaceActivity.class);
        i.putExtra("uid", uid);
        ActivityNavigator.startActivitySafely(getActivity(), i);
    }
}
