/*
 * Shows the current user's wealth level and progress toward the next level, and below it a rank
 * fragment with the user's own score and position. onCreate registers this activity as a wealth
 * listener, sets the layout and toolbar, binds the views and adds CharmRankFragment through
 * registerLogoutReceiver. It then requests the wealth info and registers as a rank listener;
 * onDestroy removes both listeners. WealthRankManager calls onWealthInfo to fill the level header
 * and progress bar, and calls onRankRefreshed or onRankLoaded to show the user's score and rank
 * for the chosen period. Tapping the description text opens a web page at
 * ApiConfig.wealthClassUrl.
 */
package com.quavovo.hsing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.fragment.CharmRankFragment;
import com.quavovo.hsing.model.RichItem;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.model.WealthInfo;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.WealthRankManager;
import com.quavovo.hsing.views.CustomSeekBar;
import com.quavovo.hsing.views.RoundImageView;

import java.util.ArrayList;
import java.util.Locale;

public class WealthActivity extends BasicActivity
        implements View.OnClickListener, WealthRankManager.WealthInfoListener, WealthRankManager.RankListener {

    private LinearLayout wealthLayout;
    private TextView levelText;
    private TextView contentText;
    private TextView descText;
    private ImageView levelIcon;
    private CustomSeekBar expSeekBar;
    private ImageView nowIcon;
    private ImageView goalIcon;
    private TextView nowExpText;
    private TextView goalExpText;
    private RoundImageView avatarImage;
    private TextView charmValueText;
    private TextView charmNameText;
    private TextView rankNumberText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The wealth listener is registered before requestWealthInfo is called, so the reply to
        // that request has a receiver.
        WealthRankManager.getInstance().addWealthListener(this);

        setContentView(R.layout.activity_wealth);
        ToolbarHelper.setTitleWithBackButton(getToolbar(), this,
                ResourceManager.getInstance().getString(R.string.rich_level), backListener);
        registerLogoutReceiver();
        WealthRankManager.getInstance().requestWealthInfo();
        WealthRankManager.getInstance().addRankListener(this);
    }

    /**
     * Binds the header views, starting with the avatar and rank views through isActivityAlive, and
     * adds CharmRankFragment with extra_show_my_data set to true.
     */
    private void registerLogoutReceiver() {
        isActivityAlive();
        wealthLayout = (LinearLayout) this.findViewById(R.id.wealth_ll);
        levelIcon = (ImageView) this.findViewById(R.id.wealth_icon);
        levelText = (TextView) this.findViewById(R.id.wealth_level);
        contentText = (TextView) this.findViewById(R.id.wealth_content);
        descText = (TextView) this.findViewById(R.id.wealth_dec);
        descText.setText(ResourceManager.getInstance().getString(R.string.wealth_level_ill));
        descText.setOnClickListener(this);
        nowIcon = (ImageView) this.findViewById(R.id.wealth_now_icon);
        goalIcon = (ImageView) this.findViewById(R.id.wealth_goal_icon);
        nowExpText = (TextView) this.findViewById(R.id.wealth_now_exp);
        goalExpText = (TextView) this.findViewById(R.id.wealth_goal_exp);
        expSeekBar = (CustomSeekBar) this.findViewById(R.id.wealth_sb);
        // If the fragment manager already holds a fragment tagged richFragment, as after it
        // restores fragments on recreation, a second copy is not added.
        if (getSupportFragmentManager().findFragmentByTag("richFragment") != null) {
            return;
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        Fragment nowFragment = new CharmRankFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("extra_show_my_data", true);
        nowFragment.setArguments(bundle);

        fragmentTransaction.add(R.id.fragment_container, nowFragment, "richFragment");

        // commitAllowingStateLoss lets the add go through even after state has been saved,
        // accepting that the change is not kept in the saved state in that case.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Binds the avatar and rank text views and loads the current user's small head image into the
     * avatar with the app's default display options.
     */
    private void isActivityAlive() {
        avatarImage = (RoundImageView) this.findViewById(R.id.my_avatar_riv);
        charmValueText = (TextView) this.findViewById(R.id.charm_value_tv);
        charmNameText = (TextView) this.findViewById(R.id.charm_name_tv);
        rankNumberText = (TextView) this.findViewById(R.id.rank_number_tv);
        //显示自己的头像
        ImageLoader.getInstance().displayImage(UserInfoManager.getInstance().getCurrentUser().getSmallHeadImg(), avatarImage, HSingApplication.optionsDefault);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        WealthRankManager.getInstance().removeWealthListener(this);
        WealthRankManager.getInstance().removeRankListener(this);
    }

    @Override
    public void onWealthInfo(WealthInfo info) {
        // The update is skipped when info is null or the activity is finishing.
        if (info != null && !isFinishing()) {
            int resId = UserInfo.getRichLvResIdXL(info.richLv);
            levelIcon.setImageResource(resId);
            // richLv 0 shows a fixed no-level text instead of level_name.
            if (info.richLv == 0) {
                levelText.setText(ResourceManager.getInstance().getString(R.string.no_wealth_level));
            } else {
                levelText.setText(info.level_name);
            }

            SpannableStringBuilder builder = new SpannableStringBuilder();
            // For richLv 51 only wealthValue is formatted and coloured, starting at the offset
            // wealth_iss_start1_top, and the progress layout is hidden. Every other level shows
            // both values and the progress bar.
            if (info.richLv == 51) {
                builder.append(String.format(Locale.US,
                        ResourceManager.getInstance().getString(R.string.wealth_content2),
                        info.wealthValue));

                int locationStart = ResourceManager.getInstance().getInteger(R.integer.wealth_iss_start1_top);

                builder.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.orange))

                        , locationStart

                        , locationStart
                                + String.valueOf(info.wealthValue).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                wealthLayout.setVisibility(View.GONE);
            } else {
                builder.append(String.format(Locale.US,
                        ResourceManager.getInstance().getString(R.string.wealth_content),
                        info.wealthValue, info.need_exp));

                int locationStart = ResourceManager.getInstance().getInteger(R.integer.wealth_iss_start1);

                // The orange span covers exactly the digits of wealthValue: for wealthValue 1234
                // at start 5 it spans characters 5 up to 9, exclusive.
                builder.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.orange))

                        , locationStart

                        , locationStart
                                + String.valueOf(info.wealthValue).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The second start moves by the length of wealthValue's digits because those
                // digits come before it in the text: start2 10 with wealthValue 1234 gives 14, and
                // need_exp 300 then colours 14 up to 17.
                locationStart = ResourceManager.getInstance().getInteger(R.integer.wealth_iss_start2)
                        + String.valueOf(info.wealthValue).length();

                builder.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.orange))

                        , locationStart

                        , locationStart
                                + String.valueOf(info.need_exp).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                nowIcon.setImageResource(UserInfo.getRichLvResIdM(info.richLv));
                // goalIcon shows the icon of the next level, richLv + 1.
                goalIcon.setImageResource(UserInfo.getRichLvResIdM(info.richLv + 1));
                nowExpText.setText("(" + info.low_exp + ")");
                goalExpText.setText("(" + info.high_exp + ")");
                // The bar is measured within the current level: max is high_exp - low_exp and
                // progress is wealthValue - low_exp. For example, low 1000, high 3000 and value
                // 1800 give 800 of 2000.
                expSeekBar.setMax(info.high_exp - info.low_exp);
                expSeekBar.setProgress(info.wealthValue - info.low_exp);
            }

            contentText.setText(builder);
        }

    }

    @Override
    public void onClick(View v) {
        // descText is the only view given this listener here, and a click opens
        // BaseWebViewActivity with the wealth class URL.
        Intent intent = new Intent(this, BaseWebViewActivity.class);
        intent.putExtra("base_webview_url", ApiConfig.wealthClassUrl);
        startActivity(intent);
    }


    /**
     * Both rank callbacks pass their values to showRank, so a refresh and a first load are shown
     * the same way; success and list are not used.
     */
    @Override
    public void onRankRefreshed(boolean success,
                                ArrayList<RichItem> list,
                                int type,
                                String myRank,
                                String myScore) {
        showRank(myScore, myRank, type);
    }

    // type: 0 daily, 1 weekly, 2 monthly, 3 total
    private void showRank(String myScore, String myRank, int type) {
        // The score is set before the switch; a type outside 0 to 3 leaves the name and rank texts
        // unchanged.
        if (charmValueText != null) {
            charmValueText.setText(myScore);
        }
        switch (type) {
            case 0:
                charmNameText.setText(ResourceManager.getInstance().getString(R.string.my_wealthy_daily));
                rankNumberText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.rank_daily_s), myRank));

                break;

            case 1:
                charmNameText.setText(ResourceManager.getInstance().getString(R.string.my_wealthy_weekly));
                rankNumberText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.rank_weekly_s), myRank));
                break;

            case 2:
                charmNameText.setText(ResourceManager.getInstance().getString(R.string.my_wealthy_monthly));
                rankNumberText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.rank_monthly_s), myRank));
                break;

            case 3:
                charmNameText.setText(ResourceManager.getInstance().getString(R.string.my_wealthy_totally));
                rankNumberText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.rank_totally_s), myRank));
                break;
        }
    }

    @Override
    public void onRankLoaded(boolean success,
                             ArrayList<RichItem> list,
                             int type,
                             String myRank,
                             String myScore) {
        showRank(myScore, myRank, type);
    }

}
