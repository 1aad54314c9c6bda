/*
 * Renders a ranked list of song-circle entries in one of two modes fixed at construction: mode 1
 * shows works with listen, gift, comment and praise counts, and mode 2 shows chorus entries with a
 * join button. onCreateViewHolder and onBindViewHolder both switch on the mode, so the holder type
 * matches the binder. The adapter is the click listener for rows and chorus buttons and uses the
 * position stored in each view's tag. A row tap opens FriendsSongActivity with the ids of the
 * whole list. A chorus tap opens KMusicActivity, and a Handler message re-enables chorus taps one
 * second later.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.ui.recorded.KMusicActivity;
import com.quavovo.hsing.ui.songfriends.FriendsSongActivity;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.StringUtils;
import com.quavovo.hsing.views.NickLayout;
import com.quavovo.hsing.views.RoundImageView;

import java.util.ArrayList;
import java.util.Locale;

public class SongRankAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    /**
     * Background drawables for ranks 1 to 3, indexed by positions 0 to 2.
     */
    private int[] giftIcons;

    private ArrayList<SongFriendsCircleItem> songs;
    private Context context;
    /**
     * 1 for works, 2 for chorus; decides the layout, holder and binder.
     */
    private int mode;
    /**
     * False during the second after a chorus tap, until the handler sets it back.
     */
    private boolean clickEnabled;
    private Handler handler;

    public SongRankAdapter(ArrayList<SongFriendsCircleItem> songs, int mode, Context context) {
        this.giftIcons = new int[]{R.drawable.gift_list_1, R.drawable.gift_list_2, R.drawable.gift_list_3};
        this.clickEnabled = true;
        this.songs = songs;
        this.context = context;
        this.mode = mode;
        // A no-argument Handler attaches to the constructing thread's Looper, so the re-enable
        // runs there; any message sets clickEnabled back to true.
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                SongRankAdapter.this.clickEnabled = true;
            }
        };
    }

    /**
     * Clears any pending re-enable message and drops the handler.
     */
    public void releaseHandler() {
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }
    }

    @Override
    public int getItemCount() {
        return this.songs.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The casts rely on onCreateViewHolder having built the holder for the same mode.
        if (this.mode == 1) {
            this.bindWorksItem((WorksViewHolder) holder, position);
        } else if (this.mode == 2) {
            this.bindChorusItem((ChorusViewHolder) holder, position);
        }

    }

    @Override
    public void onClick(View v) {
        ArrayList<Integer> songIds;
        Intent intent;
        // Both row ids share one branch, since each mode uses its own row layout.
        switch (v.getId()) {
            case R.id.chorus_rank_rlayout:
            case R.id.works_rank_rlayout:
                // Ids are collected in list order so that extra_position, the tapped row index
                // from the tag, points at the same entry, e.g. tapping the third row passes 2.
                songIds = new ArrayList<>();
                if (this.songs != null) {
                    for (int i = 0; i < this.songs.size(); ++i) {
                        songIds.add(this.songs.get(i).mSong.SongId);
                    }
                }

                intent = new Intent(this.context, FriendsSongActivity.class);
                intent.putExtra("extra_ids", songIds);
                intent.putExtra("extra_position", (Integer) v.getTag());
                ActivityNavigator.startActivitySafely(this.context, intent);
                // Reports a different analytics event for each mode.
                if (this.mode == 1) {
                    Analytics.reportTypedEvent("singsong_acc_detail_single_detail", "");
                } else {
                    Analytics.reportTypedEvent("singsong_acc_detail_chorus_detail", "");
                }
                break;
            case R.id.item_song_chorus_rank_btn:
                // Debounce: only the first tap runs the launch code; later taps within 1000 ms are
                // ignored until the handler message resets the flag.
                if (this.clickEnabled) {
                    this.clickEnabled = false;
                    int position = (Integer) v.getTag();
                    SongFriendsCircleItem circleItem = this.songs.get(position);
                    // The clone() result gets the entry user's nick as singer and the chorus lyric
                    // URL before it is passed as the "song" extra.
                    Song song = (Song) circleItem.mSong.clone();
                    song.setSinger(circleItem.mUserInfo.nick);
                    song.lyricUrl = circleItem.mChorusLyric;
                    intent = new Intent(this.context, KMusicActivity.class);
                    intent.putExtra("song", song);
                    intent.putExtra("extra_mode", 1);
                    intent.putExtra("extra_type", circleItem.mType);
                    // This launch goes through startIfNotBlocked with the entry's uid, unlike the
                    // row tap, which uses startActivitySafely.
                    ActivityNavigator.startIfNotBlocked(intent, circleItem.mUid);
                    this.handler.sendEmptyMessageDelayed(0, 1000L);
                    Analytics.reportTypedEvent("singsong_acc_detail_chorus_singclick", "");
                }
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates the works or chorus row layout to match mode; the viewType argument is not
        // consulted.
        switch (this.mode) {
            case 1: {
                View view = LayoutInflater.from(this.context).inflate(R.layout.list_item_works_rank, parent, false);
                return new SongRankAdapter.WorksViewHolder(view);
            }
            case 2: {
                View view = LayoutInflater.from(this.context).inflate(R.layout.list_item_song_chorus_rank, parent, false);
                return new SongRankAdapter.ChorusViewHolder(view);
            }
            default:
                return null;
        }
    }

    private void bindWorksItem(SongRankAdapter.WorksViewHolder holder, int position) {
        SongFriendsCircleItem circleItem = this.songs.get(position);
        // Ranks 1 to 3 show a drawable with empty text; from position 3 on the number is shown,
        // e.g. position 3 shows "4", and the background is cleared in case the holder last showed
        // a top-three icon.
        if (position >= 3) {
            holder.positionText.setBackgroundDrawable(null);
            holder.positionText.setText("" + (position + 1));
        } else {
            holder.positionText.setBackgroundResource(this.giftIcons[position]);
            holder.positionText.setText("");
        }

        if (circleItem.mType == 1) {
            // INVISIBLE, unlike GONE in the chorus rows, keeps the label's space in the layout.
            holder.mvText.setVisibility(View.VISIBLE);
        } else {
            holder.mvText.setVisibility(View.INVISIBLE);
        }

        holder.nickLayout.setNickText(circleItem.mUserInfo.nick, circleItem.mUserInfo.isVip());
        holder.nickLayout.setIdentity(circleItem.mUserInfo.mIdentity);
        // Every count passes through StringUtils.formatCount before display.
        holder.heardText.setText(StringUtils.formatCount(circleItem.mListenCount));
        holder.giftText.setText(StringUtils.formatCount(circleItem.mCoinsCount));
        holder.commentText.setText(StringUtils.formatCount(circleItem.mCommentCount));
        holder.goodText.setText(StringUtils.formatCount(circleItem.mPraiseCount));
        ImageLoader.getInstance().displayImage(circleItem.mUserInfo.getSmallHeadImg(), holder.portraitView, HSingApplication.optionsDefault);
        holder.rankLayout.setOnClickListener(this);
        // The position tag lets onClick read the row index for extra_position.
        holder.rankLayout.setTag(position);
    }

    private void bindChorusItem(SongRankAdapter.ChorusViewHolder holder, int position) {
        SongFriendsCircleItem circleItem = this.songs.get(position);
        UserInfo userInfo = circleItem.mUserInfo;
        if (position >= 3) {
            holder.positionText.setBackgroundDrawable(null);
            holder.positionText.setText("" + (position + 1));
        } else {
            holder.positionText.setBackgroundResource(this.giftIcons[position]);
            holder.positionText.setText("");
        }

        // Downloaded entries get a filled button with white text, others an outlined one with
        // orange text.
        if (circleItem.mIsDownloaded) {
            holder.chorusButton.setBackgroundResource(R.drawable.selector_orange_click_btn);
            holder.chorusButton.setTextColor(this.context.getResources().getColor(R.color.pure_white));
        } else {
            holder.chorusButton.setBackgroundResource(R.drawable.selector_orange_btn_stroke);
            holder.chorusButton.setTextColor(this.context.getResources().getColor(R.color.orange));
        }

        // The MV wording here and the MV label below both need mode 2 and type 1 together.
        if (circleItem.mMode == 2 && circleItem.mType == 1) {
            holder.chorusButton.setText(ResourceManager.getInstance().getString(R.string.i_want_mv_chorus));
        } else {
            holder.chorusButton.setText(ResourceManager.getInstance().getString(R.string.i_want_chorus));
        }

        holder.chorusButton.setOnClickListener(this);
        // Tagged with the position so onClick can look up the entry in songs.
        holder.chorusButton.setTag(position);
        ImageLoader.getInstance().displayImage(userInfo.getSmallHeadImg(), holder.portraitView);
        holder.nickLayout.setNickText(userInfo.nick, userInfo.isVip());
        holder.nickLayout.setIdentity(userInfo.mIdentity);
        // The formatted chorus count fills the chorus_count_s format string, using Locale.US.
        holder.countText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.chorus_count_s), StringUtils.formatCount(circleItem.mChorusCount)));
        if (circleItem.mMode == 2 && circleItem.mType == 1) {
            holder.mvText.setVisibility(View.VISIBLE);
        } else {
            holder.mvText.setVisibility(View.GONE);
        }

        holder.rankLayout.setOnClickListener(this);
        holder.rankLayout.setTag(position);
    }

    /**
     * The MV label text is set once here, since binding only toggles its visibility.
     */
    private class WorksViewHolder extends RecyclerView.ViewHolder {
        private View rankLayout;
        private TextView positionText;
        private RoundImageView portraitView;
        private NickLayout nickLayout;
        private TextView mvText;
        private TextView heardText;
        private TextView giftText;
        private TextView commentText;
        private TextView goodText;

        public WorksViewHolder(View itemView) {
            super(itemView);
            this.rankLayout = itemView.findViewById(R.id.works_rank_rlayout);
            this.positionText = (TextView) itemView.findViewById(R.id.list_item_works_rank_position_tv);
            this.portraitView = (RoundImageView) itemView.findViewById(R.id.list_item_works_rank_portrait_iv);
            this.nickLayout = (NickLayout) itemView.findViewById(R.id.nick_layout);
            this.mvText = (TextView) itemView.findViewById(R.id.list_item_works_rank_mv_tv);
            this.mvText.setText(ResourceManager.getInstance().getString(R.string.mv));
            this.heardText = (TextView) itemView.findViewById(R.id.works_rank_item_heard);
            this.giftText = (TextView) itemView.findViewById(R.id.works_rank_item_gift);
            this.commentText = (TextView) itemView.findViewById(R.id.works_rank_item_comment);
            this.goodText = (TextView) itemView.findViewById(R.id.works_rank_item_good);
        }
    }

    /**
     * Holds the list_item_song_chorus_rank views, including the chorus button handled in onClick.
     */
    private class ChorusViewHolder extends RecyclerView.ViewHolder {
        private View rankLayout;
        private TextView positionText;
        private RoundImageView portraitView;
        private NickLayout nickLayout;
        private TextView mvText;
        private TextView countText;
        private TextView chorusButton;

        public ChorusViewHolder(View itemView) {
            super(itemView);
            this.rankLayout = itemView.findViewById(R.id.chorus_rank_rlayout);
            this.positionText = (TextView) itemView.findViewById(R.id.item_song_chorus_rank_index);
            this.portraitView = (RoundImageView) itemView.findViewById(R.id.item_song_chorus_rank_roundimage);
            this.nickLayout = (NickLayout) itemView.findViewById(R.id.nick_layout);
            this.mvText = (TextView) itemView.findViewById(R.id.item_song_chorus_rank_mv_tv);
            this.mvText.setText(ResourceManager.getInstance().getString(R.string.mv));
            this.countText = (TextView) itemView.findViewById(R.id.item_song_chorus_rank_count);
            this.chorusButton = (TextView) itemView.findViewById(R.id.item_song_chorus_rank_btn);
        }
    }
}
