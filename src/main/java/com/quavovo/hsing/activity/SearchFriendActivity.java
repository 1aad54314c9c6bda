/*
 * Shows the find-friend screen: a list of suggested users fetched from the server, a button that
 * opens the user search screen, and entries for nearby friends, contact invites, Facebook invites
 * and a WeChat share. loadIntriguedUsers runs on creation and again on each refresh tap, and hands
 * the adapter a list parsed from the reply. Red unread dots on the contact and Facebook entries
 * follow flags in AppPreferences. Opening an entry clears its dot both on screen and in the stored
 * flag. The adapter is also notified from onPause, onResume and onDestroy.
 */
package com.quavovo.hsing.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.SearchUserAdapter;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.AppPreferences;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ResponseParser;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.ShareManager;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.LoadingDialogView;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFriendActivity extends BasicActivity implements View.OnClickListener {
    private TextView searchButton;
    private RecyclerView recyclerView;
    private SearchUserAdapter userAdapter;

    private LinearLayout shareWxLayout;
    private LinearLayout shareFbLayout;
    private LinearLayout shareContactLayout;
    private LinearLayout nearbyLayout;
    private TextView refreshButton;
    private LoadingDialogView loadingDialog;
    private ShareManager shareManager;
    private ImageView fbUnreadView;
    private ImageView contactUnreadView;

    /**
     * Shares a link to ApiConfig.homeUrl with the invite text, an empty description and the small
     * logo as thumbnail. shareManager is created in onCreate, and this runs only from a click
     * afterwards.
     */
    private void shareToWeChat() {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = ApiConfig.homeUrl;

        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.small_logo);
        shareManager.sendMediaToWeChat(
                webpage,
                ResourceManager.getInstance().getString(R.string.invite_wechat_friend_text),
                "",
                thumb,
                "webpage", 0);
    }

    /**
     * Sets label texts from ResourceManager, wires each entry to onClick, and restores both unread
     * dots from AppPreferences. It must run after setContentView because it looks up views, and
     * before loadIntriguedUsers, which uses loadingDialog and userAdapter assigned here.
     */
    private void initView() {
        ((TextView) findViewById(R.id.tv_contacts2)).setText(ResourceManager.getInstance().getString(R.string.contacts2));

        ((TextView) findViewById(R.id.tv_invite_wechat)).setText(ResourceManager.getInstance().getString(R.string.invite_wechat));

        ((TextView) findViewById(R.id.tv_near_song_friends)).setText(ResourceManager.getInstance().getString(R.string.near_song_friends));

        ((TextView) findViewById(R.id.tv_Facebook)).setText(ResourceManager.getInstance().getString(R.string.Facebook));

        ((TextView) findViewById(R.id.tv_maybe_interesting)).setText(ResourceManager.getInstance().getString(R.string.maybe_interesting));


        searchButton = (TextView) findViewById(R.id.activity_search_friend_search);
        searchButton.setText(ResourceManager.getInstance().getString(R.string.search_uid));
        searchButton.setOnClickListener(this);

        userAdapter = new SearchUserAdapter(this);
        recyclerView = (RecyclerView) findViewById(R.id.activity_search_friend_rv);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(userAdapter);

        shareWxLayout = findViewById(R.id.activity_search_friend_share_wx);
        shareWxLayout.setOnClickListener(this);
        // For this app name the WeChat entry and the divider line1 are hidden, so the share cannot
        // be started.
        if (ApiConfig.appName.equals("gosing")){
            shareWxLayout.setVisibility(View.GONE);
            findViewById(R.id.line1).setVisibility(View.GONE);
        }

        shareFbLayout = findViewById(R.id.activity_search_friend_share_fb);
        shareFbLayout.setOnClickListener(this);

        shareContactLayout = findViewById(R.id.activity_search_friend_share_contact);
        shareContactLayout.setOnClickListener(this);

        nearbyLayout = findViewById(R.id.activity_search_friend_nearby);
        nearbyLayout.setOnClickListener(this);

        refreshButton = (TextView) findViewById(R.id.activity_search_friend_refresh);
        refreshButton.setText(ResourceManager.getInstance().getString(R.string.change));
        refreshButton.setOnClickListener(this);

        loadingDialog = findViewById(R.id.loading_view);

        fbUnreadView = findViewById(R.id.activity_search_friend_share_fb_unread);
        contactUnreadView = findViewById(R.id.activity_search_friend_share_contact_unread);
        setFbUnreadVisible(AppPreferences.getInstance().isShowFbRed());
        setContactsUnreadVisible(AppPreferences.getInstance().isShowContactsRed());
    }

    private void setContactsUnreadVisible(boolean visible) {
        contactUnreadView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setFbUnreadVisible(boolean visible) {
        fbUnreadView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Posts the GetIntriguedUserList action with the current uid and token, and fills the adapter
     * from the reply. When offline it only shows a toast and leaves the list as it is.
     */
    public void loadIntriguedUsers() {
        if (NetworkMonitor.isNetworkConnected()) {
            loadingDialog.show();

            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("action", "GetIntriguedUserList");
            params.put("uid", HSingApplication.getInstance().getUid());
            params.put("token", HSingApplication.getInstance().getToken());

            ApiClient.request(ApiConfig.indexUrl, "GetIntriguedUserList", ApiClient.HttpMethod.POST, params, new ApiClient.Callback() {
                @Override
                public void onResult(int statusCode, String response, int source, Object extra) {
                    // Hidden before the finishing check, so the loading view is cleared even when
                    // the screen is closing.
                    loadingDialog.hide();

                    if (isFinishing()) {
                        return;
                    }

                    try {
                        // Any other status code ends here without a message, and the old list is
                        // kept.
                        if (statusCode == 200) {
                            JSONObject jsonObject = new JSONObject(response);
                            // A non-empty error string in the response is shown as a toast, and
                            // the current list is kept.
                            if (ResponseParser.getResponseError(jsonObject) != null && (!ResponseParser.getResponseError(jsonObject).equals(""))) {
                                Toast.makeText(SearchFriendActivity.this, ResponseParser.getResponseError(jsonObject), Toast.LENGTH_SHORT).show();
                            } else {
                                JSONArray jsonArray = jsonObject.getJSONArray("response_data");
                                ArrayList<UserInfo> users = new ArrayList<UserInfo>();
                                int iCount = jsonArray.length();
                                for (int i = 0; i < iCount; i++) {
                                    // Each array item is parsed on its own, so a bad entry is
                                    // skipped while the rest still load. Every parsed user is also
                                    // saved to UserInfoManager.
                                    try {
                                        JSONObject userJson = new JSONObject(jsonArray.get(i).toString());
                                        UserInfo user = UserInfo.parseFromJson(userJson);

                                        users.add(user);
                                        UserInfoManager.getInstance().saveUserInfo(user);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // A new list is built for each successful reply and passed to the
                                // adapter whole. An empty response_data array yields an empty
                                // list.
                                userAdapter.setUsers(users);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 0, null);
        } else {
            ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_search_friend_refresh:
                loadIntriguedUsers();
                break;
            case R.id.activity_search_friend_search:
                Intent intent = new Intent(SearchFriendActivity.this, SearchUserActivity2.class);
                ActivityNavigator.startActivitySafely(this, intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.activity_search_friend_nearby:
                startActivity(new Intent(SearchFriendActivity.this, NearbyFriendsActivity.class));
                break;
            case R.id.activity_search_friend_share_contact:
                startActivity(new Intent(SearchFriendActivity.this, InviteContactFriend.class));
                // The dot is cleared on screen and in AppPreferences, so initView will not show it
                // again on a later visit.
                setContactsUnreadVisible(false);
                AppPreferences.getInstance().setShowContactsRed(false);
                break;
            case R.id.activity_search_friend_share_fb:
                startActivity(new Intent(SearchFriendActivity.this, InviteFbFriend.class));
                setFbUnreadVisible(false);
                AppPreferences.getInstance().setShowFbRed(false);
                break;
            case R.id.activity_search_friend_share_wx:
                shareToWeChat();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_friend);

        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.find_friend, backListener);

        initView();
        // The first load starts before shareManager exists, since only the WeChat click uses it.
        loadIntriguedUsers();

        shareManager = new ShareManager(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (shareManager != null) {
            shareManager.release();
            shareManager = null;
        }

        userAdapter.unregisterListener();
    }

    @Override
    protected void onPause() {
        super.onPause();
        userAdapter.markAwaitingResult();
    }

    @Override
    protected void onResume() {
        super.onResume();
        userAdapter.clearPending();
    }
}
