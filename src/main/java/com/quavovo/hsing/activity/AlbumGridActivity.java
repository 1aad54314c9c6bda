/*
 * Shows the user's album as a three-column photo grid and lets them add or delete photos.
 * Background tasks report back as EventBus messages handled in onEvent. The local load (105) fills
 * the grid from stored photos, then requests the first server page. Server pages (106) replace or
 * extend the list, a picked photo (108) starts an upload whose result (107) prepends it, and
 * deletion results (101) remove photos. photoList is the adapter's own list, so each change is
 * followed by notifyDataSetChanged. The edit menu item toggles a selection mode in which the
 * bottom button deletes instead of adding.
 */
package com.quavovo.hsing.activity;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;

import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.AlbumAdapter;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.listener.LoadMoreListener;
import com.quavovo.hsing.model.Photo;
import com.quavovo.hsing.request.AlbumPhotoUploadTask;
import com.quavovo.hsing.request.DeleteAlbumPhotoTask;
import com.quavovo.hsing.request.GetAlbumPhotoTask;
import com.quavovo.hsing.request.PhotoLoadTask;
import com.quavovo.hsing.request.ThreadPoolManager;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.PhotoPicker2;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;
import java.util.Locale;

public class AlbumGridActivity extends BasicActivity implements View.OnClickListener, EventBus.EventSubscriber,
        ViewTreeObserver.OnGlobalLayoutListener,LoadMoreListener,ItemClickListener{

    private Dialog progressDialog;
    private RecyclerView recyclerView;
    /**
     * The same instance is handed to AlbumAdapter, so adding to or clearing this list changes what
     * the grid shows once notifyDataSetChanged is called.
     */
    private ArrayList<Photo>photoList;
    private AlbumAdapter photoAdapter;
    /**
     * Created in onCreateOptionsMenu; most event branches touch it, and the local photo load that
     * starts the event chain is only launched after it exists.
     */
    private MenuItem editMenuItem;
    private Button actionButton;
    /**
     * Photos marked in edit mode, kept free of duplicates by onItemClick and handed as-is to
     * DeleteAlbumPhotoTask; cleared whenever edit mode is toggled, cancelled or a deletion
     * succeeds.
     */
    private ArrayList<Photo>selectedPhotos;

    private boolean editMode=false;
    /**
     * Zero-based index of the last server page requested, 18 photos per page; onLoadMore raises it
     * before the request, and it is lowered again when the request cannot be sent or fails.
     */
    private int page;
    private NoDataView2 reLoadView;

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void releaseProgressDialog() {

        dismissProgressDialog();
        progressDialog = null;
    }

    private void initView(){

        actionButton=(Button)findViewById(R.id.activity_album_grid_btn);
        actionButton.setText(ResourceManager.getInstance().getString(R.string.add_photo));
        actionButton.setOnClickListener(this);

        recyclerView=(RecyclerView) findViewById(R.id.activity_album_rv);
        StaggeredGridLayoutManager layoutManager=new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(null);
        // Registered so the row height can be computed from the real width once the grid has been
        // laid out; see onGlobalLayout.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int space = ScreenUtils.dipToPx(HSingApplication.getInstance(), 0.33f);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view
                        .getLayoutParams();
                // The adapter position modulo 3 is taken as the column, so the first two columns
                // get a right and bottom gap and the last column only a bottom gap. For example,
                // position 4 gives 1 and a right gap, position 5 gives 2 and none. A detached view
                // reports position -1, and since -1 % 3 is -1 in Java it falls to the default case
                // with no offsets.
                switch (params.getViewAdapterPosition() % 3) {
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

        photoList=new ArrayList<>();
        photoAdapter=new AlbumAdapter(this,photoList);
        photoAdapter.setLoadMoreListener(this);
        photoAdapter.setOnPhotoClickListener(this);
        recyclerView.setAdapter(photoAdapter);

        reLoadView=(NoDataView2)findViewById(R.id.activity_album_no_data);
        reLoadView.setNoDataText(ResourceManager.getInstance().getString(R.string.album_no_photo_tip));
        reLoadView.setOnClickListener(this);

        selectedPhotos=new ArrayList<>();
    }


    @Override
    public void onEvent(EventBus.EventMessage event) {
        if (isFinishing()) {
            return;
        }

        switch (event.code) {
            // The new photo goes to the front of the list; paging is switched off afterwards.
            case 107: // photo upload finished
                LoadingDialog2.dismiss();
                if(event.success){
                    Photo photo=(Photo)(event.data);
                    photoList.add(0,photo);
                    photoAdapter.notifyDataSetChanged();
                    photoAdapter.setHasMore(false);
                    editMenuItem.setEnabled(true);
                    ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.success_up));
                }else{
                    ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.upload_fail_title));
                }
                break;

            case 106: // album page loaded from server
                LoadingDialog2.dismiss();
                // With nothing on screen, a failed first load shows the retry view instead of an
                // empty grid; it is only shown when handleError reports true.
                if(photoList.size()==0&&event.handleError()){
                    reLoadView.showLoadFail();
                    return;
                }
                // Pages that arrive while photos are being selected are dropped, leaving the list
                // the user is selecting from unchanged.
                if(editMode){
                    return;
                }

                if(event.success){
                    editMenuItem.setEnabled(true);
                    // Page 0 replaces whatever is shown, including photos from the local load,
                    // while later pages are appended.
                    if(page==0){
                        photoList.clear();
                    }

                    ArrayList<Photo> list=(ArrayList<Photo>)event.data;
                    photoList.addAll(list);
                    // A page shorter than the requested 18 means the server has no more. For
                    // example, 18 results keep load-more on, while 7 turn it off.
                    if(list.size()<18){
                        photoAdapter.setHasMore(false);
                    }else {
                        photoAdapter.setHasMore(true);
                    }
                    photoAdapter.notifyDataSetChanged();


                    return;
                }
                // An empty reply only switches to the no-data view when nothing is shown yet; an
                // empty later page leaves the current grid as it is.
                if(event.empty){
                    if(photoList.size()==0) {
                        editMenuItem.setEnabled(false);
                        photoList.clear();
                        photoAdapter.notifyDataSetChanged();
                        reLoadView.showNoData();
                    }
                    return;
                }
                // Any other failure undoes the page increment made in onLoadMore, so the next
                // load-more asks for the same offset again.
                if(page>0){
                    page--;
                }
                photoAdapter.resetLoadMore();
                break;

            case 105: // locally stored photos loaded, then refresh from server
                // Stays null when the local load fails, which is treated like an empty result
                // below.
                ArrayList<Photo> list=null;
                if (event.success) {
                    editMenuItem.setEnabled(true);
                    photoList.clear();
                    list=(ArrayList<Photo>)event.data;
                    photoList.addAll(list);
                    photoAdapter.setHasMore(false);
                    photoAdapter.notifyDataSetChanged();
                }
                if(NetworkMonitor.isNetworkConnected()){
                    // The blocking loading dialog is only shown when there are no local photos to
                    // look at while the server page loads.
                    if(list==null||list.size()==0) {
                        LoadingDialog2.show(this);
                    }
                    // Always fetches the first page, offset 0 and 18 photos, and its result
                    // arrives as event 106.
                    GetAlbumPhotoTask task=new GetAlbumPhotoTask(HSingApplication.getInstance().getUid(),0, 18);
                    task.getAlbumPhoto();
                }else{
                    ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
                    if(photoList.isEmpty()){
                        reLoadView.showLoadFail();
                    }
                }

                break;
            case 108: { // a photo was picked, start uploading it
                reLoadView.hide();
                LoadingDialog2.show(this,
                        ResourceManager.getInstance().getString(R.string.uploading), false);
                AlbumPhotoUploadTask task = new AlbumPhotoUploadTask();
                task.upload();
            }
                break;
            case 101: { // selected photos deleted
                LoadingDialog2.dismiss();
                if (event.success) {
                    // event.data holds the photos that were deleted; removeAll matches them
                    // against the shown list using Photo.equals.
                    photoList.removeAll((ArrayList<Photo>)event.data);
                    for(Photo p:photoList){
                        p.isSelect=false;
                    }
                    photoAdapter.notifyDataSetChanged();
                    selectedPhotos.clear();
                    // Deleting the last photo leaves edit mode and restores the add button,
                    // because there is nothing left to select.
                    if(photoList.size()==0){
                        editMenuItem.setEnabled(false);
                        editMenuItem.setTitle(ResourceManager.getInstance().getString(R.string.edit));
                        editMode=false;
                        actionButton.setText(ResourceManager.getInstance().getString(R.string.add_photo));
                        actionButton.setEnabled(true);
                        reLoadView.showNoData();
                    }else{
                        editMenuItem.setEnabled(true);
                        // Photos remain, so edit mode stays on with a zero count and a disabled
                        // delete button until new photos are selected.
                        actionButton.setText(String.format(Locale.US,
                                ResourceManager.getInstance().getString(R.string.delete_photo), 0));
                        actionButton.setEnabled(false);
                    }
                } else {
                    event.handleError();
                }
            }
                break;
            default:
                break;
        }

    }

    @Override
    public void onLoadMore() {
        // The counter is raised before the request so the offset is page*18. For example, the
        // second load-more sends offset 36 and count 18.
        page++;
        if(NetworkMonitor.isNetworkConnected()) {
            GetAlbumPhotoTask task=new GetAlbumPhotoTask(HSingApplication.getInstance().getUid(),page*18,18);
            task.getAlbumPhoto();
        }else{
            ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
            page--;
            photoAdapter.resetLoadMore();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled pick or crop returns before reaching PhotoPicker2 or the superclass.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        PhotoPicker2.onActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // In edit mode, back only leaves edit mode and clears every selection; the activity closes
        // on the next back press.
        if(editMode) {
            selectedPhotos.clear();
            for(Photo p:photoList){
                p.isSelect=false;
            }
            photoAdapter.notifyDataSetChanged();
            actionButton.setText(ResourceManager.getInstance().getString(R.string.add_photo));
            actionButton.setEnabled(true);
            editMenuItem.setTitle(ResourceManager.getInstance().getString(R.string.edit));
            editMode=false;
        }else{
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_album_grid_btn:
                // One button serves both modes: it deletes the selected photos in edit mode and
                // opens the photo picker otherwise. It is only enabled in edit mode while
                // something is selected.
                if(editMode){
                    LoadingDialog2.show(this, ResourceManager.getInstance().getString(R.string.deleting), false);
                    DeleteAlbumPhotoTask task=new DeleteAlbumPhotoTask(selectedPhotos);
                    ThreadPoolManager.getInstance().executeLong(task);
                }else {
                    PhotoPicker2.pickPhoto(this, "photo.jpg");
                }
                break;

            // Tapping the retry or no-data view reloads the first page from the server.
            case R.id.no_data_root_layout:
                reLoadView.hide();
                LoadingDialog2.show(this);
                GetAlbumPhotoTask task=new GetAlbumPhotoTask(HSingApplication.getInstance().getUid(),0,18);
                task.getAlbumPhoto();
                break;
            default:
                break;
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Only these event codes reach onEvent; each one corresponds to a case in its switch.
        final int[] events = new int[] {106, 105, 107, 101, 108};

        setContentView(R.layout.activity_album_grid);
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.album, backListener);
        initView();
        EventBus.getInstance().register(this,events);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        editMenuItem = menu.add(0, R.id.done_menu_id, 0, ResourceManager.getInstance().getString(R.string.edit));
        MenuItemCompat.setShowAsAction(editMenuItem, 6);
        editMenuItem.setEnabled(false);
        // The local photo load starts here, not in onCreate, so that editMenuItem already exists
        // when its 105 result arrives.
        PhotoLoadTask task=new PhotoLoadTask(HSingApplication.getInstance().getUid());
        ThreadPoolManager.getInstance().executeShort(task);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops results from tasks still running from reaching this finished
        // activity.
        EventBus.getInstance().unregister(this);
        releaseProgressDialog();
        LoadingDialog2.dismiss();
        super.onDestroy();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onGlobalLayout() {
        int space=getResources().getDimensionPixelSize(R.dimen._2px);
        // Three columns share the width minus two gaps. For example, a 1080 px wide grid with 2 px
        // gaps gives (1080 - 4) / 3 = 358 px rows, integer division dropping the fraction.
        int height=(recyclerView.getWidth()-2*space)/3;
        photoAdapter.setItemHeight(height);

        // The listener is removed after the first layout so the height is set only once; the older
        // method name is used below Jelly Bean.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }else{
            recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.done_menu_id:
                // Every toggle starts from an empty selection.
                selectedPhotos.clear();
                editMode=!editMode;
                if(editMode){
                    actionButton.setText(String.format(Locale.US,
                            ResourceManager.getInstance().getString(R.string.delete_photo), 0));
                    // Nothing is selected yet, so delete starts disabled with a count of 0.
                    actionButton.setEnabled(false);
                    editMenuItem.setTitle(ResourceManager.getInstance().getString(R.string.cancel_edit));
                }else{
                    for(Photo p:photoList){
                        p.isSelect=false;
                    }
                    photoAdapter.notifyDataSetChanged();
                    actionButton.setText(ResourceManager.getInstance().getString(R.string.add_photo));
                    actionButton.setEnabled(true);
                    editMenuItem.setTitle(ResourceManager.getInstance().getString(R.string.edit));
                    // Re-enabled here because leaving edit mode can follow a deletion that left
                    // the list empty.
                    editMenuItem.setEnabled(true);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 101:
                // Permission results for this request code go to PhotoPicker2 so it can continue
                // the pick it began.
                PhotoPicker2.onPermissionResult(grantResults, this);
                break;
            default:
                break;

        }
    }

    @Override
    public void onItemClick(int type, int position) {

        if(type==R.id.grid_item_album_layout){
            if(editMode){
                Photo photo=photoList.get(position);
                // The flag on the Photo drives the adapter's display; selectedPhotos mirrors it
                // and is what the delete task receives.
                photo.isSelect=!photo.isSelect;
                photoAdapter.notifyDataSetChanged();
                if(photo.isSelect){
                    if(!selectedPhotos.contains(photo)){
                        selectedPhotos.add(photo);
                    }
                }else{
                    if(selectedPhotos.contains(photo)){
                        selectedPhotos.remove(photo);
                    }
                }
                // The delete button is enabled only while at least one photo is selected, and its
                // label shows the current count.
                if(selectedPhotos.size()>0){
                    actionButton.setEnabled(true);
                }else{
                    actionButton.setEnabled(false);
                }
                actionButton.setText(String.format(Locale.US,
                        ResourceManager.getInstance().getString(R.string.delete_photo), selectedPhotos.size()));
            }else{
                Intent intent=new Intent(this,AlbumDetailActivity.class);
                // The whole list and the tapped index are passed so the detail screen can page
                // through all loaded photos.
                intent.putExtra("photo_list",photoList);
                intent.putExtra("photo_position",position);
                ActivityNavigator.startActivitySafely(this, intent);
            }
        }

    }

}
