package com.quavovo.hsing.model;

import java.util.ArrayList;

/**
 * The row of followed anchors' live rooms in the follow-live list.
 */
public class LiveModule {
    private ArrayList<LiveKRoom> liveList;

    public LiveModule(ArrayList<LiveKRoom> liveList) {
        this.liveList = liveList;
    }

    public ArrayList<LiveKRoom> getLiveList() {
        return liveList;
    }
}
