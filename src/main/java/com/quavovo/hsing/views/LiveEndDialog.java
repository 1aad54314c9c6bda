/*
 * Shows the summary after a live session: avatar, live time, charm gained and viewer count, plus
 * four share buttons and a close button. onCreate inflates the layout, binds the views and tags
 * each share layout with a ShareItem; a click reads that tag and shares through the callback given
 * to the constructor. setData fills the summary and needs the bound views, so it must be called
 * after the dialog has been created.
 */
package com.quavovo.hsing.views;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.model.ShareItem;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ShareProvider;
import com.quavovo.hsing.utils.TimeFormatter;

import java.util.ArrayList;
import java.util.Locale;

public class LiveEndDialog extends BaseDialog2 implements View.OnClickListener {

    private GiftSenderView avatarView;
    private TextView liveTimeText;
    private TextView charmText;
    private TextView seeNumText;
    private RelativeLayout facebookLayout;
    private RelativeLayout lineLayout;
    private RelativeLayout circleLayout;
    private RelativeLayout wechatLayout;
    /**
     * Passed unchanged to each ShareItem.share call made from onClick.
     */
    private ShareItem.IShareCallback shareCallback;
    private RelativeLayout closeLayout;

    public LiveEndDialog(Activity context, ShareItem.IShareCallback callback) {
        super(context);
        setCanceledOnTouchOutside(false);
        shareCallback = callback;
    }

    /**
     * The views must already be bound by initViews, or these calls hit null fields.
     */
    private void bindClicks() {
        closeLayout.setOnClickListener(this);
        facebookLayout.setOnClickListener(this);
        lineLayout.setOnClickListener(this);
        circleLayout.setOnClickListener(this);
        wechatLayout.setOnClickListener(this);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public void reset() {

    }

    @Override
    public void onClick(View v) {
        // The four share layouts share one branch that reads the ShareItem tag set in initViews;
        // any other clicked view, here only the close layout, dismisses.
        switch (v.getId()){
            case R.id.fb_rl:
            case R.id.line_rl:
            case R.id.circle_rl:
            case R.id.wx_rl:
                ShareItem shareItem = (ShareItem)v.getTag();
                ShareItem.share(shareItem.mType, shareCallback);
                break;
            default:
                dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.kroom_live_end_dialog);
        initViews();
        bindClicks();
    }

    private void initViews() {
        ((TextView)findViewById(R.id.share_tip)).setText(ResourceManager.getInstance().getString(R.string.share_to_tip));
        ((TextView)findViewById(R.id.tv_obtain_charm)).setText(ResourceManager.getInstance().getString(R.string.obtain_charm));
        ((TextView)findViewById(R.id.tv_people_who_see)).setText(ResourceManager.getInstance().getString(R.string.people_who_see));
        closeLayout = (RelativeLayout)findViewById(R.id.close_rl);
        avatarView = (GiftSenderView)findViewById(R.id.avatar);
        liveTimeText = (TextView)findViewById(R.id.live_time);
        charmText = (TextView)findViewById(R.id.obtain_charm);
        seeNumText = (TextView)findViewById(R.id.see_num);
        facebookLayout = (RelativeLayout) findViewById(R.id.fb_rl);
        lineLayout = (RelativeLayout) findViewById(R.id.line_rl);
        circleLayout = (RelativeLayout)findViewById(R.id.circle_rl);
        wechatLayout = (RelativeLayout) findViewById(R.id.wx_rl);
        // Items are matched to buttons by index, so the list must hold at least four entries, or
        // get throws IndexOutOfBoundsException. The first four go to the fb, line, circle and wx
        // buttons in that order.
        ArrayList<ShareItem> items = ShareProvider.create().getShareItems(2);
        ImageView[] imageViews = new ImageView[]{
                (ImageView)facebookLayout.findViewById(R.id.fb_iv),
                (ImageView)lineLayout.findViewById(R.id.line_iv),
                (ImageView)circleLayout.findViewById(R.id.circle_iv),
                (ImageView)wechatLayout.findViewById(R.id.wx_iv),
        };
        for(int i = 0; i < imageViews.length; ++i){
            ShareItem shareItem = items.get(i);
            ImageView view = imageViews[i];
            view.setBackgroundResource(shareItem.mResId);
            ((View)view.getParent()).setTag(shareItem);
        }
    }

    @Override
    public void show() {
        super.show();
    }

    public void setData(KRoomUserInfo info, long time, int seeNum, int charm) {
        avatarView.setAvatarUrl(info.getMiddleHeadImg());
        // nb_type must be a decimal string, or Integer.parseInt throws NumberFormatException.
        avatarView.setNobleScale(info.getPropers().getIs_noble(), Integer.parseInt(info.getPropers().getNb_type()));
        // The first two parts from splitMinutes are joined as re[0]:re[1] and put into the
        // live_time_s format.
        String[] re = TimeFormatter.splitMinutes(time);
        liveTimeText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.live_time_s), re[0] + ":" + re[1]));
        seeNumText.setText(String.valueOf(seeNum));
        charmText.setText(String.valueOf(charm));
    }
}
