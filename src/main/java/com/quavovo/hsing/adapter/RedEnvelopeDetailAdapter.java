/*
 * Lists red envelope detail entries in a RecyclerView: each row shows a time, a coin amount and,
 * when user info is present, that user's avatar and nick. RedEnvelopeViewHolder looks up the four
 * views once, and onBindViewHolder fills them from the list passed to the constructor.
 */
package com.quavovo.hsing.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.RedEnvelopeDetailItem;
import com.quavovo.hsing.utils.TimeFormatter;
import com.quavovo.hsing.views.GiftSenderView;
import com.quavovo.hsing.views.UserNickTextView;

import java.util.List;

public class RedEnvelopeDetailAdapter extends RecyclerView.Adapter<RedEnvelopeDetailAdapter.RedEnvelopeViewHolder> {

    /**
     * May be null; getItemCount then reports no rows.
     */
    private List<RedEnvelopeDetailItem.ResponseDataBean.ListBean> beans;

    @Override
    public RedEnvelopeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater=LayoutInflater.from(HSingApplication.getInstance());

        View viewItem = layoutInflater.inflate(R.layout.item_hongbao_detail, parent, false);

        return new RedEnvelopeViewHolder(viewItem);
    }

    @Override
    public void onBindViewHolder(RedEnvelopeViewHolder holder, int position) {

        RedEnvelopeDetailItem.ResponseDataBean.ListBean listBean = beans.get(position);

        // getTs is treated as seconds: appending "000" before parsing turns it into milliseconds,
        // e.g. 1234 becomes 1234000.
        String format = TimeFormatter.formatTime(Long.parseLong(listBean.getTs() + "000"));
        holder.timeView.setText(format);
        // Concatenating with "" converts the coin value to text.
        holder.coinView.setText(listBean.getCoin() + "");
        // Without user info the row's avatar and nick are hidden.
        if (listBean.getUinfo() != null) {
            holder.avatarView.setVisibility(View.VISIBLE);
            holder.nickView.setVisibility(View.VISIBLE);
            holder.avatarView.setAvatarUrl(listBean.getUinfo().getHeadImg());
            // The identity field is a string parsed to int, so a non-numeric value throws
            // NumberFormatException; isVip counts as VIP only when it equals 1.
            holder.avatarView.setVipInfo(listBean.getUinfo().getIsVip() == 1, listBean.getUinfo().getVipLevel(), Integer.parseInt(listBean.getUinfo().getIdentity()));
            holder.nickView.setNickText(listBean.getUinfo().getNick(), listBean.getUinfo().getIsVip() == 1);
        } else {
            // INVISIBLE rather than GONE keeps the space, so rows with and without user info line
            // up.
            holder.avatarView.setVisibility(View.INVISIBLE);
            holder.nickView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return beans != null ? beans.size() : 0;
    }

    public RedEnvelopeDetailAdapter(List<RedEnvelopeDetailItem.ResponseDataBean.ListBean> beans) {
        this.beans = beans;
    }

    public class RedEnvelopeViewHolder extends RecyclerView.ViewHolder {

        GiftSenderView avatarView;
        UserNickTextView nickView;
        TextView coinView;
        TextView timeView;

        public RedEnvelopeViewHolder(View itemView) {
            super(itemView);
            avatarView=itemView.findViewById(R.id.riv_avatar);
            nickView=itemView.findViewById(R.id.tv_hongbao_name);
            timeView=itemView.findViewById(R.id.tv_hongbao_tiem);
            coinView=itemView.findViewById(R.id.tv_num);
        }
    }
}
