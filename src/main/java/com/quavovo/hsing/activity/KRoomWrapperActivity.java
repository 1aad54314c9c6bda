package com.quavovo.hsing.activity;

import android.content.Intent;
import android.os.Bundle;

import com.cwj.hsing.R;
import com.quavovo.hsing.fragment.KRoomFragment;
import com.quavovo.hsing.utils.KRoomHandler;

/**
 * Shows the K room or radio room that KRoomHandler holds (its KRoomFragment, created here when
 * there is none). The room comes from the intent extras KRoomHandler passes on; back and results
 * go to the handler, so the room can stay joined after this screen closes.
 */
public class KRoomWrapperActivity extends BasicActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kroom_wrapper);
        showRoom();
    }

    private void showRoom() {
        KRoomFragment fragment = KRoomHandler.getInstance().getRoomFragment();
        if (fragment == null) {
            fragment = KRoomHandler.getInstance().createNewRoom();
        }
        if (!fragment.isAdded()) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.kroom_wrapper_container, fragment, "KRoomFragment").commitAllowingStateLoss();
        }
    }

    /**
     * A room opened while this screen is up replaces the one shown.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showRoom();
    }

    @Override
    public void onBackPressed() {
        if (!KRoomHandler.getInstance().onBackPressed()) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        KRoomHandler.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
