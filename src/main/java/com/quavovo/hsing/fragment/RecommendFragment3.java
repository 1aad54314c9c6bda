/*
 * Shows the song grid from the fragment_recommend layout through BaseSongGridFragment, tied to
 * events 507 and 508.
 */
package com.quavovo.hsing.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cwj.hsing.R;
import com.quavovo.hsing.event.EventBus;

public class RecommendFragment3 extends BaseSongGridFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both ids are given to the base class and registered with EventBus each time the view is
        // created.
        setEventIds(507, 508);
        EventBus.getInstance().register(this, new int[]{507, 508});
        return inflater.inflate(R.layout.fragment_recommend, container, false);
    }

}
