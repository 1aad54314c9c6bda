/*
 * A bottom dialog that holds the room's ordered song list and plays accompaniment for it, one song
 * at a time, through AccompanyPlayer. The play checkbox works inverted: checked means paused, and
 * unchecking starts or resumes playback. When the player's reported data length reaches the song's
 * total bytes, onNoAccomData posts a handler message once per song. handleMessage then either
 * advances by the play mode (message 0) or plays an index picked by the user (message 1). While
 * shown, EventBus events add, remove or pick songs and keep playingIndex in step with the list.
 * Registration happens in show and ends on dismiss.
 */
package com.quavovo.hsing.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.OrderSongAdapter;
import com.quavovo.hsing.agora.AccompanyPlayer;
import com.quavovo.hsing.agora.AgoraImpl;
import com.quavovo.hsing.agora.SongPlaybackListener;
import com.quavovo.hsing.agora.SoundCallback;
import com.quavovo.hsing.database.SongDao;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.fragment.SongListFragment;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.AppPrefs;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.BaseDialog;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;
import java.util.Random;

public class OrderSongListDialog extends BaseDialog implements View.OnClickListener,
        EventBus.EventSubscriber, SoundCallback, Handler.Callback, DialogInterface.OnDismissListener {
    private Context context;
    // 歌单UI
    private View rootView;
    private ImageView modeButton;
    private CheckBox playCheckBox;
    private ImageView effectButton;
    private RecyclerView songRecycler;
    private LinearLayout noSongView;
    // 是否正在伴奏(自动播放列表)
    private boolean isSinging = false;
    private ArrayList<Song> songs;
    private OrderSongAdapter songAdapter;
    // 已切换到下一首歌
    private boolean hasSwitched = false;
    /**
     * Set when a play event picks a different song while one is already selected; the next
     * end-of-data report then plays that pick (message 1) instead of advancing by mode.
     */
    private boolean pendingSwitch = false;
    // 播放模式 1:列表循环 2:随机顺序 3:顺序播放 4:单曲循环
    private int songMode = 1;
    private Handler handler;
    private SongListFragment songListFragment;
    /**
     * -1 means no song is selected; otherwise it is an index into songs, shifted on removals.
     */
    private int playingIndex = -1;
    private SongPlaybackListener playerCallback;

    public OrderSongListDialog(Context context, SongListFragment songListFragment,
                               SongPlaybackListener playerCallback) {
        super(context, R.style.dialog);
        this.context = context;
        this.songListFragment = songListFragment;
        this.playerCallback = playerCallback;
        // The handler runs on the constructing thread's looper, so the switches posted from
        // onNoAccomData execute in handleMessage on that thread.
        handler = new Handler(this);
        rootView = LayoutInflater.from(context).inflate(R.layout.dialog_order_song, null);
        rootView.findViewById(R.id.order_song_add).setOnClickListener(this);
        rootView.findViewById(R.id.order_song_add_song).setOnClickListener(this);
        ((TextView) rootView.findViewById(R.id.tv_order_list)).setText(
                ResourceManager.getInstance().getString(R.string.order_list));
        ((TextView) rootView.findViewById(R.id.tv_order_list_hint)).setText(
                ResourceManager.getInstance().getString(R.string.order_list_hint));
        this.songs = new ArrayList<>();
        this.songs.addAll(SongDao.getInstance(HSingApplication.getInstance()).getSelectedRadioSongs());
        this.songAdapter = new OrderSongAdapter(context, songs);
        this.noSongView = rootView.findViewById(R.id.order_song_no_song);
        // Runs before any playback; an empty saved list also resets playingIndex to -1.
        updateEmptyView();
        this.playCheckBox = rootView.findViewById(R.id.order_song_play);
        // Checked before the listener is attached, so construction triggers no pause or reverb
        // call.
        playCheckBox.setChecked(true);
        playCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isSinging = !isChecked;
                songAdapter.setAnimating(isSinging);
                if (isChecked) {
                    AccompanyPlayer.getInstance().pause();
                    // While paused the reverb type is 100; when playing, the saved
                    // key_radio_effect preference (default 0) is mapped through toQualityLevel.
                    AgoraImpl.setReverbType(100);
                } else {
                    AgoraImpl.setReverbType(AgoraImpl.toQualityLevel(
                            AppPrefs.getInstance().getInt("key_radio_effect", 0)));
                    // With nothing selected, unchecking starts from the first song; otherwise it
                    // resumes the current one and re-marks its row.
                    if (playingIndex == -1) {
                        playingIndex = 0;
                        playCurrentSong();
                    } else {
                        AccompanyPlayer.getInstance().resume();
                        songAdapter.setPlayingPosition(playingIndex);
                    }
                }
            }
        });
        songRecycler = (RecyclerView) rootView.findViewById(R.id.order_song_rv);
        songRecycler.setLayoutManager(new LinearLayoutManager(context));
        songRecycler.setAdapter(songAdapter);
        songRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            Paint paint = new Paint();

            @Override
            public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
                // Draws a 0.33dp divider under each visible row, over the row content.
                paint.setColor(OrderSongListDialog.this.context.getResources().getColor(R.color.divider_color));
                for (int i = 0; i < parent.getChildCount(); i++) {
                    View mView = parent.getChildAt(i);
                    c.drawRect(0, mView.getBottom(), mView.getWidth(),
                            mView.getBottom() + ScreenUtils.dipToPxFloat(0.33f), paint);
                }
            }
        });
        this.modeButton = (ImageView) rootView.findViewById(R.id.order_song_mode);
        modeButton.setOnClickListener(this);
        updateModeIcon();
        effectButton = (ImageView) rootView.findViewById(R.id.order_song_effect);
        effectButton.setOnClickListener(this);
        // Registers this dialog as AgoraImpl's SoundCallback.
        AgoraImpl.setCallBack(this);
        // Dismissal unregisters from EventBus in onDismiss, matching the registration in show.
        setOnDismissListener(this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // A cleared selection, e.g. after resetPlayback or emptying the list, makes a queued
        // switch do nothing.
        if (playingIndex == -1)
            return true;

        if (msg.what == 0) {
            // Mode 1 wraps, so with 3 songs index 2 goes to 3 and then to 0. Mode 2 picks any
            // index, possibly the same one. Mode 3 stops after the last song: it clears the
            // selection and checks the box, which pauses. Mode 4 replays the same index while it
            // is still in range.
            switch (songMode) {
                case 1:
                    playingIndex++;
                    if (playingIndex >= songs.size()) {
                        playingIndex = 0;
                    }
                    playCurrentSong();
                    break;
                case 2:
                    playingIndex = new Random().nextInt(songs.size());
                    playCurrentSong();
                    break;
                case 3:
                    playingIndex++;
                    if (playingIndex < songs.size()) {
                        playCurrentSong();
                    } else {
                        playingIndex = -1;
                        songAdapter.setPlayingPosition(playingIndex);
                        playCheckBox.setChecked(true);
                    }
                    break;
                case 4:
                    if (playingIndex < songs.size()) {
                        playCurrentSong();
                    } else {
                        playingIndex = -1;
                        songAdapter.setPlayingPosition(playingIndex);
                        playCheckBox.setChecked(true);
                    }
                    break;
            }
        } else if (msg.what == 1) {
            // Message 1 plays the index already set by a play event.
            playCurrentSong();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.order_song_add:
            case R.id.order_song_add_song:
                // The fragment is shown only when not already added, so repeated taps do not add
                // it twice; context must be an AppCompatActivity for the cast.
                if (!songListFragment.isAdded())
                    songListFragment.show(((AppCompatActivity) context).getSupportFragmentManager(),
                            "KRoomSongListFragment");
                break;
            case R.id.order_song_mode:
                // Cycles the modes 1, 2, 3, 4 and back to 1.
                songMode++;
                if (songMode > 4)
                    songMode = 1;
                updateModeIcon();
                break;
            case R.id.order_song_effect:
                // While singing, this button reports onSongEnd to the player callback; otherwise
                // it only shows a no-song toast.
                if (isSinging)
                    playerCallback.onSongEnd();
                else
                    ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.no_song_play);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setContentView(rootView);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Fixed height of 400.67dp instead of wrapping content.
        lp.height = ScreenUtils.dipToPx(400.67f);
        lp.gravity = Gravity.BOTTOM;
        lp.dimAmount = 0.6f;
        lp.windowAnimations = R.style.popWindow_animation;
        window.setAttributes(lp);
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        EventBus.getInstance().unregister(this);
    }

    /**
     * Switches only once per song: the total bytes must be known (not -1), totalLength must have
     * reached it, and hasSwitched must be false. For example, with a total of 1000, a report of
     * 1000 switches; later reports are ignored until playCurrentSong clears hasSwitched.
     */
    public void onNoAccomData(int totalLength) {
        long accomTotalBytes = AccompanyPlayer.getInstance().getTotalBytes();
        if (accomTotalBytes != -1 && totalLength >= accomTotalBytes && !hasSwitched) {
            // onSongReady(null) tells the player callback no song is current before the next one
            // is chosen.
            playerCallback.onSongReady(null);
            hasSwitched = true;
            if (pendingSwitch) {
                pendingSwitch = false;
                handler.sendEmptyMessage(1);
            } else {
                handler.sendEmptyMessage(0);
            }
        }
    }

    public void onPlayTimeCallBack(int playTime) {
        // Forwards the playback position unchanged to the player callback.
        playerCallback.onProgress(playTime);
    }

    @Override
    public void show() {
        super.show();
        // Unregistering first keeps repeated show calls from registering twice for the four event
        // codes handled in onEvent.
        EventBus.getInstance().unregister(this);
        EventBus.getInstance().register(this, new int[]{6112, 6113, 6114, 6102});
    }

    /** Redraws the list after the room's song list changed. */
    public void refresh() {
        songAdapter.notifyDataSetChanged();
        updateEmptyView();
    }

    private void updateEmptyView() {
        if (songs.isEmpty()) {
            noSongView.setVisibility(View.VISIBLE);
            // With no songs nothing can be playing, so the selection is cleared.
            playingIndex = -1;
        } else if (noSongView.getVisibility() == View.VISIBLE) {
            noSongView.setVisibility(View.GONE);
        }
    }

    private void playCurrentSong() {
        // Out-of-range or -1 indexes do nothing. Unchecking the box fires the listener's playing
        // branch, which applies the saved reverb and, since playingIndex is set, calls resume and
        // marks the row.
        if (playingIndex != -1 && playingIndex < songs.size()) {
            isSinging = true;
            AgoraImpl.newSongPrepare();
            AccompanyPlayer.getInstance().playAccompany(getSongPath(songs.get(playingIndex)),
                    songs.get(playingIndex).hasOrig(), songs.get(playingIndex).mChorusId == 0);
            // Re-arms onNoAccomData for the song just started.
            hasSwitched = false;
            songAdapter.setPlayingPosition(playingIndex);
            playerCallback.onSongReady(songs.get(playingIndex));
            playCheckBox.setChecked(false);
        }
    }

    private void updateModeIcon() {
        switch (songMode) {
            case 1:
                modeButton.setBackgroundResource(R.drawable.icn_list_circle);
                break;
            case 2:
                modeButton.setBackgroundResource(R.drawable.icn_random_circle);
                break;
            case 3:
                modeButton.setBackgroundResource(R.drawable.icn_p_order);
                break;
            case 4:
                modeButton.setBackgroundResource(R.drawable.icn_sing_circle);
                break;
        }
    }

    /**
     * Stops playback and clears all selection state. The fields are cleared before setChecked, so
     * the listener's checked branch leaves isSinging false.
     */
    public void resetPlayback() {
        isSinging = false;
        playingIndex = -1;
        hasSwitched = false;
        pendingSwitch = false;
        // This runs the listener's paused branch; the pause at the end covers an already checked box.
        playCheckBox.setChecked(true);
        songAdapter.setAnimating(isSinging);
        songAdapter.setPlayingPosition(playingIndex);
        songAdapter.notifyDataSetChanged();
        AccompanyPlayer.getInstance().pause();
    }

    @Override
    public void onEvent(EventBus.EventMessage msg) {
        switch (msg.code) {
            case 6112:// 添加歌曲
                Song song = (Song) msg.data;
                boolean hadSong = false;
                // Songs match by id, so a duplicate is ignored without a toast while a new one is
                // appended at the end.
                for (Song playlistSong : songs) {
                    if (playlistSong.getSongId() == song.getSongId())
                        hadSong = true;
                }
                if (!hadSong) {
                    songs.add(song);
                    songAdapter.notifyDataSetChanged();
                    ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.add_song_success);
                }
                updateEmptyView();
                break;
            case 6102:// 移除歌曲
            case 6113:
                int songIndex = -1;
                // A removal names its song either by a Song object, matched by id, or by an index
                // in msg.arg; an unmatched song leaves songIndex at -1 and nothing changes.
                if (msg.data != null) {
                    song = (Song) msg.data;
                    for (int i = 0; i < songs.size(); i++) {
                        if (songs.get(i).getSongId() == song.getSongId()) {
                            songIndex = i;
                            break;
                        }
                    }
                } else
                    songIndex = (int) msg.arg;
                if (songIndex != -1) {
                    songs.remove(songIndex);
                    // Removing a row above the playing one shifts the index, e.g. playing 3 and
                    // removing 1 gives 2. Removing the playing row stops it: while paused the
                    // selection is cleared, while singing the index stays and now points at the
                    // song that moved into its place.
                    if (songIndex < playingIndex) {
                        playingIndex--;
                        songAdapter.setPlayingPosition(playingIndex);
                    } else if (songIndex == playingIndex) {
                        AccompanyPlayer.getInstance().stop();
                        if (!isSinging) {
                            playingIndex = -1;
                        }
                        songAdapter.setPlayingPosition(playingIndex);
                    }
                    songAdapter.notifyDataSetChanged();
                    ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.remove_song_success);
                }
                updateEmptyView();
                break;
            case 6114:// 播放歌曲
                // With nothing selected, the picked index plays at once. A different pick is
                // stored, marked as pending and the current song is stopped, so the switch happens
                // through message 1 from onNoAccomData. Picking the current song does nothing.
                if (playingIndex == -1) {
                    playingIndex = (int) msg.arg;
                    playCurrentSong();
                    // Returns early, skipping updateEmptyView, since the list has not changed.
                    return;
                } else if (playingIndex != (int) msg.arg) {
                    playingIndex = (int) msg.arg;
                    hasSwitched = false;
                    pendingSwitch = true;
                    AccompanyPlayer.getInstance().stop();
                }
                updateEmptyView();
                break;
            default:
                updateEmptyView();
                break;
        }
    }

    /**
     * The path uses the song directory, an orig_ prefix when the song has an original track, and
     * the .hsing extension: id 42 gives orig_42.hsing or 42.hsing.
     */
    public String getSongPath(Song song) {
        if (song.hasOrig()) {
            return ApiConfig.SONG_DIR + "orig_" + song.getSongId() + ".hsing";
        } else {
            return ApiConfig.SONG_DIR + song.getSongId() + ".hsing";
        }
    }

}
