/*
 * Delegate that inflates the add-profile layout and fills its widgets once in initWidget. The
 * nickname box gets a hint, and the gender buttons, done button and row labels get strings from
 * ResourceManager. The avatar gets a ring, and female starts checked. It keeps no fields, so the
 * presenter reaches views only by id, as AddProfileAct does when it attaches clicks to the camera
 * image, zone row, birthday row and done text.
 */
package com.quavovo.hsing.activity.mvp;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.cwj.hsing.R;
import com.kymjs.frame.view.AppDelegate;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.RoundImageView;

public class AddProfileView extends AppDelegate {

    @Override
    public int getRootLayoutId() {
        return R.layout.act_add_profile;
    }

    @Override
    public Toolbar getToolbar() {
        return bindView(R.id.real_tool_bar);
    }

    @Override
    public void initWidget() {
        super.initWidget();
        EditText edit_Nick = bindView(R.id.profile_nick_et);
        edit_Nick.setHint(ResourceManager.getInstance().getString(R.string.input_word_between_1_and_20));

        RoundImageView profile_avatar_riv = bindView(R.id.profile_avatar_riv);
        RoundImageView profile_camera_riv = bindView(R.id.profile_camera_riv);

        RadioButton profile_sex_man_rb = bindView(R.id.profile_sex_man_rb);
        profile_sex_man_rb.setText(ResourceManager.getInstance().getString(R.string.male));
        RadioButton profile_sex_woman_rb = bindView(R.id.profile_sex_woman_rb);
        profile_sex_woman_rb.setText(ResourceManager.getInstance().getString(R.string.female));

        RelativeLayout profile_zone_rlayout = bindView(R.id.profile_zone_rlayout);
        RelativeLayout profile_birthday_rlayout = bindView(R.id.profile_birthday_rlayout);
        TextView profile_done_tv = bindView(R.id.profile_done_tv);
        profile_done_tv.setText(ResourceManager.getInstance().getString(R.string.done));
        TextView tv_zone = bindView(R.id.tv_zone);
        tv_zone.setText(ResourceManager.getInstance().getString(R.string.zone));
        TextView profile_zone_tv = bindView(R.id.profile_zone_tv);
        profile_zone_tv.setHint(ResourceManager.getInstance().getString(R.string.zone_is_empty));
        TextView tv_birthday = bindView(R.id.tv_birthday);
        // These label views, like tv_gender and tv_nick below, receive their strings through
        // setHint rather than setText, so the string appears only while the view holds no text.
        tv_birthday.setHint(ResourceManager.getInstance().getString(R.string.birthday));
        TextView profile_birthday_tv = bindView(R.id.profile_birthday_tv);
        profile_birthday_tv.setHint(ResourceManager.getInstance().getString(R.string.please_select_birthday));

        TextView tv_gender = bindView(R.id.tv_gender);
        tv_gender.setHint(ResourceManager.getInstance().getString(R.string.gender));

        TextView tv_nick = bindView(R.id.tv_nick);
        tv_nick.setHint(ResourceManager.getInstance().getString(R.string.nick));

        // Draws a ring of width 2 in the orange_btn_normal colour resource. RoundImageView decides
        // what unit the width is in.
        profile_avatar_riv.setRing(2, R.color.orange_btn_normal);

        // Female is the preselected gender each time the widgets are set up.
        profile_sex_woman_rb.setChecked(true);

        // All three watcher callbacks are empty, so editing the nickname triggers no extra work.
        edit_Nick.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
}
