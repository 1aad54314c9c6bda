/*
 * Shows a user's nickname together with optional badges: gender, singer title and level, identity
 * label, rich level, recent medal, noble rank and room role. Each setter toggles its own child
 * view. When a setter shows something, it also makes the root container visible, either through
 * showRoot or directly. Setters that hide a badge leave the root alone, except setRole, which
 * shows the root for every role. Children come from layout_nick, inflated into this view either in
 * the code-only constructor or in onFinishInflate for XML use. setUserInfo applies the nick, its
 * color, the noble style and icon, and the identity from one UserInfo.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.PageMath;
import com.quavovo.hsing.utils.ResourceManager;

public class NickLayout extends RelativeLayout {
    /**
     * Container whose visibility gates every badge. showRoot and setRichLv are what make it
     * visible.
     */
    private RelativeLayout rootLayout;

    private UserNickTextView nickView;
    private ImageView sexView;
    private ImageView singerTitleView;
    private ImageView singerLevelView;
    private ImageView identityView;
    private ImageView richLevelView;
    private ImageView recentMedalView;
    private ImageView nobleView;
    private TextView roleView;

    private void initViews() {
        // Inflating with this view as the root attaches the children to it, so the lookups below
        // find them.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_nick, this);
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.rl);
        nickView = (UserNickTextView) rootView.findViewById(R.id.nick);
        sexView = (ImageView) rootView.findViewById(R.id.sex);
        singerTitleView = (ImageView) rootView.findViewById(R.id.singer_title);
        singerLevelView = (ImageView) rootView.findViewById(R.id.singer_level);
        identityView = (ImageView) rootView.findViewById(R.id.identity);
        richLevelView = (ImageView) rootView.findViewById(R.id.rich_level);
        recentMedalView = (ImageView) rootView.findViewById(R.id.recent_medal);
        nobleView = (ImageView) rootView.findViewById(R.id.iv_noble);
        roleView = (TextView) rootView.findViewById(R.id.list_item_kroom_role_tv);
    }

    // 根据贵族等级设置昵称样式
    public void applyNickStyle(boolean isNoble, int nbLevel) {
        if (nickView != null) {
            nickView.setNobleLevel(isNoble, nbLevel);
        }
    }

    /**
     * The XML constructor leaves binding to onFinishInflate; calling initViews here as well would
     * inflate layout_nick twice.
     */
    public NickLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A code-built view gets no inflation callback, so it binds immediately.
     */
    public NickLayout(Context context) {
        super(context);
        initViews();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    /**
     * @param type 2: volunteer, 3: singer, others hide the label
     */
    public void setIdentity(int type) {
        if (identityView == null)
            return;
        // Only types 2 and 3 show a label. Any other value, including 1, hides the view and drops
        // its background.
        switch (type) {
            case 2:
                showRoot();
                identityView.setBackgroundResource(R.drawable.label_volunteer_40);
                identityView.setVisibility(VISIBLE);
                break;
            case 3:
                showRoot();
                identityView.setBackgroundResource(R.drawable.label_singer_40);
                identityView.setVisibility(VISIBLE);
                break;
            default:
                identityView.setVisibility(GONE);
                identityView.setBackground(null);
                break;
        }
    }

    /**
     * Like {@link #setIdentity(int)}, but also shows the official label for type 1.
     */
    public void setIdentity2(int type) {
        // setIdentity runs first, so type 1 passes through its default branch (hidden, no
        // background) and is then shown here with the official label.
        setIdentity(type);
        switch (type) {
            case 1:
                showRoot();
                identityView.setBackgroundResource(R.drawable.label_offical_36);
                identityView.setVisibility(VISIBLE);
                break;
            default:

                break;
        }
    }

    /**
     * 设置昵称最大限制
     */
    public void setMaxEms(int width) {
        if (nickView != null) {
            nickView.setMaxEms(width);
        }
    }

    /**
     * 设置昵称的最大宽度限制
     */
    public void setMaxWidth(int width) {
        if (nickView != null) {
            nickView.setMaxWidth(width);
        }
    }

    public void setNick(int res) {
        setNick(ResourceManager.getInstance().getString(res));
    }

    public void setNick(String nick) {
        if (nickView != null) {
            nickView.setText(nick);
        }
    }

    public UserNickTextView getNickTextView() {
        return nickView;
    }

    public void setNickText(CharSequence nick, boolean isMarquee) {
        if (nickView == null)
            return;
        nickView.setNickText(nick, isMarquee);
    }

    public void setNickTextRes(int res, boolean isMarquee) {
        setNickText(ResourceManager.getInstance().getString(res), isMarquee);
    }


    public void setNobleIcon(boolean isNb, int level) {
        // A non-noble user only hides the icon. A noble whose level is not one of the six listed
        // types keeps the icon visible with whatever image it last had.
        if (!isNb) {
            nobleView.setVisibility(GONE);
            return;
        }
        nobleView.setVisibility(VISIBLE);
        showRoot();

        switch (level) {
            case UserInfo.NOBLE_TYPE_BARON:
                nobleView.setImageResource(R.drawable.nanjue);
                break;
            case UserInfo.NOBLE_TYPE_VISCOUNT:
                nobleView.setImageResource(R.drawable.zijue);
                break;
            case UserInfo.NOBLE_TYPE_COUNT:
                nobleView.setImageResource(R.drawable.bojue);
                break;
            case UserInfo.NOBLE_TYPE_MARQUIS:
                nobleView.setImageResource(R.drawable.houjue);
                break;
            case UserInfo.NOBLE_TYPE_DUKE:
                nobleView.setImageResource(R.drawable.gongjue);
                break;
            case UserInfo.NOBLE_TYPE_EMPEROR:
                nobleView.setImageResource(R.drawable.huangdi);
                break;
            default:
                break;
        }
    }

    public void setRecentMadel(int[] medals) {
        if (medals != null && medals.length > 0) {
            // Only the first medal is shown; a null or empty array hides the medal view.
            setRecentMadel(medals[0]);
        } else {
            recentMedalView.setVisibility(GONE);
        }
    }

    public void setRecentMadel(int medalId) {
        if (recentMedalView != null) {
            // Id 0 means no medal, so the view is hidden without touching the root.
            if (medalId == 0) {
                recentMedalView.setVisibility(GONE);
                return;
            }
            showRoot();
            recentMedalView.setVisibility(VISIBLE);
            // For example, id 12 loads medalImageUrl followed by 12/middle.png into the view
            // through ImageLoader.
            String url = ApiConfig.medalImageUrl + medalId + "/middle.png";
            ImageLoader.getInstance().displayImage(url, recentMedalView);
        }
    }

    public void setRichLv(int lv) {
        if (richLevelView == null)
            return;
        if (lv == 0) {
            richLevelView.setVisibility(GONE);
        } else {
            rootLayout.setVisibility(VISIBLE);
            richLevelView.setVisibility(VISIBLE);
            int resId = UserInfo.getRichLvResIdS(lv);
            // When UserInfo.getRichLvResIdS returns 0, the background is cleared but the view
            // stays visible.
            if (resId == 0) {
                richLevelView.setBackground(null);
            } else {
                richLevelView.setBackgroundResource(resId);
            }
        }
    }

    /**
     * @param role 300: vip, 400: admin, 500: owner, others hide the label
     */
    public void setRole(int role) {
        // The root is shown before the switch, so it becomes visible even when the role ends up
        // hiding the label.
        showRoot();
        switch (role) {
            case KRoomUserInfo.ROLE_VIP:
                roleView.setText(ResourceManager.getInstance().getString(R.string.kroom_vip));
                roleView.setBackgroundResource(R.drawable.shape_round_kroom_vip);
                roleView.setVisibility(VISIBLE);
                break;
            case KRoomUserInfo.ROLE_ADMIN:
                roleView.setText(ResourceManager.getInstance().getString(R.string.kroom_admin));
                roleView.setBackgroundResource(R.drawable.shape_round_kroom_admin);
                roleView.setVisibility(VISIBLE);
                break;
            case KRoomUserInfo.ROLE_OWNER:
                roleView.setText(ResourceManager.getInstance().getString(R.string.kroom_owner));
                roleView.setBackgroundResource(R.drawable.shape_round_kroom_owner);
                roleView.setVisibility(VISIBLE);
                break;
            default:
                roleView.setVisibility(GONE);
                break;
        }
    }

    /**
     * @param gender 0 shows the male icon, others the female icon
     */
    public void setSex(int gender) {
        if (sexView != null) {
            showRoot();
            sexView.setVisibility(VISIBLE);
            // Only 0 maps to the male icon; every other value, including negatives, gets the
            // female icon.
            if (gender == 0) {
                sexView.setBackgroundResource(R.drawable.ic_man_42);
            } else {
                sexView.setBackgroundResource(R.drawable.ic_woman_42);
            }
        }
    }

    public void setSingerLevel(int lv) {
        if (singerLevelView != null) {
            showRoot();
            singerLevelView.setVisibility(VISIBLE);
            // The drawable is resolved by name. If PageMath.pageCount returns 3, the name is
            // song_friends_o3. getIdentifier returns 0 for a missing name, and background resource
            // 0 removes the background.
            int sidtype = PageMath.pageCount(lv);
            int drawableId = HSingApplication.getInstance().getResources().getIdentifier("song_friends_o" + sidtype,
                    "drawable", HSingApplication.getInstance().getPackageName());
            singerLevelView.setBackgroundResource(drawableId);

        }
    }

    public void setSingerTitle(int title) {
        if (singerTitleView != null) {
            showRoot();
            singerTitleView.setVisibility(VISIBLE);
            // Uses the same lookup by name with the raw title appended; for example, title 5 looks
            // up song_friends_5.
            singerTitleView.setBackgroundResource(HSingApplication.getInstance().getResources()
                    .getIdentifier("song_friends_" + title,
                            "drawable", HSingApplication.getInstance().getPackageName()));
        }
    }

    public void setUserInfo(UserInfo user) {
        setNick(user.nick);
        // The color is chosen from isVip before the noble style is applied. nb_type feeds both the
        // nick style and the noble icon.
        if (user.isVip()) {
            this.getNickTextView().setTextColor(HSingApplication.getInstance().getResources().getColor(R.color.red));
        } else {
            this.getNickTextView().setTextColor(HSingApplication.getInstance().getResources().getColor(R.color.black));
        }
        applyNickStyle(user.isNoble(), user.nb_type);
        setNobleIcon(user.isNoble(), user.nb_type);
        // Only setIdentity is used here, so type 1 stays hidden; setIdentity2 is the variant that
        // shows it.
        setIdentity(user.mIdentity);
    }

    /**
     * 展示根布局
     */
    private void showRoot() {
        rootLayout.setVisibility(VISIBLE);
    }

}
