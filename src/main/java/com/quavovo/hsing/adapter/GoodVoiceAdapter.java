/*
 * Lists competition songs in a RecyclerView with a single row type. Each row shows the singer's
 * avatar, the song name, a relative time, a join button and a player panel whose play icon, seek
 * bar and time labels are drawn from fields kept on each song item. Taps on the row's top area,
 * the play button and the join button all go to one ItemClickListener with the tapped view's id
 * and the row position, so the listener tells them apart by id. When the row three from the end is
 * bound and loading is false, more songs are requested through loadMoreListener.
 */
package com.quavovo.hsing.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.listener.OnLoadMoreListener;
import com.quavovo.hsing.model.GoodVoiceSongItem;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.StringUtils;
import com.quavovo.hsing.utils.TimeFormatter;

import java.util.ArrayList;

public class GoodVoiceAdapter extends RecyclerView.Adapter<GoodVoiceAdapter.CompetitionViewHolder> {
    // 歌曲列表
    private ArrayList<GoodVoiceSongItem> songs;

    private ItemClickListener itemListener;

    private SeekBar.OnSeekBarChangeListener seekBarListener;

    private OnLoadMoreListener loadMoreListener;

    /**
     * Set only through setLoading; while true, binding near the end does not request more songs.
     */
    private boolean loading;

    /**
     * Only the value 2 enables the join button; any other value disables it on every row. Starts
     * at 2, so joining is enabled until changed.
     */
    private int status = 2;

    public GoodVoiceAdapter(ArrayList<GoodVoiceSongItem> songs, ItemClickListener itemListener,
            SeekBar.OnSeekBarChangeListener seekBarListener, OnLoadMoreListener loadMoreListener) {
        this.songs = songs;
        this.itemListener = itemListener;
        this.seekBarListener = seekBarListener;
        this.loadMoreListener = loadMoreListener;
    }

    @Override
    public int getItemCount() {
        if (songs != null) {
            return songs.size();
        }

        return 0;
    }

    /**
     * Rebinds all rows only when the value actually changes, so repeated calls with the same
     * status do nothing.
     */
    public void setStatus(int status) {
        if (this.status != status) {
            this.status = status;
            notifyDataSetChanged();
        }
    }

    @Override
    public CompetitionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CompetitionViewHolder holder = null;

        // getItemViewType always returns 1, so every row uses the competition layout.
        switch (viewType) {
        case 1:
            View itemView = LayoutInflater.from(HSingApplication.getInstance()).inflate(R.layout.list_item_good_voice_competition, parent, false);
            holder = new CompetitionViewHolder(itemView);
            break;
        default:
            break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(CompetitionViewHolder holder, int position) {
        int type = getItemViewType(position);
        switch (type) {
        case 1:
            holder.bindItem(position);
            break;
        default:
            break;
        }
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Ids are just positions, so an item's id changes when items are inserted or removed before
     * it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    class CompetitionViewHolder extends RecyclerView.ViewHolder {
        // 上面的视图
        RelativeLayout topLayout;

        ImageView headImage;

        TextView songNameText;

        TextView timeText;

        Button joinButton;

        // 播放控制器
        RelativeLayout bottomLayout;

        ImageView playButton;

        SeekBar progressBar;

        TextView currentTimeText;

        TextView totalTimeText;

        TextView chorusText;

        public CompetitionViewHolder(View itemView) {
            super(itemView);
            // 上面的视图
            topLayout = (RelativeLayout) itemView.findViewById(R.id.list_item_good_voice_competition_top_layout);
            headImage = (ImageView) topLayout.findViewById(R.id.list_item_good_voice_competition_head_iv);

            songNameText = (TextView) topLayout.findViewById(R.id.list_item_good_voice_competition_song_tv);

            timeText = (TextView) topLayout.findViewById(R.id.list_item_good_voice_competition_time_tv);

            joinButton = (Button) topLayout.findViewById(R.id.list_item_good_voice_competition_btn);
            joinButton.setText(ResourceManager.getInstance().getString(R.string.take_part_in_competition));

            // 下面播放控制器
            bottomLayout = (RelativeLayout) itemView.findViewById(R.id.list_item_good_voice_competition_bottom_layout);
            playButton = (ImageView) bottomLayout.findViewById(R.id.list_item_good_voice_competition_music_layout_control_btn);
            progressBar = (SeekBar) bottomLayout.findViewById(R.id.list_item_good_voice_competition_music_layout_seekbar);
            currentTimeText = (TextView) bottomLayout.findViewById(R.id.list_item_good_voice_competition_music_layout_currtime_tv);
            totalTimeText = (TextView) bottomLayout.findViewById(R.id.list_item_good_voice_competition_music_layout_totaltime_tv);

            // 合唱标识
            chorusText = (TextView) itemView.findViewById(R.id.list_item_good_voice_competition_chorus_tv);
            chorusText.setText(ResourceManager.getInstance().getString(R.string.chorus));
        }

        // 绑定列表项的数据
        public void bindItem(int position) {
            GoodVoiceSongItem item = songs.get(position);
            // Each listener captures the position at bind time, and onClick reports that position
            // with the tapped view's id.
            topLayout.setOnClickListener(new PositionClickListener(position));
            playButton.setOnClickListener(new PositionClickListener(position));
            progressBar.setOnSeekBarChangeListener(seekBarListener);
            // When disabled the button keeps whatever listener an earlier bind gave it, but a
            // disabled view does not deliver clicks.
            if (status != 2) {
                joinButton.setEnabled(false);
            } else {
                joinButton.setEnabled(true);
                joinButton.setOnClickListener(new PositionClickListener(position));
            }
            ImageLoader.getInstance().displayImage(item.mSongItem.mUserInfo.headImg, headImage);
            songNameText.setText(item.mSongItem.mSong.getSongName());

            timeText.setText(TimeFormatter.formatRelativeWithDateTime(HSingApplication.getInstance(), item.mSongItem.mCreateAt));
            // 播放控制器
            if (item.mIsPlaying) {
                playButton.setBackgroundResource(R.drawable.music_pause_orange);
            } else {
                playButton.setBackgroundResource(R.drawable.music_play_orange);
            }

            // 进度条
            progressBar.setMax(item.mTotalTime);
            progressBar.setProgress(item.mCurrTime);
            progressBar.setSecondaryProgress(item.mProgress);

            // 时间
            currentTimeText.setText(StringUtils.formatDuration((long) item.mCurrTime));
            totalTimeText.setText("/" + StringUtils.formatDuration((long) item.mTotalTime));

            if (item.mShowingPlayer) {
                bottomLayout.setVisibility(View.VISIBLE);
            } else {
                bottomLayout.setVisibility(View.GONE);
            }

            // 滑到倒数第3个的时候加载更多数据
            if (!loading) {
                // Fires only at exactly size minus 3. Example: with 20 songs, binding position 17
                // calls onLoadMore(0). A list of fewer than three songs never triggers it, and
                // position 17 triggers again each time it is rebound while loading is false.
                if (position == songs.size() - 3) {
                    // 加载更多数据
                    loadMoreListener.onLoadMore(0);
                }
            }

            // 是否显示合唱标识
            if (item.mSongItem.mMode == 1) {
                // 把合唱标志显示出来
                chorusText.setVisibility(View.VISIBLE);
            } else {
                chorusText.setVisibility(View.GONE);
            }
        }
    }

    // 列表项点击事件
    private class PositionClickListener implements View.OnClickListener {
        private int position;

        public PositionClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            // Passes the tapped view's id, which is how one callback distinguishes the top area,
            // the play button and the join button.
            itemListener.onItemClick(view.getId(), position);
        }
    }
}
