/*
 * Hosts a HotCountryRoomFragment for the country id in "extra_country" and gives it the room type
 * and that country as arguments, with the country's name as the toolbar title. When CountryManager
 * has no such country, only an error title is set and no fragment is added.
 */
package com.quavovo.hsing.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.fragment.HotCountryRoomFragment;
import com.quavovo.hsing.model.Country;
import com.quavovo.hsing.utils.CountryManager;
import com.quavovo.hsing.utils.ToolbarHelper;

public class HotCountryRoomActivity extends BasicActivity {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hot_country_room);
        
        // Both extras default to 0 when they are absent from the intent.
        int mCurrentType = getIntent().getIntExtra("extra_type_room", 0);
        int country = getIntent().getIntExtra("extra_country", 0);
        Country c = CountryManager.getInstance().getCountry(country);
        if (c != null){
            ToolbarHelper.setTitleWithBackButton(getToolbar(), HotCountryRoomActivity.this, c.name, backListener);
            HotCountryRoomFragment hotroom = new HotCountryRoomFragment();
	        Bundle bundle = new Bundle();
	        bundle.putInt("extra_type_room", mCurrentType);
	        bundle.putInt("extra_country", country);
	        hotroom.setArguments(bundle);
	        // The fragment is added only on first creation. After a recreation the fragment
	        // manager restores the earlier one, so adding it again would stack a second copy.
	        if (savedInstanceState == null) {
	            FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
	            fm.add(R.id.fragment_container, hotroom);
	            fm.commitAllowingStateLoss();
	        }
        } else {
            ToolbarHelper.setTitleWithBackButton(getToolbar(), HotCountryRoomActivity.this,
		            HSingApplication.getResString(R.string.error), backListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
