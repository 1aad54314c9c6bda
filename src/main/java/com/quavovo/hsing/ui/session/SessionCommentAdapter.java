/*
 * A RecyclerView adapter for song-comment messages. Each row shows the relative time, the comment
 * with emoji codes replaced, an optional reply line built from coloured spans, the song cover,
 * title and singer, and the sender's profile. Rows are read from the same list handed to setItems,
 * by the position bindItemViewHolder receives. Sender info is bound either at once, from the value
 * getUserInfoAsync returns, or later through BindUserInfoCallback, which checks the holder's
 * boundItem so a recycled row is not overwritten. Taps and long presses pass the tapped view's id
 * and the captured position to listeners, and either listener may be null.
 */
package com.quavovo.hsing.ui.session;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.BaseLoadMoreAdapter;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.listener.ItemLongClickListener;
import com.quavovo.hsing.model.MessageItem;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.EmojiUtils;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.TimeFormatter;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.views.GiftSenderView;
import com.quavovo.hsing.views.NickLayout;

import java.util.ArrayList;

public class SessionCommentAdapter extends BaseLoadMoreAdapter {

    private ItemClickListener clickListener;
    private Context context;
    /**
     * bindItemViewHolder indexes this reference directly, so it must stay in step with the
     * positions the base adapter hands out.
     */
    private ArrayList<MessageItem> messages;

    private ItemLongClickListener longClickListener;
    /**
     * Each span is created once per adapter and attached to every reply line this adapter builds;
     * contentSpan and replySpan are black, and the two nick spans take the orange colour resource.
     */
    private ForegroundColorSpan contentSpan = new ForegroundColorSpan(Color.BLACK);
    private ForegroundColorSpan replySpan = new ForegroundColorSpan(Color.BLACK);
    private ForegroundColorSpan nickSpan = new ForegroundColorSpan(HSingApplication.getResColor(R.color.orange));
    private ForegroundColorSpan answerNickSpan = new ForegroundColorSpan(HSingApplication.getResColor(R.color.orange));

    public SessionCommentAdapter(Context context, ArrayList<MessageItem> messages, ItemClickListener clickListener) {
        this.context = context;
        this.messages = messages;
        this.clickListener = clickListener;
        setItems(messages);
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    public void setLongClickListener(ItemLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    /**
     * Every position reports the same fixed type, so createItemViewHolder ignores its type
     * argument and always builds a CommentViewHolder.
     */
    @Override
    protected int getItemType(int position) {
        return -101;
    }

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int type) {
        // Inflates through the application instance rather than the context field.
        View view = LayoutInflater.from(HSingApplication.getInstance()).inflate(R.layout.session_comment_item2, parent, false);
        return new CommentViewHolder(view);
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder vh, int position) {
        // Throws IndexOutOfBoundsException if the base adapter passes a position outside the
        // messages list.
        MessageItem item = messages.get(position);
        CommentViewHolder holder = (CommentViewHolder) vh;
        // boundItem marks which message this recycled holder currently shows, and
        // BindUserInfoCallback compares against it by identity.
        holder.boundItem = item;

        holder.timeView.setText(TimeFormatter.formatRelativeAlt(context, item.mTime));

        holder.commentView.setText(EmojiUtils.replaceSmileCodes(context,
                item.mComment, 18));

        SpannableStringBuilder builder;

        // The reply line always starts with the current user's nick, because the reply shown is
        // the current user's answer to this comment.
        String myNick = UserInfoManager.getInstance().getCurrentUser().nick;
        // An answer uid of 0 means no reply. Both branches set visibility because holders are
        // reused and may still carry a previous row's state.
        if (item.mAnswerUid == 0) {
            holder.replyView.setVisibility(View.GONE);
        } else {
            holder.replyView.setVisibility(View.VISIBLE);
            // With no answer nick, the line is "nick：answer". For example, nick "Ann" and answer
            // "hi" give "Ann：hi", with orange on 0..3 and black on 3..7.
            if (TextUtils.isEmpty(item.mAnswerNick)) {
                builder = new SpannableStringBuilder();
                builder.append(myNick);
                builder.setSpan(nickSpan, 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                int anchorPoint = myNick.length();
                String room = "：";
                builder.append(room).append(EmojiUtils.replaceSmileCodes(context, item.mAnswer, 18));
                builder.setSpan(contentSpan, anchorPoint, builder.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                holder.replyView.setText(builder);
            } else {
                // With an answer nick, the line is nick + answer label + answer nick + "：" +
                // answer. Each segment's span starts at the builder length recorded just before
                // that segment is appended, so the offsets follow the real lengths of the resource
                // string and the nicks.
                builder = new SpannableStringBuilder();
                builder.append(myNick);
                builder.setSpan(nickSpan, 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                int start = myNick.length();
                String res = ResourceManager.getInstance().getString(R.string.friends_song_comment_layout_answer);
                builder.append(res);
                builder.setSpan(contentSpan, start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                start = builder.length();
                builder.append(item.mAnswerNick);
                builder.setSpan(answerNickSpan, start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                String room = "：";
                start = builder.length();
                builder.append(room).append(EmojiUtils.replaceSmileCodes(context, item.mAnswer, 18));
                builder.setSpan(replySpan, start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                holder.replyView.setText(builder);
            }
        }

        // The song cover is loaded into avatarImageView using the application's optionsSongDisk
        // display options.
        ImageLoader.getInstance().displayImage(item.mCover, holder.avatarImageView, HSingApplication.optionsSongDisk);

        holder.actionView.setText(item.mSong);

        // A non-null return is bound straight away. The callback may still deliver a result later,
        // and it goes through the same bindUserInfo.
        UserInfo userInfo = UserInfoManager.getInstance().getUserInfoAsync(item.mUid,
                new BindUserInfoCallback(holder, item), null);

        if (null != userInfo) {
            bindUserInfo(holder, item, userInfo);
        }

        holder.singerView.setText(item.mAuthor);

        // Each bind creates new listeners that capture this position, replacing those left by a
        // previous row. The receiver tells avatar, content and answer taps apart by view id.
        holder.avatarView.setOnClickListener(new PositionClickListener(position));
        holder.contentLayout.setOnClickListener(new PositionClickListener(position));
        holder.contentLayout.setOnLongClickListener(new PositionLongClickListener(position));
        holder.answerView.setOnClickListener(new PositionClickListener(position));
    }

    /**
     * bindUserInfo also writes the fetched nick into item.mName, so the model is changed as a side
     * effect of binding. A null info leaves the row as it was.
     */
    private void bindUserInfo(CommentViewHolder holder, MessageItem item, UserInfo info) {
        if (info != null) {
            item.mName = info.nick;
            holder.avatarView.setAvatarUrl(info.headImg);
            holder.avatarView.setIdentity(info.mIdentity);
            holder.avatarView.setVipInfo(info.isVip(), info.mVipLevel, info.mIdentity);
            holder.nickLayout.setNickText(info.nick, info.isVip());
            // The nick text size is set to 15.33 dip on every bind, after setNickText.
            holder.nickLayout.getNickTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.33f);
            holder.nickLayout.setIdentity(info.mIdentity);
        }
    }

    /**
     * BindUserInfoCallback carries the holder and item from bind time. It binds only on success,
     * and only while the holder still shows that same item instance, so a late result for a
     * recycled row is dropped.
     */
    private final class BindUserInfoCallback implements UserInfoManager.UserInfoCallback {
        private CommentViewHolder holder;
        private MessageItem item;

        public BindUserInfoCallback(CommentViewHolder holder, MessageItem item) {
            this.holder = holder;
            this.item = item;
        }

        @Override
        public void onResult(boolean success, UserInfo info, Object result) {
            if (success && holder.boundItem == item) {
                bindUserInfo(holder, item, info);
            }
        }

    }

    private class PositionClickListener implements View.OnClickListener {
        private int position = 0;

        private PositionClickListener(int position) {
            super();
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (null != clickListener) {
                clickListener.onItemClick(v.getId(), position);
            }
        }
    }

    /**
     * PositionLongClickListener returns true even when no long-click listener is set, so the press
     * is always consumed and no click follows.
     */
    private class PositionLongClickListener implements View.OnLongClickListener {
        private int position = 0;

        private PositionLongClickListener(int position) {
            super();
            this.position = position;
        }

        @Override
        public boolean onLongClick(View v) {
            if (null != longClickListener) {
                longClickListener.onItemLongClick(v.getId(), position);
            }
            return true;
        }
    }

    /**
     * CommentViewHolder looks up its views once. The answer button's label never changes per row,
     * so it is set here in the constructor and not in bindItemViewHolder.
     */
    public class CommentViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout contentLayout;
        GiftSenderView avatarView;
        NickLayout nickLayout;
        TextView timeView;
        TextView commentView;
        TextView replyView;
        TextView actionView;
        TextView singerView;
        ImageView avatarImageView;
        TextView answerView;
        MessageItem boundItem;

        public CommentViewHolder(View itemView) {
            super(itemView);
            contentLayout = (RelativeLayout) itemView.findViewById(R.id.msg_list_item_content_layout);
            avatarView = (GiftSenderView) itemView.findViewById(R.id.msg_list_item_portrait);
            nickLayout = (NickLayout) itemView.findViewById(R.id.nick_layout);
            timeView = (TextView) itemView.findViewById(R.id.msg_list_item_time);
            commentView = (TextView) itemView.findViewById(R.id.msg_list_item_comment);
            replyView = (TextView) itemView.findViewById(R.id.msg_list_item_reply);
            actionView = (TextView) itemView.findViewById(R.id.msg_list_item_action);
            singerView = (TextView) itemView.findViewById(R.id.msg_list_item_singer);
            avatarImageView = (ImageView) itemView.findViewById(R.id.msg_list_item_avatar);
            answerView = (TextView) itemView.findViewById(R.id.msg_list_item_answer);
            answerView.setText(ResourceManager.getInstance().getString(R.string.friends_song_comment_layout_answer));
        }
    }
}
