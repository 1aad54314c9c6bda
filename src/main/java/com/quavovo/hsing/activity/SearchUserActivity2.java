/*
 * An activity that searches for users by a keyword typed into a search field in the toolbar and
 * lists the matches in a RecyclerView. A search can start from the keyboard's search action, from
 * the toolbar menu item, or from a tap on the empty-state view. The keyboard and empty-state paths
 * first clear the list and hide the empty-state view, and then call isActivityAlive. That method
 * checks the input and the network, then POSTs a "SearchUser" request and fills the adapter from
 * the JSON reply. Pause, resume and destroy events are passed on to the adapter.
 */
package com.quavovo.hsing.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.UserSearchAdapter;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.KeyboardUtils;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.LoadingDialog;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchUserActivity2 extends BasicActivity implements View.OnClickListener {
    private EditText searchInput;
    private MenuItem searchMenuItem;
    private UserSearchAdapter userAdapter;
    private RecyclerView resultRecyclerView;
    private LoadingDialog loadingView;
    private NoDataView2 noDataView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView runs before registerLogoutReceiver, so noDataView is set before any search can
        // use it. The adapter is created after the editor listener that uses it, which works
        // because that listener only fires on a later user action.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_user2);
        initView();
        registerLogoutReceiver();

        userAdapter = new UserSearchAdapter(this);
        resultRecyclerView = findViewById(R.id.activity_search_user2_rv);
        // Fixed size is allowed because replacing the user list does not change the RecyclerView's
        // own dimensions.
        resultRecyclerView.setHasFixedSize(true);
        resultRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        resultRecyclerView.setAdapter(userAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        searchMenuItem = menu.add(0, R.id.cancel_id, 0, ResourceManager.getInstance().getString(R.string.search));
        // always shown as an action, together with its title
        MenuItemCompat.setShowAsAction(searchMenuItem, 6);
        searchMenuItem.setEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled by returning true, including ids not listed here.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.cancel_id:
                isActivityAlive();
                break;
        }
        return true;
    }

    private void registerLogoutReceiver() {
        // The EditText created in the toolbar becomes the only source of the search keyword.
        searchInput = ToolbarHelper.addSearchBar(getToolbar(), this, backListener);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    userAdapter.setUsers(new ArrayList<UserInfo>());
                    if(noDataView != null) {
                        noDataView.hide();
                    }
                    isActivityAlive();
                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // for it still runs.
                return false;
            }
        });
        searchInput.setHint(ResourceManager.getInstance().getString(R.string.search_user_by_id_hint));

        KeyboardUtils.showKeyboardDelayed(searchInput);
    }

    /**
     * Runs one search for the trimmed text in searchInput. An empty or all-space entry only shows
     * a prompt, and no connection shows the load-fail view and a toast, so no request is sent in
     * either case.
     */
    private void isActivityAlive() {
        final String keyword = searchInput.getText().toString().trim();
        if(TextUtils.isEmpty(keyword)) {
            ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.please_input_nick_or_id));
        }

        else if(!NetworkMonitor.isNetworkConnected()) {
           // noDataView is not null-checked here, so this relies on initView having already run.
           noDataView.showLoadFail();
           ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
       } else {
           if(loadingView != null) {
               loadingView.show();
           }
           // The request body carries the keyword together with the current uid and token from the
           // application.
           HashMap<String, Object> map = new HashMap<>();
           map.put("action", "SearchUser");
           map.put("keyword", keyword);
           map.put("uid", HSingApplication.getInstance().getUid());
           map.put("token", HSingApplication.getInstance().getToken());
           ApiClient.request(ApiConfig.indexUrl, "SearchUser", ApiClient.HttpMethod.POST, map, new ApiClient.Callback() {
               @Override
               public void onResult(int responseCode, String responseData, int requestType, Object userData) {
                   // The dialog is hidden before the isFinishing check, so it is dismissed even
                   // when the result is then ignored.
                   if (loadingView != null) {
                       loadingView.hide();
                   }

                   if (isFinishing()) {
                       return;
                   }
                   // A response code other than 200 changes no views and shows no message.
                   if (responseCode == 200) {
                       try {

                           JSONObject jsonObject = new JSONObject(responseData);
                           JSONObject temp = jsonObject.getJSONObject("response_status");

                           // A reply counts as a success only when response_status.error is empty.
                           // If the "error" key is missing, getString throws, and the catch block
                           // below shows the no_net message.
                           if (temp.getString("error") == null || temp.getString("error").equals("")) {
                               JSONArray jsonArray = jsonObject.getJSONArray("response_data");
                               ArrayList<UserInfo> users = new ArrayList<>();

                               int length = jsonArray.length();
                               for (int j = 0; j < length; j++) {
                                   // Each element is turned into text and parsed again, so every
                                   // element must be a JSON object. A single element that is not
                                   // an object aborts the whole list through the catch block.
                                   String userStr = jsonArray.get(j).toString();
                                   users.add(UserInfo.parseFromJson(new JSONObject(userStr)));
                               }

                               // An empty array shows the no-search state instead of giving the
                               // adapter an empty list.
                               if (users.isEmpty()) {
                                   noDataView.showNoSearch();
                               } else {
                                   userAdapter.setUsers(users);
                               }

                           } else {
                               Toast.makeText(SearchUserActivity2.this, temp.getString("error"), Toast.LENGTH_SHORT).show();
                           }
                       } catch (JSONException e) {
                           e.printStackTrace();
                           Toast.makeText(SearchUserActivity2.this, ResourceManager.getInstance().getString(R.string.no_net), Toast.LENGTH_SHORT).show();
                       }
                   }
               }
           }, 0, null);
       }
    }

    @Override
    protected void onPause() {
        super.onPause();
        userAdapter.markAwaiting();
    }

    @Override
    protected void onResume() {
        super.onResume();
        userAdapter.onRequestDone();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        userAdapter.unregister();
    }

    private void initView(){
        loadingView = new LoadingDialog(this);
        noDataView = findViewById(R.id.no_data_view);
        noDataView.setNoDataText(R.string.no_find_user);
        noDataView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only a click on a view with id no_data_root_layout retries the search. It clears the old
        // results first, the same way the keyboard search action does.
        if(view.getId() == R.id.no_data_root_layout) {
            if(noDataView != null) {
                noDataView.hide();
            }
            userAdapter.setUsers(new ArrayList<UserInfo>());
            isActivityAlive();
        }
    }
}
