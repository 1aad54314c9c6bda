/*
 * Turns mic and room JSON events into calls on every registered KMicListener. dispatchEvent reads
 * "method" and picks a notify method, which loops over the listener queue. List events parse
 * KMicItem lists, and user info strings are parsed with Gson into KRoomUserInfo. Report events
 * also save voice data through KRoomManager after the listeners run. The queue is concurrent, so
 * listeners can be added or removed during a dispatch.
 */
package com.quavovo.hsing.event;

import android.text.TextUtils;

import com.quavovo.hsing.model.KMicItem;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.utils.KRoomManager;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class KMicEventDispatcher {
	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully built instance.
	 */
	static volatile KMicEventDispatcher instance;

	private KMicEventDispatcher() {
	}

	public static KMicEventDispatcher getInstance() {
		if (instance == null) {
			synchronized (KMicEventDispatcher.class) {
				if (instance == null) {
					instance = new KMicEventDispatcher();
				}
			}
		}
		return instance;
	}

	/**
	 * One Gson instance is shared by every event that carries user info strings.
	 */
	private Gson parser = new Gson();

	public void removeListener(KMicListener listener) {
		listeners.remove(listener);
	}

	void notifyMicEnd(int micId) {
		for (KMicListener listener : listeners) {
			if (listener != null) {
				listener.onMicEnd(micId);
			}
		}
	}

	void notifyMicQuit(int userId) {
		for (KMicListener listener : listeners) {
			if (listener != null) {
				listener.onMicQuit(userId);
			}
		}
	}

	/**
	 * Fields read with getX are required: if one is missing, a JSONException drops the whole event
	 * before any listener runs. Fields read with optX default to 0 or "". An unknown method is
	 * skipped.
	 */
	public void dispatchEvent(JSONObject msg) {
		try {
			int event = msg.getInt("method");
			switch (event) {
			case 711:
				ArrayList<KMicItem> micList = KMicItem.praseListFromJson(msg.optString("pklist"));
				notifyMicListUpdate(msg.optInt("st"), micList);
				break;
			case 712:
				// Both lists come from optional keys, so a missing key gives the parser an empty
				// string.
				ArrayList<KMicItem> pkList = KMicItem.praseListFromJson(msg.optString("pklist"));
				ArrayList<KMicItem> nextPkList = KMicItem.praseListFromJson(msg.optString("next_pklist"));
				notifyPkListUpdate(msg.optInt("st"), pkList, nextPkList);
				break;
			case 701:
				notifyMicItemUpdate(KMicItem.praseFromJson(msg.getString("kMicItem")), msg.getInt("order"));
				break;
			case 703:
				notifyCharmUpdate(msg.getLong("charm"), msg.getLong("total_charm"), msg.getInt("charm_rank"));
				break;
			case 704:
				// "propers" is optional; when it is absent, start, charm, total charm and rank all
				// stay 0.
				JSONObject propers = msg.optJSONObject("propers");
				int start = 0, charm = 0, charmRank = 0;
				long totalCharm = 0;
				if (propers != null) {
					start = propers.optInt("start");
					charm = propers.optInt("charm");
					totalCharm = propers.optLong("total_charm");
					charmRank = propers.optInt("charm_rank");
				}
				// The message's "time" value fills the listener's score argument and "start" fills
				// the next one.
				notifyMicScoreUpdate(msg.getInt("itemId"), msg.getInt("time"), start, charm, totalCharm, charmRank);
				break;
			case 705:
				notifyMicUserUpdate(msg.getInt("itemId"), msg.getInt("order"), msg.getInt("itemUid"),
						parser.fromJson(msg.getString("fromUInfo"), KRoomUserInfo.class));
				break;
			case 709:
				JSONObject pros = msg.optJSONObject("propers");
				long timelong = 0;
				int uid = 0, video = 0;
				if (pros != null) {
					timelong = pros.optLong("timelong");
					uid = pros.optInt("watch_user");
					video = pros.optInt("video");
				}
				// "singerInfo" and "opUInfo" are required; everything else here falls back to 0 or
				// "". Watch user, time length and video come from "propers".
				notifyMicReport(msg.optInt("itemId"), msg.optString("reportData"),
						parser.fromJson(msg.getString("singerInfo"), KRoomUserInfo.class), msg.optInt("charm"),
						msg.optInt("opcode"), parser.fromJson(msg.getString("opUInfo"), KRoomUserInfo.class),
						msg.optString("sname"), timelong, uid, video);
				break;
			case 710:
				notifyMicNotice(msg.getInt("opcode"), msg.optString("reason"));
				break;
			case 707:
				notifyMicEnd(msg.getInt("micId"));
				break;
			case 603:
				notifyMicQuit(msg.getInt("uid"));
				break;
			case 706:
				notifyMicLocked(msg.getInt("micId"));
				break;
			case 708:
				notifyMicsCleared();
				break;
			case 700:
				notifyMicOpened(msg.getInt("mode"));
				break;
			default:
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Declared after its first use, but field initializers run when the object is built, so the
	 * queue exists before any method runs.
	 */
	private ConcurrentLinkedQueue<KMicListener> listeners = new ConcurrentLinkedQueue<KMicListener>();

	/**
	 * A null listener is ignored. Removing first keeps a listener registered once, and a second
	 * registration moves it to the end.
	 */
	public void addListener(KMicListener listener) {
		if (listener == null) {
			return;
		}
		listeners.remove(listener);
		listeners.add(listener);
	}

	void notifyMicLocked(int micId) {
		for (KMicListener listener : listeners) {
			if (listener != null) {
				listener.onMicLocked(micId);
			}
		}
	}

	void notifyMicOpened(int mics) {
		for (KMicListener listener : listeners) {
			if (listener != null) {
				listener.onMicOpened(mics);
			}
		}
	}

	void notifyMicItemUpdate(KMicItem micItem, int order) {
		for (KMicListener listener : listeners) {
			if (listener != null) {
				listener.onMicItemUpdate(micItem, order);
			}
		}
	}

	void notifyCharmUpdate(long charm, long charmTotals, int charmLevel) {
		for (KMicListener listener : listeners) {
			if (listener != null) {
				listener.onCharmUpdate(charm, charmTotals, charmLevel);
			}
		}
	}

	void notifyMicScoreUpdate(int micId, int score, int preferts, int charm, long total, int rank) {
		for (KMicListener listener : listeners) {
			if (listener != null) {
				listener.onMicScoreUpdate(micId, score, preferts, charm, total, rank);
			}
		}
	}

	void notifyMicUserUpdate(int micId, int operator, int onoff, KRoomUserInfo info) {
		for (KMicListener listener : listeners) {
			if (listener != null) {
				listener.onMicUserUpdate(micId, operator, onoff, info);
			}
		}
	}

	void notifyMicsCleared() {
		for (KMicListener listener : listeners) {
			if (listener != null) {
				listener.onMicsCleared();
			}
		}
	}

	/**
	 * After the listeners run, the report data is saved as KTV voice only when video is not 1 and
	 * the data is not empty. With video 0 and data "abc" it is saved; with video 1 it is not.
	 */
	void notifyMicReport(int micId, String reportData, KRoomUserInfo singer, int charm, int opcode, KRoomUserInfo operator,
			String songName, long duration, int uid, int video) {
		for (KMicListener listener : listeners) {
			if (listener != null) {
				listener.onMicReport(micId, reportData, singer, charm, opcode, operator, songName, duration, uid, video);
			}
		}

		if (video != 1) {
			if (!TextUtils.isEmpty(reportData)) {
				KRoomManager.getInstance().saveKtvVoice(reportData);
			}
		}
	}

	void notifyMicNotice(int opcode, String reason) {
		for (KMicListener listener : listeners) {
			if (listener != null) {
				listener.onMicNotice(opcode, reason);
			}
		}
	}

	void notifyMicListUpdate(int state, List<KMicItem> mics) {
		for (KMicListener listener : listeners) {
			if (listener != null) {
				listener.onMicListUpdate(state, mics);
			}
		}
	}

	void notifyPkListUpdate(int state, List<KMicItem> pkList, List<KMicItem> nextPkList) {
		for (KMicListener listener : listeners) {
			if (listener != null) {
				listener.onPkListUpdate(state, pkList, nextPkList);
			}
		}
	}
}
