/*
 * Shows the users who contributed to a peer's charm, first from a copy cached in AppPrefs under
 * "save_admire_" plus the peer uid, then from a GetUserContributeList request that refreshes it.
 * setArguments stores the peer uid, sex and charm value before onActivityCreated uses them to
 * build the adapter and the tip texts. showAdmireList is where every JSON array becomes list rows:
 * it rewrites the cache, replaces charmUsers in place and shows or hides the tip layout. Failed
 * loads show the load-fail view in the no-data view, and item clicks open that user's space.
 */
package com.quavovo.hsing.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.UserSpaceActivity;
import com.quavovo.hsing.adapter.CharmRankAdapter;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.listener.LoadMoreListener;
import com.quavovo.hsing.model.AdmireItem;
import com.quavovo.hsing.model.CharmUserItem;
import com.quavovo.hsing.model.UserItem;
import com.quavovo.hsing.utils.AppPrefs;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ResponseParser;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.LoadingDialog;
import com.quavovo.hsing.views.NoDataView2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: AdmireFragment
 * @Description: 赞美
 */
public class AdmireFragment extends Fragment implements ItemClickListener,
        View.OnClickListener, LoadMoreListener {

    private RecyclerView recyclerView;
    /**
     * Shared with the adapter, so showAdmireList changes it in place rather than replacing it.
     * onDestroy sets it to null, after which showAdmireList skips the UI update.
     */
    private ArrayList<CharmUserItem> charmUsers;
    private CharmRankAdapter adapter;
    private NoDataView2 noDataView;
    private ConfirmDialog dialog;
    /**
     * Filled by setArguments. A peerSex of 0 selects the "he" string and any other value selects
     * "her".
     */
    private int peerUid, peerSex, charmValue;
    private View tipLayout;  // 提示语
    private TextView tip1Text, tip2Text;
    private LoadingDialog loadingDialog;

    /**
     * Results arrive in onResult on the ApiClient callback. A failure after a code-free, parsed
     * result always shows the load-fail view. Other failures show it only when charmUsers is
     * empty, so rows already shown from the cache stay visible.
     */
    private void loadContributeList() {
        loadingDialog.show();
        noDataView.hide();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("action", "GetUserContributeList");
        params.put("peerUid", peerUid);
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        ApiClient.request(ApiConfig.indexUrl, "GetUserContributeList", ApiClient.HttpMethod.GET, params,
                new ApiClient.Callback() {
            @Override
            public void onResult(int statusCode, String res, int seq, Object ext) {
                // The response can come back after the user has left, so nothing touches dialogs
                // or views once the host activity is gone, finishing or detached.
                if (getActivity() == null || getActivity().isFinishing() || isDetached()) {
                    return;
                }
                loadingDialog.dismiss();
                if (statusCode == 200) {
                    try {
                        JSONObject result = new JSONObject(res);
                        if (ResponseParser.hasNoCode(result)) {
                            JSONObject data = ResponseParser.getResponseData(result);
                            if (data != null) {
                                data.getInt("count");
                                JSONArray userInfo = data.getJSONArray("list");
                                if (userInfo != null) {
                                    showAdmireList(userInfo);
                                } else {
                                    adapter.resetLoadMore();
                                    noDataView.showLoadFail();
                                }
                            } else {
                                adapter.resetLoadMore();
                                noDataView.showLoadFail();
                            }
                        } else if (charmUsers.size() == 0) {
                            adapter.resetLoadMore();
                            noDataView.showLoadFail();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (charmUsers.size() == 0) {
                            adapter.resetLoadMore();
                            noDataView.showLoadFail();
                        }
                    }
                } else {
                    if (charmUsers.size() == 0) {
                        adapter.resetLoadMore();
                        noDataView.showLoadFail();
                    }
                }
            }
        }, 0, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here, so each new view starts empty before the cache or the request fills it.
        charmUsers = new ArrayList<CharmUserItem>();
        adapter = new CharmRankAdapter(getActivity(), charmUsers, this, charmValue);
        adapter.setLoadMoreListener(this);
        adapter.setHeaderShown(true);
        recyclerView = (RecyclerView) getView().findViewById(R.id.fragment_admire_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        tipLayout = getView().findViewById(R.id.fragment_admire_tip_layout);
        tip1Text = (TextView) getView().findViewById(R.id.fragment_admire_tip1_tv);
        tip1Text.setText(ResourceManager.getInstance().getString(R.string.admire_tip1));
        tip2Text = (TextView) getView().findViewById(R.id.fragment_admire_tip2_tv);
        tip2Text.setText(ResourceManager.getInstance().getString(R.string.admire_tip2));
        String sex = peerSex == 0 ? ResourceManager.getInstance().getString(R.string.he) : ResourceManager.getInstance().getString(R.string.her);
        // On the user's own space the first tip is formatted with "you" and the second uses
        // admire_tip3. For anyone else, both tips are formatted with the he/her word, and the
        // second tip uses it twice.
        if (peerUid == HSingApplication.getInstance().getUid()) {
            tip1Text.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.admire_tip1), ResourceManager.getInstance().getString(R.string.you)));
            tip2Text.setText(ResourceManager.getInstance().getString(R.string.admire_tip3));
        } else {
            tip1Text.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.admire_tip1), sex));
            tip2Text.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.admire_tip2), sex, sex));
        }
        loadingDialog = new LoadingDialog(getContext());
        noDataView = (NoDataView2) getView().findViewById(R.id.nodate);
        noDataView.setOnClickListener(this);
        // A cached non-empty array is shown at once. The loading dialog is shown only when there
        // is no cache or the cached array is empty.
        String jsonStr = AppPrefs.getInstance().getString("save_admire_" + peerUid, null);
        if (jsonStr == null) {
            loadingDialog.show();
        } else {
            try {
                JSONArray admires = new JSONArray(jsonStr);
                if (admires.length() > 0) {
                    showAdmireList(admires);
                } else {
                    loadingDialog.show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Runs in every case, even with cached rows on screen, so the server list replaces the
        // cached one. loadContributeList shows the loading dialog itself.
        loadContributeList();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.no_data_root_layout:
                loadingDialog.show();
                loadContributeList();
                break;

            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_admire, container, false);
    }

    /**
     * Releases the list, the adapter and the confirm dialog. loadingDialog is only dismissed and
     * keeps its reference.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (charmUsers != null) {
            charmUsers.clear();
            charmUsers = null;
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (adapter != null) {
            adapter.clear();
            adapter = null;
        }
    }

    /**
     * Arguments are read as soon as they are set, so the peer fields are ready before
     * onActivityCreated. Missing keys give 0.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if (args != null) {
            peerUid = args.getInt("extra_uid", 0);
            peerSex = args.getInt("extra_sex", 0);
            charmValue = args.getInt("extra_charm", 0);
        }
    }

    /**
     * The cache is written before parsing, so the next view creation sees this array even if a row
     * throws a JSONException in the loop below.
     */
    private void showAdmireList(JSONArray admires) throws JSONException {
        AppPrefs.getInstance().putString2("save_admire_" + peerUid, admires.toString());
        ArrayList<CharmUserItem> temp = new ArrayList<CharmUserItem>();
        int len = admires.length();
        for (int i = 0; i < len; i++) {
            JSONObject item = admires.getJSONObject(i);
            CharmUserItem admireItem = AdmireItem.parseFromJson(item);
            temp.add(admireItem);
        }
        // The whole list is replaced and load-more is turned off, because this list is loaded in
        // one piece. The tip layout shows only when the result is empty. For example, an empty
        // array leaves no rows and makes the tip visible.
        if (charmUsers != null) {
            adapter.setHasMore(false);
            charmUsers.clear();
            charmUsers.addAll(temp);
            adapter.notifyDataSetChanged();
            if (charmUsers.size() != 0) {
                tipLayout.setVisibility(View.GONE);
            } else {
                tipLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onItemClick(int flag, int pos) {
        // pos indexes charmUsers directly. The row's mUserInfo.uid is passed as "uid" to
        // UserSpaceActivity.
        UserItem user = charmUsers.get(pos);
        if (user != null) {
            int uid = user.mUserInfo.uid;
            Intent intent = new Intent(getActivity(), UserSpaceActivity.class);
            intent.putExtra("uid", uid);
            startActivity(intent);
        }
    }

    @Override
    public void onLoadMore() {

    }
}
