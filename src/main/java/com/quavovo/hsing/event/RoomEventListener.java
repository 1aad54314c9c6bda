/*
 * Callbacks that RoomEventDispatcher invokes, one per handled room push method, each called
 * synchronously on whichever thread passed the JSON to dispatchJson. Implementations are notified
 * in the dispatcher's listener order.
 */
package com.quavovo.hsing.event;

import com.quavovo.hsing.model.GRoomUserInfo;
import com.quavovo.hsing.model.GRoomVoteInfo;
import com.quavovo.hsing.model.GiftBean;

import java.util.List;

import org.json.JSONObject;

public interface RoomEventListener {
	public void onClose();
	public void onMessage(String msg);
	public void onFailure(int method, String reason);
	public void onUserJoin(GRoomUserInfo userInfo);
	public void onUserLeave(GRoomUserInfo userInfo);
	public void onRoundStart(int round);
	public void onPhase(int status);
	/**
	 * uids and voteInfoList may be null when the push omits those fields or sends them empty.
	 */
	public void onVote(int code, List<Integer> uids, List<GRoomVoteInfo> voteInfoList, JSONObject propers);
	public void onSettlement(int winSide, List<Integer> civilians, List<Integer> spies, String civilianWord, String spyWord, JSONObject propers);
	public void onTimeout(int userID);
	public void onCounter(int op, int uid);
	public void onRemove(int uid);
	public void onStatus(int code, String reason);
	public void onChat(String msg, GRoomUserInfo from, GRoomUserInfo to, int timestamp);
	/**
	 * status receives the message's roomId, and propers may be null.
	 */
	public void onStatusWithProps(int status, String dKey, JSONObject propers);
	public void onPropsError(int method, String reason, JSONObject propers);
	public void onNotice(int method, String reason);
	public void onEnd();
	public void onKick(int uid);
	public void onJudgeList(List<Integer> judgeList);
	/**
	 * banlance is 0 when the push carries no walletBalance.
	 */
	public void onGift(GiftBean gift, GRoomUserInfo from, GRoomUserInfo to, int num, int banlance);
	public void onRoomReset();
	public void onResult(int code, String reason);
	public void onReset();
	public void onError(int code, String dKey);
}
