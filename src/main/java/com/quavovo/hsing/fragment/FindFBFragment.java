/*
 * Lists the user's Facebook friends so the user can follow them, unfollow them, chat with them or
 * invite them through Messenger. On start it checks for a stored binding: with one it loads
 * friends, and without one it offers a Facebook login whose profile is then bound. Each network
 * step starts an async helper call and ends in onEvent under a numeric code: 701 loads the
 * friends, 704 binds the account, 3108 and 3204 follow and unfollow by row, and 3103, 3105 and
 * 3203 sync follow state by uid. The contacts list, selectedPosition and the cached popup are the
 * state that these handlers and the click callbacks share.
 */
package com.quavovo.hsing.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.PrivateChatActivity;
import com.quavovo.hsing.activity.UserSpaceActivity;
import com.quavovo.hsing.adapter.ContactsAdapter2;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.ContactsUser;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.AppPreferences;
import com.quavovo.hsing.utils.FacebookFriendsHelper;
import com.quavovo.hsing.utils.FacebookLoginHelper;
import com.quavovo.hsing.utils.RecyclerScrollListener;
import com.quavovo.hsing.utils.FriendManager;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.views.ActionMenu;
import com.quavovo.hsing.views.BaseDialog2;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class FindFBFragment extends Fragment implements EventBus.EventSubscriber,
        ContactsAdapter2.ItemClickListener,
        ContactsAdapter2.FocusClickListener,
        ContactsAdapter2.InviteClickListener {

    private NoDataView2 noDataView;
    private RecyclerView recyclerView;
    private TextView actionButton;
    /**
     * Row of the last focus-button tap. The popup menu's actions read it, so it must be set before
     * showPopup.
     */
    private int selectedPosition;
    /**
     * The adapter holds this same list. It is cleared and refilled in place, so the adapter never
     * needs a new reference.
     */
    private ArrayList<ContactsUser> contacts;
    private ContactsAdapter2 adapter;
    /**
     * Built lazily by showPopup and reused until resetPopup drops it.
     */
    private BaseDialog2 popupDialog;
    private MessageDialog messageDialog;
    private FacebookLoginHelper fbLogin;
    /**
     * Shared by the login helper and the Messenger dialog. onActivityResult must forward to it, or
     * neither callback fires.
     */
    private CallbackManager callbackManager;

    /**
     * These stay null until a Facebook profile loads, so the retry button passes a null token
     * before that.
     */
    private String fbUserId = null;
    private String fbToken = null;
    private String fbName = null;

    /**
     * Needs getView() to be non-null, so it can only run after onCreateView; onActivityCreated
     * calls it.
     */
    private void initViews() {
        noDataView = (NoDataView2) getView().findViewById(R.id
                .fragment_find_fb_no_friend_tv);
        actionButton = (TextView) getView().findViewById(R.id
                .fragment_find_fb_action_btn);

        recyclerView = (RecyclerView) getView().findViewById(R.id
                .fragment_find_fb_rv);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        contacts = new ArrayList<>();
        adapter = new ContactsAdapter2(contacts);
        adapter.setItemClickListener(this);
        adapter.setFocusClickListener(this);
        adapter.setInviteClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setOnScrollListener(new RecyclerScrollListener());
        callbackManager = CallbackManager.Factory.create();
        messageDialog = new MessageDialog(this);
        // Invite outcome: success and error each show a toast, and a cancel is silent.
        messageDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                ToastUtils.showText(getActivity(),
                        ResourceManager.getInstance().getString(R.string.invite_success));
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
                ToastUtils.showText(getActivity(),
                        ResourceManager.getInstance().getString(R.string.invite_fail));
            }
        });
    }

    /**
     * A stored Facebook name counts as being bound. In that case friends load with a null token;
     * otherwise the bind prompt shows.
     */
    private void checkBinding(){
        if(AppPreferences.getInstance().getBindFacebookName() == null){
            showBindPrompt();
        }else{
            fetchContacts(null);
        }
    }

    private void showAuthExpired() {
        // Authorising again is bind now's new Facebook login: its fresh token is bound, and the
        // binding (event 704) reloads the friends.
        showBindPrompt();
        // Must follow showBindPrompt. It overwrites that method's text and button label but keeps
        // its click listener.
        noDataView.setNoDataText(ResourceManager.getInstance().getString(R
                .string.your_facebook_auth_is_old));
        noDataView.showNoData();
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setText(ResourceManager.getInstance().getString(R.string.auth_now));
    }

    private void showLoadFailed() {
        noDataView.showLoadFail();
        // A tap on the failure view retries through fetchContacts, so the answer arrives again as
        // event 701.
        noDataView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchContacts(fbToken);
            }
        });
    }

    private void showBindPrompt() {
        noDataView.setNoDataText(ResourceManager.getInstance().getString(R
                .string.you_have_not_bind_facebook));
        noDataView.showNoData();
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setText(ResourceManager.getInstance().getString(R.string.bind_now));
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This dialog is closed in onProfileLoaded when the profile arrives.
                LoadingDialog2.show(getActivity(), R.string.loading);
                // The helper and its listener are created on the first tap and reused by later
                // taps.
                if (fbLogin == null) {
                    fbLogin = new FacebookLoginHelper(callbackManager);
                    fbLogin.setListener(new FacebookLoginHelper.ProfileListener() {
                        @Override
                        public void onProfileLoaded(String uid, String name, String token) {
                            // The profile can arrive after the fragment or activity is gone. In
                            // that case the bind is skipped and no dialog is touched.
                            if (getActivity() != null && !getActivity().isFinishing()
                                    && !isDetached()) {
                                LoadingDialog2.dismiss();
                                fbUserId = uid;
                                fbName = name;
                                fbToken = token;
                                LoadingDialog2.show(getActivity(), R.string.binding);
                                // The bind answer returns as event 704, which reloads the friends
                                // on success.
                                FacebookFriendsHelper.bindFacebook(HSingApplication.getInstance
                                                ().getUid(),
                                        HSingApplication.getInstance().getToken(),
                                        fbUserId, fbToken, fbName);
                            }
                        }
                    });
                }
                fbLogin.login(FindFBFragment.this);
            }
        });
    }

    /**
     * Dismisses and forgets the dialog, so the next showPopup builds one against the current
     * activity.
     */
    public void resetPopup(){
        hidePopup();
        popupDialog = null;
    }

    public void showPopup(){
        if(popupDialog == null){
            // createPopupMenu also assigns popupDialog itself, so this assignment stores the same
            // object.
            popupDialog = createPopupMenu(getActivity());
        }
        popupDialog.show();
    }

    public void hidePopup(){
        if(popupDialog!=null){
            popupDialog.dismiss();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        // Views must exist before registering, because the handlers use them. Registering comes
        // before checkBinding so the 701 reply to the load it starts is received.
        EventBus.getInstance().register(this,
                new int[]{701, 702, 703, 704, 705,
                        3108, 3204, 3103, 3203, 3105});
        checkBinding();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Routes Facebook login and share results to the callbacks registered on callbackManager.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_find_fb, container, false);
    }

    @Override
    public void onDestroy() {
        // Stops event delivery, then closes the popup and any loading dialog this fragment left
        // open.
        EventBus.getInstance().unregister(this);
        resetPopup();
        LoadingDialog2.dismiss();
        super.onDestroy();
    }

    /**
     * checkBinding and the bind-success path pass null, and the retry passes fbToken. The loading
     * dialog stays up until event 701 arrives.
     */
    private void fetchContacts(String userToken) {
        LoadingDialog2.show(getActivity(), R.string.loading);
        FacebookFriendsHelper.loadFbFriends(userToken);
    }

    private void openPrivateChat(UserInfo userInfo) {
        if (userInfo != null) {
            Intent intent = new Intent(getActivity(), PrivateChatActivity.class);
            intent.putExtra("opposite_uid", userInfo.uid);
            intent.putExtra("opposite_nick", userInfo.nick);
            ActivityNavigator.startActivitySafely(getActivity(), intent);
        }
    }

    @Override
    public void onFocusClick(View v, int position) {
        selectedPosition = position;
        ContactsUser contactsUser = contacts.get(position);
        // Followed users open the action menu. Others get a follow request whose result returns as
        // event 3108, tagged with the position.
        if (contactsUser.isFocus) {
            showPopup();
        } else {
            FriendManager.getInstance()
                    .focusUserAsync(contactsUser.uid, 3108, position, null);
        }
    }

    private BaseDialog2 createPopupMenu(Context context) {
        List<ActionMenu.ActionMenuItem> itemList = new ArrayList<>();
        // The entries map to click positions 0, 1 and 2. The switch below goes by position, so
        // reordering this list changes which action runs.
        itemList.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string
                .private_message), false, 0));
        itemList.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string
                .cancel_focus), false, 1));
        itemList.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.cancel), false,
                -1));
        this.popupDialog = ActionMenu.createMenu(context, itemList, new AdapterView
                .OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hidePopup();
                switch (position) {
                    case 0:
                        // selectedPosition was set by the onFocusClick that opened this menu.
                        openPrivateChat(contacts.get(selectedPosition).userInfo);
                        break;
                    case 1:
                        ContactsUser contactsUser = contacts.get(selectedPosition);
                        FriendManager.getInstance()
                                .unfocusUserAsync(contactsUser.uid, 3204, selectedPosition, null);
                        break;
                    default:
                        break;
                }
            }
        });
        return popupDialog;
    }
    @Override
    public void onInviteClick(View v, int position) {
        // canShow reports whether the Messenger dialog can present link content on this device; if
        // it cannot, a toast says Messenger is missing.
        if(MessageDialog.canShow(ShareLinkContent.class)){
            ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
            builder.setContentUrl(Uri.parse(ApiConfig.homeUrl))
                    .setContentTitle(ResourceManager.getInstance().getString(R.string.official_url))
                    .setContentDescription(ResourceManager.getInstance().getString(R.string.invite_contacts_friend_text));
            String myAvatar = UserInfoManager.getInstance().getCurrentUser().headImg;
            // The sender's avatar is attached as the preview image only when it is set.
            if(!TextUtils.isEmpty(myAvatar)){
                builder.setImageUrl(Uri.parse(myAvatar));
            }
            messageDialog.show(builder.build());
        }else{
            ToastUtils.showText(getActivity(),
                    ResourceManager.getInstance().getString(R.string.messenger_uninstalled));
        }
    }


    @Override
    public void onEvent(EventBus.EventMessage eventMessage) {
        // Events can arrive after the fragment leaves its activity; with no activity, nothing is
        // done.
        if(getActivity() == null) return;
        switch (eventMessage.code){
            case 701:
                LoadingDialog2.dismiss();
                // When handleError returns true, the failure view shows. Otherwise the empty,
                // success and error-code cases are checked in that order.
                if(eventMessage.handleError()) {
                    showLoadFailed();
                }else if(eventMessage.empty){
                    actionButton.setVisibility(View.GONE);
                    noDataView.setNoDataText(ResourceManager.getInstance().getString(R.string
                            .your_fb_have_no_friend));
                    noDataView.showNoData();
                }else if(eventMessage.success){
                    noDataView.hide();
                    actionButton.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    contacts.clear();
                    // On success, data is cast to a list of ContactsUser, and it replaces the rows
                    // rather than merging with them.
                    contacts.addAll((ArrayList<ContactsUser>) eventMessage.data);
                    adapter.notifyDataSetChanged();
                }else{
                    // Code 408 leads to the re-authorise view and 404 to the bind prompt. Null
                    // data reads as 0 and, like any other code, shows the load failure.
                    int errorCode = eventMessage.data != null?(Integer)eventMessage.data:0;
                    if(errorCode == 408){
                        showAuthExpired();
                    }else if(errorCode == 404){
                        showBindPrompt();
                    }else{
                        showLoadFailed();
                    }
                }
                break;
            case 704:
                LoadingDialog2.dismiss();
                // When handleError returns true, handling stops here and no toast appears.
                if(eventMessage.handleError()) return;
                if(eventMessage.success){
                    noDataView.hide();
                    actionButton.setVisibility(View.GONE);
                    ToastUtils.showText(getActivity(),
                            ResourceManager.getInstance().getString(R.string.bind_success));
                    fetchContacts(null);
                }else{
                    int errorCode = eventMessage.data!=null?(Integer)eventMessage.data:0;
                    // Code 302 gets its own toast saying this Facebook account is already bound;
                    // any other code shows the generic bind failure.
                    if(errorCode == 302){
                        ToastUtils.showText(getActivity(),
                                ResourceManager.getInstance().getString(R.string.this_facebook_had_binded));
                    }else{
                        ToastUtils.showText(getActivity(),
                                ResourceManager.getInstance().getString(R.string.bind_fail));
                    }
                }
                break;
            case 3108:
                if(eventMessage.handleError()) return;
                if(eventMessage.success){
                    // tag is the list position sent with the request and is used directly as an
                    // index. The rows must therefore be in the same order as when the request was
                    // sent.
                    contacts.get((int)eventMessage.tag).isFocus = true;
                    adapter.notifyItemChanged((int)eventMessage.tag);
                }
                break;
            case 3204:
                if(eventMessage.handleError()) return;
                if(eventMessage.success){
                    contacts.get((int)eventMessage.tag).isFocus = false;
                    adapter.notifyItemChanged((int)eventMessage.tag);
                }
                break;
            case 3203:
                // 3203 clears the follow flag and 3103 and 3105 set it, for whichever rows match
                // the event's target uid.
                if(eventMessage.success){
                    setFocusState(eventMessage, false);
                }
                break;
            case 3105:
                if(eventMessage.success){
                    setFocusState(eventMessage, true);
                }
                break;
            case 3103:
                if(eventMessage.success){
                    setFocusState(eventMessage, true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Scans every row rather than stopping at the first match, so rows with the same uid all
     * change. targetUid is narrowed to int before comparing.
     */
    private void setFocusState(EventBus.EventMessage eventMessage, boolean isFocus){
        int size = contacts.size();
        for(int i=0;i<size; i++){
            ContactsUser contactsUser = contacts.get(i);
            if(contactsUser.uid == (int)eventMessage.targetUid){
                contactsUser.isFocus = isFocus;
                adapter.notifyItemChanged(i);
            }
        }
    }

    @Override
    public void onItemClick(View v, int position) {
        ContactsUser contactsUser = contacts.get(position);
        // A row with uid 0 has no user space to open.
        if(contactsUser.uid == 0) return;
        Intent intent = new Intent(getActivity(), UserSpaceActivity.class);
        intent.putExtra("uid", contactsUser.uid);
        ActivityNavigator.startActivitySafely(getActivity(), intent);
    }
}
