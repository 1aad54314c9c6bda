package com.quavovo.hsing.activity;

import android.os.Bundle;

import com.cwj.hsing.R;
import com.quavovo.hsing.fragment.KRoomHistoryFragment;
import com.quavovo.hsing.utils.ToolbarHelper;

/**
 * All recently visited rooms of one kind (extra extra_room_type: 0 K rooms, other values radio
 * rooms), opened from "more" on the visit block of the room lists: KRoomHistoryFragment in its
 * visited mode (key_from_where 0).
 */
public class KRoomVisitActivity extends BasicActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.recent_visit, backListener);
        KRoomHistoryFragment fragment = new KRoomHistoryFragment();
        Bundle args = new Bundle();
        args.putInt("key_from_where", 0);
        args.putInt("extra_room_type", getIntent().getIntExtra("extra_room_type", 0));
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(R.id.frame_layout, fragment, "KRoomHistoryFragment").commitAllowingStateLoss();
    }
}
