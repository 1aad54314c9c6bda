/*
 * Shows the locally saved recordings (MySong) in a RecyclerView and plays them through one shared
 * MediaPlayer. Tapping an audio row expands it and plays its .hsing file from ApiConfig.tempDir,
 * while tapping an MV row opens a preview screen. A long press asks to delete a recording, and the
 * share button opens the upload screen. Each row's UI state lives in MySong fields (isClick,
 * isPlaying, progress, playTime); listeners change those fields and call notifyItemChanged so that
 * bind redraws the row. Binding the expanded row stores its controls in adapter fields, and
 * ProgressRunnable refreshes them every 100 ms while it is posted on the Handler; the activity
 * must call release when finished.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.LocalRecordActivity;
import com.quavovo.hsing.activity.MvPreviewActivity;
import com.quavovo.hsing.database.MySongStore;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.MySong;
import com.quavovo.hsing.service.MediaService;
import com.quavovo.hsing.ui.recorded.UploadMVFileActivity;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.FileUtils;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ResponseParser;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.StringUtils;
import com.quavovo.hsing.utils.TimeFormatter;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Acts as its own MediaPlayer completion and prepared listener, and also as an ApiClient callback
 * whose onResult opens the upload screen.
 */
public class LocalRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ApiClient.Callback, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    private LocalRecordActivity activity;
    /**
     * Kept exactly as passed in, so the positions stored in view tags index straight into it; it
     * may be null, which getItemCount treats as an empty list.
     */
    private ArrayList<MySong> songs;

    private LayoutInflater inflater;
    private DeleteLongClickListener longClickListener;
    private ItemClickListener itemClickListener;
    private SeekBarListener seekBarListener;
    private ShareClickListener shareListener;
    private PlayClickListener playListener;
    /**
     * These three views stay null until a row is bound while its isClick is true; ProgressRunnable
     * and PlayClickListener write through them instead of looking the row up.
     */
    private ImageView playButton;
    private TextView playTimeView;
    private SeekBar seekBar;
    private Handler handler;
    private ProgressRunnable progressRunnable;
    /**
     * -1 means no row has been tapped; otherwise it is the last row tapped, even if that tap
     * collapsed the row again.
     */
    private int playingIndex = -1;
    /**
     * Playback position in milliseconds, read from the player on each tick or set while the user
     * drags the seek bar.
     */
    private int currentPosition;
    private MediaPlayer mediaPlayer = null;
    /**
     * Written by DeleteLongClickListener before the confirm dialog opens; the dialog's yes button
     * reads it only when pressed.
     */
    private int selectedIndex = -1;
    /**
     * Set by the share click; onResult puts it into the upload intent.
     */
    private MySong selectedSong;
    /**
     * Built on the first delete request and reused after that.
     */
    private ConfirmDialog deleteDialog;

    /**
     * new Handler() binds to the calling thread's Looper, so the adapter must be built on the UI
     * thread for the progress updates to touch views. Each listener is created once and shared by
     * all rows, and it finds its row through the position stored in the view's tag.
     */
    public LocalRecordAdapter(LocalRecordActivity activity, ArrayList<MySong> songs) {
        this.handler = new Handler();
        this.progressRunnable = new ProgressRunnable();
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.songs = songs;
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setOnCompletionListener(this);
        this.mediaPlayer.setOnPreparedListener(this);
        this.shareListener = new ShareClickListener();
        this.playListener = new PlayClickListener();
        this.seekBarListener = new SeekBarListener();
        this.itemClickListener = new ItemClickListener();
        this.longClickListener = new DeleteLongClickListener();
    }

    @Override
    public int getItemCount() {
        return (this.songs != null) ? this.songs.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's bind also writes this position into the tags that the shared listeners read
        // back.
        MySong item = this.songs.get(position);
        ((LocalRecordViewHolder)holder).bind(item, position);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Clears only the playing flag and stops polling; isClick is left alone, so the row stays
        // expanded with its last progress and time showing.
        resetPlayingItem();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LocalRecordViewHolder(this.inflater.inflate(R.layout.list_item_local_record, parent, false));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startPlayback calls prepareAsync, so sound starts here once preparation has finished,
        // not at the moment of the tap.
        mp.start();
    }

    public void showDeleteDialog() {
        if (this.deleteDialog == null)
            this.deleteDialog = createDeleteDialog(this.activity);
        this.deleteDialog.show();
    }

    /**
     * The activity is cleared first, so onResult ignores any reply that arrives later. stop can
     * throw IllegalStateException when the player was never prepared; that is caught so that
     * release still runs. After this the player cannot be used again.
     */
    public void release() {
        this.activity = null;
        if (this.handler != null)
            this.handler.removeCallbacks(this.progressRunnable);
        try {
            this.mediaPlayer.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        this.mediaPlayer.release();
    }

    /**
     * The bounds check covers a list that was reloaded with fewer items than playingIndex. The
     * player itself is not touched here.
     */
    public void resetPlayingItem() {
        if (this.playingIndex != -1 && this.songs.size() > this.playingIndex) {
            this.songs.get(this.playingIndex).isPlaying = false;
            notifyItemChanged(this.playingIndex);
        }
        if (this.handler != null)
            this.handler.removeCallbacks(this.progressRunnable);
    }

    /**
     * Unlike resetPlayingItem, this fully collapses the row: it hides the controls and zeroes the
     * progress and the "00:00" time. The player is not stopped here.
     */
    private void collapsePlayingRow() {
        if (this.playingIndex >= 0 && this.playingIndex < this.songs.size()) {
            MySong song = this.songs.get(this.playingIndex);
            song.isClick = false;
            song.isPlaying = false;
            song.progress = 0;
            song.playTime = "00:00";
            notifyItemChanged(this.playingIndex);
        }
    }

    /**
     * The yes button does its steps in this order: close the dialog, stop polling, stop the player
     * if a row is playing, delete the database entry, delete the files, then reload the list.
     * Stopping the player before the file delete keeps playback from continuing on a file that is
     * being removed.
     */
    private ConfirmDialog createDeleteDialog(Context context) {
        this.deleteDialog = new ConfirmDialog(this.activity);
        this.deleteDialog.setGravity(Gravity.CENTER);
        this.deleteDialog.setTitle(ResourceManager.getInstance().getString(R.string.tip_hsing));
        this.deleteDialog.setMessage(ResourceManager.getInstance().getString(R.string.delete_myworks_tip));
        this.deleteDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.no), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle m, int position) {
                m.cancel();
            }
        });
        this.deleteDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.yes), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle m, int position) {
                LocalRecordAdapter.this.deleteDialog.cancel();
                LocalRecordAdapter.this.handler.removeCallbacks(LocalRecordAdapter.this.progressRunnable);
                LocalRecordAdapter.this.stopPlayback(false);
                // Reads the row chosen by the long press.
                MySong song = LocalRecordAdapter.this.songs.get(LocalRecordAdapter.this.selectedIndex);
                MySongStore.getInstance(LocalRecordAdapter.this.activity).deleteByTimeSpan(song.timeSpan);
                // Both files use timeSpan as their base name; for example, timeSpan 1700 gives
                // tempDir + "1700.hsing" and tempDir + "1700.mv".
                FileUtils.deleteFile(ApiConfig.tempDir + song.timeSpan + ".hsing");
                FileUtils.deleteFile(ApiConfig.tempDir + song.timeSpan + ".mv");
                LocalRecordAdapter.this.activity.loadRecords();
            }
        });
        return this.deleteDialog;
    }

    private void startPlayback(MySong song) {
        // Sends the pause action of MediaService.MusicReceiver before this player loads the
        // recording.
        Intent i = new Intent(MediaService.MusicReceiver.ACTION_PAUSE_MUSIC);
        HSingApplication.getInstance().sendBroadcast(i);
        String path = ApiConfig.tempDir + song.timeSpan + ".hsing";
        try {
            // reset returns the player to its idle state, so setDataSource is allowed even after
            // an earlier play or stop.
            this.mediaPlayer.reset();
            this.mediaPlayer.setDataSource(path);
            this.mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            ToastUtils.showText(HSingApplication.getInstance(), HSingApplication.getResString(R.string.error));
            // On a load failure it returns before the progress runnable is posted, so no polling
            // starts.
            return;
        }
        if (this.handler != null)
            this.handler.post(this.progressRunnable);
    }

    /**
     * Without force, it does nothing when no row has been tapped or when the tapped row is not
     * flagged as playing; if playingIndex lies past the end of the list, it goes on and stops.
     * With force it stops in every case.
     */
    public void stopPlayback(boolean isForce) {
        if (!isForce) {
            if (this.playingIndex == -1)
                return;
            if (this.songs != null && this.songs.size() > this.playingIndex && !this.songs.get(this.playingIndex).isPlaying)
                return;
        }
        this.mediaPlayer.stop();
        if (this.handler != null && this.progressRunnable != null)
            this.handler.removeCallbacks(this.progressRunnable);
    }

    /**
     * The action depends on the player's own state, and then polling follows the new state: it is
     * posted when playing and removed when paused.
     */
    private void togglePlayback(MySong song) {
        if (this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.pause();
        } else {
            this.mediaPlayer.start();
        }
        if (this.handler != null)
            if (this.mediaPlayer.isPlaying()) {
                this.handler.post(this.progressRunnable);
            } else {
                this.handler.removeCallbacks(this.progressRunnable);
            }
    }

    @Override
    public void onResult(int s, String response, int requestType, Object badge) {
        if (this.activity == null || this.activity.isFinishing())
            return;
        Intent intent = new Intent(this.activity, UploadMVFileActivity.class);
        intent.putExtra("song", this.selectedSong);
        if (s == 200 && requestType == 2)
            try {
                JSONObject obj = new JSONObject(response);
                if (ResponseParser.hasNoCode(obj)) {
                    obj = obj.getJSONObject("response_data");
                    // fid "0" gives is_sync_family 0 and any other number, such as "15", gives 1;
                    // a missing or non-numeric fid throws, and the catch leaves the extra unset.
                    int fid = Integer.valueOf(obj.getString("fid")).intValue();
                    if (fid == 0) {
                        intent.putExtra("is_sync_family", 0);
                    } else {
                        intent.putExtra("is_sync_family", 1);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        ActivityNavigator.startActivitySafely(this.activity, intent);
    }

    /**
     * Click handler for audio rows (type 0). It first collapses any other row that was tapped
     * before, then toggles this row between expanded-and-playing and collapsed-and-stopped.
     */
    class ItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int i = ((Integer)v.getTag()).intValue();
            // A second tap on the same row skips this block, because the toggle below handles that
            // row.
            if (LocalRecordAdapter.this.playingIndex >= 0 && LocalRecordAdapter.this.playingIndex < LocalRecordAdapter.this.songs.size() && LocalRecordAdapter.this.playingIndex != i) {
                MySong mySong = LocalRecordAdapter.this.songs.get(LocalRecordAdapter.this.playingIndex);
                mySong.isClick = false;
                mySong.progress = 0;
                mySong.isPlaying = false;
                mySong.playTime = "00:00";
                LocalRecordAdapter.this.handler.removeCallbacks(LocalRecordAdapter.this.progressRunnable);
                LocalRecordAdapter.this.notifyItemChanged(LocalRecordAdapter.this.playingIndex);
            }
            LocalRecordAdapter.this.playingIndex = i;
            MySong song = LocalRecordAdapter.this.songs.get(i);
            song.isClick = !song.isClick;
            // For example, the first tap on a collapsed row makes isClick true and starts
            // playback; the next tap makes isClick false and stops it. An expanded row that
            // already played to the end, or was paused, also stops and resets here.
            if (song.isPlaying || !song.isClick) {
                LocalRecordAdapter.this.stopPlayback(true);
                song.isPlaying = false;
                song.progress = 0;
                song.playTime = "00:00";
            } else {
                song.isPlaying = true;
                song.progress = 0;
                // Playback starts from the beginning.
                LocalRecordAdapter.this.currentPosition = 0;
                LocalRecordAdapter.this.startPlayback(song);
            }
            // Rebinding the expanded row hands its controls to the adapter fields that
            // ProgressRunnable updates.
            LocalRecordAdapter.this.notifyItemChanged(LocalRecordAdapter.this.playingIndex);
        }
    }

    /**
     * Pauses or resumes the player without collapsing the row. The icon is set on the captured
     * playButton, which is the button of the row bound last while expanded.
     */
    class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int i = ((Integer)v.getTag()).intValue();
            MySong song = LocalRecordAdapter.this.songs.get(i);
            LocalRecordAdapter.this.togglePlayback(song);
            // The flag is read back from the player after the toggle rather than assumed.
            song.isPlaying = LocalRecordAdapter.this.mediaPlayer.isPlaying();
            if (song.isPlaying) {
                LocalRecordAdapter.this.playButton.setBackgroundResource(R.drawable.music_ic_off2);
            } else {
                LocalRecordAdapter.this.playButton.setBackgroundResource(R.drawable.music_ic_on2);
            }
        }
    }

    /**
     * Polls the player every 100 ms and copies its position into the playing row's MySong and into
     * the captured views. It reposts itself even after an exception, for example when playingIndex
     * is -1 or the views are still null, so nothing but removeCallbacks ends the loop.
     */
    class ProgressRunnable implements Runnable {
        @Override
        public void run() {
            try {
                MySong song = LocalRecordAdapter.this.songs.get(LocalRecordAdapter.this.playingIndex);
                LocalRecordAdapter.this.currentPosition = LocalRecordAdapter.this.mediaPlayer.getCurrentPosition();
                song.progress = LocalRecordAdapter.this.currentPosition;
                // Sets the flag on every tick, so a rebind during playback shows the pause icon.
                song.isPlaying = true;
                // For example, a position of 65432 ms becomes progress 65432, and playTime is that
                // value passed through StringUtils.formatDuration.
                song.playTime = StringUtils.formatDuration((long)song.progress);
                LocalRecordAdapter.this.playButton.setBackgroundResource(R.drawable.music_ic_off2);
                LocalRecordAdapter.this.playTimeView.setText(song.playTime);
                LocalRecordAdapter.this.seekBar.setProgress(song.progress);
                LocalRecordAdapter.this.seekBar.setMax((int)song.songTime);
                LocalRecordAdapter.this.handler.postDelayed(LocalRecordAdapter.this.progressRunnable, 100L);
            } catch (Exception e) {
                e.printStackTrace();
                LocalRecordAdapter.this.handler.postDelayed(LocalRecordAdapter.this.progressRunnable, 100L);
            }
        }
    }

    /**
     * Shares only when the network is up and the row is not uploading (isUpLoad 2). There is a
     * minimum length: type 1 needs a songTime of at least 10000 and every other type at least
     * 60000. For example, a type 0 recording of 45000 only shows a tip, while a type 1 recording
     * of 12000 is shared.
     */
    class ShareClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!NetworkMonitor.isNetworkConnected()) {
                ToastUtils.showText(LocalRecordAdapter.this.activity, ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
                return;
            }
            int i = ((Integer)v.getTag()).intValue();
            LocalRecordAdapter.this.selectedSong = LocalRecordAdapter.this.songs.get(i);
            if (LocalRecordAdapter.this.selectedSong.isUpLoad == 2)
                return;
            if (LocalRecordAdapter.this.selectedSong.type == 1) {
                if (LocalRecordAdapter.this.selectedSong.songTime >= 10000L) {
                    shareSong();
                    return;
                }
                ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.share_works_of_10_second_tip));
            } else {
                if (LocalRecordAdapter.this.selectedSong.songTime >= 60000L) {
                    shareSong();
                    return;
                }
                ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.share_works_tip));
            }
        }

        private void shareSong() {
            // The playing flag is captured before stopping, because stopPlayback does not clear
            // it, and the row is collapsed only when it was playing.
            boolean wasPlaying = LocalRecordAdapter.this.playingIndex >= 0 && LocalRecordAdapter.this.playingIndex < LocalRecordAdapter.this.songs.size() && LocalRecordAdapter.this.songs.get(LocalRecordAdapter.this.playingIndex).isPlaying;
            // Without force, stopPlayback does nothing when the row is not playing; polling is
            // removed anyway on the next line.
            LocalRecordAdapter.this.stopPlayback(false);
            LocalRecordAdapter.this.handler.removeCallbacks(LocalRecordAdapter.this.progressRunnable);
            if (wasPlaying)
                LocalRecordAdapter.this.collapsePlayingRow();
            Intent intent = new Intent(LocalRecordAdapter.this.activity, UploadMVFileActivity.class);
            intent.putExtra("song", LocalRecordAdapter.this.selectedSong);
            // Unlike onResult, this path always sends is_sync_family 0.
            intent.putExtra("is_sync_family", 0);
            ActivityNavigator.startActivitySafely(LocalRecordAdapter.this.activity, intent);
        }
    }

    /**
     * Polling pauses while the thumb is dragged so ticks do not move it back. On release the
     * player seeks, and polling resumes only if it is still playing.
     */
    class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags are handled; the setProgress calls from ProgressRunnable come
            // through with fromUser false and are ignored.
            if (fromUser) {
                LocalRecordAdapter.this.currentPosition = progress;
                seekBar.setProgress(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (LocalRecordAdapter.this.handler != null)
                LocalRecordAdapter.this.handler.removeCallbacks(LocalRecordAdapter.this.progressRunnable);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Progress uses the same millisecond scale as the player, because the bar's max is set
            // from songTime.
            LocalRecordAdapter.this.mediaPlayer.seekTo(seekBar.getProgress());
            if (LocalRecordAdapter.this.mediaPlayer.isPlaying() && LocalRecordAdapter.this.handler != null)
                LocalRecordAdapter.this.handler.post(LocalRecordAdapter.this.progressRunnable);
        }
    }

    /**
     * Finds the row's views once when the holder is created and sets the fixed share and chorus
     * labels there.
     */
    class LocalRecordViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout topLayout;
        TextView songNameView;
        TextView periodView;
        TextView saveMomentView;
        TextView shareView;
        RelativeLayout bottomLayout;
        TextView playTimeView;
        SeekBar seekBar;
        ImageView playButton;
        View divider;
        TextView chorusView;
        TextView mvView;
        TextView percentView;
        TextView secondPlayTimeView;

        public LocalRecordViewHolder(View itemView) {
            super(itemView);
            this.topLayout = (RelativeLayout)itemView.findViewById(R.id.list_item_local_record_top_layout);
            this.songNameView = (TextView)itemView.findViewById(R.id.list_item_local_record_song_name_tv);
            this.periodView = (TextView)itemView.findViewById(R.id.list_item_local_record_period_tv);
            this.saveMomentView = (TextView)itemView.findViewById(R.id.list_item_local_record_save_moment_tv);
            this.shareView = (TextView)itemView.findViewById(R.id.list_item_local_record_share_tv);
            this.shareView.setText(ResourceManager.getInstance().getString(R.string.present));
            this.bottomLayout = (RelativeLayout)itemView.findViewById(R.id.list_item_local_record_bottom_layout);
            this.playTimeView = (TextView)itemView.findViewById(R.id.list_item_local_record_play_time_tv);
            this.seekBar = (SeekBar)itemView.findViewById(R.id.list_item_local_record_seekbar);
            this.playButton = (ImageView)itemView.findViewById(R.id.list_item_local_record_play_iv);
            this.divider = itemView.findViewById(R.id.list_item_local_record_divider);
            this.chorusView = (TextView)itemView.findViewById(R.id.list_item_local_record_chorus_tv);
            this.chorusView.setText(ResourceManager.getInstance().getString(R.string.chorus));
            this.mvView = (TextView)itemView.findViewById(R.id.list_item_local_record_mv_tv);
            this.percentView = (TextView)itemView.findViewById(R.id.list_item_local_record_percent_tv);
            this.secondPlayTimeView = (TextView)itemView.findViewById(R.id.list_item_local_record_play_time_tv2);
        }

        /**
         * Holders are recycled, so every visibility, color, icon and listener is set in both
         * branches; otherwise a row would keep the state of the previous song shown in it.
         */
        void bind(final MySong song, int position) {
            this.songNameView.setText(song.SongName);
            this.periodView.setText(StringUtils.formatDuration(song.songTime));
            String date = TimeFormatter.formatDateMinute(song.timeSpan);
            this.saveMomentView.setText(date);
            this.secondPlayTimeView.setText(StringUtils.formatDuration(song.songTime));
            this.playTimeView.setText(song.playTime);
            this.seekBar.setProgress(song.progress);
            this.seekBar.setMax((int)song.songTime);
            // An expanded row shows the playback controls and hides the divider.
            if (song.isClick) {
                // the expanded item's controls are the ones the progress updater drives
                LocalRecordAdapter.this.playButton = this.playButton;
                LocalRecordAdapter.this.playTimeView = this.playTimeView;
                LocalRecordAdapter.this.seekBar = this.seekBar;
                this.bottomLayout.setVisibility(View.VISIBLE);
                this.divider.setVisibility(View.GONE);
            } else {
                this.bottomLayout.setVisibility(View.GONE);
                this.divider.setVisibility(View.VISIBLE);
            }
            if (song.isPlaying) {
                this.playButton.setBackgroundResource(R.drawable.music_ic_off2);
            } else {
                this.playButton.setBackgroundResource(R.drawable.music_ic_on2);
            }
            // The chorus label shows only for audio rows (type 0) with mode 2.
            if (song.mode == 2 && song.type == 0) {
                this.chorusView.setVisibility(View.VISIBLE);
            } else {
                this.chorusView.setVisibility(View.GONE);
            }
            if (song.type == 1) {
                this.mvView.setVisibility(View.VISIBLE);
                // On MV rows, mode 1 or 2 picks the purple chorus label and any other mode picks
                // the orange label.
                if (song.mode == 2 || song.mode == 1) {
                    this.mvView.setText(ResourceManager.getInstance().getString(R.string.mv_chorus));
                    this.mvView.setBackground(LocalRecordAdapter.this.activity.getResources().getDrawable(R.drawable.shape_bg_purple));
                } else {
                    this.mvView.setText(ResourceManager.getInstance().getString(R.string.mv));
                    this.mvView.setBackground(LocalRecordAdapter.this.activity.getResources().getDrawable(R.drawable.shape_bg_oriange));
                }
            } else {
                this.mvView.setVisibility(View.GONE);
            }
            // isUpLoad 2 shows the uploading percentage; isUpLoad 0 with a nonzero uploadProgress
            // shows the uploaded-percentage text; otherwise the label is hidden. Locale.US keeps
            // the digits ASCII.
            if (song.isUpLoad == 2) {
                this.percentView.setVisibility(View.VISIBLE);
                this.percentView.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.percent_uploading), song.uploadProgress));
            } else if (song.isUpLoad == 0 && song.uploadProgress != 0) {
                this.percentView.setVisibility(View.VISIBLE);
                this.percentView.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.has_upload), song.uploadProgress));
            } else {
                this.percentView.setVisibility(View.GONE);
            }
            // Rows that are uploading are drawn in the light color with the disabled time icon.
            if (song.isUpLoad == 2) {
                int color = HSingApplication.getResColor(R.color.light_color);
                this.songNameView.setTextColor(color);
                this.periodView.setTextColor(color);
                Drawable drawable = HSingApplication.getInstance().getResources().getDrawable(R.drawable.ic_works_time_disable);
                // setCompoundDrawables draws using the drawable's own bounds, so they are set here
                // to 12 dp square.
                drawable.setBounds(0, 0, ScreenUtils.dipToPx(12.0F), ScreenUtils.dipToPx(12.0F));
                // From API 17 the relative variant puts the icon at the start side, which mirrors
                // for right-to-left layouts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    this.periodView.setCompoundDrawablesRelative(drawable, null, null, null);
                } else {
                    this.periodView.setCompoundDrawables(drawable, null, null, null);
                }
                this.saveMomentView.setTextColor(color);
                this.shareView.setTextColor(color);
                this.shareView.setBackgroundResource(R.drawable.shape_light_color_btn_stroke_normal);
            } else {
                this.songNameView.setTextColor(HSingApplication.getResColor(R.color.black));
                this.periodView.setTextColor(HSingApplication.getResColor(R.color.orange));
                Drawable drawable = HSingApplication.getInstance().getResources().getDrawable(R.drawable.ic_works_time);
                drawable.setBounds(0, 0, ScreenUtils.dipToPx(12.0F), ScreenUtils.dipToPx(12.0F));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    this.periodView.setCompoundDrawablesRelative(drawable, null, null, null);
                } else {
                    this.periodView.setCompoundDrawables(drawable, null, null, null);
                }
                this.saveMomentView.setTextColor(HSingApplication.getResColor(R.color.gray));
                this.shareView.setTextColor(HSingApplication.getResColor(R.color.orange));
                this.shareView.setBackgroundResource(R.drawable.selector_orange_btn_stroke);
            }
            // Rows that are uploading get no click or long-click listeners, so they cannot be
            // played, opened or deleted.
            if (song.isUpLoad == 2) {
                this.topLayout.setOnLongClickListener(null);
                this.topLayout.setOnClickListener(null);
            } else {
                // The tag holds the adapter position at bind time, which the shared listeners use
                // to index songs.
                this.topLayout.setTag(Integer.valueOf(position));
                this.topLayout.setOnLongClickListener(LocalRecordAdapter.this.longClickListener);
                if (song.type == 0) {
                    this.topLayout.setOnClickListener(LocalRecordAdapter.this.itemClickListener);
                } else if (song.type == 1) {
                    // A new listener is built on each bind so that it captures this row's song. It
                    // stops the player, collapses the playing row, posts event 6111 and opens the
                    // preview screen.
                    this.topLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // stop throws IllegalStateException when the player is idle, for
                                // example when nothing has been played; that is caught so that the
                                // preview still opens.
                                LocalRecordAdapter.this.mediaPlayer.stop();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                            LocalRecordAdapter.this.handler.removeCallbacks(LocalRecordAdapter.this.progressRunnable);
                            LocalRecordAdapter.this.collapsePlayingRow();
                            EventBus.getInstance().post(new EventBus.EventMessage(6111));
                            Intent intent = new Intent(LocalRecordAdapter.this.activity, MvPreviewActivity.class);
                            intent.putExtra("extra_song", song);
                            LocalRecordAdapter.this.activity.startActivity(intent);
                        }
                    });
                }
            }
            // Refreshed on each bind, so a recycled view reports its current position.
            this.shareView.setTag(Integer.valueOf(position));
            this.shareView.setOnClickListener(LocalRecordAdapter.this.shareListener);
            this.playButton.setTag(Integer.valueOf(position));
            this.playButton.setOnClickListener(LocalRecordAdapter.this.playListener);
            this.seekBar.setOnSeekBarChangeListener(LocalRecordAdapter.this.seekBarListener);
        }
    }

    /**
     * Returning true consumes the long press, so the row's click listener does not fire when the
     * finger lifts.
     */
    class DeleteLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            // Only records the position; the delete itself waits for the dialog's yes button.
            int i = ((Integer)v.getTag()).intValue();
            LocalRecordAdapter.this.selectedIndex = i;
            LocalRecordAdapter.this.showDeleteDialog();
            return true;
        }
    }
}
