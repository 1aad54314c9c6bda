/*
 * Shows songs as RecyclerView rows and turns taps into downloads, permission and purchase checks,
 * song-detail screens, singing screens or room song requests. Each row shows the song's tags, file
 * size and a state button driven by the song's download state. The adapter registers itself with
 * SongDownloadManager and ListenHistoryManager in the constructor, and clear() must be called to
 * unregister it. Progress, change, permission and purchase callbacks find the affected row by song
 * id or position in the shared songs list and refresh it. For types where
 * SingSongListFragment.isSpecialType is true, taps go through handleSongAction; for other types
 * they go to startSinging, behind a one-second click debounce.
 */
package com.quavovo.hsing.ui.recorded;

import JNI.pack.KMicJNI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.BaseWebViewActivity;
import com.quavovo.hsing.activity.SongActivity;
import com.quavovo.hsing.adapter.BaseLoadMoreAdapter;
import com.quavovo.hsing.database.SongDao;
import com.quavovo.hsing.dialog.MessageDialogs;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.EventBus.EventMessage;
import com.quavovo.hsing.event.SongListener;
import com.quavovo.hsing.fragment.SingSongListFragment;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.model.ListenerItem;
import com.quavovo.hsing.model.RecomChorusSong;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.request.LiveRouteFetcher;
import com.quavovo.hsing.ui.songfriends.FriendsSongActivity;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.KRoomHandler;
import com.quavovo.hsing.utils.ListenHistoryManager;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.SongDownloadManager;
import com.quavovo.hsing.utils.StorageUtils;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.ActionMenu;
import com.quavovo.hsing.views.ActionMenu.ActionMenuItem;
import com.quavovo.hsing.views.BaseDialog2;
import com.quavovo.hsing.views.BuyOptionsDialog;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogFactory;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.SongStateBtView;
import com.quavovo.hsing.views.ToastUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 歌曲列表
 */
public class SongListAdapter extends BaseLoadMoreAdapter<Song> implements SongListener, ListenHistoryManager.ListenHistoryListener {

    /**
     * Built from the application context, so inflating rows does not hold the activity.
     */
    private LayoutInflater inflater;

    /**
     * The application context, used only for toasts. Dialogs and intents use the activity instead.
     */
    private Context context;
    
    /**
     * The host activity. Every dialog and started screen is tied to it, and the permission and
     * purchase callbacks return early when it is null.
     */
    private Activity activity;

    /**
     * One shared instance handles clicks on every row's root layout and state button. It reads the
     * row position from the view tag that bind sets.
     */
    private SongClickListener songClickListener;

    /**
     * Selects the per-list behaviour: click routing, analytics events and button states.
     * Permission and purchase callbacks are handled only when their requestType equals this value.
     */
    private int fromType;
    private boolean editable;

    /**
     * Not read for display. addToDownloadQueue replaces it with the download manager's pending
     * list before each use.
     */
    private ArrayList<Song> downloadedSongs;

    /**
     * The same list passed to setItems. Positions from clicks and callbacks index into it
     * directly.
     */
    private ArrayList<Song> songs;

    /**
     * Receives long presses from rows where bind wires them up.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener3;

    /**
     * Confirmation and prompt dialogs built once on first need, then reused and shown again.
     * clear() dismisses them and sets them to null.
     */
    private ConfirmDialog noTicketDialog, noBalanceDialog, buyTicketDialog, buyAccompanyCoinDialog;

    /**
     * Out-of-storage message. Each time it is needed, any earlier instance is dismissed and a new
     * one is created.
     */
    private MessageDialogs noMemoryDialog;
    
    /**
     * Video/audio choice menu, built lazily by showOrderDialog and kept for later calls.
     */
    private BaseDialog2 orderDialog;

    private BuyOptionsDialog buyDialog;
    
    private boolean pkSingle;
    
    /**
     * Re-enables clicks one second after startSinging disables them.
     */
    private Handler clickHandler;
    
    /**
     * Debounce flag. While it is false, startSinging ignores further calls.
     */
    private boolean clickEnabled = true;
    
    /**
     * Creates the adapter and subscribes it to download and listen-history events. Until clear()
     * runs, the two managers keep a reference to this adapter.
     */
    public SongListAdapter(Activity activity, ArrayList<Song> songs, int fromType) {
    	this.activity = activity;
    	context = HSingApplication.getInstance();
        inflater = LayoutInflater.from(context);
        songClickListener = new SongClickListener();
        this.fromType = fromType;
        downloadedSongs = new ArrayList<Song>();
        this.songs = songs;
        // Shares the list with the base adapter, so getItem(position) and songs.get(position)
        // return the same song.
        setItems(this.songs);
        SongDownloadManager.getInstance().addListener(this);
        ListenHistoryManager.getInstance().addListener(this);
        // Created without an explicit Looper, so it uses the constructing thread's Looper. Any
        // message it receives simply turns clicks back on.
        clickHandler = new Handler(){
        	@Override
        	public void handleMessage(Message msg) {
        		super.handleMessage(msg);
        		clickEnabled = true;
        	}
        };
    }

    /**
     * Unregisters from both managers, dismisses the cached dialogs and drops pending re-enable
     * messages. Afterwards clickHandler is null, so startSinging must not be reached again.
     */
    @Override
    public void clear() {
        SongDownloadManager.getInstance().removeListener(this);
        ListenHistoryManager.getInstance().removeListener(this);
        if (buyDialog != null) {
            buyDialog.dismiss();
            buyDialog = null;
        }
        if (buyTicketDialog != null) {
            buyTicketDialog.dismiss();
            buyTicketDialog = null;
        }
        if(noTicketDialog != null){
            noTicketDialog.dismiss();
            noTicketDialog = null;
        }
        if(buyAccompanyCoinDialog != null) {
            buyAccompanyCoinDialog.dismiss();
            buyAccompanyCoinDialog = null;
        }
        if (noBalanceDialog != null) {
            noBalanceDialog.dismiss();
            noBalanceDialog = null;
        }
        if (noMemoryDialog != null) {
            noMemoryDialog.dismiss();
            noMemoryDialog = null;
        }
        if(clickHandler != null){
        	// Passing null removes every pending message and callback, so the delayed re-enable
        	// never fires after teardown.
        	clickHandler.removeCallbacksAndMessages(null);
        	clickHandler = null;
        }
    }
    
    /**
     * Asks whether a ready song should be requested as video or audio. The menu is built once, but
     * the item listener is attached on every call, so it always posts the song passed to this
     * call.
     */
    private void showOrderDialog(final Song song) {
    	if(orderDialog == null){
			List<ActionMenuItem> items=new ArrayList<ActionMenuItem>();
	        items.add(new ActionMenuItem(R.string.order_by_video, false, 0, 15.33f, null));
	        items.add(new ActionMenuItem(R.string.order_by_audio, false, 0, 15.33f, null));
			orderDialog = ActionMenu.create(activity, items, null, new int[]{R.drawable.order_video, R.drawable.order_audio});
		}
    	// The menu lists video at index 0 and audio at index 1. Tapping index 0 posts event 6110
    	// with payloadH 1, and tapping index 1 posts it with payloadH 0.
    	ActionMenu.setItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	        EventMessage msg = new EventMessage(6110);
    	        msg.success = true;
    	        msg.data = song;
    	        msg.payloadH = position == 1 ? 0 : 1; // 视频为 1，音频为 0
    	        EventBus.getInstance().post(msg);
    	        // A live route is fetched only for the video choice, after the event has been
    	        // posted.
    	        if((Integer)msg.payloadH == 1){
    	        	LiveRouteFetcher.fetchLiveRoute(LiveRouteFetcher.normalType);
    	        }
    	        if(orderDialog != null)
    	        	orderDialog.dismiss();
			}
		}, orderDialog);
    	orderDialog.setCanceledOnTouchOutside(true);
    	orderDialog.setCancelable(true);
    	orderDialog.show();
    }

    /**
     * Async result of checkMusicPermission, called from this adapter's click and handleSongAction
     * paths. The loading dialog is dismissed before the requestType filter, so it also closes for
     * requests made by other lists.
     */
    @Override
    public void onCheckPermissionResult(boolean permissionGot, boolean result, int position, int requestType) {
    	LoadingDialog2.dismiss();
        if (activity == null || requestType != fromType) {
            return;
        }
        
        // Protects against the list shrinking while the check was in progress.
        if(position >= songs.size()){
        	return;
        }

        if (permissionGot) {
            final Song song = songs.get(position);
            // When access is granted, the song re-enters its path with result true, which skips
            // the VIP check that started this request.
            if(result) {
                if(SingSongListFragment.isSpecialType(fromType)) {
                    handleSongAction(position, song, true);
                } else {
                    startSinging(song);
                }
            } else {
            	final UserInfo userInfo =UserInfoManager.getInstance().getCurrentUser();
                // The option dialog and its listener are created on the first denial and reused
                // after that. The listener's choices open further dialogs and then dismiss this
                // one.
                if (buyDialog == null) {
                    buyDialog = new BuyOptionsDialog(activity, song.isVipSong(), song.hasOrig());
                    buyDialog.setListener(new BuyOptionsDialog.Listener() {
                        @Override
                        public void onOptionClick(BuyOptionsDialog dialog, int optionId) {
                            switch (optionId) {
                                case R.id.buy_accompany_tv: // 购买伴奏券
                                	// The balance must be strictly greater than 10. For example, a
                                	// balance of exactly 10 leads to the insufficient-coin dialog
                                	// instead of the purchase confirmation.
                                	if(userInfo.balance > 10) {
                                		if(buyAccompanyCoinDialog == null) {
                                			buyAccompanyCoinDialog = DialogFactory.buildConfirmDialog(activity, R.string.buy_accompany_coin_sure, 1, song.getMusicId(), position, fromType);
                                		}
	                                    buyAccompanyCoinDialog.show();
                                	} else {
                                		if(noBalanceDialog == null)
	                                		noBalanceDialog = DialogFactory.buildCoinDialog(activity);
	                                    noBalanceDialog.show();
                                	}
                                    dialog.dismiss();
                                    break;
                                case R.id.buy_with_ticket_tv: // 使用点歌券
                                    // One ticket is enough to reach the confirmation. With zero
                                    // tickets the VIP prompt is shown instead.
                                    if (userInfo.mMusicTicketNum >= 1) {
                                    	if(buyTicketDialog == null) 
                                    		buyTicketDialog = DialogFactory.buildConfirmDialog(activity, R.string.buy_ticket_sure, 2, song.getMusicId(), position, fromType);
                                        buyTicketDialog.show();
                                    } else {
                                    	if(noTicketDialog == null) 
                                    		noTicketDialog = DialogFactory.buildVipDialog(activity);
                                        noTicketDialog.show();
                                    }
                                    dialog.dismiss();
                                    break;
                                case R.id.open_vip_tv: // 加入VIP
                                    // Opens the VIP join page in the in-app web view.
                                    Intent intent = new Intent(activity, BaseWebViewActivity.class);
                                    intent.putExtra("base_webview_url", ApiConfig.joinVipUrl);
                                    activity.startActivity(intent);
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    });
                }
                buyDialog.showDialog();
            }
        }
    }

    /**
     * Download progress callback. It updates only the first row whose song id matches and redraws
     * just that row. Ids not in the list are ignored.
     */
    @Override
    public void onSongProgress(int songId, int percent) {
        int len = songs.size();
        for (int i = 0; i < len; i++) {
            Song song = songs.get(i);
            if (songId == song.getSongId()) {
                song.setDownloadProgress(percent);
                song.setDownloadState(song.getDownloadState());
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Every data row uses the same layout and holder type.
     */
    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.adapter_sd_song, parent, false);
        return new SongViewHolder(view);
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        // getItemType returns -101 for every data row, and only that view type is cast to
        // SongViewHolder and bound here.
        int type = getItemViewType(position);
        if (type == -101) {
            SongViewHolder songholder = (SongViewHolder) holder;
            int index = position;
            songholder.bind(index, getItem(position));
        }
    }

    @Override
    protected int getItemType(int position) {
        return -101;
    }

    /**
     * 歌曲相关点击(下载，播放等)
     */
    private final class SongClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The position comes from the tag that bind writes on both clickable views, so it
            // matches the row's latest binding.
            int position = (Integer) v.getTag();
            switch (v.getId()) {
            case R.id.song_state_bt:// 播放,暂停，下载，歌曲详情区域
                Song song = getItem(position);
                // Special list types handle download and request actions themselves and pass
                // result false, so VIP songs are still checked first.
                if(SingSongListFragment.isSpecialType(fromType)) {
                    handleSongAction(position, song, false);
                } else {
                    ArrayList<Song> downloadingQueue = SongDownloadManager.getInstance().getPendingSongs();
                    if (song != null) {
                        // Type 4 skips the VIP permission check and only applies the
                        // pending-download limit before singing.
                        if (fromType == 4) {
                            int downloadState = song.getDownloadState();
                            // Only a song that still needs downloading (state 0) is refused when
                            // five or more downloads are pending. Songs that are downloaded or
                            // already downloading start right away.
                            if (downloadState == 0 && downloadingQueue != null && downloadingQueue.size() > 4) {
                                ToastUtils.showTextRes(activity, R.string.load_more_tip);
                            } else {
                            	startSinging(song);
                            }
                        } else {
                            // VIP songs wait for onCheckPermissionResult. That callback either
                            // starts singing or offers the purchase options.
                            if (song.isVipSong()) {
                            	LoadingDialog2.show(activity, R.string.loading);
                                ListenHistoryManager.getInstance().checkMusicPermission(song.getMusicId(), position, fromType);
                        	} else {
                    			int downloadState = song.getDownloadState();
                    			if (downloadState == 0 && downloadingQueue != null && downloadingQueue.size() > 4) {
                    				ToastUtils.showTextRes(activity, R.string.load_more_tip);
                    			} else {
                    				startSinging(song);
                    			}
                            }
                            // Analytics are reported for these types whether the song started, was
                            // refused or went to the permission check.
                            switch (fromType) {
	                            case 1: // 热门合唱单流行
	                                Analytics.reportTypedEvent("singsong_hot_singclick", "");
	                                Analytics.reportEvent(100063);
	                                break;
	                            case 3: // 热门合唱单最新
	                                Analytics.reportTypedEvent("singsong_new_singclick", "");
	                                Analytics.reportEvent(100071);
	                                break;
	                            case 2:
	                                Analytics.reportTypedEvent("singsong_chorus_singclick", "");
	                                Analytics.reportEvent(100067);
	                                break;
	                            case 6:
	                                Analytics.reportEvent(100059);
	                                break;
	                            default:
	                                break;
                            }
                        }
                    }
                }
                break;
            // Tapping the row body opens details. This view gets a listener only for non-special
            // types, as set in bind.
            case R.id.item_song_adapter:
            	song = getItem(position);
            	Intent intent;
            	// Chorus rows open the friends screen with every song id in the list plus the
            	// tapped index, so that screen can page through the whole list.
            	if(song.mChorusId != 0){
    				ArrayList<Integer> ids = new ArrayList<Integer>();
    				if (songs != null) {
    					for (int i = 0; i < songs.size(); i++) {
    						ids.add(songs.get(i).SongId);
    					}
    				}
            		intent = new Intent(activity, FriendsSongActivity.class);
            		intent.putExtra("extra_ids", ids);
            		intent.putExtra("extra_position", position);
            	} else {
            		intent = new Intent(activity, SongActivity.class);
            		intent.putExtra("song", song);
            	}
            	ActivityNavigator.startActivitySafely(activity, intent);
                 switch (fromType) {
                 case 1: // 热门合唱单流行
                     Analytics.reportTypedEvent("singsong_hot_acc_detail", "");
                     Analytics.reportEvent(100064);
                     break;
                 case 3: // 热门合唱单最新
                     Analytics.reportTypedEvent("singsong_new_acc_detail", "");
                     Analytics.reportEvent(100072);
                     break;
                 case 2:
                     Analytics.reportTypedEvent("singsong_chorus_detail", "");
                     Analytics.reportEvent(100068);
                     break;
                 default:
                     break;
                 }
                // 跳转到详情界面
                break;
            default:
                break;
            }
        }

    }

    /**
     * 歌曲itemview
     */
    private final class SongViewHolder extends RecyclerView.ViewHolder {

        /**
         * Views looked up once per holder. The fixed tag texts are set here, and bind only
         * switches their visibility.
         */
        RelativeLayout rootLayout;
        TextView songNameTv, singerNameTv, vipTagTv, fileSizeTv, mvTv, originTagTv;
        ImageView versionIv;// 版权标记
        TextView chorusTv; // 合唱人数
        TextView chorusTagTv;
        SongStateBtView songStateButton; // 歌曲状态显示按钮

        public SongViewHolder(View itemView) {
            super(itemView);

            rootLayout = (RelativeLayout) itemView.findViewById(R.id.item_song_adapter);
            songNameTv = (TextView) itemView.findViewById(R.id.songName);
            singerNameTv = (TextView) itemView.findViewById(R.id.singerName);
            mvTv = (TextView) itemView.findViewById(R.id.mv_tv);
            mvTv.setText(ResourceManager.getInstance().getString(R.string.mv));
            vipTagTv = (TextView) itemView.findViewById(R.id.song_vip_tag);
            vipTagTv.setText(ResourceManager.getInstance().getString(R.string.vip_tag));
            originTagTv = (TextView) itemView.findViewById(R.id.origin_music_tag);
            originTagTv.setText(ResourceManager.getInstance().getString(R.string.original_music));
            fileSizeTv = (TextView) itemView.findViewById(R.id.file_size_tv);
            songStateButton = (SongStateBtView) itemView.findViewById(R.id.song_state_bt);
            // The button reads fromType when deciding how to draw the states that bind passes to
            // it.
            songStateButton.setFromType(fromType);
            chorusTv = (TextView) itemView.findViewById(R.id.chorus_tv);
            versionIv = (ImageView) itemView.findViewById(R.id.version_iv);
            chorusTagTv = (TextView) itemView.findViewById(R.id.song_chorus_tag);
            chorusTagTv.setText(ResourceManager.getInstance().getString(R.string.chorus));

        }

        /**
         * Sets up the row's listeners, tags, size label, state button and counters from the song.
         * It may also change the song's own download state to match the manager's current
         * downloads.
         */
        public void bind(final int position, Song song) {
            ArrayList<Song> downloadingSongs = SongDownloadManager.getInstance().getDownloadingSongs();
            if (!SingSongListFragment.isSpecialType(fromType)) {
                // Special types get no row-body click, so in those lists only the state button
                // responds.
                rootLayout.setTag(position);
                rootLayout.setOnClickListener(songClickListener);
            }
            // Long press is wired for editable lists and for fromType 4, 8 and 11; it forwards a
            // null parent and id 0, so listeners can rely only on view and position.
            if (editable || fromType == 4 || fromType == 8 || fromType == 11) {
                rootLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (itemLongClickListener3 != null) {
                            itemLongClickListener3.onItemLongClick(null, v, position, 0);
                        }
                        return true;
                    }
                });
            }
            // Converts bytes to mebibytes. For example, 5,500,000 bytes gives about 5.245, which
            // formats as "5.25M". The US symbols keep the decimal point a period in every locale.
            float fileSize = (float) song.getSongSize() / 1024 / 1024;
            DecimalFormat fileNumFormat = new DecimalFormat("##0.00M", new DecimalFormatSymbols(
                    Locale.US));
            String downloadSize = fileNumFormat.format(fileSize);
            
            if(song.getSongType() == 1)
            	mvTv.setVisibility(View.VISIBLE);
            else
            	mvTv.setVisibility(View.GONE);
            
            if (song.isVipSong()) {
                vipTagTv.setVisibility(View.VISIBLE);
            } else {
                vipTagTv.setVisibility(View.GONE);
            }
            if(SingSongListFragment.isSpecialType(fromType)) {
                originTagTv.setVisibility(View.GONE);
            } else {
            	
                // The original-music tag needs hasOrig and also requires ApiConfig.appName not to
                // match the literal checked here.
                if (song.hasOrig() && !ApiConfig.appName.equals("wekara")) {
                    originTagTv.setVisibility(View.VISIBLE);
                } else {
                    originTagTv.setVisibility(View.GONE);
                }
            }

            fileSizeTv.setText(downloadSize);
            songNameTv.setText(song.getSongName());
            
            if(song.mChorusId != 0){
            	singerNameTv.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.start_chorus_by), song.getSinger()));
            	chorusTagTv.setVisibility(View.VISIBLE);
            }else{
            	singerNameTv.setText(song.getSinger());
            	chorusTagTv.setVisibility(View.GONE);
            }
            
            // Type 2 always hides the chorus tag, which overrides the mChorusId check above.
            if(fromType == 2)
            	chorusTagTv.setVisibility(View.GONE);
            
            songStateButton.setTag(position);
            songStateButton.setOnClickListener(songClickListener);
            // A song in the manager's active downloads is forced to state 2 and given the
            // manager's progress. This keeps rows correct even if no progress callback reached
            // this adapter.
            for (Song downloadingSong : downloadingSongs) {
                if (song.getSongId() == downloadingSong.getSongId()) {
                    song.setDownloadState(2);
                    song.setDownloadProgress(downloadingSong.getDownloadProgress());
                    break;
                }
            }
            int state = song.getDownloadState();
            // Maps the download state to the button state: 0 gives 1, 2 gives 2, and 1 gives 3.
            // For type 11, state 1 gives 5 if the song is selected for radio and 4 if not. Any
            // other value leaves the button as it was.
            switch (state) {
            case 0:// 待下载
                songStateButton.setState(1, song);
                break;
            case 1:// 下载完成
                if (fromType == 11) {
                    if (song.isSelectedRadio) {
                        songStateButton.setState(5, song);
                    } else {
                        songStateButton.setState(4, song);
                    }
                } else {
                    songStateButton.setState(3, song);
                }
                break;
            case 2:// 下载中
                songStateButton.setState(2, song);
                break;
            default:
                break;
            }
            // Chorus recommendations show a chorus count, and types 1, 3 and 6 show a sing count.
            // For any other row the counter's visibility is not changed here.
            if(song instanceof RecomChorusSong){
            	chorusTv.setVisibility(View.VISIBLE);
            	chorusTv.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.chorus_count), ((RecomChorusSong)getItem(position)).getChorusTimes()));
            }else if(fromType == 1 || fromType == 6 || fromType == 3){
            	chorusTv.setVisibility(View.VISIBLE);
            	chorusTv.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.sing_count_d), song.getCount()));
            }
            if (song.showTag == 1) {
                versionIv.setVisibility(View.VISIBLE);
                int drawableResId = song.copyright != 0 ? R.drawable.v_copyright : R.drawable.v_internet;
                versionIv.setImageResource(drawableResId);
            } else {
                versionIv.setVisibility(View.GONE);
            }
        }

    }

    /**
     * 根据歌曲下载状态进行下载或点歌
     * 
     * @param position
     */
    private void handleSongAction(int position, Song song, boolean result) {
        // Acts only while a room exists. Without one, taps and callbacks that route here do
        // nothing.
        KRoom room = KRoomHandler.getInstance().getRoom();
        if (room == null) {
            return;
        }

        int downloadState = song.getDownloadState();
        switch (downloadState) {
        case 0:
            // 待下载状态
            // 先判断权限
            if (song.isVipSong() && !result) {
            	LoadingDialog2.show(activity, R.string.loading);
                ListenHistoryManager.getInstance().checkMusicPermission(song.getMusicId(), position, fromType);
            } else {
            	// 如果不是电台
            	if(!room.isRadio())
            		Analytics.reportEvent(100145);
                // On the radio side the download is queued without the analytics event.
                addToDownloadQueue(song);
            }
            break;
        case 1:
            // 已完成状态，判断歌曲文件是否存在
            if (song.isVipSong() && !result) {
            	LoadingDialog2.show(activity, R.string.loading);
                ListenHistoryManager.getInstance().checkMusicPermission(song.getMusicId(), position, fromType);
            } else {
                // The expected file name depends on hasOrig, as built by getSongFilePath.
                File songFile = new File(getSongFilePath(song));
                if (!songFile.exists()) {
                    // 如果文件没找到, 把对于歌曲的状态置为可以待下载
                    ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.local_song_has_deleted);
                    // Returns the song to state 0 and deletes its database record, so the next tap
                    // downloads it again.
                    song.setDownloadState(0);
                    SongDao.getInstance(activity).deleteSong(song.getSongId(), song.getBelongUid());
                    notifyItemChanged(position);
                    break;
                }
                List<Object> list = new ArrayList<>();
                if (KMicJNI.fetchMicItemList() != null) {
                    list.addAll(KMicJNI.fetchMicItemList());
                }
                // Nothing is requested once the mic list already holds more than 10000 entries.
                if (list.size() > 10000) {
                    ToastUtils.showTextRes(activity, R.string.mic_order_full);
                    return;
                }

                if (room.isRadio()) {
                    // 电台
                    if (fromType != 11) {
                        return;
                    }
                    // Flips the selection and stamps the time, then saves the song and redraws the
                    // row. It then posts 6112 when the song becomes selected and 6113 when it is
                    // deselected.
                    song.isSelectedRadio = song.isSelectedRadio ? false : true;
                    song.selectedRadioTimeStamp = System.currentTimeMillis();
                    // 更新数据库
                    SongDao.getInstance(HSingApplication.getInstance()).updateSong(song);
                    notifyItemChanged(position);
                    // 发事件
                    EventMessage msg;
                    if (!song.isSelectedRadio) {
                        msg = new EventMessage(6113);
                    } else {
                        msg = new EventMessage(6112);
                    }
                    msg.data = song;
                    EventBus.getInstance().post(msg);
                    return;
                } else {
                    // 存储空间不足
                    if (!StorageUtils.hasEnoughSpace(317520000L)) {
                        if (noMemoryDialog != null) {
                            noMemoryDialog.dismiss();
                            noMemoryDialog = null;
                        }
                        noMemoryDialog = MessageDialogs.showMessage(activity, ResourceManager.getInstance().getString(R.string.no_memory_5));
                        if (noMemoryDialog != null)
                            noMemoryDialog.show();
                        return;
                    }
                    // for PK
                    if(pkSingle){
                        ToastUtils.showText(context, ResourceManager.getInstance().getString(R.string.kroom_pk_single));
                        return;
                    }
                    
                    // 普通KRoom
                    Analytics.reportEvent(100146);
                    // Rooms with video support let the user choose video or audio. Otherwise the
                    // request is posted directly as audio, with payloadH 0.
                    if (room.isVideoSupport()) {
                        showOrderDialog(song);
                    } else {
                    	EventMessage msg = new EventMessage(6110);
        		        msg.success = true;
        		        msg.data = song;
        		        msg.payloadH = 0;
        		        EventBus.getInstance().post(msg);
                    }
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * 添加到待下载列表并开始下载
     * 
     * @param song
     */
    private void addToDownloadQueue(final Song song) {
        downloadedSongs = SongDownloadManager.getInstance().getPendingSongs();
        if (downloadedSongs != null && downloadedSongs.size() > 4) {
            // 最多只能同时下载5首
            String msg = ResourceManager.getInstance().getString(R.string.load_more_tip);
            ToastUtils.showText(activity, msg);
            return;
        }

        // contains uses Song.equals, so an equal song already pending is not added again.
        if (downloadedSongs != null && !downloadedSongs.contains(song)) {
            downloadedSongs.add(song);
        }

        if (NetworkMonitor.isNetworkConnected()) {
            SongDownloadManager.getInstance().startDownload(song);
        } else {
            String msg = ResourceManager.getInstance().getString(R.string.net_is_invalid_tip);
            ToastUtils.showText(activity, msg);
        }
    }

    
    /**
     * Purchase outcome for a request from this list. After a successful purchase the song
     * continues with result true, just as it does after a granted permission.
     */
    @Override
    public void onBuyMusicResult(boolean success, boolean result, int position, int requestType) {
        // Unlike the permission callback, this one dismisses the loading dialog only for its own
        // requests.
        if (activity == null || requestType != fromType) {
            return;
        }
        LoadingDialog2.dismiss();
        if (success && result) {
            ToastUtils.showTextRes(activity, R.string.buy_in_success);
            if(SingSongListFragment.isSpecialType(fromType)) {
                handleSongAction(position, songs.get(position), true);
            } else {
                startSinging(songs.get(position));
            }
        }
    }

    /**
     * An editable list reports long presses (for deleting a song) whatever its type.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * The listener receives a null parent and id 0, so it must use only the view and position.
     */
    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener itemLongClickListener) {
        itemLongClickListener3 = itemLongClickListener;
    }

    /**
     * Copies the reported state and progress onto the first row with the same song id and redraws
     * it. isDeleted is not read, so the incoming state alone decides the row's new look.
     */
    @Override
    public void onSongChanged(Song song, boolean isDeleted) {
        int len = songs.size();
        for (int i = 0; i < len; i++) {
            Song recentlySong = songs.get(i);
            if (song.getSongId() == recentlySong.getSongId()) {
                recentlySong.setDownloadState(song.getDownloadState());
                recentlySong.setDownloadProgress(song.getDownloadProgress());
                notifyItemChanged(i);
                break;
            }
        }
    }
    
    // 开始演唱
	private void startSinging(Song song){
		// Calls within one second of an accepted call are dropped. The delayed message sent at the
		// end turns clicks back on.
		if(clickEnabled){
			clickEnabled = false;
			// Chorus songs open the singing screen in mode 1 with the song type. They go through
			// startIfNotBlocked with the chorus starter's uid. Other songs are started directly.
			if(song.mChorusId != 0){
				Intent intent = new Intent(activity, KMusicActivity.class);
				// NEW_TASK is set on the intent even though it is built from the activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("song", song);
				intent.putExtra("extra_mode", 1);
				intent.putExtra("extra_type", song.getSongType());
				ActivityNavigator.startIfNotBlocked(intent, song.mChorusUid);
			}else{
				Intent intent = new Intent(activity, KMusicActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("song", song);
				ActivityNavigator.startIntent(intent);
			}
			// Re-enables clicks after 1000 ms. This assumes clear() has not yet set the handler to
			// null.
			clickHandler.sendEmptyMessageDelayed(0, 1000);
		}
	}
	
	/**
	 * Songs with an original track use an "orig_" prefix. For example, song id 42 maps to rootPath
	 * + "orig_42.hsing", and without hasOrig to rootPath + "42.hsing".
	 */
	public String getSongFilePath(Song song) {
        if (song.hasOrig()) {
            return ApiConfig.rootPath + "orig_" + song.getSongId() + ".hsing";
        } else {
            return ApiConfig.rootPath + song.getSongId() + ".hsing";
        }
	}

    /**
     * The listen-history callbacks are not used here. The adapter registers with
     * ListenHistoryManager for the permission and purchase results.
     */
    @Override
    public void onSongListenHistory(int responseId, int resultCode, int totalNum, boolean isReverse, long timestap, ArrayList<ListenerItem> listenerItem) {}

    @Override
	public void onMyListenHistory(int responseId, int listenNum, boolean hasSingerFriend, long timestap, ArrayList<ListenerItem> listeners) {
		
	}

	@Override
	public void onNewListenNum(boolean isMySong, int musicId, int listenNum) {
		
	}

	@Override
	public void onCachedListenHistory(boolean isMySong, int musicId, int listenNum, ArrayList<ListenerItem> listenerItems) {
		
	}

}
