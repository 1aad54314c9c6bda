/*
 * Shows a singer's received gifts in a three-column grid. onCreate takes the singer and an
 * optional gift list from the intent, falls back to the list last saved in AppPrefs for that
 * singer, then builds the view. It always asks the server for the gift rank as well. parseGiftList
 * replaces the list with the server reply and saves it. A failed request keeps whatever is already
 * shown and shows the failure view only when the list is empty; tapping that view retries the
 * request with the loading dialog up.
 */
package com.quavovo.hsing.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.GiftAdapter;
import com.quavovo.hsing.model.FriendsSongMenuGiftItem;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.AppPrefs;
import com.quavovo.hsing.utils.ResponseParser;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.LoadingDialog;
import com.quavovo.hsing.views.NoDataView2;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 獲得禮物
 */
public class UserGiftsActivity extends BasicActivity {

    private UserInfo singer;
    private LoadingDialog loadingDialog;
    private GridView gridView;
    private NoDataView2 noDataView;
    private GiftAdapter adapter;
    /**
     * The same list instance is handed to the adapter; parseGiftList clears and refills it rather
     * than replacing it, then notifies that adapter.
     */
    private ArrayList<FriendsSongMenuGiftItem> gifts;

    private void initView() {
        // A null list becomes empty here, so the adapter is never given null.
        if (gifts == null) {
            gifts = new ArrayList<FriendsSongMenuGiftItem>();
        }
        adapter = new GiftAdapter(UserGiftsActivity.this,gifts);
        gridView = (GridView) findViewById(R.id.gridview);
        gridView.setNumColumns(3);
        gridView.setVerticalSpacing(ScreenUtils.dipToPx(getApplicationContext(), 1f));
        gridView.setHorizontalSpacing(ScreenUtils.dipToPx(getApplicationContext(), 1f));
        gridView.setAdapter(adapter);
        noDataView = (NoDataView2) findViewById(R.id.nodata);
        noDataView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingDialog.show();
                noDataView.hide();
                requestGifts();
            }
        });
        // Offline with nothing to show, the grid is hidden and the network message appears without
        // the loading dialog; onCreate still sends the request afterwards.
        if (!NetworkMonitor.isNetworkConnected()) {
            if (gifts == null || gifts.size() == 0) {
                noDataView.setNoDataText(R.string.net_is_invalid_tip);
                noDataView.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);
                return;
            }
        }
        // The loading dialog appears only when there is nothing to show yet; a list from the
        // intent or the saved copy is shown at once.
        if (gifts == null || gifts.size() == 0) {
            loadingDialog.show();
        }
    }

    /**
     * The callback dismisses the loading dialog first on every outcome. Status 200 goes to
     * parseGiftList; any other status, or a JSON error while parsing, keeps the current list and
     * shows the failure view only when that list is empty.
     */
    private void requestGifts(){
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("action", "GetUserGiftRank");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        params.put("singerUid", singer.uid);
        ApiClient.request(ApiConfig.indexUrl, "GetUserGiftRank",
                ApiClient.HttpMethod.GET, params, new ApiClient.Callback() {
                    @Override
                    public void onResult(int status, String response, int errorCode, Object tag) {
                        loadingDialog.dismiss();
                        if (status == 200) {
                            try {
                                parseGiftList(response);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (gifts == null || gifts.size() == 0) {
                                    noDataView.showLoadFail();
                                }
                            }
                        } else {
                            if (gifts == null || gifts.size() == 0) {
                                noDataView.showLoadFail();
                            }
                        }
                    }
                }, 0, null);
    }

    /**
     * Used for the server reply. A reply that has a code or no array
     * leaves the list unchanged. Each parsed array is stored under "save_gift_" plus the singer
     * uid; uid 42 gives "save_gift_42".
     */
    protected void parseGiftList(String string) throws JSONException {
        JSONObject rootObject = new JSONObject(string);
        if (ResponseParser.hasNoCode(rootObject)) {
            JSONArray giftsArray = ResponseParser.getResponseArray(rootObject);
            if (giftsArray != null) {
                AppPrefs.getInstance().putString2("save_gift_" + singer.uid, giftsArray.toString());
                ArrayList<FriendsSongMenuGiftItem> receivegifts = new ArrayList<FriendsSongMenuGiftItem>();
                for (int i = 0; i < giftsArray.length(); i++) {
                    receivegifts.add(FriendsSongMenuGiftItem.parseFriendsSongMenuGiftItemFromJson(giftsArray.getJSONObject(i)));
                }
                // onDestroy sets the list to null, so a reply arriving afterwards gets a fresh
                // list here.
                if (gifts == null){
                    gifts = new ArrayList<>();
                }
                gifts.clear();
                gifts.addAll(receivegifts);
                adapter.notifyDataSetChanged();
                // An empty reply shows the no-gifts message and removes the retry click, so this
                // empty state cannot be tapped to reload.
                if (gifts.size() == 0) {
                    noDataView.setNoDataText(R.string.not_receive_gifts);
                    noDataView.showNoData();
                    noDataView.setOnClickListener(null);
                    gridView.setVisibility(View.GONE);
                } else {
                    gridView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_gifts);
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this,
                R.string.receive_gifts, backListener);
        loadingDialog = new LoadingDialog(UserGiftsActivity.this);
        singer = (UserInfo) getIntent().getSerializableExtra("extra_user");
        gifts = (ArrayList<FriendsSongMenuGiftItem>) getIntent().getSerializableExtra("extra_gifts");
        if (gifts == null || gifts.size() == 0){
            // Reads the per-singer key that parseGiftList writes. A JSON error stops the loop,
            // keeping any items already added before it.
            String content = AppPrefs.getInstance().getString("save_gift_" + singer.uid, null);
            if (content != null){
                try {
                    JSONArray savedArray = new JSONArray(content);
                    gifts = new ArrayList<FriendsSongMenuGiftItem>();
                    for (int i = 0; i < savedArray.length(); i++) {
                        gifts.add(FriendsSongMenuGiftItem.parseFriendsSongMenuGiftItemFromJson(savedArray.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // initView must run first so the views and loading dialog exist when the request callback
        // fires.
        initView();
        requestGifts();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (gifts != null){
            gifts.clear();
            gifts = null;
        }
    }
}
