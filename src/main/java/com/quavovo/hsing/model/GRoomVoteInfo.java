package com.quavovo.hsing.model;

import android.util.SparseArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One vote of a spy game round, parsed with Gson from the "voteInfo" list of push 718: who voted
 * (uid) and for whom (vote; 0 when the voter gave up).
 */
public class GRoomVoteInfo implements Serializable {
    /** push 718 results: a player is out, the round is played again, or a PK round follows */
    public static final int ENV_KILL = 1;
    public static final int ENV_AGAIN = 2;
    public static final int ENV_PK = 3;

    private int uid;
    private int vote;

    /**
     * Groups the votes by the uid voted for: each key holds the voters, in list order. Key 0 holds
     * those who gave up. A null list gives an empty result.
     */
    public static SparseArray<ArrayList<Integer>> changeDataStructure(List<GRoomVoteInfo> voteInfos) {
        SparseArray<ArrayList<Integer>> votes = new SparseArray<ArrayList<Integer>>();
        if (voteInfos == null) {
            return votes;
        }
        for (GRoomVoteInfo info : voteInfos) {
            ArrayList<Integer> voters = votes.get(info.vote);
            if (voters == null) {
                voters = new ArrayList<Integer>();
                votes.put(info.vote, voters);
            }
            voters.add(info.uid);
        }
        return votes;
    }
}
