package com.quavovo.hsing.activity;

import JNI.pack.KRoomJNI;

import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cwj.hsing.R;
import com.quavovo.hsing.fragment.AdminVipFragment;
import com.quavovo.hsing.fragment.EnterPermissionFragment;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.PermissionItemView;
import com.quavovo.hsing.views.ToastUtils;

/**
 * One setting of a K room, opened from the room information screen and picked by
 * "extra_setting_type": 10 admins, 11 VIPs, 14 muted users, 15 locked users (AdminVipFragment with
 * list type 0 to 3, "extra_is_room_owner" and "extra_admin_vip_lock_list"), 12 who may enter
 * (EnterPermissionFragment with "extra_permi_type" and "extra_password") and 13 who may take the
 * mic ("selected_flag"). The user lists change the roles at once; the enter permission and the mic
 * control are sent to the room when the screen is left.
 */
public class KRoomSettingActivity extends BasicActivity {

    /**
     * The mic control flag has one bit per role that may not take the mic; 0 lets everyone, 7 only
     * the owner. Rows are in this order: admin, VIP, audience.
     */
    private static final int[] MIC_ROLE_BITS = {2, 4, 1};
    private static final int[] MIC_ROLE_NAMES = {R.string.kroom_admin, R.string.kroom_vip, R.string.audience};

    private int settingType;
    private EnterPermissionFragment permissionFragment;
    private int micControl;
    private PermissionItemView[] micRoleRows;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        settingType = getIntent().getIntExtra("extra_setting_type", 10);
        int titleId;
        switch (settingType) {
            case 12:
                titleId = R.string.kroom_enter_permission;
                permissionFragment = new EnterPermissionFragment();
                Bundle permissionArgs = new Bundle();
                permissionArgs.putInt("extra_permi_type", getIntent().getIntExtra("extra_permi_type", 1));
                permissionArgs.putString("extra_password", getIntent().getStringExtra("extra_password"));
                permissionFragment.setArguments(permissionArgs);
                getSupportFragmentManager().beginTransaction().add(R.id.frame_layout, permissionFragment, "EnterPermissionFragment").commitAllowingStateLoss();
                break;
            case 13:
                titleId = R.string.kroom_who_can_mic;
                initMicControl(getIntent().getIntExtra("selected_flag", 0));
                break;
            default:
                int listType;
                if (settingType == 11) {
                    titleId = R.string.kroom_vip;
                    listType = 1;
                } else if (settingType == 14) {
                    titleId = R.string.kroom_silence;
                    listType = 2;
                } else if (settingType == 15) {
                    titleId = R.string.kroom_lock;
                    listType = 3;
                } else {
                    titleId = R.string.kroom_admin;
                    listType = 0;
                }
                AdminVipFragment listFragment = new AdminVipFragment();
                Bundle listArgs = new Bundle();
                listArgs.putInt("extra_type", listType);
                listArgs.putBoolean("extra_is_room_owner", getIntent().getBooleanExtra("extra_is_room_owner", false));
                listArgs.putSerializable("extra_admin_vip_lock_list", getIntent().getSerializableExtra("extra_admin_vip_lock_list"));
                listFragment.setArguments(listArgs);
                getSupportFragmentManager().beginTransaction().add(R.id.frame_layout, listFragment, "AdminVipFragment").commitAllowingStateLoss();
                break;
        }
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, titleId, backListener);
    }

    private void initMicControl(int flag) {
        micControl = flag;
        LinearLayout rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        micRoleRows = new PermissionItemView[MIC_ROLE_BITS.length];
        for (int i = 0; i < MIC_ROLE_BITS.length; i++) {
            PermissionItemView row = new PermissionItemView(this);
            row.setName(MIC_ROLE_NAMES[i]);
            row.setNumber(MIC_ROLE_BITS[i]);
            row.setSelectedState((flag & MIC_ROLE_BITS[i]) == 0);
            rows.addView(row);
            micRoleRows[i] = row;
        }
        ((FrameLayout) findViewById(R.id.frame_layout)).addView(rows);
    }

    private int getSelectedMicControl() {
        int flag = 0;
        for (PermissionItemView row : micRoleRows) {
            if (!row.isSelected()) {
                flag |= row.getNumber();
            }
        }
        return flag;
    }

    @Override
    public void onBackPressed() {
        if (settingType == 12 && permissionFragment != null && permissionFragment.getPermissionType() != 0) {
            if (NetworkMonitor.isNetworkConnected()) {
                KRoomJNI.changeRoomType(permissionFragment.getPermissionType(), permissionFragment.getPassword());
            } else {
                ToastUtils.showTextRes(this, R.string.net_is_invalid_tip);
            }
        } else if (settingType == 13 && getSelectedMicControl() != micControl) {
            if (NetworkMonitor.isNetworkConnected()) {
                KRoomJNI.changeMicControl(String.valueOf(getSelectedMicControl()));
            } else {
                ToastUtils.showTextRes(this, R.string.net_is_invalid_tip);
            }
        }
        super.onBackPressed();
    }
}
