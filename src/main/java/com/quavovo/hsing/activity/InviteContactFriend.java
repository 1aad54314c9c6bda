/*
 * Hosts one FindContactsFragment in frame_layout under a toolbar titled from R.string.contacts2.
 * The fragment is kept in a field so permission results can be passed to it, whether it was just
 * created or was restored by the fragment manager and found again by its tag.
 */
package com.quavovo.hsing.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.cwj.hsing.R;
import com.quavovo.hsing.fragment.FindContactsFragment;
import com.quavovo.hsing.utils.ToolbarHelper;

/**
 * 邀请通讯录朋友
 */
public class InviteContactFriend extends BasicActivity {

	/**
	 * Holds either the fragment found by tag or the one just added; it stays null until initView
	 * runs from onCreate.
	 */
	private FindContactsFragment contactsFragment;


	/**
	 * Reuses the fragment found under the tag "FindContactsFragment", or builds and adds a new one
	 * under that tag when none exists.
	 */
	public void initView() {
		contactsFragment = (FindContactsFragment) getSupportFragmentManager().findFragmentByTag("FindContactsFragment");
		if (contactsFragment != null) {
			return;
		}
		contactsFragment = new FindContactsFragment();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.frame_layout, contactsFragment, "FindContactsFragment");
		transaction.commitAllowingStateLoss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_contact_friend);
		ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.contacts2, backListener);
		initView();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Permission results are handed unchanged to the contacts fragment, and only once initView
		// has set the field.
		if (contactsFragment != null) {
			contactsFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

}
