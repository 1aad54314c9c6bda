/*
 * Carries one room message: a type code, sender and receiver, displayable content and, for score
 * summaries, a list of vote records. Each constructor fixes the type: the four-argument one takes
 * it from the caller, the content-only one marks a pitch-judge message and the vote-list one marks
 * a result.
 */
package com.quavovo.hsing.model;

import java.util.ArrayList;

public class SpyMsg {

    public static final int TYPE_INROOM = 0; //有人进退房，群消息（id,name）
    public static final int TYPE_TALK = 1; //群消息（唱歌+玩游戏)（可以字符间混合id,name，可以群消息）
    public static final int TYPE_JUDGE = 2; //本次唱歌的音准评分群消息, 分发送者和接收者id，名字（不可以群消息one to one)
    public static final int TYPE_RESULT = 3;//唱歌得分统计

    public static final int TYPE_GIFT = 4;

    public int type;
    public GRoomUserInfo fromUser;
    public GRoomUserInfo toUser;

    public CharSequence content;

    public ArrayList<GRoomVoteInfo> voteInfo;

    public SpyMsg(GRoomUserInfo fromUser, GRoomUserInfo toUser, CharSequence content, int type) {
        super();
        this.fromUser = fromUser;
        this.toUser = toUser;
        this.content = content;
        this.type = type;
    }

    /**
     * fromUser and toUser stay null here; only the content is set.
     */
    public SpyMsg(CharSequence content) {//音准评分消息
        super();
        this.content = content;
        this.type = TYPE_JUDGE;
    }

    public SpyMsg(ArrayList<GRoomVoteInfo> voteInfo, CharSequence content) {//歌唱后评分结果
        super();
        this.voteInfo = voteInfo;
        this.content = content;
        this.type = TYPE_RESULT;
    }

}
