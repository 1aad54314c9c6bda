/*
 * Singleton that routes a request to join a game room. When KRoomHandler reports room state 1, 2
 * or 3, or still holds a room, it first asks the user on the top activity to leave. On confirm, or
 * at once when there is nothing to leave, it exits the current room and starts
 * GRoomWrapperActivity. Separately, requestUserInfo subscribes to EventBus code 7011 and asks
 * SpyApiClient for the current user's profile; onEvent converts the matching reply into userInfo
 * and unsubscribes.
 */
package com.quavovo.hsing.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.GRoomWrapperActivity;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.EventBus.EventMessage;
import com.quavovo.hsing.model.GRoomUserInfo;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;

import java.util.Locale;

public class GRoomJoinManager implements EventBus.EventSubscriber {
	private static volatile GRoomJoinManager instance = null;
	private Context context = HSingApplication.getInstance();
	/**
	 * Only set and read through its accessors; nothing in this class acts on it.
	 */
	private boolean pending = false;
	private GRoomUserInfo userInfo;

	/**
	 * The confirm dialog currently on screen, or null; a later join dismisses it before showing
	 * its own, so dialogs never stack.
	 */
	private ConfirmDialog dialog;
	private boolean confirmed = false;
	private GRoomJoinManager() {
	}
	private void enterRoom(int type,boolean iscreate,int rid){
		// The current room is exited before the game room activity is started, and confirmed
		// becomes true only on this path.
		KRoomHandler.getInstance().exitRoom(true);
		setConfirmed(true);
		Intent roomIntent = new Intent();
		roomIntent.setClass(context, GRoomWrapperActivity.class);
		roomIntent.putExtra("extra_groom_type", type);
		roomIntent.putExtra("extra_groom_iscreate", iscreate);
		roomIntent.putExtra("extra_groom_rid", rid);
		ActivityNavigator.startActivitySafely(context, roomIntent);
	}
	public static GRoomJoinManager getInstance() {
		if (instance == null) {
			synchronized (GRoomJoinManager.class) {
				if (instance == null) {
					instance = new GRoomJoinManager();
				}
			}
		}
		return instance;
	}
	public GRoomUserInfo getUserInfo() {
		return userInfo;
	}

	public void requestUserInfo() {
		// Registration comes before the request, so a reply posted right away still reaches this
		// subscriber.
		EventBus.getInstance().register(this, new int[]{7011});
		SpyApiClient.getInstance().requestUserInfo(HSingApplication.getInstance().getUid());
	}
	public void joinRoom(int type, boolean iscreate, int rid) {
		int roomType = KRoomHandler.getInstance().getRoomState();
		KRoom room = KRoomHandler.getInstance().getRoom();
		// State 1 uses the k-room wording and states 2 and 3 use the radio wording, each falling
		// back to a default name when getRoom is null; any other state asks only if a room object
		// still exists.
		if (roomType == 1) {
			String rname = (room == null)?ResourceManager.getInstance().getString(R.string.k_sing_room):room.getRname();
			String content = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.confirm_game_in_kroom), rname);
			showLeaveDialog(content, type, iscreate, rid);
		} else if ((roomType == 2)||(roomType == 3)) {
			String rname = (room == null)?ResourceManager.getInstance().getString(R.string.talk):room.getRname();
			String content = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.confirm_game_in_radio), rname);
			showLeaveDialog(content, type, iscreate, rid);
		} else {
			if (room != null) {
				if (room.isRadio()) {
					showLeaveDialog(ResourceManager.getInstance().getString(R.string.exit_audio_room), type, iscreate, rid);
				} else {
					showLeaveDialog(ResourceManager.getInstance().getString(R.string.exit_k_room), type, iscreate, rid);
				}
			} else {
				enterRoom(type, iscreate, rid);
			}
		}
	}
	public void setConfirmed(boolean confirm) {
		confirmed = confirm;
	}
	public boolean isConfirmed() {
		return confirmed;
	}
	private void showLeaveDialog(String content, int type, boolean iscreate, int rid) {
		Activity top = ActivityNavigator.getTopActivity();
		// Without a top activity no dialog can be shown, so the join is dropped and no room is
		// entered.
		if (top == null) {
			return;
		}
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		dialog = new ConfirmDialog(top);

		dialog.setMessageGravity(Gravity.CENTER);
		dialog.setMessage(content);
		// Neither the back key nor an outside touch can close it, so the user must choose one of
		// the two buttons.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.think), new ItemSelectListener() {
			@Override
			public void onItemSelected(DialogHandle dialogHandle, int which) {
				dialogHandle.cancel();
				dialog = null;
			}
		});
		dialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.confirm), new ItemSelectListener() {
			@Override
			public void onItemSelected(DialogHandle dialogHandle, int which) {
				dialogHandle.cancel();
				dialog = null;
				enterRoom(type, iscreate, rid);
			}
		});
		dialog.show();
	}


	@Override
	public void onEvent(EventMessage message) {
		switch (message.code){
		case 7011:{
			// priority carries the uid echoed from the request; replies for other uids are ignored
			// and the subscription stays in place.
			if(message.priority!=HSingApplication.getInstance().getUid()){
				return ;
			}
			EventBus.getInstance().unregister(this);
			// On failure, userInfo keeps whatever it held before.
			if (message.success) {
				userInfo = new GRoomUserInfo();
				UserInfo uinfo = (UserInfo) message.data;
				GRoomUserInfo.GameInfo ginfo = (GRoomUserInfo.GameInfo) message.extra;
				// SpyApiClient puts the focus_value field, default 1, into payloadH as an Integer.
				int isfocus = (Integer) message.payloadH;
				GRoomUserInfo.convertKroomFromUserInfo(userInfo, uinfo, ginfo, isfocus);
			}
		}
		break;
		default:
			break;
		}

	}
	public void setPending(boolean pending) {
		this.pending = pending;
	}
	public boolean isPending() {
		return pending;
	}
}
