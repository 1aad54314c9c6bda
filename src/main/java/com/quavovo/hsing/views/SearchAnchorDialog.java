/*
 * A dialog for searching users by nickname or id and marking them as room anchors. A search posts
 * a SearchUser request and fills searchResults from response_data, marking any result whose uid is
 * in anchorIds as an anchor. Tapping the set button on a result that is not yet an anchor shows a
 * loading dialog and calls KRoomJNI.updateAnchor. The outcome arrives as EventBus event 6904,
 * which updates anchorIds and the matching row. The subscription is made in show and dropped in
 * onDismiss, and dismissal also clears the input and the results. anchorIds is created in
 * initViews, during onCreate, so setUsers needs the dialog to have been shown once.
 */
package com.quavovo.hsing.views;

import JNI.pack.KRoomJNI;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.RoomUserAdapter;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.EventBus.EventMessage;
import com.quavovo.hsing.event.EventBus.EventSubscriber;
import com.quavovo.hsing.listener.AnchorSelectListener;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.http.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchAnchorDialog extends Dialog implements View.OnClickListener, AnchorSelectListener, EventSubscriber, DialogInterface.OnDismissListener {
    private TextView cancelView;
    private EditText searchInput;
    private RecyclerView resultList;
    private NoDataView2 noDataView;
    private ArrayList<KRoomUserInfo> searchResults;
    private RoomUserAdapter resultAdapter;
    private Activity activity;
    private ArrayList<Integer> anchorIds;

    public SearchAnchorDialog(Activity context) {
        super(context, R.style.dialog_animation);
        activity = context;
        setCanceledOnTouchOutside(false);
        setOnDismissListener(this);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.cancel_tv:
                dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_anchor_dialog);
        initViews();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        EventBus.getInstance().unregister(this);
        searchInput.setText("");
        searchResults.clear();
        resultAdapter.notifyDataSetChanged();
    }

    @Override
    public void show() {
        super.show();
        // Unregistering first means repeated show calls leave this dialog registered only once for
        // event 6904.
        EventBus.getInstance().unregister(this);
        EventBus.getInstance().register(this, new int[]{6904});
    }

    private void initViews() {
        RelativeLayout barLayout = (RelativeLayout) findViewById(R.id.search_rl);
        cancelView = (TextView) findViewById(R.id.cancel_tv);
        cancelView.setText(ResourceManager.getInstance().getString(R.string.cancel));
        searchInput = (EditText) findViewById(R.id.search_et);
        searchInput.setHint(ResourceManager.getInstance().getString(R.string.please_input_nick_or_id));

        noDataView = (NoDataView2) findViewById(R.id.no_data_view);
        noDataView.setNoDataText(R.string.no_search_result);
        searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the editor's own handling of the action in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchUsers();
                }
                return false;
            }
        });
        cancelView.setOnClickListener(this);

        resultList = (RecyclerView) findViewById(R.id.search_anchor_rv);
        resultList.setHasFixedSize(true);
        resultList.setLayoutManager(new LinearLayoutManager(activity));
        searchResults = new ArrayList<>();
        anchorIds = new ArrayList<>();
        resultAdapter = new RoomUserAdapter(activity, searchResults, this, 3);
        resultList.setAdapter(resultAdapter);
    }

    private void searchUsers() {
        String keyword = searchInput.getText().toString().trim();
        // A blank keyword, after trimming, shows the hint as a toast and sends no request.
        if (TextUtils.isEmpty(keyword)) {
            ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.please_input_nick_or_id);
            return;
        }
        // When offline, the load-fail state is shown and no request is sent.
        if (!NetworkMonitor.isNetworkConnected()) {
            noDataView.showLoadFail();
            ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.net_is_invalid_tip);
            return;
        }
        noDataView.hide();
        LoadingDialog2.show(activity);
        HashMap<String, Object> parmas = new HashMap<>();
        parmas.put("action", "SearchUser");
        parmas.put("keyword", keyword);
        parmas.put("uid", HSingApplication.getInstance().getUid());
        parmas.put("token", HSingApplication.getInstance().getToken());
        ApiClient.request(ApiConfig.indexUrl,
                "SearchUser",
                ApiClient.HttpMethod.POST,
                parmas,
                new ApiClient.Callback() {
                    @Override
                    public void onResult(int responseCode, String result, int tag, Object extra) {
                        // The loading dialog closes for every response code. On a code other than
                        // 200 the previous results stay on screen.
                        LoadingDialog2.dismiss();
                        if (responseCode == 200) {
                            try {
                                searchResults.clear();
                                resultAdapter.notifyDataSetChanged();
                                JSONObject json = new JSONObject(result);
                                JSONObject response = json.getJSONObject("response_status");
                                // A non-empty error text is shown as a toast, and the results stay
                                // empty because they were cleared above.
                                if (response.getString("error") != null && !response.getString("error").equals("")) {
                                    Toast.makeText(HSingApplication.getInstance(), response.getString("error"), Toast.LENGTH_SHORT).show();
                                } else {
                                    JSONArray dataArray = json.getJSONArray("response_data");
                                    int fansCount = dataArray.length();
                                    for (int j = 0; j < fansCount; j++) {
                                        KRoomUserInfo userInfo = new KRoomUserInfo();
                                        String userJson = dataArray.get(j).toString();
                                        // Each entry is parsed as a UserInfo and copied into a new
                                        // KRoomUserInfo row.
                                        KRoomUserInfo.convertKroomFromUserInfo(userInfo, UserInfo.parseFromJson(new JSONObject(userJson)));
                                        searchResults.add(userInfo);
                                        // The anchor flag is stored as the string "1" when the uid
                                        // is already a known anchor.
                                        if (anchorIds.contains(userInfo.getUid())) {
                                            userInfo.getPropers().setRoom_anchor(String.valueOf(1));
                                        }
                                    }
                                    // An empty result switches the no-data view to its no-search
                                    // state.
                                    if (searchResults.isEmpty()) {
                                        noDataView.showNoSearch();
                                    } else {
                                        noDataView.hide();
                                    }
                                    resultAdapter.notifyDataSetChanged();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A JSON parsing error shows the no_net text, and the results stay
                                // cleared.
                                Toast.makeText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.no_net), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }, 0, null);
    }

    @Override
    public void onAnchorSelect(int viewId, int position, Object data) {
        // Only the set-anchor button acts, and only on rows whose room_anchor is 0. Rows that are
        // already anchors are ignored.
        if (viewId == R.id.setLiver_btn) {
            KRoomUserInfo userInfo = searchResults.get(position);
            if (userInfo.getPropers().getRoom_anchor() == 0) {
                LoadingDialog2.show(activity);
                KRoomJNI.updateAnchor(1, userInfo);
            }
        }
    }

    @Override
    public void onEvent(EventMessage msg) {
        if (msg.code == 6904) {
            LoadingDialog2.dismiss();
            // An arg of 1 means the user was made an anchor; any other value means the anchor role
            // was removed.
            boolean isSet = (Integer) msg.arg == 1;
            KRoomUserInfo userInfo = (KRoomUserInfo) msg.data;
            if (isSet) {
                anchorIds.add(userInfo.getUid());
                // Only the first result with the same uid is updated, to "1".
                for (KRoomUserInfo temp : searchResults) {
                    if (temp.getUid() == userInfo.getUid()) {
                        temp.getPropers().setRoom_anchor(String.valueOf(1));
                        break;
                    }
                }
            } else {
                // Casting to Integer makes List.remove remove by value rather than by position.
                // For a uid of 5, it removes the entry 5, not the sixth element.
                anchorIds.remove((Integer) userInfo.getUid());
                for (KRoomUserInfo temp : searchResults) {
                    if (temp.getUid() == userInfo.getUid()) {
                        temp.getPropers().setRoom_anchor(String.valueOf(0));
                        break;
                    }
                }
            }
            resultAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the known anchor ids with those of the given list. A null list leaves anchorIds
     * empty.
     */
    public void setUsers(ArrayList<KRoomUserInfo> anchors) {
        anchorIds.clear();
        if (anchors != null) {
            for (KRoomUserInfo info : anchors) {
                anchorIds.add(info.getUid());
            }
        }
    }
}
