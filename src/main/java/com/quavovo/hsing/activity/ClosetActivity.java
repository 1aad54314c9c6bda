package com.quavovo.hsing.activity;

import android.os.Bundle;
import android.view.View;

import com.cwj.hsing.R;
import com.quavovo.hsing.fragment.ClosetFragment;
import com.quavovo.hsing.model.AvatarUserInfo;
import com.quavovo.hsing.utils.AvatarManager;

/**
 * The wardrobe of a user's avatar (extra extra_uid): the ClosetFragment in outfit mode
 * (extra_from_activity 1) for the avatar's gender. Leaving by the back button returns RESULT_OK,
 * which moves AvatarActivity's guide on.
 */
public class ClosetActivity extends BasicActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_closet);
        int uid = getIntent().getIntExtra("extra_uid", 0);
        AvatarUserInfo avatarUserInfo = AvatarManager.getUserInfo(uid);

        findViewById(R.id.closet_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The closet's guide turns the back button off while it runs.
                if (backClickEnabled) {
                    setResult(RESULT_OK);
                    backListener.onClick(v);
                }
            }
        });

        ClosetFragment closetFragment = new ClosetFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("extra_gender", avatarUserInfo.getGender());
        bundle.putInt("extra_uid", uid);
        bundle.putInt("extra_from_activity", 1);
        closetFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().add(R.id.closet_fragment, closetFragment).commitAllowingStateLoss();
    }
}
