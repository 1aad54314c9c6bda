/*
 * Lists anchors, each with a switch for turning their live notifications on or off. Binding fills
 * the name, the avatar and a one-line signature, then sets the switch without firing its listener.
 * The uid and position are stored in a Bundle on the switch. Toggling the switch disables it for
 * one second and asks KtvAnchorManager to change that anchor's setting. Tapping the row hands the
 * anchor and its position to the AnchorSelectListener.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.listener.AnchorSelectListener;
import com.quavovo.hsing.model.LiverInfo;
import com.quavovo.hsing.switchbutton.SwitchButton;
import com.quavovo.hsing.utils.KtvAnchorManager;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.GiftSenderView;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;

public class LiveNoticeAdapter extends RecyclerView.Adapter implements CompoundButton.OnCheckedChangeListener,
        View.OnClickListener, Handler.Callback {
    private Context context;
    private ArrayList<LiverInfo> liverList;
    private AnchorSelectListener listener;
    
    //防止重复点击
    private Handler handler;
    private int sourceType;

    public LiveNoticeAdapter(Context context, ArrayList<LiverInfo> headImgUrls
            , AnchorSelectListener listener, int sourceType) {
        this.context = context;
        this.liverList = headImgUrls;
        this.listener = listener;
        this.handler = new Handler(this);
        this.sourceType = sourceType;
    }

    @Override
    public int getItemCount() {
        return liverList.size();
    }

    /**
     * @see Handler.Callback#handleMessage(Message)
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Message 1 carries the switch disabled in onCheckedChanged and re-enables it once the
        // delay has passed.
        if (msg.what == 1) {
            View iv = (View) msg.obj;
            iv.setEnabled(true);
        }
        return false;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        LiveNoticeViewHolder holder = (LiveNoticeViewHolder) viewHolder;
        final LiverInfo liverInfo = liverList.get(position);
        if (liverInfo != null) {
            // The row keeps two tags: the LiverInfo as the plain tag and the position under the
            // click_rl key. onClick reads both.
            holder.rootLayout.setTag(liverInfo);
            holder.rootLayout.setTag(R.id.click_rl, position);
            holder.rootLayout.setOnClickListener(this);
            holder.nameView.setText(liverInfo.userInfo.nick);
            holder.avatarView.setAvatarUrl(liverInfo.userInfo.headImg);
            //过滤换行符
            String sign = liverInfo.userInfo.sign.replaceAll("\r\n{1,}", " ");
            sign = sign.replaceAll("\r{1,}", " ");
            sign = sign.replaceAll("\n{1,}", " ");
            // A signature that is empty or only whitespace shows the no_sign text instead.
            if (TextUtils.isEmpty(sign.trim())) {
                holder.descView.setText(ResourceManager.getInstance().getString(R.string.no_sign));
            } else {
                holder.descView.setText(sign);
            }
            // Only tips_status 1 counts as on; any other value shows the switch off.
            boolean status = liverInfo.tips_status == 1;
            // The listener is removed before setChecked so that binding a recycled row does not
            // fire a toggle request, then restored after the tag is set.
            holder.switchButton.setOnCheckedChangeListener(null);
            holder.switchButton.setChecked(status);
            Bundle bundle = new Bundle();
            bundle.putInt("uid", liverInfo.userInfo.uid);
            // Stored with the uid and position, though onCheckedChanged reads only the uid and
            // position.
            bundle.putInt("status", liverInfo.tips_status);
            bundle.putInt("position", position);
            holder.switchButton.setTag(bundle);
            holder.switchButton.setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Bundle bundle = (Bundle) buttonView.getTag();
        int uid = bundle.getInt("uid");
        int position = bundle.getInt("position");
        // The message targets this adapter's handler and fires after 1000 ms. Until then the
        // switch stays disabled, which blocks rapid repeated toggles.
        Message msg = Message.obtain(handler, 1);
        msg.obj = buttonView;
        handler.sendMessageDelayed(msg, 1000l);
        buttonView.setEnabled(false);
        //判断当前网络状态
        if (!NetworkMonitor.isNetworkConnected()) {
            ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
        }
        KtvAnchorManager.getInstance().switchAnchorTips(isChecked, uid, position, sourceType);
    }

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        // Only the row root is given this listener, and it has the click_rl id.
        if (viewId == R.id.click_rl) {
            listener.onAnchorSelect(v.getId(), (Integer) v.getTag(v.getId()), v.getTag());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.item_live_notice, parent, false);
        // The row height is forced to 59.33 dp at creation. The params can be cast to
        // RecyclerView's type because inflating with the parent gives them.
        RecyclerView.LayoutParams LayoutParams = (RecyclerView.LayoutParams) layout.getLayoutParams();
        LayoutParams.height = ScreenUtils.dipToPx(59.33f);
        layout.setLayoutParams(LayoutParams);
        layout.requestLayout();
        return new LiveNoticeViewHolder(layout);
    }

    class LiveNoticeViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rootLayout;
        GiftSenderView avatarView;
        TextView nameView;
        TextView descView;
        SwitchButton switchButton;

        public LiveNoticeViewHolder(View itemView) {
            super(itemView);
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.click_rl);
            avatarView = (GiftSenderView) itemView.findViewById(R.id.avatar);
            nameView = (TextView) itemView.findViewById(R.id.name);
            descView = (TextView) itemView.findViewById(R.id.desc);
            switchButton = (SwitchButton) itemView.findViewById(R.id.switch_btn);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
