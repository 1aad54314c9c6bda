/*
 * Turns room push messages, which are JSON objects keyed by an integer method field, into typed
 * callbacks on every registered RoomEventListener. dispatchJson picks a case by method and reads
 * that case's fields. It converts nested user, gift and id-list values with a Gson instance built
 * once in the private constructor, then hands the results to a notify method that loops over the
 * listener queue in registration order. Delivery runs synchronously on the caller's thread. The
 * dispatcher is a lazily created singleton, and the concurrent queue lets listeners be added or
 * removed during a dispatch without breaking the loop.
 */
package com.quavovo.hsing.event;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.quavovo.hsing.model.GRoomUserInfo;
import com.quavovo.hsing.model.GRoomVoteInfo;
import com.quavovo.hsing.model.GiftBean;
import com.quavovo.hsing.utils.json.NumberTypeAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomEventDispatcher {
	/**
	 * Ordered set of listeners; addListener keeps each one at most once by removing any equal
	 * entry before appending.
	 */
	private ConcurrentLinkedQueue<RoomEventListener> listeners = new ConcurrentLinkedQueue<RoomEventListener>();
	static volatile RoomEventDispatcher instance;

    private Gson gson;

	public static RoomEventDispatcher getInstance() {
		if(instance == null){
			synchronized (RoomEventDispatcher.class) {
				if(instance == null){
					instance = new RoomEventDispatcher();
				}
			}
		}
		return instance;
	}

	/**
	 * 按"method"分发房间消息
	 * @param json
	 */
	public void dispatchJson(JSONObject json){
		try {
			// A message without an integer method throws JSONException, which the catch below
			// logs, so no listener hears of it. The same holds for every get call in a case, while
			// opt calls fall back to 0, an empty string or null.
			int method = json.getInt("method");
			switch (method) {
			// 房间关闭
			case 717:
				notifyClose();
				break;
			//IM消息	
			case 715:
				notifyMessage(json.getString("word"));
				break;
			//请求错误
			case 601:
				notifyError(json.getInt("rescode"), json.getString("reason"));
				break;
			//房间状态
			case 600:
				// propers is optional and reaches listeners as null when absent; roomId and dKey
				// are required and become onStatusWithProps's first two arguments.
				JSONObject jproper = json.optJSONObject("propers");
				notifyStatusWithProps(json.getInt("roomId"), json.getString("dKey"), jproper);
				break;
			//用户加入房间	
			case 711:
				GRoomUserInfo account;
				// The user value is read as a string and parsed by Gson into GRoomUserInfo.
				account = gson.fromJson(json.getString("user"), GRoomUserInfo.class);
				notifyUserJoin(account);
				break;
			//用户离开房间	
			case 712:
				account = gson.fromJson(json.getString("user"), GRoomUserInfo.class);
				notifyUserLeave(account);
				break;
			//游戏结果
			case 629:
				notifyResult(json.getInt("opcode"), json.optString("reason"));
				break;
			//游戏开始
			case 621:
				// Method 621 reaches listeners as onReset, while 723 below reaches them as
				// onRoomReset.
				notifyStart();
				break;
			//游戏时限
			case 639:
				notifyRoundStart(json.getInt("opcode"));
				break;
			//推送状态切换	
			case 721:
				// An absent uid is passed on as 0.
				notifyPhase(json.optInt("uid"));
				break;
			//超时
			case 714:
				notifyTimeout(json.getInt("uid"));
				break;
			//功能推送(投票|淘汰|踢人|审判)	
			case 718:				
				// Only result is required here; the uid and vote lists arrive as strings and are
				// parsed in notifyVote.
				notifyVote(json.getInt("result"),json.optString("uids"),json.optString("voteInfo"),json.optJSONObject("propers"));
				break;
			//生成审判名单
			case 719:
				notifyJudgeList(json.optString("judgeUids"));
				break;
			//游戏结算
			case 720:
				notifySettlement(json.getInt("win_side"),json.optString("civilian"),json.optString("spy"),json.optString("civilian_word"),json.optString("spy_word"),json.optJSONObject("propers"));
				break;
			//重置
			case 723:
				notifyReset();
				break;
			//淘汰推送
			case 722:
				notifyRemove(json.optInt("uid"));
				break;
			//踢人推送
			case 716:
				notifyKick(json.getInt("uid"));
				break;
			//游戏状态推送
			case 725:
				notifyStatus(json.optInt("rescode"), json.optString("reason"));
				break;
			//游戏结束推送
			case 724:
				notifyEnd();
				break;
			//点赞推送	
			case 624:
				// The integer user field is passed on as the uid argument of onCounter.
				notifyCounter(json.getInt("op"), json.getInt("user"));
				break;
			//赠送礼物推送	
			case 726:
				// gift, from and to are required; num defaults to 0 and propers to null, which
				// notifyGift turns into a zero balance.
				notifyGift(
					gson.fromJson(json.getString("gift"), GiftBean.class), 
					gson.fromJson(json.getString("from"), GRoomUserInfo.class), 
					gson.fromJson(json.getString("to"), GRoomUserInfo.class), 
					json.optInt("num"), 
					json.optJSONObject("propers"));
				break;
			//失败通知
			case 727:
				notifyFailure(json.getInt("rescode"), json.optString("reason"));
				break;
			//聊天记录推送	
			case 605:
				// Every field of a chat record is required, including an integer timestamp.
				notifyChat(json.getString("msg"), gson.fromJson(json.getString("from"), GRoomUserInfo.class), gson.fromJson(json.getString("to"), GRoomUserInfo.class), json.getInt("timestamp"));
				break;	
			case 713:
				// rescode is passed to onPropsError as its method argument.
				notifyPropsError(json.getInt("rescode"), json.optString("reason"), json.optJSONObject("propers"));
				break;
			//错误处理
			case 645:
				// The required dKey is passed as onError's second argument.
				notifyErrorMessage(json.getInt("rescode"), json.getString("dKey"));
				break;
			default:
				break;
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * A null listener is ignored; adding a listener already present moves it to the end of the
	 * notification order.
	 */
	public void addListener(RoomEventListener onlineListener){
		if(onlineListener == null){
			return;
		}
		//去重
		listeners.remove(onlineListener);
		listeners.add(onlineListener);
	}

	public void removeListener(RoomEventListener onlineListener){
		listeners.remove(onlineListener);
	}
	/**
	 * 关闭
	 */
	private void notifyClose(){
		for(RoomEventListener listener : listeners){
			if(listener != null){
				listener.onClose();
			}
		}
	}
		
	/**
	 * 错误处理
	 * @param code 错误码
	 * @param errMsg dKey
	 */
	private void notifyErrorMessage(int code, String errMsg){
		for(RoomEventListener listener : listeners){
			if(listener != null){
				listener.onError(code, errMsg);
			}
		}
	}
		
	/**
	 * Receives the uid field of method 721 as its status value.
	 */
	private void notifyPhase(int status){
		for(RoomEventListener listener : listeners){
			if(listener != null){
				listener.onPhase(status);
			}
		}
	}
	
	/**
	 * 用户加入房间
	 * @param user
	 */
	private void notifyUserJoin(GRoomUserInfo user){
		for(RoomEventListener listener : listeners){
			if(listener != null){
				listener.onUserJoin(user);
			}
		}
	}

	/**
	 * 用户离开房间
	 * @param user
	 */
	private void notifyUserLeave(GRoomUserInfo user){
		for(RoomEventListener listener : listeners){
			if(listener != null){
				listener.onUserLeave(user);
			}
		}
	}
		private void notifyPropsError(int method, String reason, JSONObject jobject){
			for(RoomEventListener listener : listeners){
				if(listener != null){
					listener.onPropsError(method, reason, jobject);
				}
			}
		}
	/**
	 * 游戏开始
	 */
	private void notifyStart(){
		for(RoomEventListener listener : listeners){
			if(listener != null){
				listener.onReset();
			}
		}
	}
	
	/**
	 * 功能推送(投票|淘汰|踢人|审判)
	 * @param code
	 * @param uids
	 * @param voteInfoList
	 * @param propers
	 */
	private void notifyVote(int code, String uids, String voteInfoList, JSONObject propers){
		List<Integer> uidlist = new ArrayList<Integer>();
        // optString gives an empty string rather than null for a missing field, and Gson returns
        // null for empty input, so a listener can receive null lists. For example, uids "[3,7]"
        // becomes [3, 7].
        if(null != uids) {
        	uidlist = gson.fromJson(uids, new TypeToken<List<Integer>>(){
			}.getType());
        }
		List<GRoomVoteInfo> GRoomVoteInfolist = new ArrayList<GRoomVoteInfo>();
        if(null != voteInfoList) {
			GRoomVoteInfolist = gson.fromJson(voteInfoList, new TypeToken<List<GRoomVoteInfo>>(){}.getType());
		}

		for(RoomEventListener listener : listeners){
			if(listener != null){
				listener.onVote(code, uidlist,GRoomVoteInfolist, propers);
			}
		}
	}
	
	
	/**
	 * 游戏结算
	 * @param winSide
	 * @param civilUids
	 * @param spyUids
	 * @param civilianWord
	 * @param spyWord
	 * @param propers
	 */
	private void notifySettlement(int winSide, String civilUids, String spyUids, String civilianWord, String spyWord, JSONObject propers){
			// Parses both id arrays the same way notifyVote does, so an empty string yields a null
			// list.
			List<Integer> civilians = new ArrayList<Integer>();
	        if(null != civilUids){
				civilians = gson.fromJson(civilUids, new TypeToken<List<Integer>>(){}.getType());
			}
			List<Integer> spys =  new ArrayList<Integer>();
			if(civilUids != null){
				spys =  gson.fromJson(spyUids, new TypeToken<List<Integer>>(){}.getType());
			}
			for(RoomEventListener listener : listeners){
				if(listener != null){
					listener.onSettlement(winSide, civilians, spys, civilianWord, spyWord, propers);
				}
			}
		}	

	private void notifyJudgeList(String judgeList) {
		List<Integer> judgeL = new ArrayList<Integer>();
		if(null != judgeList) {
			judgeL = gson.fromJson(judgeList, new TypeToken<List<Integer>>(){
			}.getType());
		}

		for(RoomEventListener listener : listeners){
			if(listener != null){
				listener.onJudgeList(judgeL);
			}
		}
	}

	private void notifyKick(int uid) {
		for(RoomEventListener listener : listeners){
			if(listener != null){
				listener.onKick(uid);
			}
		}
	}
	
	/**
	 * 状态
	 * @param method
	 * @param reason
	 */
	private void notifyStatus(int method, String reason){
		for(RoomEventListener listener : listeners){
			if(listener != null){
				listener.onStatus(method, reason);
			}
		}
	}
	
	/**
	 * 错误
	 * @param method
	 * @param reason
	 */
	private void notifyError(int method, String reason){
		for(RoomEventListener listener : listeners){
			if(listener != null){
				listener.onFailure(method, reason);
			}
		}
	}
		
	private void notifyStatusWithProps(int opcode, String reason, JSONObject propers){
		for(RoomEventListener listener : listeners){
			if(listener != null){
				listener.onStatusWithProps(opcode, reason, propers);
			}
		}
	}
		
	/**
	 * 聊天记录
	 * @param msg
	 * @param from
	 * @param to
	 * @param timestamp
	 */
	private void notifyChat(String msg, GRoomUserInfo from, GRoomUserInfo to, int timestamp){
		for(RoomEventListener listener : listeners){
			if(listener != null){
				listener.onChat(msg, from, to, timestamp);
			}
		}
	}

	/**
	 * 赠送礼物
	 * @param gift
	 * @param from
	 * @param to
	 * @param num
	 * @param propers
	 */
	private void notifyGift(GiftBean gift, GRoomUserInfo from, GRoomUserInfo to, int num, JSONObject propers){
		// 没有propers时余额按0处理
		int balance = propers != null ? propers.optInt("walletBalance") : 0;
		// optInt also gives 0 when propers exists but lacks walletBalance; for example,
		// {"walletBalance":120} yields 120.
		for(RoomEventListener listener : listeners){
			if(listener != null){
				listener.onGift(gift, from, to, num, balance);
			}
		}
	}

		/**
	 * 结束
	 */
	private void notifyEnd(){
		for(RoomEventListener listener : listeners){
			if(listener != null){
				listener.onEnd();
			}
		}
	}

	/**
	 * 
	 * @param msg
	 */
	private void notifyMessage(String msg) {
		for(RoomEventListener listener : listeners){
			if(listener != null){
				listener.onMessage(msg);
			}
		}
	}

	private void notifyRoundStart(int opcode) {
		for(RoomEventListener listener : listeners){
			if(listener != null){
				listener.onRoundStart(opcode);
			}
		}
	}
		
	/**
	 * 失败通知
	 * @param method
	 * @param reason
	 */
	private void notifyFailure(int method, String reason){
		// Method 727 reaches listeners as onNotice, while 601 reaches them as onFailure.
		for(RoomEventListener listener : listeners){
			if(listener != null){
				listener.onNotice(method, reason);
			}
		}
	}

	/**
	 * Fed by method 629, where opcode is required and reason is optional.
	 */
	private void notifyResult(int code, String reason) {
		for(RoomEventListener listener : listeners){
			if(listener != null){
				listener.onResult(code, reason);
			}
		}
	}
	
	/**
	 * 超时
	 * @param uid
	 */
	private void notifyTimeout(int uid){
		for(RoomEventListener listener : listeners){
			if(listener != null){
				listener.onTimeout(uid);
			}
		}
	}
	
	/**
	 * 重置
	 */
	private void notifyReset(){
		for(RoomEventListener listener : listeners){
			if(listener != null){
				listener.onRoomReset();
			}
		}
	}
	
	/**
	 * 淘汰推送
	 * @param uid
	 */
	private void notifyRemove(int uid){
		for(RoomEventListener listener : listeners){
			if(listener != null){
				listener.onRemove(uid);
			}
		}
	}
	
	/**
	 * 点赞推送
	 * @param op
	 * @param uid
	 */
	private void notifyCounter(int op, int uid){
		for(RoomEventListener listener : listeners){
			if(listener != null){
				listener.onCounter(op, uid);
			}
		}
	}
	
	/**
	 * Private, so getInstance is the only way to obtain the dispatcher; NumberTypeAdapter is
	 * registered for int, so every Gson conversion here uses it for int-typed values.
	 */
	private RoomEventDispatcher() {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(int.class, new NumberTypeAdapter());
		gson = builder.create();
	}
}
