package com.quavovo.hsing.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.model.GRoomUserInfo;
import com.quavovo.hsing.utils.GiftAnimationPlayer;

import JNI.pack.GRoomJNI;

import java.util.ArrayList;
import java.util.List;

/**
 * One seat of the game room (layout game_seat): the player's avatar, seat number and nick, and
 * the marks of the game: owner, ready, speaking (with the speaking turn's countdown), out, in a
 * PK, and the vote button while voting runs. Gifts sent by the player play over the seat through
 * giftQueue.
 */
public class GameSeat extends RelativeLayout implements View.OnClickListener {

    /** Gifts sent from this seat, played one at a time. */
    public GiftAnimationPlayer giftQueue = new GiftAnimationPlayer();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private RoundImageView1 avatarView;
    private TextView numText, nickText, adminText, timeText, pkText, voteText, votedText;
    private GRoomUserInfo user;
    private int seatIndex;
    private int secondsLeft;
    private boolean out;

    private final Runnable countdown = new Runnable() {
        @Override
        public void run() {
            secondsLeft--;
            if (secondsLeft > 0) {
                timeText.setText(String.valueOf(secondsLeft));
                handler.postDelayed(this, 1000);
            } else {
                timeText.setVisibility(GONE);
            }
        }
    };

    public GameSeat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        avatarView = (RoundImageView1) findViewById(R.id.game_seat_avatar_iv);
        numText = (TextView) findViewById(R.id.game_seat_num_tv);
        nickText = (TextView) findViewById(R.id.game_seat_nick_tv);
        adminText = (TextView) findViewById(R.id.game_seat_admin_tv);
        timeText = (TextView) findViewById(R.id.game_seat_time_tv);
        pkText = (TextView) findViewById(R.id.game_seat_pk_iv);
        voteText = (TextView) findViewById(R.id.game_seat_vote_tv);
        votedText = (TextView) findViewById(R.id.game_seat_voted_tv);
        voteText.setOnClickListener(this);
        giftQueue.bind((ImageView) findViewById(R.id.game_seat_gift_iv),
                (LinearLayout) findViewById(R.id.game_seat_gift_ll),
                (GiftNum) findViewById(R.id.game_seat_gift_num),
                (RoundImageView1) findViewById(R.id.game_seat_gift_to_iv));
    }

    public void setGiftRecords(ArrayList<GiftAnimationPlayer.GiftRecord> records, List<String> sessions) {
        giftQueue.setRecords(records, sessions);
    }

    /** Shows user on seat index (0-based); null empties the seat. */
    public void setUser(int index, GRoomUserInfo user) {
        this.seatIndex = index;
        this.user = user;
        this.out = false;
        numText.setText(String.valueOf(index + 1));
        avatarView.setAlpha(1f);
        if (user == null) {
            nickText.setText("");
            avatarView.setImageDrawable(null);
            setReady(false);
            setAdmin(false);
            setSpeak(false);
            setPKStart(false);
            endVote();
            resetSelection();
        } else {
            nickText.setText(user.getNick());
            ImageLoader.getInstance().displayImage(user.getSmallHeadImg(), avatarView);
            setReady(user.isReady());
            if (user.isOut()) {
                markOut();
            }
        }
    }

    /** Empties the seat, keeping its number. */
    public void clearSeat() {
        setUser(seatIndex, null);
    }

    public GRoomUserInfo getUserInfo() {
        return user;
    }

    /** The uid of the player here, or -1 for an empty seat. */
    public int getUid() {
        return user != null ? user.getUid() : -1;
    }

    public void setAdmin(boolean admin) {
        adminText.setVisibility(admin ? VISIBLE : GONE);
    }

    public void setReady(boolean ready) {
        avatarView.setBackgroundResource(ready ? R.drawable.shape_spy_ready : R.drawable.shape_spy_unready);
    }

    public void setSpeak(boolean speak) {
        avatarView.setSelected(speak);
        nickText.setTextColor(speak ? 0xFFFFD54F : 0xFFFFFFFF);
    }

    /** The player was voted out: greyed for the rest of the game. */
    public void markOut() {
        out = true;
        avatarView.setAlpha(0.4f);
        setPKStart(false);
        endVote();
        resetSelection();
    }

    public boolean isOut() {
        return out;
    }

    public void setPKStart(boolean pk) {
        pkText.setVisibility(pk ? VISIBLE : GONE);
    }

    /** Lets the local player vote for this seat. */
    public void startVote() {
        votedText.setVisibility(GONE);
        voteText.setVisibility(VISIBLE);
    }

    public void endVote() {
        voteText.setVisibility(GONE);
        votedText.setVisibility(GONE);
    }

    /** It is this player's turn to speak, for seconds (no countdown when 0 or less). */
    public void select(int seconds) {
        handler.removeCallbacks(countdown);
        setSelected(true);
        secondsLeft = seconds;
        if (seconds > 0) {
            timeText.setText(String.valueOf(seconds));
            timeText.setVisibility(VISIBLE);
            handler.postDelayed(countdown, 1000);
        } else {
            timeText.setVisibility(GONE);
        }
    }

    public void resetSelection() {
        handler.removeCallbacks(countdown);
        setSelected(false);
        timeText.setVisibility(GONE);
    }

    /** The room's state when the seat was last refreshed; 0 when no game runs. */
    public void setStatus(int status) {
        if (status == 0) {
            setPKStart(false);
            endVote();
            resetSelection();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == voteText && user != null && GRoomJNI.castVote(user.getUid())) {
            voteText.setVisibility(GONE);
            votedText.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(countdown);
        giftQueue.requestStop();
        super.onDetachedFromWindow();
    }
}
