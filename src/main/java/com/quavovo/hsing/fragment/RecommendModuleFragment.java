/*
 * Shows one recommendation module, picked by an argument index, as a song grid with its own paging
 * that does not use the base loaders or event ids. onCreate registers codes 521, 514 and 515,
 * shows a loading dialog and first requests cached data (515). A cache reply shows the cached
 * songs and, when online, fetches fresh data (521), which replaces the list and resets paging.
 * Load-more replies (514) append and advance currentPage. Refresh and the no-data tap also fetch
 * fresh data through RecommendLoader.
 */
package com.quavovo.hsing.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.RecomModule;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.request.RecommendLoader;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.LoadingDialog;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;

/**
 * recommend index module fragment
 */
public class RecommendModuleFragment extends BaseSongGridFragment implements View.OnClickListener{

    /**
     * Read from the "module_position" argument in onCreate and passed to every RecommendLoader.
     */
    private int moduleIndex;
    private int pageCount = 1;//分页，默认为一页
    private int currentPage = 0;//当前页
    private LoadingDialog loadingDialog;

    private void hideLoading(){
        if(loadingDialog != null){
            loadingDialog.dismiss();
        }
    }

    private void showLoading(){
        if(loadingDialog != null){
            loadingDialog.show();
        }
    }

    /**
     * The module index travels in the arguments, so it is still there when the fragment is
     * recreated.
     */
    public static RecommendModuleFragment newInstance(int module){
        RecommendModuleFragment fragment = new RecommendModuleFragment();
        Bundle b = new Bundle();
        b.putInt("module_position", module);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onEvent(EventBus.EventMessage msg){
        if(msg.code == 521){   //请求所有数据
            stopRefreshing();

            if(msg.success){  //数据请求成功
                //pageCount==1,并且当前页为0，表示分页结束
                currentPage = 0;
                hideLoading();
                songs.clear();
                RecomModule data = (RecomModule) msg.data;
                pageCount = data.getPagenum();
                songs.addAll(data.getSongList());

                // Example: pageCount 3 gives currentPage 0 and the footer on. Two load-more
                // replies raise currentPage to 2, and since 2 < 2 is false the footer turns off.
                adapter.setHasMore(currentPage < pageCount - 1 ? true : false);
                adapter.notifyDataSetChanged();
            }else{
                hideLoading();
                // A failure without a network problem only hides the dialog; the list is left as
                // it was.
                if(msg.netInvalid){ //判断当前是否有网络

                    hideLoading();
                    ToastUtils.showText(getActivity(), ResourceManager.getInstance().
                            getString(R.string.net_is_invalid_tip));
                }
            }
        }

        if(msg.code == 514){  //请求更多页数据
            if(msg.success){
                currentPage++;  //当前页加１

                RecomModule data = (RecomModule) msg.data;
                pageCount = data.getPagenum();
                songs.addAll(data.getSongList());

                adapter.setHasMore(currentPage < pageCount - 1 ? true : false);
                adapter.notifyDataSetChanged();
            }else{
                if(msg.netInvalid){//判断当前是否有网络

                    hideLoading();
                    ToastUtils.showTextRes(getActivity(), R.string.net_is_invalid_tip);
                }
            }
        }

        //请求缓存数据
        if(msg.code == 515){
            if(msg.success){
                hideLoading();
                RecomModule data = (RecomModule) msg.data;
                songs.clear();
                ArrayList<SongFriendsCircleItem> dataList = data.getSongList();
                songs.addAll(dataList);

                // Cached data always enables load-more; the fresh reply that follows sets the real
                // state from pageCount.
                adapter.setHasMore(true);
                adapter.notifyDataSetChanged();
                if(NetworkMonitor.isNetworkConnected()){  //判断当前是否有网络
                    new RecommendLoader(521, moduleIndex).load();
                }else{
                    hideLoading();
                    noDataView.showLoadFail();
                    ToastUtils.
                            showTextRes(HSingApplication.getInstance(), R.string.net_is_invalid_tip);
                }
            }else{
                // When the cache cannot be read, fresh data is still requested if the network is
                // up.
                if(NetworkMonitor.isNetworkConnected()){  //网络是否可用
                    new RecommendLoader(521, moduleIndex).load();
                }else{
                    hideLoading();
                    noDataView.showLoadFail();
                    ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.net_is_invalid_tip);
                }
            }
        }
    }

    /**
     * 加载更多，进行网络请求
     */
    @Override
    public void onLoadMore(){
        // Only issues the request; currentPage advances when the 514 reply succeeds.
        new RecommendLoader(514, moduleIndex).load();
    }

    /**
     * 刷新时，加载数据
     */
    @Override
    public void onRefresh(){
        // Replaces the base refresh, so no ranking request is made; offline it shows the load-fail
        // view right away.
        if(NetworkMonitor.isNetworkConnected()){  //网络是否可用
            new RecommendLoader(521, moduleIndex).load();
        }else{
            noDataView.showLoadFail();
            ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.net_is_invalid_tip);
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // The adapter already exists here because the base call ran initViews.
        adapter.hideRankNumbers();
        // Replaces the listener the base set on the no-data view, which would have requested a
        // ranking page.
        noDataView.setOnClickListener(this);
    }

    /**
     * 点击nodata刷新,加载一次数据
     *
     * @param v clicked view
     */
    @Override
    public void onClick(View v){
        int id = v.getId();
        // Only the no-data root reacts; it clears the fail state, then either reloads with the
        // dialog or shows the failure again.
        if(id == R.id.no_data_root_layout){
            noDataView.hide();
            if(NetworkMonitor.isNetworkConnected()){  //判断当前有没有有网络
                showLoading();
                new RecommendLoader(521, moduleIndex).load();
            }else{
                noDataView.showLoadFail();
                ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.net_is_invalid_tip);
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        moduleIndex = b.getInt("module_position");
        loadingDialog = new LoadingDialog(getActivity()); //数据加载过程需要显示dialog

        // Registered before the cache load starts, so its reply cannot be missed.
        EventBus.getInstance().register(this, new int[]{521, 514, 515});
        if(loadingDialog != null){
            loadingDialog.show();
        }
        new RecommendLoader(515, moduleIndex).load();//刚开始进行缓存加载
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
        return inflater.inflate(R.layout.fragment_recommend, container, false);
    }

    @Override
    public void onDestroy(){
        // The dialog is dismissed so it does not outlive the fragment; the base onDestroy
        // unregisters once more.
        hideLoading();
        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }


}
