/*
 * Shows a small popup with the current user's country flag, a fixed tip, and an eye icon with a
 * status line that updateHiddenState switches between hidden and shown. The flag is looked up and
 * loaded once, in the constructor, so a later change to the user's country is not reflected until
 * a new popup is built. Each showAtLocation schedules a dismiss on the parent view five seconds
 * later.
 */
package com.quavovo.hsing.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.Country;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.CountryManager;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.card.BasePopupWindow;

public class RadioCountryPopup extends BasePopupWindow {
    private ImageView flagImage;
    private ImageView eyeImage;
    private TextView statusText;
    private TextView tipText;
    private View dismissHost;
    private Runnable dismissRunnable;

    public RadioCountryPopup(Context context) {
        super(context);
        View contentView = LayoutInflater.from(context).inflate(R.layout.pop_kroom_radio_country, null);
        setContentView(contentView);
        setWidth(ScreenUtils.dipToPx(259f));
        setHeight(ScreenUtils.dipToPx(153f));
        setAnimationStyle(R.style.Pop_enter);
        setDimBackground(false);

        initViews();
        setupDefaults();
    }

    private void initViews() {
        flagImage = (ImageView) getContentView().findViewById(R.id.flag_iv);
        UserInfo userInfo = UserInfoManager.getInstance().getCurrentUser();
        // A current user must exist here, since its zone code is read directly; getCountry may
        // return null for an unknown code, and then no image is requested and the flag view keeps
        // whatever the layout gives it.
        Country country = CountryManager.getInstance().getCountry(userInfo.countryZoneCode);
        if(country != null) {
            ImageLoader.getInstance().displayImage(country.url, flagImage);
        }
        eyeImage = (ImageView) getContentView().findViewById(R.id.eye_iv);
        statusText = (TextView) getContentView().findViewById(R.id.status_tv);
        tipText = (TextView) getContentView().findViewById(R.id.tip_tv);
        tipText.setText(HSingApplication.getResString(R.string.radio_owner_country_tip));
    }

    private void setupDefaults() {
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        // The runnable is posted on parent; one still pending from an earlier show is removed
        // first, so only the latest show closes the popup.
        if (dismissHost != null) {
            dismissHost.removeCallbacks(dismissRunnable);
        }
        dismissHost = parent;
        // The runnable is kept in a field so the next show can cancel it. The 5000 ms delay means
        // the popup closes five seconds after the most recent show, not the first.
        parent.postDelayed(dismissRunnable = new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 5000);
    }

    /**
     * Updates only these two views. True picks the "off" eye icon and the hidden text, and false
     * picks the "on" icon and the shown text.
     */
    public void updateHiddenState(boolean isHidden){
        eyeImage.setBackgroundResource(isHidden ? R.drawable.voice_more_pop_icon_off: R.drawable.voice_more_pop_icon_on);
        statusText.setText(HSingApplication.getResString(isHidden ? R.string.radio_owner_country_hidden : R.string.radio_owner_country_showed));
    }
}
