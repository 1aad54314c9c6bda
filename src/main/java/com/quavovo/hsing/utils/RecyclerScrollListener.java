package com.quavovo.hsing.utils;

import androidx.recyclerview.widget.RecyclerView;

import d.h.a.b.d_2;

public class RecyclerScrollListener extends RecyclerView.OnScrollListener {
    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // State 0 is the idle state: e() runs while the list moves and f() runs once it stops.
        if (newState != 0) {
            d_2.h().e();
        } else {
            d_2.h().f();
        }
    }
}
