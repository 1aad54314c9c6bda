/*
 * Presents a host's summary above five share tiles: avatar, nick, live duration, charm count and
 * listen count. Each tile is tagged with a ShareItem, so one click handler can share by the tag's
 * type. Views are found in onCreate, which runs on the first show, so setData must be called after
 * that. Share clicks pass the constructor's callback to ShareItem.share and leave the dialog open;
 * the close area dismisses it.
 */
package com.quavovo.hsing.views;

import android.app.Activity;
import android.app.Dialog;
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

public class ShareDialog2 extends Dialog implements View.OnClickListener
{
    private RelativeLayout closeRl;
    private GiftSenderView avatarView;
    private UserNickTextView nickTv;
    private TextView timeTv;
    private TextView charmTv;
    private TextView listenTv;

    private RelativeLayout fbRl;
    private RelativeLayout lineRl;
    private RelativeLayout wxRl;
    private RelativeLayout circleRl;
    private RelativeLayout messengerRl;

    private ShareItem.IShareCallback shareCallback;


    public ShareDialog2(Activity context, ShareItem.IShareCallback shareCallback)
    {
        super(context, R.style.dialog);
        // Touching outside does not close the dialog.
        setCanceledOnTouchOutside(false);
        this.shareCallback = shareCallback;
    }

    private void initViews()
    {
        TextView tv = (TextView)findViewById(R.id.tv_obtain_charm);
        tv.setText(ResourceManager.getInstance().getString(R.string.obtain_charm));
        tv = (TextView)findViewById(R.id.tv_obtain_listen);
        tv.setText(ResourceManager.getInstance().getString(R.string.obtain_listen));
        tv = (TextView) findViewById(R.id.share_tip);
        tv.setText(ResourceManager.getInstance().getString(R.string.share_to_tip));
        closeRl = (RelativeLayout) findViewById(R.id.close_rl);
        avatarView = (GiftSenderView) findViewById(R.id.dialog_avatar);
        nickTv = (UserNickTextView) findViewById(R.id.dialog_nick);
        timeTv = (TextView) findViewById(R.id.dialog_time);
        charmTv = (TextView) findViewById(R.id.charm_value);
        listenTv = (TextView) findViewById(R.id.listen_count);
        fbRl = (RelativeLayout) findViewById(R.id.share_fb_rl);
        lineRl = (RelativeLayout) findViewById(R.id.share_line_rl);
        wxRl = (RelativeLayout) findViewById(R.id.share_wx_rl);
        circleRl = (RelativeLayout) findViewById(R.id.share_circle_rl);
        messengerRl = (RelativeLayout) findViewById(R.id.share_messenger_rl);

        // Share items are requested with argument 3, and the first five are mapped in order onto
        // the fb, line, wx, circle and messenger tiles. The list needs at least five items, or get
        // throws IndexOutOfBoundsException.
        ArrayList<ShareItem> shareItems = ShareProvider.create().getShareItems(3);
        ImageView shareView;
        ImageView[] imgs = {(ImageView)fbRl.findViewById(R.id.share_fb_iv),
                (ImageView) lineRl.findViewById(R.id.share_line_iv),
                (ImageView) wxRl.findViewById(R.id.share_wx_iv),
                (ImageView) circleRl.findViewById(R.id.share_circle_iv),
                (ImageView) messengerRl.findViewById(R.id.share_messenger_iv)};
        for(int i = 0; i<imgs.length; i++)
        {
            ShareItem item = shareItems.get(i);
            shareView = imgs[i];
            // The item's icon becomes the image background. The item is stored as the tag of the
            // image's parent, which onClick expects to be the clicked tile.
            shareView.setBackgroundResource(item.mResId);
            ((View)shareView.getParent()).setTag(item);
        }

        closeRl.setOnClickListener(this);
        fbRl.setOnClickListener(this);
        lineRl.setOnClickListener(this);
        wxRl.setOnClickListener(this);
        circleRl.setOnClickListener(this);
        messengerRl.setOnClickListener(this);
    }

    /**
     * duration goes through TimeFormatter.splitMinutes. The first two parts are joined with a
     * colon and filled into the live_time_s format using Locale.US, so the digits do not depend on
     * the device locale.
     */
    public void setData(KRoomUserInfo mAnchorInfo, int duration, int charmCount, int listenCount)
    {
        avatarView.setAvatarUrl(mAnchorInfo.getSmallHeadImg());
        avatarView.setVipInfo(mAnchorInfo.isVip(), mAnchorInfo.getPropers().getVipLevel(), mAnchorInfo.getPropers().getIdentity());
        // nb_type is parsed with Integer.parseInt, so a non-numeric value throws
        // NumberFormatException.
        avatarView.setNobleScale(mAnchorInfo.getPropers().getIs_noble(), Integer.parseInt(mAnchorInfo.getPropers().getNb_type()));
        nickTv.setNickText(mAnchorInfo.getNick(), mAnchorInfo.isVip());

        String[] strArr = TimeFormatter.splitMinutes(duration);
        timeTv.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.live_time_s), strArr[0]+":"+strArr[1]));
        charmTv.setText(String.valueOf(charmCount));
        listenTv.setText(String.valueOf(listenCount));
    }

    @Override
    public void dismiss()
    {
        super.dismiss();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.share_fb_rl:
            case R.id.share_line_rl:
            case R.id.share_wx_rl:
            case R.id.share_circle_rl:
            case R.id.share_messenger_rl:
                // The tag set in initViews supplies the share type, and the dialog stays open.
                ShareItem.share(((ShareItem)v.getTag()).mType, shareCallback);
                break;

            default:
                // close_rl lands here, as does any other view without its own case.
                dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.radio_end_anchor_dialog);
        initViews();
        onFindView();
    }

    private void onFindView()
    {
    }

    @Override
    public void show()
    {
        super.show();
    }
}
