/*
 * Shows a clan member's monthly sign-in day count and rank, and lets them sign in. setSignData
 * must be called before the first show, because onCreate reads clanUserInfo to fill the views. The
 * sign button calls FamilyApi.signFamily, and the result comes back as EventBus code 6814, which
 * the dialog listens for only while shown. On success the day count and rank update, the button is
 * disabled, and event 6824 is posted.
 */
package com.quavovo.hsing.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.Clan;
import com.quavovo.hsing.utils.FamilyApi;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.http.NetworkMonitor;

public class SignInDialog extends Dialog implements View.OnClickListener, EventBus.EventSubscriber
{
    private ScrollNumberTextView signDayTv;
    private TextView ironRankTv;
    private TextView signTv;

    /**
     * graySpan and grayTextSpan share a color but are separate objects. Setting the same span
     * instance again moves it to the new range, so one object could not color both the prefix and
     * the suffix.
     */
    private ForegroundColorSpan orangeSpan =
            new ForegroundColorSpan(HSingApplication.getInstance().getResources().getColor(R.color.orange));
    private ForegroundColorSpan graySpan =
            new ForegroundColorSpan(HSingApplication.getInstance().getResources().getColor(R.color.gray));
    private ForegroundColorSpan grayTextSpan =
            new ForegroundColorSpan(HSingApplication.getInstance().getResources().getColor(R.color.gray));

    private Clan clan;
    private Clan.ClanUserInfo clanUserInfo;

    public SignInDialog(Activity context)
    {
        super(context, R.style.sign_dialog);
    }

    private void initViews()
    {
        signDayTv = (ScrollNumberTextView) findViewById(R.id.sign_day);
        signDayTv.setScrollSpeed(2);
        ironRankTv = (TextView) findViewById(R.id.iron_rank);
        signTv = (TextView) findViewById(R.id.sign_tv);
        signTv.setOnClickListener(this);
        signTv.setText(ResourceManager.getInstance().getString(R.string.clan_sign));
        ((TextView)findViewById(R.id.tip)).setText(ResourceManager.getInstance().getString(R.string.sign_monthly));
        ((TextView)findViewById(R.id.day)).setText(ResourceManager.getInstance().getString(R.string.day));
    }

    private void refreshSignInfo()
    {
        // clanUserInfo comes from setSignData. If it was never set, this read throws
        // NullPointerException.
        signDayTv.setNumber(String.valueOf(clanUserInfo.signInfo.days), 0, false);
        int ironRank = clanUserInfo.signInfo.rank;
        // A negative rank shows the no-people text instead of a number. Zero and above go to
        // showRank.
        if(ironRank<0)
        {
            ironRankTv.setText(ResourceManager.getInstance().getString(R.string.iron_rank_no_people));
        }
        else
        {
            showRank(ironRank);
        }
    }

    public void unregisterListener()
    {
        EventBus.getInstance().unregister(this);
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.sign_tv)
        {
            // With no network the user only sees a toast, and no request is sent.
            if (!NetworkMonitor.isNetworkConnected())
            {
                ToastUtils.showText(HSingApplication.getInstance(),
                        ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
                return;
            }
            // clan.fid comes from setSignData. The result arrives later as event 6814, handled in
            // onEvent.
            FamilyApi.getInstance().signFamily(clan.fid);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_clan_sign);
        // Listening runs from show to dismiss, so 6814 results reach only a visible dialog. Each
        // show unregisters before registering again.
        setOnShowListener(new OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                EventBus.getInstance().unregister(SignInDialog.this);
                EventBus.getInstance().register(SignInDialog.this, new int[]{6814});
            }
        });
        setOnDismissListener(new OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                unregisterListener();
            }
        });
        // initViews must run before refreshSignInfo, which writes into the views it finds.
        initViews();
        refreshSignInfo();
    }

    private void showRank(int ironRank)
    {
        // The text is built as a gray prefix, an orange " N " and a gray suffix. For rank 5 with
        // prefix A and suffix B, the text is "A 5 B": gray covers A, orange covers " 5 " (3
        // chars), and gray covers B.
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        String prefix1 = ResourceManager.getInstance().getString(R.string.iron_rank_1);
        ssb.append(prefix1);
        ssb.setSpan(graySpan, 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        int start1 = ssb.length();
        ssb.append(" "+String.valueOf(ironRank)+" ");
        ssb.setSpan(orangeSpan, start1, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        int start2 = ssb.length();
        String prefix2 = ResourceManager.getInstance().getString(R.string.iron_rank_2);
        ssb.append(prefix2);
        ssb.setSpan(grayTextSpan, start2, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ironRankTv.setText(ssb);
    }

    public void setSignData(Clan clan, Clan.ClanUserInfo userInfo)
    {
        this.clan = clan;
        this.clanUserInfo = userInfo;
    }

    @Override
    public void onEvent(EventBus.EventMessage message)
    {
        if (message.code == 6814)
        {
            // handleError is called whatever the outcome, and only a success changes the views.
            message.handleError();
            if (message.success)
            {
                // extra holds the new day count and data the new rank, both as Integer. Unboxing a
                // null here throws NullPointerException.
                int signDays = (Integer) message.extra;
                signDayTv.setNumber(String.valueOf(signDays), 0, true);
                int rank = (Integer) message.data;
                showRank(rank);
                // Disabling and relabeling the button stops a second sign-in from this dialog.
                // Event 6824 is then posted with no payload.
                signTv.setEnabled(false);
                signTv.setText(ResourceManager.getInstance().getString(R.string.clan_signed));
                EventBus.getInstance().post(new EventBus.EventMessage(6824));
            }
        }
    }
}
