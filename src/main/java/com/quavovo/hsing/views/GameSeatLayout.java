/*
 * Six seat views are shown in two columns of three, and game-room events are routed to the seat
 * that currently shows a given player. Seats are built once in onFinishInflate. Almost every
 * method then finds its target through findSeatByUid, which matches the uid of each seat's user
 * info. Shared state ties the calls together: setPKStart stores the PK uids that the next
 * startVote consumes, and selectedUid lets selectSeat and startVote undo the previous selection.
 * The comboRecords and sentSessions lists are handed to every seat and read and updated by
 * sendGift to merge repeated combo gifts.
 */
package com.quavovo.hsing.views;

import JNI.pack.GRoomJNI;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.model.GRoomUserInfo;
import com.quavovo.hsing.model.GRoomVoteInfo;
import com.quavovo.hsing.model.GiftBean;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.utils.GiftAnimationPlayer;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;

import io.agora.rtc.IRtcEngineEventHandler;

import java.util.ArrayList;
import java.util.List;

public class GameSeatLayout extends RelativeLayout {
    /**
     * Seats are not built here but in onFinishInflate, so this view must come from XML inflation;
     * otherwise seats stays null and every method except clearAllSeats fails on it.
     */
    public GameSeatLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Creates the seat list before filling it, so each seat is appended to a fresh list and the
     * layout always ends up with six seats.
     */
    private void initSeats() {
        seats = new ArrayList<>();
        setSeats(6);
    }

    /**
     * With maxNum 6, indexes 0 to 2 form the start column and 3 to 5 the end column, each seat
     * stacked under the one before it in its column.
     */
    private void setSeats(int maxNum) {
        for (int i = 0; i < maxNum; i++) {
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            GameSeat seatTv = (GameSeat) LayoutInflater.from(getContext()).inflate(R.layout.game_seat, this, false);
            ((TextView) seatTv.findViewById(R.id.game_seat_pk_iv)).setText(ResourceManager.getInstance().getString(R.string.pk));
            ((TextView) seatTv.findViewById(R.id.game_seat_vote_tv)).setText(ResourceManager.getInstance().getString(R.string.vote));
            ((TextView) seatTv.findViewById(R.id.game_seat_admin_tv)).setText(ResourceManager.getInstance().getString(R.string.room_owner));
            ((TextView) seatTv.findViewById(R.id.game_seat_voted_tv)).setText(ResourceManager.getInstance().getString(R.string.voted));
            // Ids start at 1 so that a view id is never zero and the seat above always has this
            // seat's id minus one; BELOW below relies on that.
            seatTv.setId(i + 1);
            // Every seat gets the same two list instances, so combo state written by sendGift is
            // visible to all seats.
            seatTv.setGiftRecords(comboRecords, sentSessions);
            // For maxNum 6, maxNum / 2 is 3, so i of 0, 1 and 2 go to the start side and 3, 4 and
            // 5 go to the end side.
            if (i < maxNum / 2) {
                // On API 17 and up, start and end rules mirror in right-to-left layouts; older
                // versions fall back to fixed left and right.
                if (Build.VERSION.SDK_INT >= 17) {
                    rp.addRule(RelativeLayout.ALIGN_PARENT_START);
                    // A rule value of 0 removes that rule, so the seat is never pinned to both
                    // sides at once.
                    rp.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
                    rp.setMarginStart(ScreenUtils.dipToPx(8));
                } else {
                    rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    rp.leftMargin = ScreenUtils.dipToPx(8);
                }
            } else {
                if (Build.VERSION.SDK_INT >= 17) {
                    rp.addRule(RelativeLayout.ALIGN_PARENT_START, 0);
                    rp.addRule(RelativeLayout.ALIGN_PARENT_END);
                    rp.setMarginEnd((ScreenUtils.dipToPx(2.67f) ));
                } else {
                    rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                    rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    rp.rightMargin = ScreenUtils.dipToPx(2.67f);
                }
            }
            // Index 0 and index maxNum / 2 head their columns and stay at the top; every other
            // seat goes 10dp below id i, the previous seat. For 6 seats: id 2 is below 1, id 3
            // below 2, id 5 below 4 and id 6 below 5.
            if (i != 0 && i != maxNum / 2) {
                rp.addRule(RelativeLayout.BELOW, seatTv.getId() - 1);
                rp.topMargin = ScreenUtils.dipToPx(10);
            }
            seats.add(seatTv);
            addView(seatTv, rp);
        }
    }

    /**
     * Addresses the seat by list position, not by uid. An index outside 0 to 5 throws from
     * seats.get before the null check is reached.
     */
    public void updateSeat(int seatIndex, GRoomUserInfo user) {
        GameSeat seat = seats.get(seatIndex);
        if (seat != null)
            seat.setUser(seatIndex, user);
    }

    /**
     * This is the only method that tolerates being called before inflation has built the seats.
     */
    public void clearAllSeats() {
        if (seats == null) return;
        for(int i=0; i< seats.size(); i++) {
            seats.get(i).clearSeat();
        }
    }

    /**
     * Opens voting on the seats of eligible players and returns false only when a pending PK round
     * includes the local user. The previous selection is cleared first.
     */
    public boolean startVote() {
        resetSeat(selectedUid);
        // Without a pending PK round, the candidates are all players reported by GRoomJNI.
        List<Integer> canVote = GRoomJNI.fetchPlayerUids();
        if (pkUids != null) {
            Log.i("TEST", "startVote pk");
            // Clearing and refilling modifies the list returned by fetchPlayerUids itself.
            canVote.clear();
            canVote.addAll(pkUids);
            // The PK list is consumed here, so only the first vote after setPKStart is limited to
            // it. Because the field holds the caller's own list, clear also empties that list.
            pkUids.clear();
            pkUids = null;
            // A player who is in the PK round gets no vote buttons at all.
            if (canVote.contains(GRoomJNI.getMyUid())) {
                Log.i("TEST", "startVote pk me");
                return false;
            }
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (int v: canVote) {
            stringBuilder.append(v).append(",");
        }
        Log.i("TEST", "startVote uids " + stringBuilder.toString());

        for (int uid: canVote) {
            GRoomUserInfo user = GRoomJNI.fetchGRoomUserInfo(uid);
            if (user == null) {
                Log.i("TEST", "startVote continue null");
                continue;
            }
            // Eliminated players and the local user get no vote control, so nobody can vote for
            // themselves.
            if (user.isOut() || user.getUid() == GRoomJNI.getMyUid()) {
                Log.i("TEST", "startVote continue out: " + user.isOut() + ", uid: " + uid);
                continue;
            }

            GameSeat gameSeat = findSeatByUid(uid);
            if (gameSeat != null)
                gameSeat.startVote();
            else
                Log.i("TEST", "startVote gameSeat is null, uid: "+uid);
        }
        return true;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initSeats();
    }

    /**
     * Clears the owner mark on all six seats before setting it, so at most one seat shows it. An
     * unknown uid leaves no owner shown.
     */
    public void setAdmin(int uid) {
        for(int i=0;i<seats.size();++i) {
            seats.get(i).setAdmin(false);
        }
        GameSeat admin = findSeatByUid(uid);
        if (admin != null)
            admin.setAdmin(true);
    }

    /**
     * Sets the speaking state of every seat except the local user's, which setSelfSpeak drives. A
     * null array marks all of those seats silent.
     */
    public void setOtherSpeak(IRtcEngineEventHandler.AudioVolumeInfo[] volumeInfos) {
        for(int i=0;i<seats.size();++i) {
            GameSeat gseat = seats.get(i);
            if (gseat.getUid() == GRoomJNI.getMyUid())
                continue;
            if(volumeInfos != null) {
                boolean isSpeak = false;
                for (IRtcEngineEventHandler.AudioVolumeInfo info : volumeInfos) {
                    // The rewrite changes the caller's array in place. After it, a uid of 0 can
                    // only match the local user's seat, which this loop skips.
                    if (info.uid == 0) {
                        info.uid = GRoomJNI.getMyUid();
                    }
                    if(info.uid == gseat.getUid()){
                        gseat.setSpeak(true);
                        isSpeak = true;
                        break;
                    }
                }
                // A seat whose uid is absent from the volume list is turned off, so speaking marks
                // do not linger between reports.
                if(!isSpeak){
                    gseat.setSpeak(false);
                }
            }else{
                gseat.setSpeak(false);
            }
        }
    }

    public void setOut(int uid) {
        GameSeat gseat = findSeatByUid(uid);
        if (gseat != null) {
            gseat.markOut();
        }
    }

    private List<Integer> pkUids;
    /**
     * Stores the list for the next startVote and marks each listed player's seat. Uids with no
     * seat are skipped.
     */
    public void setPKStart(List<Integer> pkUids) {
        this.pkUids = pkUids;
        for(int uid: pkUids) {
            GameSeat gseat = findSeatByUid(uid);
            if (gseat != null) {
                gseat.setPKStart(true);
            }
        }
    }

    public void setSelfSpeak(boolean isSpeak) {
        GameSeat gseat = findSeatByUid(GRoomJNI.getMyUid());
        if (gseat != null) {
            gseat.setSpeak(isSpeak);
        }
    }

    /**
     * Voting ends on every seat. PK marks stay only when the result is GRoomVoteInfo.ENV_PK, so
     * the PK round continues into the next startVote.
     */
    public void setVoteResult(int result) {
        for(int i=0; i<seats.size(); ++i) {
            GameSeat gseat = seats.get(i);
            gseat.endVote();
            if (result != GRoomVoteInfo.ENV_PK)
                gseat.setPKStart(false);
        }
    }

    public void setSeatReady(int uid, boolean isReady) {
        GameSeat seat = findSeatByUid(uid);
        if (seat != null)
            seat.setReady(isReady);
    }

    /**
     * Clears the ready state on every seat by list position, including empty seats.
     */
    public void resetReady() {
        for(int i=0; i< seats.size(); i++) {
            GameSeat seat = seats.get(i);
            seat.setReady(false);
        }
    }

    public void resetSeat(int uid) {
        GameSeat gseat = findSeatByUid(uid);
        if (gseat != null)
            gseat.resetSelection();
    }

    /**
     * Stays -1 until the first selectSeat, which matches no seat unless a user has uid -1.
     */
    private int selectedUid = -1;

    /**
     * Resets the previously selected seat and selects the seat of the given user.
     * @param uid player to select, if not existed, call resetSeat(selectedUid) only
     * @param type selection type passed on to the seat
     */
    public void selectSeat(int uid, int type) {
        // The old selection is undone before the new uid is stored. The new uid is stored even
        // when no seat shows it, so a later reset targets it.
        resetSeat(selectedUid);
        selectedUid = uid;
        GameSeat gseat = findSeatByUid(uid);
        if (gseat != null)
            gseat.select(type);
    }

    /**
     * Applies the same status to all six seats, whether or not a user sits in them.
     */
    public void setSeatsStatus(int enterStatus) {
        for(int i=0;i<seats.size();++i) {
            seats.get(i).setStatus(enterStatus);
        }
    }

    /**
     * Enqueues gift animations on the sender's seat and does nothing when the sender has no seat.
     * Only type-2 gifts with combo 1 take the merge path. Repeats are tracked per recipient and
     * session in comboRecords, under a key of the form "recipientUid_session".
     */
    public void sendGift(GiftBean gift, GRoomUserInfo userFrom, GRoomUserInfo userTo, int combo) {
        GameSeat gseat = findSeatByUid(userFrom.getUid());
        if (gseat != null) {
            boolean isCombo = false;
            Integer maxCombo = 0;
            // type 2 is a combo gift
            if (gift.getType() == 2 && combo == 1) {
                // Only the first gift of a session is enqueued. Later ones update counts, because
                // sentSessions is checked by session alone, not by recipient.
                boolean needAdd = true;
                maxCombo = 1;
                if (sentSessions.contains(gift.getSession())) {
                    needAdd = false;
                }
                // find record if any
                GiftAnimationPlayer.GiftRecord target = null;
                for (GiftAnimationPlayer.GiftRecord record : comboRecords) {
                    // Example: the first gift to uid 7 in session "s" finds no record. The second
                    // finds "7_s", raises maxCount from 1 to 2 and marks the gift as a combo.
                    if (record.sessionKey.equals(userTo.getUid() + "_" + gift.getSession())) {
                        maxCombo = record.maxCount;
                        // When the stored count is null it restarts at 1, while maxCombo keeps the
                        // null it just read.
                        if (maxCombo == null)
                            record.maxCount = 1;
                        else {
                            maxCombo = maxCombo + 1;
                            record.maxCount = maxCombo;
                        }
                        target = record;
                        isCombo = true;
                        break;
                    }
                }
                // A new record starts with maxCount equal to combo, which is 1 on this path, and
                // goes to the front of the list so the newest session is found first.
                if (!isCombo) {
                    GiftAnimationPlayer.GiftRecord newRecord = new GiftAnimationPlayer.GiftRecord();
                    newRecord.maxCount = combo;
                    newRecord.currentCount = 1;
                    newRecord.timestamp = System.currentTimeMillis();
                    newRecord.sessionKey = userTo.getUid()+"_"+ gift.getSession();
                    comboRecords.add(0, newRecord);
                    target = newRecord;
                }
                // show num in player seat
                if (gseat.giftQueue.currentUid == userTo.getUid() && gift.getSession().equals(gseat.giftQueue.currentSession)) {
                    // When the seat is already animating this recipient and session, the running
                    // queue item takes the new maximum, and the record's currentCount becomes that
                    // maximum plus one. For example, maxCombo 2 gives currentCount 3. No new item
                    // is queued.
                    gseat.giftQueue.maxCount = maxCombo;
                    target.currentCount = gseat.giftQueue.maxCount + 1;
                    needAdd = false;
                }
                // Reached only for a session not yet in sentSessions and not currently showing on
                // this seat. Recording the session here stops every later repeat from enqueueing.
                if (needAdd) {
                    GiftAnimationPlayer.GiftQueueItem item = new GiftAnimationPlayer.GiftQueueItem();
                    item.gift = gift;
                    item.count = combo;
                    item.user = userTo;
                    sentSessions.add(gift.getSession());
                    gseat.giftQueue.enqueue(item);
                }
            } else {
                // Non-combo gifts, or any gift sent with combo other than 1, are always queued as
                // a separate item carrying the given count.
                GiftAnimationPlayer.GiftQueueItem item = new GiftAnimationPlayer.GiftQueueItem();
                item.gift = gift;
                item.count = combo;
                item.user = userTo;
                gseat.giftQueue.enqueue(item);
            }
        }
    }

    /**
     * Returns the first seat, in list order, whose user info has this uid. Empty seats are
     * skipped, and null is returned when nothing matches.
     */
    private GameSeat findSeatByUid(int uid) {
        for(int i = 0; i< seats.size(); i++) {
            GameSeat seat = seats.get(i);
            KRoomUserInfo user = seat.getUserInfo();
            if (user != null && user.getUid() == uid)
                return seat;
        }
        return null;
    }

    /**
     * Built in initSeats, so it stays null until inflation finishes.
     */
    private ArrayList<GameSeat> seats;
    /**
     * Combo records shared with all seats, newest first. sendGift adds entries and never removes
     * them.
     */
    private ArrayList<GiftAnimationPlayer.GiftRecord> comboRecords = new ArrayList<>();
    /**
     * Sessions that already have a queued animation, keyed by session only and shared with all
     * seats.
     */
    private List<String> sentSessions = new ArrayList<>();
}
