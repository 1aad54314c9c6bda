package com.quavovo.hsing.activity;

import android.os.Bundle;

import com.cwj.hsing.R;
import com.quavovo.hsing.fragment.SpyGameFragment;

/**
 * The "who is the spy" game room (GRoomJoinManager starts it with extra_groom_type,
 * extra_groom_iscreate and extra_groom_rid): SpyGameFragment, which joins or creates the room
 * from these extras. Back goes to the fragment, whose room controller decides about leaving.
 */
public class GRoomWrapperActivity extends BasicActivity {

    private SpyGameFragment gameFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groom_wrapper);
        gameFragment = new SpyGameFragment();
        gameFragment.setArguments(getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle());
        getSupportFragmentManager().beginTransaction()
                .add(R.id.groom_wrapper_container, gameFragment, "SpyGameFragment").commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        if (gameFragment == null || !gameFragment.isAdded()) {
            finish();
            return;
        }
        gameFragment.onBackPressed();
    }
}
