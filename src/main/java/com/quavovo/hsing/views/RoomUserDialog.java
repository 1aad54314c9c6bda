/*
 * Customizes the room user card dialog with a compact avatar, a restyled VIP badge pinned to the
 * bottom of its parent, and a sex icon. It also sets a card height that depends on whether the
 * shown user is the current user. Clicks on the report entry stop here, and all other clicks go to
 * the parent's handler.
 */
package com.quavovo.hsing.views;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.card.KRoomUserCardDialog;

public class RoomUserDialog extends KRoomUserCardDialog
{
    private RelativeLayout totalRl;
    private ImageView sexIv;

    public RoomUserDialog(Activity activity)
    {
        super(activity, R.style.dialog, 1);

        // initViews runs inside the constructor, so avatarView, contentView and descText must
        // already be set by the parent constructor.
        initViews();
    }

    private void initViews()
    {
        avatarView.setCompactMode(true);
        TextView vipTv = avatarView.getVipTv();
        vipTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        vipTv.setTextColor(HSingApplication.getResColor(R.color.pure_white));
        vipTv.setGravity(Gravity.CENTER);
        vipTv.setBackgroundResource(R.drawable.shape_round_24px_red);
        // The cast assumes the badge sits in a RelativeLayout. ALIGN_PARENT_BOTTOM plus a fixed
        // 41.33dp by 16dp size pins it to the bottom of that parent.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)vipTv.getLayoutParams();
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.height = ScreenUtils.dipToPx(16f);
        lp.width = ScreenUtils.dipToPx(41.33f);
        vipTv.setLayoutParams(lp);
        vipTv.requestLayout();

        contentView.findViewById(R.id.report_enter).setOnClickListener(this);
        totalRl = (RelativeLayout) contentView.findViewById(R.id.total_rl);
        sexIv = (ImageView) contentView.findViewById(R.id.radio_sex);
        descText.setGravity(Gravity.CENTER);
    }

    @Override
    public void unregister()
    {
        super.unregister();
    }

    @Override
    public void dismiss()
    {
        super.dismiss();
    }

    @Override
    public void onClick(View v)
    {
        // the report entry is not handled here
        if (v.getId() != R.id.report_enter)
        {
            super.onClick(v);
        }
    }

    @Override
    public void show()
    {
        super.show();
    }

    @Override
    public void showUserInfo(KRoomUserInfo kRoomUserInfo)
    {
        // A null user returns early and leaves the card as it was.
        if(kRoomUserInfo == null)
        {
            return;
        }

        super.showUserInfo(kRoomUserInfo);
        // A sex value of 0 selects the man icon, and any other value selects the woman icon.
        int resId = kRoomUserInfo.getPropers().getSex() == 0 ? R.drawable.ic_man_42 :
                R.drawable.ic_woman_42;
        sexIv.setBackgroundResource(resId);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)totalRl.getLayoutParams();
        // The current user's own card is 273.33dp tall; anyone else's is 323.67dp.
        if(kRoomUserInfo.getUid() == HSingApplication.getInstance().getUid())
        {
            lp.height = ScreenUtils.dipToPx(273.33f);
        }
        else
        {
            lp.height = ScreenUtils.dipToPx(323.67f);
        }
        totalRl.setLayoutParams(lp);
        totalRl.requestLayout();
    }
}
