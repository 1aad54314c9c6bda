/*
 * Shows the message log of a room from a BoundedList<SpyMsg>, using each message's type directly
 * as the view type. Types 0 and 2 are judge-labelled text rows with two different layouts. Types 1
 * and 4 are talk rows with the sender's avatar, seat number and nick. Type 3 is a vote result that
 * spreads the votes over up to six slots, each with its own nested 3-column grid. Tapping a talk
 * avatar posts event 7017 carrying the sender.
 */
package com.quavovo.hsing.adapter;

import android.app.Activity;
import android.graphics.Rect;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import JNI.pack.GRoomJNI;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.GRoomUserInfo;
import com.quavovo.hsing.model.GRoomVoteInfo;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.model.SpyMsg;
import com.quavovo.hsing.utils.BoundedList;
import com.quavovo.hsing.utils.EmojiUtils;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.RoundImageView;
import com.quavovo.hsing.views.RoundImageView1;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Locale;

public class SpyMsgAdapter extends RecyclerView.Adapter {
    private Activity activity;
    private BoundedList<SpyMsg> messages;
    /**
     * Both spans are made once per adapter and reused on every talk bind for the reply prefix.
     */
    private ForegroundColorSpan goldSpan = new ForegroundColorSpan(
            HSingApplication.getResColor(R.color.gold_yellow));
    private ForegroundColorSpan whiteSpan = new ForegroundColorSpan(
            HSingApplication.getResColor(R.color.pure_white));

    public SpyMsgAdapter(Activity activity, BoundedList<SpyMsg> messages) {
        this.activity = activity;
        this.messages = messages;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(activity).inflate(R.layout.item_spy_msg_inroom, parent, false);
                return new SystemViewHolder(view);
            case 1:
            case 4:
                view = LayoutInflater.from(activity).inflate(R.layout.item_spy_msg_talk, parent, false);
                return new TalkViewHolder(view);
            case 2:
                view = LayoutInflater.from(activity).inflate(R.layout.item_spy_msg_judge, parent, false);
                return new SystemViewHolder(view);
            case 3:
                view = LayoutInflater.from(activity).inflate(R.layout.item_spy_msg_result, parent, false);
                return new VoteResultViewHolder(view);
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        SpyMsg spyMsg = messages.get(position);
        // The type is returned unchanged, so it must be 0 to 4. onCreateViewHolder has no layout
        // for any other value and returns null.
        return spyMsg.type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SpyMsg spyMsg = messages.get(position);
        // The cases pair up the same way as in onCreateViewHolder, so each cast matches the holder
        // class inflated for that type.
        switch (spyMsg.type) {
            case 0:
            case 2:
                ((SystemViewHolder) holder).bindSystem(spyMsg);
                break;
            case 1:
            case 4:
                ((TalkViewHolder) holder).bindTalk(spyMsg);
                break;
            case 3:
                ((VoteResultViewHolder) holder).bindVoteResult(spyMsg);
                break;
        }
    }

    class SystemViewHolder extends RecyclerView.ViewHolder {
        private TextView msgText;

        public SystemViewHolder(View itemView) {
            super(itemView);
            msgText = itemView.findViewById(R.id.item_spy_msg_tv);
            TextView spyName = itemView.findViewById(R.id.item_spy_name);
            spyName.setText(ResourceManager.getInstance().getString(R.string.judge));
        }

        public void bindSystem(SpyMsg spyMsg) {
            msgText.setText(spyMsg.content);
        }
    }

    class TalkViewHolder extends RecyclerView.ViewHolder {
        private RoundImageView portrait;
        private TextView numText;
        private TextView nameText;
        private TextView msgText;

        public TalkViewHolder(View itemView) {
            super(itemView);
            portrait = itemView.findViewById(R.id.item_spy_portrait);
            numText = itemView.findViewById(R.id.item_spy_num);
            nameText = itemView.findViewById(R.id.item_spy_name);
            msgText = itemView.findViewById(R.id.item_spy_msg_tv);
        }

        public void bindTalk(final SpyMsg spyMsg) {
            // A new listener is attached on every bind and captures this message's sender. It
            // posts nothing when there is no sender.
            portrait.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (spyMsg.fromUser != null) {
                        EventBus.EventMessage msg = new EventBus.EventMessage(7017);
                        msg.data = spyMsg.fromUser;
                        EventBus.getInstance().post(msg);
                    }
                }
            });
            ImageLoader.getInstance().displayImage(spyMsg.fromUser.getSmallHeadImg(), portrait, HSingApplication.optionsDefault);
            // The seat position is turned into text by string concatenation, because setText(int)
            // would treat it as a resource id.
            numText.setText("" + spyMsg.fromUser.getPropers().getPosition());
            nameText.setText(spyMsg.fromUser.getNick());
            KRoomUserInfo toUser = spyMsg.toUser;
            SpannableStringBuilder sp = new SpannableStringBuilder();
            // With no target, or a target with an empty nick, only the content is shown, with
            // smile codes replaced at size 18.
            if (toUser == null || TextUtils.isEmpty(toUser.getNick())) {
                sp.append(EmojiUtils.replaceSmileCodes(activity, spyMsg.content, 18));
            } else {
                // For a type 1 reply, the formatted prefix is coloured gold when the target is the
                // current user and white otherwise. Then a space and the content follow, with the
                // content coloured white. If the prefix is 10 characters, the prefix span covers 0
                // to 10, the space sits at 10 and the content span starts at 11.
                if (spyMsg.type == 1) {
                    sp.append(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.reply_to_who),
                            toUser.getNick()));
                    int index = sp.length();
                    if (toUser.getUid() == HSingApplication.getInstance().getUid()) {
                        sp.setSpan(goldSpan, 0, index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        sp.setSpan(whiteSpan, 0, index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    sp.append(" ").append(EmojiUtils.replaceSmileCodes(activity, spyMsg.content, 18));
                    sp.setSpan(new ForegroundColorSpan(HSingApplication.getResColor(R.color.pure_white)),
                            index + 1, sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    // Type 4 with a target appends the raw content, with no smile replacement and
                    // no colour span.
                    sp.append(spyMsg.content);
                }
            }
            msgText.setText(sp);
        }
    }

    class VoteResultViewHolder extends RecyclerView.ViewHolder {
        private TextView msgText;
        private LinearLayout[] itemLayouts = new LinearLayout[6];
        private RoundImageView1[] avatars = new RoundImageView1[6];
        private TextView[] numTexts = new TextView[6];
        private TextView[] giveUpTexts = new TextView[6];
        private RecyclerView[] voteRecyclers = new RecyclerView[6];

        /**
         * These id arrays run parallel to the view arrays above, so index i of each refers to the
         * same slot.
         */
        private int[] itemLayoutIds = new int[]{
                R.id.item_spy_ll1, R.id.item_spy_ll2, R.id.item_spy_ll3,
                R.id.item_spy_ll4, R.id.item_spy_ll5, R.id.item_spy_ll6
        };
        private int[] iconIds = new int[]{
                R.id.item_spy_icon1, R.id.item_spy_icon2, R.id.item_spy_icon3,
                R.id.item_spy_icon4, R.id.item_spy_icon5, R.id.item_spy_icon6
        };
        private int[] numIds = new int[]{
                R.id.item_spy_num1, R.id.item_spy_num2, R.id.item_spy_num3,
                R.id.item_spy_num4, R.id.item_spy_num5, R.id.item_spy_num6
        };
        private int[] recyclerIds = new int[]{
                R.id.item_spy_rv1, R.id.item_spy_rv2, R.id.item_spy_rv3,
                R.id.item_spy_rv4, R.id.item_spy_rv5, R.id.item_spy_rv6
        };
        private int[] giveUpIds = new int[]{
                R.id.item_spy_giveup_1, R.id.item_spy_giveup_2, R.id.item_spy_giveup_3,
                R.id.item_spy_giveup_4, R.id.item_spy_giveup_5, R.id.item_spy_giveup_6
        };

        public VoteResultViewHolder(View itemView) {
            super(itemView);
            msgText = itemView.findViewById(R.id.item_spy_msg_tv);
            TextView spyName = itemView.findViewById(R.id.item_spy_name);
            spyName.setText(ResourceManager.getInstance().getString(R.string.judge));
            TextView spyMsg = itemView.findViewById(R.id.item_spy_name);
            spyMsg.setText(ResourceManager.getInstance().getString(R.string.judge));
            // All six slots are looked up and set up once here, so binding only toggles visibility
            // and swaps data.
            for (int i = 0; i < 6; i++) {
                itemLayouts[i] = itemView.findViewById(itemLayoutIds[i]);
                avatars[i] = itemView.findViewById(iconIds[i]);
                avatars[i].setBorderRadius(2.0F);
                avatars[i].setType(1);
                numTexts[i] = itemView.findViewById(numIds[i]);
                giveUpTexts[i] = itemView.findViewById(giveUpIds[i]);
                giveUpTexts[i].setText(ResourceManager.getInstance().getString(R.string.vote_giveup));
                voteRecyclers[i] = itemView.findViewById(recyclerIds[i]);
                voteRecyclers[i].setLayoutManager(new GridLayoutManager(activity, 3));
                voteRecyclers[i].addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view,
                                               RecyclerView parent, RecyclerView.State state) {
                        super.getItemOffsets(outRect, view, parent, state);
                        // Children at adapter position 3 or more get an 8dp top gap. In the
                        // 3-column grid that is the second row and every row below it.
                        int i = parent.getChildAdapterPosition(view);
                        if (i >= 3) {
                            outRect.top = ScreenUtils.dipToPx(8.0F);
                        }
                    }
                });
            }
        }

        public void bindVoteResult(SpyMsg spyMsg) {
            msgText.setText(spyMsg.content);
            // The keys are seat positions passed to fetchGRoomUserInfo. Key 0 holds the give-up
            // list, and each value is the list of integers given to SpyVoteResultAdapter.
            SparseArray<ArrayList<Integer>> votes = GRoomVoteInfo.changeDataStructure(spyMsg.voteInfo);
            ArrayList<Integer> giveUpList = votes.get(0, null);
            if (giveUpList != null) {
                // Key 0 is removed before the loop, so the slots fill in ascending key order with
                // voted seats first, as a SparseArray keeps its keys sorted. With votes on seats 2
                // and 5 plus give-ups, slots 0 and 1 show seats 2 and 5, slot 2 shows the give-ups
                // and slots 3 to 5 are hidden.
                votes.remove(0);
            }
            for (int i = 0; i < 6; i++) {
                if (i < votes.size()) {
                    itemLayouts[i].setVisibility(View.VISIBLE);
                    int position = votes.keyAt(i);
                    giveUpTexts[i].setVisibility(View.GONE);
                    numTexts[i].setVisibility(View.VISIBLE);
                    GRoomUserInfo userInfo = GRoomJNI.fetchGRoomUserInfo(position);
                    // The avatar and the seat number are set only when the lookup returns user
                    // info.
                    if (userInfo != null) {
                        ImageLoader.getInstance().displayImage(userInfo.getSmallHeadImg(), avatars[i], HSingApplication.optionsDefault);
                        numTexts[i].setText("" + userInfo.getPropers().getPosition());
                    }
                    SpyVoteResultAdapter spyVoteResultAdapter;
                    // A slot's nested adapter is created on the first bind and then reused, so a
                    // rebind only replaces its vote list.
                    if (voteRecyclers[i].getAdapter() != null) {
                        spyVoteResultAdapter = (SpyVoteResultAdapter) voteRecyclers[i].getAdapter();
                    } else {
                        spyVoteResultAdapter = new SpyVoteResultAdapter(activity);
                        voteRecyclers[i].setAdapter(spyVoteResultAdapter);
                    }
                    spyVoteResultAdapter.setVotes(votes.get(position));
                } else {
                    if (giveUpList != null) {
                        itemLayouts[i].setVisibility(View.VISIBLE);
                        giveUpTexts[i].setVisibility(View.VISIBLE);
                        numTexts[i].setVisibility(View.GONE);
                        // The give-up slot has no user, so its avatar shows a solid orange colour.
                        avatars[i].setImageResource(R.color.orange);
                        SpyVoteResultAdapter spyVoteResultAdapter;
                        if (voteRecyclers[i].getAdapter() != null) {
                            spyVoteResultAdapter = (SpyVoteResultAdapter) voteRecyclers[i].getAdapter();
                        } else {
                            spyVoteResultAdapter = new SpyVoteResultAdapter(activity);
                            voteRecyclers[i].setAdapter(spyVoteResultAdapter);
                        }
                        spyVoteResultAdapter.setVotes(giveUpList);
                        // Clearing the list makes the give-up group fill only the first free slot,
                        // and every later slot is hidden. When all six slots hold voted seats,
                        // there is no slot left and the give-up group is not shown.
                        giveUpList = null;
                    } else {
                        itemLayouts[i].setVisibility(View.GONE);
                    }
                }
            }
        }
    }
}
