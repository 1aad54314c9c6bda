/*
 * A RecyclerView adapter for notice messages. Each row shows the sender's avatar and nick, a
 * relative time, a description whose wording depends on the message type, a song link, and, for
 * one subtype, a follow-state button. The adapter is itself the click and long-click handler: each
 * bind stores the row position as the tag of contentLayout, workView and actionView, and onClick
 * and onLongClick read it back to call the listeners. A touch listener on workView dispatches taps
 * on ClickableSpans in its text. Sender info comes from getUserInfoAsync's return value or later
 * through NoticeUserInfoCallback, guarded by boundItem.
 */
package com.quavovo.hsing.ui.session;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.BaseLoadMoreAdapter;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.model.MessageItem;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.FriendManager;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.SongLinkSpan;
import com.quavovo.hsing.utils.TimeFormatter;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.views.DrawableCenterTextView;
import com.quavovo.hsing.views.GiftSenderView;
import com.quavovo.hsing.views.NickLayout;

import java.util.ArrayList;
import java.util.Locale;

public class SessionNoticeAdapter extends BaseLoadMoreAdapter implements View.OnClickListener, View.OnLongClickListener{

    private ItemClickListener clickListener;
    private NoticeItemListener longClickListener;
    private Context context;
    private ArrayList<MessageItem> messages;
    final ForegroundColorSpan contentSpan = new ForegroundColorSpan(Color.parseColor("#999999"));
    final ForegroundColorSpan replySpan = new ForegroundColorSpan(Color.parseColor("#ff8022"));

    public interface NoticeItemListener {
        /**
         * @param longClickId
         *            id of the long-pressed view
         * @param position
         *            adapter position of the item
         */
        public void onItemLongClick(int longClickId, int position);

    }

    public SessionNoticeAdapter(Context context, ArrayList<MessageItem> msgs, ItemClickListener listener,
            NoticeItemListener longItemClickListener) {
        this.context = context;
        this.messages = msgs;
        this.clickListener = listener;
        this.longClickListener = longItemClickListener;
        setItems(messages);
    }

    /**
     * Every view registered with this handler must carry an Integer position tag. A view without
     * one would fail when the tag is unboxed.
     */
    public void onClick(View v) {
        if (null != clickListener) {

            clickListener.onItemClick(v.getId(), (Integer) v.getTag());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // The long-click listener is read from the tag in the same way as onClick.
        if (null != longClickListener)
            longClickListener.onItemLongClick(v.getId(), (Integer) v.getTag());
        // Returning true consumes the long press, so the normal click does not fire on release.
        return true;
    }

    /**
     * NoticeUserInfoCallback binds only on success and only while the holder still shows the item
     * it was created for, so results arriving after the holder is recycled are ignored.
     */
    private final class NoticeUserInfoCallback implements UserInfoManager.UserInfoCallback {
        private NoticeViewHolder holder;
        private MessageItem item;

        public NoticeUserInfoCallback(NoticeViewHolder holder, MessageItem fromItem) {
            this.holder = holder;
            this.item = fromItem;
        }

        @Override
        public void onResult(boolean success, UserInfo uinfo, Object result) {
            if (success && holder.boundItem == item) {
                bindUserInfo(holder, item, uinfo);
            }
        }
    }

    @Override
    protected int getItemType(int position) {
        return 0;
    }

    /**
     * Item ids are positions, so an item's id changes when items before it are inserted or
     * removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int type) {
        View view = LayoutInflater.from(context).inflate(R.layout.session_notice_item2, parent, false);
        return new NoticeViewHolder(view);
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        NoticeViewHolder vh = (NoticeViewHolder) viewHolder;
        final MessageItem item = messages.get(position);

        // The listener and the position tag are set on every bind because holders are recycled
        // with a previous row's tag.
        vh.contentLayout.setOnClickListener(this);
        vh.contentLayout.setTag(position);
        vh.contentLayout.setOnLongClickListener(this);

        // Forward taps on clickable spans in the text to the span itself
        vh.workView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View widget, MotionEvent event) {
                int action = event.getAction();
                TextView widget1 = (TextView) widget;
                CharSequence text = widget1.getText();
                // The text is wrapped in a Spannable so that spans can be looked up at the touched
                // offset.
                Spannable buffer = Spannable.Factory.getInstance().newSpannable(text);

                boolean hasSpan = false;
                if (action == MotionEvent.ACTION_UP
                        || action == MotionEvent.ACTION_DOWN) {
                    // Converts the touch point into text-layout coordinates. For example, a touch
                    // at x=50 with total left padding 10 and scrollX 0 gives x=40, which then maps
                    // to a line and character offset.
                    int x = (int) event.getX();
                    int y = (int) event.getY();

                    x -= widget1.getTotalPaddingLeft();
                    y -= widget1.getTotalPaddingTop();

                    x += widget1.getScrollX();
                    y += widget1.getScrollY();

                    Layout layout = widget1.getLayout();
                    int line = layout.getLineForVertical(y);
                    int off = layout.getOffsetForHorizontal(line, x);

                    ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                    // Returning true on DOWN over a span keeps the gesture, so the span's onClick
                    // runs on UP. Over plain text it returns false, and the normal click listener
                    // on workView handles the tap.
                    if (link.length != 0) {
                        if (action == MotionEvent.ACTION_UP) {
                            link[0].onClick(widget1);
                        }
                        hasSpan = true;
                    }
                }
                return hasSpan;
            }
        });

        vh.timeView.setText(TimeFormatter.formatRelativeAlt(context, item.mTime));
        vh.boundItem = item;

        UserInfo info = UserInfoManager.getInstance().getUserInfoAsync(item.mUid,
                new NoticeUserInfoCallback(vh, item), null);
        if (null != info) {
            bindUserInfo(vh, item, info);
        }

        vh.workView.setOnClickListener(this);
        vh.workView.setTag(position);
        // follow notice: show the follow state button
        if (item.mSubType == 1032) {
            vh.actionView.setVisibility(View.VISIBLE);
            if (FriendManager.getInstance().isFocused(item.mUid)) {
                vh.actionView.setBackgroundResource(R.drawable.shape_gray_stroke_4dp);
                // Clears any follow icon a recycled holder kept from an unfollowed row.
                vh.actionView.setCompoundDrawables(null, null, null, null);
                vh.actionView.setTextColor(context.getResources().getColor(R.color.gray));
                if (FriendManager.getInstance().isFriend(item.mUid)) {
                    vh.actionView.setText(ResourceManager.getInstance().getString(R.string.each_focus));
                } else {
                    vh.actionView.setText(ResourceManager.getInstance().getString(R.string.already_focus));
                }
            } else {
                vh.actionView.setBackgroundResource(R.drawable.selector_orange_click_btn);
                Drawable addFoucs = HSingApplication.getInstance().getResources()
                        .getDrawable(R.drawable.add_focus_white);
                // setCompoundDrawables and setCompoundDrawablesRelative use the drawable's own
                // bounds, so the icon is given an explicit 11.67 dip square.
                addFoucs.setBounds(new Rect(0, 0, ScreenUtils.dipToPx(HSingApplication.getInstance(), 11.67f),
                        ScreenUtils.dipToPx(HSingApplication.getInstance(), 11.67f)));
                // From API 17 the icon goes at the start edge, which follows layout direction.
                // Older versions place it on the left.
                if (Build.VERSION.SDK_INT >= 17) {
                    vh.actionView.setCompoundDrawablesRelative(addFoucs, null, null, null);
                } else {
                    vh.actionView.setCompoundDrawables(addFoucs, null, null, null);
                }
                vh.actionView.setCompoundDrawablePadding(ScreenUtils.dipToPx(HSingApplication.getInstance(), 4.0f));
                vh.actionView.setTextColor(context.getResources().getColor(R.color.pure_white));
                vh.actionView.setText(ResourceManager.getInstance().getString(R.string.focus));
            }
            vh.actionView.setTag(position);
            vh.actionView.setOnClickListener(this);
        } else {
            // INVISIBLE, not GONE, so the button keeps its space in the row layout.
            vh.actionView.setVisibility(View.INVISIBLE);
        }
    }

    class NoticeViewHolder extends RecyclerView.ViewHolder {
        GiftSenderView avatarView;
        TextView timeView;
        NickLayout nickLayout;
        DrawableCenterTextView actionView;
        TextView workView;
        RelativeLayout contentLayout;
        MessageItem boundItem;

        public NoticeViewHolder(View itemView) {
            super(itemView);
            contentLayout = (RelativeLayout) itemView.findViewById(R.id.notice_rlayout);
            avatarView = (GiftSenderView) itemView.findViewById(R.id.msg_list_item_portrait);
            nickLayout = (NickLayout) itemView.findViewById(R.id.nick_layout);
            actionView = (DrawableCenterTextView) itemView.findViewById(R.id.msg_list_item_action);
            timeView = (TextView) itemView.findViewById(R.id.msg_list_item_time);
            workView = (TextView) itemView.findViewById(R.id.msg_list_item_work);
        }

    }

    /**
     * Unlike the comment adapter, there is no null check here, so callers must pass non-null info.
     * The description in workView is chosen by mType, and only types 102, 96 and 103 add a
     * song-link span.
     */
    private void bindUserInfo(NoticeViewHolder holder, MessageItem item, UserInfo info) {
        holder.avatarView.setAvatarUrl(info.headImg);
        holder.avatarView.setIdentity(info.mIdentity);
        holder.avatarView.setVipInfo(info.isVip(), info.mVipLevel, info.mIdentity);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // Type 102: the format places the song name and gift into in_your_song. The span is placed
        // at the first occurrence of songName, so the formatted text must contain it. For example,
        // mSong "Moon" gives "《Moon》", which is six characters long.
        if(item.mType == 102){
            String songName = "《" + item.mSong + "》";
            String giftDesc = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.in_your_song), songName, item.mGift);
            builder.append(giftDesc);
            int start = giftDesc.indexOf(songName);
            builder.setSpan(new SongLinkSpan(context, item.mSongId), start,
                    start + songName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else if(item.mType == 96){
            // Type 96: mBody is itself a format string that receives the "me" text. The result
            // then fills the first slot of chorus_you_msg.
            String fromNickStr = item.mBody;
            String me = ResourceManager.getInstance().getString(R.string.me);

            fromNickStr = String.format(Locale.US, fromNickStr, me);

            String songName = "《" + item.mSong + "》";
            String descStr = ResourceManager.getInstance().getString(R.string.chorus_you_msg);
            descStr = String.format(Locale.US, descStr, fromNickStr, songName);

            builder.append(descStr);
            // The span runs from fromNickStr.length() to the end of the text, so it assumes the
            // formatted string begins with the nick. If the nick has five characters, the span
            // covers [5, end).
            builder.setSpan(new SongLinkSpan(context, item.mSongId),
                    fromNickStr.length(), builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else if(item.mType == 103){
            // Type 103: mBody followed by the bracketed song name, with the span covering exactly
            // the appended song name.
            String head = item.mBody;
            String songName = "《" + item.mSong + "》";

            builder.append(head);
            int start = builder.length();
            builder.append(songName);
            builder.setSpan(new SongLinkSpan(context, item.mSongId),
                    start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        }else{
            // Any other type shows mBody as plain text with no link.
            String descStr = item.mBody;

            builder.append(descStr);
        }

        // The touch listener bound in bindItemViewHolder reacts only to ClickableSpan instances in
        // this text.
        holder.workView.setText(builder);
        holder.nickLayout.setNickText(info.nick, info.isVip());
        holder.nickLayout.getNickTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.33f);
        holder.nickLayout.setIdentity(info.mIdentity);

    }

}
