/*
 * Shows a user's photo album in a three-column staggered grid, paged 18 photos at a time, with
 * results delivered through EventBus. setUserVisibleHint starts a PhotoLoadTask for the first
 * fill. Code 105 results replace the list and then request the first GetAlbumPhotoTask page, and
 * code 106 results fill or extend the list. page is raised by onLoadMore before a request and
 * lowered again when a later page fails. onActivityCreated casts the host to UserSpaceActivity to
 * get the user, so the fragment must be hosted there.
 */
package com.quavovo.hsing.fragment;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.AlbumDetailActivity;
import com.quavovo.hsing.activity.UserSpaceActivity;
import com.quavovo.hsing.adapter.AlbumGridAdapter;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.listener.LoadMoreListener;
import com.quavovo.hsing.model.Photo;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.request.GetAlbumPhotoTask;
import com.quavovo.hsing.request.PhotoLoadTask;
import com.quavovo.hsing.request.ThreadPoolManager;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.LoadingDialogView;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;

/**
 * @ClassName UserAlbumFragment
 * @Description: 相册
 */
public class UserAlbumFragment extends Fragment implements LoadMoreListener,
        EventBus.EventSubscriber, ViewTreeObserver.OnGlobalLayoutListener, ItemClickListener {
    private RecyclerView recyclerView;
    private NoDataView2 noDataView;
    private ArrayList<Photo> photos;
    private AlbumGridAdapter adapter;
    private UserInfo user;
    /**
     * Zero-based page index. Each request starts at page * 18; for example, page 2 asks for photos
     * from offset 36.
     */
    private int page;
    private LoadingDialogView loadingView;
    /**
     * Set once the first page comes back empty. After that, setUserVisibleHint no longer starts a
     * load.
     */
    private boolean loaded = false;// 相册未加载到数据时,不在加载.

    private void initViews() {
        loadingView = (LoadingDialogView) getView().findViewById(R.id.album_loading_view);
        recyclerView = (RecyclerView) getView().findViewById(R.id.fragment_user_album_album_gridView);
        photos = new ArrayList<Photo>();
        adapter = new AlbumGridAdapter(getActivity(), photos, this);
        adapter.setLoadMoreListener(this);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Positions with pos % 3 of 0 or 1 get a right and bottom gap, and the others only
                // a bottom gap. For example, position 5 gives 5 % 3 = 2 and gets only the bottom
                // gap.
                int space = ScreenUtils.dipToPx(getContext(), 0.33f);
                int pos = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();
                switch (pos % 3) {
                    case 0:
                        outRect.set(0, 0, space, space);
                        break;
                    case 1:
                        outRect.set(0, 0, space, space);
                        break;
                    case 2:
                        outRect.set(0, 0, 0, space);
                        break;
                    default:
                        outRect.set(0, 0, 0, 0);
                        break;
                }
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        noDataView = (NoDataView2) getView().findViewById(R.id.album_no_data);
        // The retry goes back to the first page: offset 0, count 18.
        noDataView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noDataView.hide();
                page = 0;
                showLoading();
                new GetAlbumPhotoTask(user.uid, 0, 18)
                        .getAlbumPhoto();
            }
        });
    }

    private void hideLoading() {
        if (loadingView != null) {
            loadingView.hide();
        }
    }

    private void showLoading() {
        if (loadingView != null) {
            loadingView.show();
        }
    }

    @Override
    public void onLoadMore() {
        // When offline, page is not incremented, so the next attempt asks for the same offset.
        if (NetworkMonitor.isNetworkConnected()) {
            page++;
            showLoading();
            new GetAlbumPhotoTask(user.uid, page * 18,
                    18).getAlbumPhoto();
        } else {
            ToastUtils.showTextRes(HSingApplication.getInstance(),
                    R.string.net_is_invalid_tip);
            noDataView.showLoadFail();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run before initViews, because the retry click and later requests read user.uid.
        user = ((UserSpaceActivity) getActivity()).userInfo;
        initViews();
        EventBus.getInstance().register(UserAlbumFragment.this,
                new int[]{105, 106});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_album, container, false);
    }

    @Override
    public void onDestroy() {
        EventBus.getInstance().unregister(UserAlbumFragment.this);
        super.onDestroy();
    }

    @TargetApi(16)
    @Override
    public void onGlobalLayout() {
        // Runs after the first layout, when the real width is known. The item height is (width - 2
        // * padding) / 3; for example, a width of 1080 and a padding of 2 give (1080 - 4) / 3 =
        // 358. The listener then removes itself, using the older method name below API 16, so this
        // runs only once.
        int paddingDpi = getResources().getDimensionPixelSize(R.dimen._2px);
        int itemWidth = (recyclerView.getWidth() - paddingDpi * 2) / 3;
        adapter.setItemHeight(itemWidth);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
            recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // user and photos are set in onActivityCreated, so a hint that arrives earlier starts
        // nothing.
        if (isVisibleToUser && user != null && photos.size() == 0 && !loaded) {
            ThreadPoolManager.getInstance().executeShort(new PhotoLoadTask(user.uid));
        }
    }

    @Override
    public void onEvent(EventBus.EventMessage msg) {
        if (getActivity() == null) {
            return;
        }
        switch (msg.code) {
            case 105:
                // The tag carries the uid, so results for another user's album are ignored.
                if ((Integer) msg.tag != user.uid) {
                    return;
                }
                // On success the results are shown and load-more is turned off. On failure the
                // loading view is shown. In both cases the first server page is requested next.
                if (msg.success) {
                    photos.clear();
                    photos.addAll((ArrayList<Photo>) msg.data);
                    adapter.notifyDataSetChanged();
                    adapter.setHasMore(false);
                } else {
                    showLoading();
                }
                new GetAlbumPhotoTask(user.uid, 0, 18)
                        .getAlbumPhoto();
                break;
            case 106:// 请求结果
                // The loading view is hidden before the uid check, so it is hidden even for
                // another user's result.
                hideLoading();
                if ((Integer) msg.tag != user.uid) {
                    return;
                }
                // page is rolled back so a retry asks for the same offset; for example, a failed
                // page 3 goes back to 2.
                if (msg.netInvalid) {
                    if (page > 0) {
                        page--;
                    }
                    ToastUtils.showTextRes(getActivity(), R.string.net_is_invalid_tip);
                    if (photos.size() == 0) {
                        noDataView.showLoadFail();
                    }
                    return;
                }
                // handleError is asked only while the list is empty. If it returns true, the
                // result is left unprocessed.
                if (photos.size() == 0) {
                    if (msg.handleError()) {
                        return;
                    }
                }
                if (msg.success) {
                    // Page 0 replaces the list and later pages append to it. A full page of 18
                    // keeps load-more on, and a shorter page turns it off; for example, 12 photos
                    // end paging.
                    if (page == 0) {
                        photos.clear();
                    }
                    ArrayList<Photo> pageArr = (ArrayList<Photo>) msg.data;
                    photos.addAll(pageArr);
                    if (pageArr.size() < 18) {
                        adapter.setHasMore(false);
                    } else if (pageArr.size() == 18) {
                        adapter.setHasMore(true);
                    }
                    adapter.notifyDataSetChanged();
                } else if (msg.empty) {
                    // An empty first page marks the album loaded, shows the no-photo text and
                    // removes the retry click. An empty later page only turns off load-more.
                    if (page == 0) {
                        loaded = true;
                        photos.clear();
                        adapter.notifyDataSetChanged();
                        noDataView.setNoDataText(R.string.no_photo);
                        noDataView.showNoData();
                        noDataView.setOnClickListener(null);
                    } else {
                        adapter.setHasMore(false);
                        adapter.notifyDataSetChanged();
                    }
                } else if (page > 0) {
                    page--;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 相册点击详情
     */
    @Override
    public void onItemClick(int flag, int pos) {
        // Passes the whole photo list and the tapped index, so the detail screen can open at that
        // photo.
        Intent intent = new Intent(getActivity(), AlbumDetailActivity.class);
        intent.putExtra("photo_list", photos);
        intent.putExtra("photo_position", pos);
        ActivityNavigator.startActivitySafely(getActivity(), intent);
    }
}
