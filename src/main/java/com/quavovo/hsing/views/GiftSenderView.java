/*
 * Shows a gift sender as a round avatar with an optional count, VIP tag, official badge, noble
 * pendant and rank ring, inflated from gift_sender_item into this view. The Context-only
 * constructor inflates at once, while the XML constructor waits for onFinishInflate. setVipInfo
 * reads the noble and level fields, so setNobleScale or setNobleFrame must run first, as
 * setUserInfo does. onMeasure keeps the avatar square at the view's measured width and scales the
 * VIP tag when it is shown.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.StringUtils;

import java.util.Locale;

public class GiftSenderView extends LinearLayout {
    private View rootView;
    private RoundImageView avatar;
    private TextView countText;
    private TextView vipText;
    private ImageView identityIcon;
    private boolean isVip;
    private boolean noble;
    private int level;
    private boolean compactMode;

    public GiftSenderView(Context context) {
        super(context);
        initView();
    }


    private void initView() {
        // Passing this as the root attaches the inflated layout directly, and rootView is this
        // view itself.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.gift_sender_item, this);
        avatar = (RoundImageView) rootView.findViewById(R.id.gift_sender_riv);
        countText = (TextView) rootView.findViewById(R.id.gift_count_tv);
        // For the Gosing channel, the count is aligned to the avatar's start and end edges instead
        // of the parent centre, and its text is centred, so it sits under the avatar. The extra
        // 12dp start margin applies only on API 17 and up.
        if (ApiConfig.isGosingChannel()) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) countText.getLayoutParams();
            if (Build.VERSION.SDK_INT >= 17) {
                lp.setMarginStart(ScreenUtils.dipToPx(12));
            }
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            lp.addRule(RelativeLayout.ALIGN_START, R.id.gift_sender_riv);
            lp.addRule(RelativeLayout.ALIGN_END, R.id.gift_sender_riv);
            countText.setGravity(Gravity.CENTER);
        }
        vipText = (TextView) rootView.findViewById(R.id.vip_tag);
        vipText.setText(ResourceManager.getInstance().getString(R.string.vip_tag_s));

        identityIcon = (ImageView) rootView.findViewById(R.id.identity);
        avatar.setRing(0.33f, getResources().getColor(R.color.bg_color));
    }

    public RelativeLayout getTotalRl(){
        return  (RelativeLayout) rootView.findViewById(R.id.total_rl);
    }

    /**
     * Equivalent to returning vipText, which is null until initView has run.
     */
    protected TextView getVipTv() {
        if (vipText != null)
            return vipText;
        return null;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The avatar size and tag size are written after super has measured the children, so they
        // take effect on a later measure pass. Example: a measured width of 60px gives a 60x60
        // avatar, a 36px tag and 12px tag text.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        RelativeLayout.LayoutParams avatarLP = (RelativeLayout.LayoutParams) avatar.getLayoutParams();
        avatarLP.width = avatarLP.height = getMeasuredWidth();
        if (isVip && !compactMode) {
            RelativeLayout.LayoutParams vipTvLP = (RelativeLayout.LayoutParams) vipText.getLayoutParams();
            vipTvLP.width = (int) (getMeasuredWidth() * 0.6);

            vipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (getMeasuredWidth() * 0.2));
        }
    }

    /**
     * A resource id of 0 is ignored. Otherwise the image is set and the rank ring is set to NONE.
     */
    public void setAvatar(int resID) {
        if (resID != 0) {
            avatar.setImageResource(resID);
            avatar.setGiftIcon(true, RoundImageView.GiftRank.NONE);
        }
    }

    /**
     * Same as setAvatar(int), but the rank ring is left as it was.
     */
    public void setAvatarId(int resID) {
        if (resID != 0){
            avatar.setImageResource(resID);
        }
    }

    public void setAvatarUrl(String url) {
        ImageLoader.getInstance().displayImage(url,avatar, HSingApplication.optionsDefault);
    }


    /**
     * Showing a count also makes the count view visible. The number is formatted by
     * StringUtils.formatCount.
     */
    public void setCount(int count) {
        countText.setVisibility(VISIBLE);
        countText.setText(StringUtils.formatCount(count));
    }

    /**
     * Only identity 1 shows the small official label; any other value hides it.
     */
    public void setIdentity(int identity) {
        if (identity == 1) {
            if (identityIcon != null) {
                identityIcon.setBackgroundResource(R.drawable.label_offical_42);
                identityIcon.setVisibility(VISIBLE);
            }
        }else {
            if (identityIcon != null) {
                identityIcon.setVisibility(GONE);
            }
        }
    }

    /**
     * Hides the label first, so only identity 1 ends up showing the larger official label.
     */
    public void setIdentityBigIcon(int identity) {
        if (identityIcon != null) {
            identityIcon.setVisibility(GONE);
            if (identity == 1) {
                identityIcon.setBackgroundResource(R.drawable.label_offical_50);
                identityIcon.setVisibility(VISIBLE);
            }
        }

    }


    /**
     * Scales the whole view equally on both axes around its pivot.
     */
    public void setScale(float scale) {
        setScaleY(scale);
        setScaleX(scale);
    }

    /**
     * The noble state is set before setVipInfo, because setVipInfo hides the tag for noble users
     * whose level is not 100.
     */
    public void setUserInfo(UserInfo userInfo) {
        setNobleScale(userInfo.isNoble(), userInfo.nb_type);
        setAvatarUrl(userInfo.getMiddleHeadImg());
        this.setVipInfo(userInfo.isVip(), userInfo.mVipLevel,userInfo.mIdentity);
    }

    /**
     * An empty or null URL shows the default head image. The anchor icon is applied either way.
     */
    public void setAvatarAndIcon(String avatarUrl, String iconUrl) {
        if (TextUtils.isEmpty(avatarUrl)) {
                avatar.setImageResource(R.drawable.login_ic_hp_nor);
        } else
            ImageLoader.getInstance().displayImage(avatarUrl,avatar, HSingApplication.optionsDefault);
        avatar.setAnchorIcon(iconUrl);
    }

    public GiftSenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * A null bitmap is ignored. Otherwise the image is set and the rank ring is set to NONE.
     */
    public void setAvatar(Bitmap avatarBitmap) {
        if (avatarBitmap != null) {
            avatar.setImageBitmap(avatarBitmap);
            avatar.setGiftIcon(true, RoundImageView.GiftRank.NONE);
        }
    }

    /**
     * The tag shows only for VIP users who are not identity 1, using the level formatted into
     * vip_tag_s with Locale.US.
     */
    public void setVipInfo(boolean isVip, int level, int identity) {
        this.isVip = isVip;
        if (vipText != null && isVip && identity != 1) {
            vipText.setVisibility(VISIBLE);
            vipText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.vip_tag_s), level));
        } else {
            if (vipText != null) {
                vipText.setVisibility(GONE);
            }
        }
        // Uses the noble fields from the last setNobleScale or setNobleFrame call. A noble user
        // with a level other than 100 never shows the VIP tag.
        if (noble && this.level != 100) vipText.setVisibility(GONE);
    }


    /**
     * Levels 1 to 3 map to FIRST, SECOND and THIRD, and any other value maps to NONE; the ring is
     * enabled in every case.
     */
    public void setBorderLevel(int borderLevel) {
        switch (borderLevel) {
            case 1:
                avatar.setGiftIcon(true, RoundImageView.GiftRank.FIRST);
                break;
            case 2:
                avatar.setGiftIcon(true, RoundImageView.GiftRank.SECOND);
                break;
            case 3:
                avatar.setGiftIcon(true, RoundImageView.GiftRank.THIRD);
                break;
            default:
                avatar.setGiftIcon(true, RoundImageView.GiftRank.NONE);
        }
    }

    /**
     * Level 100 overrides isNoble and shows no pendant at normal scale. Other noble users get a
     * 1.21x scale and the pendant for their level. Example: noble level 3 gives scale 1.21 with
     * pendant 3.
     */
    public void setNobleScale(boolean isNoble, int level) {
        noble = isNoble;
        this.level = level;
        if (level == 100) {
            setScale(1.0f);
            avatar.setNoblePendant(false, 0);
        } else if (isNoble) {
            setScale(1.21f);
            avatar.setNoblePendant(true, level);
        } else {
            setScale(1.0f);
            avatar.setNoblePendant(false, level);
        }
    }

    /**
     * Like setNobleScale but without scaling. Instead, the avatar is shifted down for noble users,
     * and the shift is reset for level 100 or non-noble users.
     */
    public void setNobleFrame(boolean isNoble, int level) {
        noble = isNoble;
        this.level = level;
        if (level == 100) {
            avatar.setNoblePendant(false, 0);
            avatar.setTranslationY(0);
        } else {
            avatar.setNoblePendant(isNoble, level);
            if (!isNoble) avatar.setTranslationY(0);
            applyNobleOffset();
        }
    }

    /**
     * Does nothing unless the noble flag is set.
     */
    public void applyNobleOffset() {
        if (noble) {
            final int[] pos = new int[2];
            // Posting defers the shift until the avatar has been laid out, so its measured height
            // is known.
            avatar.post(new Runnable() {
                @Override
                public void run() {
                    avatar.getLocationInWindow(pos);
                    // The shift is 10% of the avatar height. Example: a height of 60 gives 66 - 60
                    // = 6px down.
                    final int shift = (int) (avatar.getMeasuredHeight() * 1.1f);
                    int offset = shift- avatar.getMeasuredHeight();
                    avatar.setTranslationY(offset);
                }
            });

                countText.setPadding(0, 0, 0, 0);
        }
    }

    public void setAvatarBorder(float width, int color) {
        avatar.setRing(width, color);
    }

    /**
     * Controls whether onMeasure sizes the VIP tag; the change applies on the next measure pass.
     */
    public void setCompactMode(boolean enable) {
        compactMode = enable;
    }
}
