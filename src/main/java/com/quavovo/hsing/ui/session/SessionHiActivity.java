package com.quavovo.hsing.ui.session;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cwj.hsing.R;
import com.quavovo.hsing.activity.BasicActivity;
import com.quavovo.hsing.database.SessionStore;
import com.quavovo.hsing.fragment.MessageListFragment;
import com.quavovo.hsing.utils.ToolbarHelper;

/**
 * Hosts a MessageListFragment with session type 1 under a "say hi" title.
 */
public class SessionHiActivity extends BasicActivity {
    private FragmentManager fragmentManager = null;
    private FragmentTransaction fragmentTransaction = null;

    private int sessionId = 0;

    private void initFragment() {
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();

        Bundle bundle = new Bundle();
        bundle.putInt("mSessionType", 1);
        MessageListFragment messageListFragment = new MessageListFragment();
        messageListFragment.setArguments(bundle);
        fragmentTransaction.add(R.id.main_layout, messageListFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void initData() {
        Intent intent = getIntent();
        sessionId = intent.getIntExtra("extra_session_id", 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.session_hi);
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.say_hi, backListener);
        initFragment();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The unread count is cleared on every pause rather than once on create. Messages that
        // arrived while this screen was open are cleared as well.
        SessionStore.getInstance(getApplicationContext()).updateUnreadCount(sessionId, 0);
    }
}
