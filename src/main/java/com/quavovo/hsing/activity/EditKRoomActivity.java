package com.quavovo.hsing.activity;

import android.content.Intent;
import android.os.Bundle;

import com.cwj.hsing.R;
import com.quavovo.hsing.fragment.EditKRoomFragment;
import com.quavovo.hsing.utils.PhotoPicker2;
import com.quavovo.hsing.utils.ToolbarHelper;

/**
 * Creates a K room (opened by the create-room web page): EditKRoomFragment takes name, entry
 * permission and cover and finishes this screen once the room exists. The cover picker's results
 * and permission answers come back here and go to PhotoPicker2.
 */
public class EditKRoomActivity extends BasicActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.act_create_kroom, backListener);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.frame_layout, new EditKRoomFragment(), "EditKRoomFragment").commitAllowingStateLoss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PhotoPicker2.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PhotoPicker2.onPermissionResult(grantResults, this);
    }
}
