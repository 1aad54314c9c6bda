/*
 * Binds ListenerItem entries into rows showing the user's avatar, styled nickname and one line of
 * text: a grey relative listen time and phrase, followed by a song link. The constructor's list is
 * stored here and also handed to the load-more base class through setItems, and
 * createItemViewHolder and bindItemViewHolder override that base class's row methods. Row taps go
 * through this adapter's onClick to the ItemClickListener from setClickListener, while taps on the
 * text are caught by a touch listener that fires ClickableSpans.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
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
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.model.ListenerItem;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.TimeFormatter;
import com.quavovo.hsing.views.GiftSenderView;
import com.quavovo.hsing.views.LinkSpan;
import com.quavovo.hsing.views.NickLayout;

import java.util.ArrayList;
import java.util.Locale;

public class ListenerAdapter2 extends BaseLoadMoreAdapter implements View.OnClickListener{
	private ForegroundColorSpan colorSpan;
	private Context context;
	private ArrayList<ListenerItem> listeners;
	private ForegroundColorSpan colorSpan2 = new ForegroundColorSpan(0xFF35A2E7);
	private ItemClickListener listener;


	public ListenerAdapter2(Context context, ArrayList<ListenerItem> listeners) {
		this.colorSpan = new ForegroundColorSpan(0xFF999999);
		this.context = context;
		this.listeners = listeners;
		setItems(listeners);
	}

	@Override
	public RecyclerView.ViewHolder createItemViewHolder(ViewGroup viewGroup, int i) {
		View itemView;
		itemView = LayoutInflater.from(context).inflate(R.layout.list_item_listeners, viewGroup, false);
		return new ListenerViewHolder(itemView);
	}

	public void onClick(View v) {
		int id = v.getId();
		// bindItemViewHolder stores the row's position as a tag keyed by R.id.total_rlayout; it is
		// read back here and passed with the view id, so setClickListener must be called before
		// any row is tapped.
		if(id==R.id.total_rlayout){
			listener.onItemClick(id, (Integer) v.getTag(id));
		}
	}

	@Override
	public void bindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
		ListenerItem item = this.listeners.get(position);
		UserInfo userinfo = item.getUserinfo();
		ListenerViewHolder listenerholder = (ListenerViewHolder) holder;
		listenerholder.nickView.setNickText(userinfo.nick, userinfo.isVip());
		listenerholder.nickView.applyNickStyle(userinfo.isNoble(), userinfo.nb_type);
		listenerholder.avatarView.setNobleScale(userinfo.isNoble(), userinfo.nb_type);
		listenerholder.avatarView.setAvatarUrl(userinfo.getSmallHeadImg());
		listenerholder.avatarView.setVipInfo(userinfo.isVip(), userinfo.mVipLevel, userinfo.mIdentity);
		listenerholder.nickView.getNickTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.33f);
		listenerholder.nickView.setIdentity(userinfo.mIdentity);
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		// The listen time is multiplied by 1000 before formatting, so it is read as seconds and
		// passed on as milliseconds; a stored 90 becomes 90000.
		ssb.append(TimeFormatter.formatRelativeFull(HSingApplication.getInstance(), Long.valueOf(item.getListen_time()).longValue() * 1000));
		ssb.append(" ");
		ssb.append(ResourceManager.getInstance().getString(R.string.listener_your_work));
		// end is the boundary between the grey prefix and the song part; for a 20-character
		// prefix, grey covers 0 to 20 and the link span starts at 20.
		int end = ssb.length();
		// The span is exclusive, so the song name appended after end does not take the grey colour.
		ssb.setSpan(this.colorSpan, 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.append(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.song_called_s), item.getSongname()));
		ssb.setSpan(new LinkSpan(this.context, item.getSongid()), end, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		listenerholder.descView.setText(ssb);
		listenerholder.rootLayout.setOnClickListener(this);
		// One adapter instance is the click listener for every row, so only this position tag
		// tells rows apart in onClick.
		listenerholder.rootLayout.setTag(R.id.total_rlayout, position);
		// Without a movement method a TextView does not forward taps to ClickableSpans, so this
		// listener maps the touch point to a text offset and invokes the span itself.
		listenerholder.descView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;
				int action = event.getAction();
				TextView buffer = (TextView)v;
				CharSequence text = buffer.getText();
				Spannable stext = Spannable.Factory.getInstance().newSpannable(text);
				if((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN)){
					int x = (int)event.getX();
					int y = (int)event.getY();
					// Padding is subtracted and scroll added so the point is in the layout's own
					// coordinates before it is turned into a line and a character offset.
					x -= buffer.getTotalPaddingLeft();
					y -= buffer.getTotalPaddingTop();
					x += buffer.getScrollX();
					y += buffer.getScrollY();
					Layout layout = buffer.getLayout();
					int line = layout.getLineForVertical(y);
					int off = layout.getOffsetForHorizontal(line, x);
					ClickableSpan[] spans = stext.getSpans(off, off, ClickableSpan.class);
					// Returning true on ACTION_DOWN over a span keeps the gesture, so ACTION_UP
					// arrives here and the click fires only then; touches off any span return
					// false and fall through to the row's click listener.
					if(spans.length != 0) {
						ret = true;
						if(action == MotionEvent.ACTION_UP){
							spans[0].onClick(buffer);
						}
					}
				}
				return ret;
			}
		});
	}
	@Override
	protected int getItemType(int position) {
		// Every row uses the same view type.
		return 0;
	}

	public class ListenerViewHolder extends RecyclerView.ViewHolder{
		RelativeLayout rootLayout;
		GiftSenderView avatarView;
		NickLayout nickView;
		TextView descView;
		public ListenerViewHolder(View itemView) {
			super(itemView);
			this.rootLayout = (RelativeLayout) itemView.findViewById(R.id.total_rlayout);
			this.avatarView = (GiftSenderView) itemView.findViewById(R.id.item_avatar_riv);
			this.nickView = (NickLayout) itemView.findViewById(R.id.nick_layout);
			this.descView = (TextView) itemView.findViewById(R.id.item_listener_desc);
			itemView.findViewById(R.id.line_view);
		}
	}

	public void setClickListener( ItemClickListener listener)
	{
		this.listener = listener;
	}
}
