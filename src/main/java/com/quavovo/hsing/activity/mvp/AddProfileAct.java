/*
 * Profile-entry screen whose layout and widgets come from AddProfileView. bindEvenListener routes
 * clicks on the camera image, zone row, birthday row and done text to onClick, and sets the
 * toolbar title with a back listener. Each handled click only shows a fixed toast, and nothing is
 * stored.
 */
package com.quavovo.hsing.activity.mvp;

import android.view.View;

import com.cwj.hsing.R;
import com.kymjs.frame.presenter.ActivityPresenter;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.views.ToastUtils;

public class AddProfileAct extends ActivityPresenter<AddProfileView> implements View.OnClickListener {

    @Override
    protected void bindEvenListener() {
        super.bindEvenListener();
        // The ids given here must match the cases in onClick, because an id with no case is
        // ignored there.
        viewDelegate.setOnClickListener(this, R.id.profile_camera_riv, R.id.profile_zone_rlayout, R.id.profile_birthday_rlayout, R.id.profile_done_tv);
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this,
                R.string.add_profile, backClickListener);
    }

    @Override
    protected void E() {

    }

    @Override
    protected Class<AddProfileView> getDelegateClass() {
        return AddProfileView.class;
    }

    @Override
    protected void F() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.profile_camera_riv:
                ToastUtils.showText(HSingApplication.getInstance(), "編輯頭像");
                break;

            case R.id.profile_zone_rlayout:
                ToastUtils.showText(HSingApplication.getInstance(), "進入地區");
                break;

            case R.id.profile_birthday_rlayout:
                ToastUtils.showText(HSingApplication.getInstance(), "進入生日");
                break;

            case R.id.profile_done_tv:
                ToastUtils.showText(HSingApplication.getInstance(), "完成");
                break;

        }
    }

    @Override
    public void onBackPressed() {
        // The back key closes the screen directly with finish().
        finish();
    }
}
