/*
 * Bottom input bar for a radio-style room: it swaps between two button sets and runs the flow for
 * connecting a listener to the mic. A local list of waiting users, kept by setUserList, addUser
 * and removeUser, feeds the count badge and any open seat-list or user-select dialog. A tap on
 * item 8 branches on two checks: whether the current uid is the owner's, and whether KRoomHandler
 * reports read-only mode. The owner opens a list, and other users pass a RECORD_AUDIO check and
 * then startCalling. In radio mode the same button becomes push-to-talk through onTouch, which
 * unmutes on press and mutes on release through AgoraImpl.
 */
package com.quavovo.hsing.views;

import JNI.pack.KRoomJNI;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.agora.AgoraImpl;
import com.quavovo.hsing.agora.SongPlaybackListener;
import com.quavovo.hsing.dialog.CallListDialog;
import com.quavovo.hsing.dialog.LinkMicDialog;
import com.quavovo.hsing.dialog.SeatApplyDialog;
import com.quavovo.hsing.dialog.WarmUpSoundDialog;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.KRoomHandler;
import com.quavovo.hsing.utils.ScreenUtils;

import java.util.ArrayList;

public class KRoomRadioChatInputLayout extends KRoomChatInputLayout implements View.OnTouchListener {
	/**
	 * Set by startCalling outside read-only mode; its call state is what getCallingState and
	 * setCallingState read and write there.
	 */
	private LinkMicDialog micCallingDialog;
	/**
	 * Seat-list dialog used in read-only mode, opened by startCalling with mode 0 or by the
	 * owner's mic tap with mode 1.
	 */
	private SeatApplyDialog roomCallingDialog;
	/**
	 * Created on the first tap of item 9 and reused after that; resetHostTalk dismisses it and
	 * drops the reference.
	 */
	private WarmUpSoundDialog radioPopup;
	/**
	 * Owner's user-select dialog, opened only when the waiting list is non-empty outside read-only
	 * mode.
	 */
	private CallListDialog connectListDialog;
	/**
	 * Created in preInit; every list method below assumes it is non-null.
	 */
	private ArrayList<KRoomUserInfo> userList;
	ImageView minCallingView;

	/**
	 * The two calling dialogs go through bindViews so their state is reset to 0 before the
	 * reference is dropped, while the connect list is only dismissed.
	 */
	private void dismissDialogs() {
		if (micCallingDialog != null) {
			bindViews();
			micCallingDialog = null;
		}
		if (roomCallingDialog != null) {
			bindViews();
			roomCallingDialog = null;
		}
		if (connectListDialog != null) {
			connectListDialog.dismiss();
			connectListDialog = null;
		}
		if (presenter != null) {
			presenter.refreshOrderSongs();
		}
	}

	public KRoomRadioChatInputLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void preInit() {
		userList = new ArrayList<KRoomUserInfo>();
	}

	@Override
	protected void postInit() {
		// Item ids are matched in onClick: 8 mic, 2 more menu, 10 order song, 9 warm-up; ids 5 and
		// 1 fall through to super.onClick.
		bottomBar.setItems(new KroomChatBottom.ChatBottomItem(8,R.drawable.voice_lianmai),
						   new KroomChatBottom.ChatBottomItem(2,R.drawable.voice_gengduo),
						   new KroomChatBottom.ChatBottomItem(5, R.drawable.voice_fenxiang),
						   new KroomChatBottom.ChatBottomItem(1, R.drawable.anim_kroom_gift));
		// Indicator shown while an outgoing call is pending; animateScale pulses it and
		// updateMicButton hides it.
		minCallingView = findViewById(R.id.kroom_radio_min_calling_iv);
		showHostButtons();
	}

	@Override
	public void resetHostTalk() {
		super.resetHostTalk();
		if (radioPopup != null) {
			radioPopup.dismiss();
			radioPopup = null;
		}
	}

	@Override
	public void showHostButtons() {
		// Unlike showHostControls, this set also closes every open calling or connect dialog.
		bottomBar.setItems(new KroomChatBottom.ChatBottomItem(8,R.drawable.voice_lianmai),
						   new KroomChatBottom.ChatBottomItem(2,R.drawable.voice_gengduo),
						   new KroomChatBottom.ChatBottomItem(5, R.drawable.voice_fenxiang),
						   new KroomChatBottom.ChatBottomItem(1, R.drawable.anim_kroom_gift));
		dismissDialogs();
	}

	@Override
	public void showHostControls() {
		bottomBar.setItems(new KroomChatBottom.ChatBottomItem(9, R.drawable.voice_nuanchang),
						   new KroomChatBottom.ChatBottomItem(10, R.drawable.voice_diange),
						   new KroomChatBottom.ChatBottomItem(8, R.drawable.voice_lianmai),
						   new KroomChatBottom.ChatBottomItem(2, R.drawable.voice_gengduo));
	}

	/**
	 * Reads only the dialog that matches the current mode and returns 0 when none is open, e.g.
	 * read-only with only micCallingDialog set still gives 0.
	 */
	public int getCallingState() {
		if (KRoomHandler.getInstance().isReadOnly()) {
			if (roomCallingDialog != null) {
				return roomCallingDialog.getApplyStatus();
			}
		} else {
			if (micCallingDialog != null) {
				return micCallingDialog.getCallState();
			}
		}
		return 0;
	}

	@Override
	public int getGiftTabLeft() {
		return bottomBar.getGiftTabLeft();
	}

	@Override
	public int getGiftTabLeftAndPaddingLeft() {
		return bottomBar.getGiftTabLeftAndPaddingLeft();
	}

	@Override
	public void showGuide() {
		if (presenter.getCurrentActivity() == null || presenter.getCurrentActivity().isFinishing()) {
			return;
		}
	}

	/**
	 * From API 23 microphone access is a runtime permission; when it is missing this requests it
	 * with code 10 and returns false, so onTouch declines the gesture instead of opening the mic.
	 */
	protected boolean init() {
		if (Build.VERSION.SDK_INT >= 23) {
			boolean hasPermission;
			Activity current = ActivityNavigator.getTopActivity();
			int hasAudio = ContextCompat.checkSelfPermission(current, Manifest.permission.RECORD_AUDIO);
			hasPermission = (hasAudio == PackageManager.PERMISSION_GRANTED);
			if (!hasPermission) {
				current.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 10);
				return false;
			}
		}
		return true;
	}

	/**
	 * Dismisses each open calling dialog and resets its state to 0, but keeps the references.
	 */
	public void bindViews() {
		if (micCallingDialog != null) {
			micCallingDialog.dismiss();
			micCallingDialog.setCallState(0);
		}

		if (roomCallingDialog != null) {
			roomCallingDialog.dismiss();
			roomCallingDialog.setApplyStatus(0);
		}
	}

	public void startCalling() {
		// Read-only users get the seat list in mode 0 with no dismiss listener; others may call
		// only when the room's mic_control equals 1, or else they see a toast.
		if (KRoomHandler.getInstance().isReadOnly()) {
			roomCallingDialog = presenter.showSeatListDialog(0, userList, null);
		} else {
			int micControl = KRoomJNI.fetchKRoomInfo().getPropers().getMic_control();
			if (micControl == 1) {
				micCallingDialog = presenter.showInviteDialog(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// State 1 on close means the call is still pending, so the mic button
						// shows the calling icon and the indicator starts pulsing at 0.9; any
						// other state restores the normal button.
						if (micCallingDialog != null && micCallingDialog.getCallState() == 1) {
							minCallingView.setVisibility(VISIBLE);
							((ImageView) bottomBar.findItemView(8)).setBackgroundResource(R.drawable.voice_calling);
							animateScale(0.90F);
						} else {
							updateMicButton();
						}
					}
				});
				micCallingDialog.bindUser(KRoomHandler.getInstance().getOwnerInfo());
			} else {
				ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.link_not_open);
			}
		}
	}

	public void onMicClick() {
		handleMicClick();
	}

	private void handleMicClick() {
		KRoomUserInfo ownerInfo = KRoomHandler.getInstance().getOwnerInfo();
		// Owner branch: read-only shows the seat list, an empty waiting list only updates the
		// presenter's waiting state from mic_control, and a non-empty list opens the user picker.
		if (ownerInfo != null && ownerInfo.getUid() == KRoomJNI.getMyUid()) {
			if (KRoomHandler.getInstance().isReadOnly()) {
				roomCallingDialog = presenter.showSeatListDialog(1, userList, new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						updateConnectText();
					}
				});
			} else {
				if (userList.isEmpty()) {
					int micControl = KRoomJNI.fetchKRoomInfo().getPropers().getMic_control();
					presenter.setWaitingState(micControl == 1);
				} else {
					connectListDialog = presenter.showUserSelect(userList, new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							updateConnectText();
						}
					});
				}
			}
		} else if (KRoomHandler.getInstance().getOwnerInfo() != null) {
			// Without the permission this only requests it with code 13 and returns, so the call
			// is not started on this tap.
			if (ContextCompat.checkSelfPermission(presenter.getCurrentActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(presenter.getCurrentActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, 13);
				return;
			}
			startCalling();
		} else {
			// No owner info means no one hosts the radio yet.
			ToastUtils.showTextRes(HSingApplication.getInstance(),R.string.radio_not_open);
		}
	}

	public void updateConnectText() {
		// An empty list clears the badge for everyone; a non-empty count is shown only to the
		// owner, and other users keep their current text.
		if (userList == null || userList.isEmpty()) {
			bottomBar.setConnectTvText(0);
		} else {
			if (KRoomHandler.getInstance().getOwnerInfo().getUid() == KRoomJNI.getMyUid()) {
				bottomBar.setConnectTvText(userList.size());
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case 8:
				handleMicClick();
				break;
			case 2:
				KRoomUserInfo ownerInfo = KRoomHandler.getInstance().getOwnerInfo();
				boolean isLocal = ownerInfo != null && ownerInfo.getUid() == KRoomJNI.getMyUid();
				// Vertical offset is 56 dp plus the navigation bar height, which places the popup
				// above the bar.
				presenter.showPopupAt(v, isLocal,
						true, muted, 0, ScreenUtils.dipToPx(56f) + ScreenUtils.getNavigationBarHeight(HSingApplication.getInstance()));
				break;
			case 10:
				presenter.showOrderSong(songListFragment, agoraCallback);
				break;
			case 9:
				if (radioPopup == null) {
					radioPopup = new WarmUpSoundDialog(presenter.getCurrentActivity());
				}
				radioPopup.showAtLocation(v, Gravity.BOTTOM, 0, ScreenUtils.dipToPx(56f) + ScreenUtils.getNavigationBarHeight(getContext()));
				break;
			default:
				super.onClick(v);
				break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Push-to-talk works only in read-only mode and only for a user whose uid is in the member
		// map; all other touches return false and go to normal handling.
		if (KRoomHandler.getInstance().isReadOnly()) {
			if (KRoomHandler.getInstance().getMemberMap().containsKey(KRoomJNI.getMyUid())) {
				int evt = event.getAction();
				if (evt == MotionEvent.ACTION_DOWN) {
					if (!init()) {
						return false;
					}
					AgoraImpl.getInstance().setMicMuted(false);
					AgoraImpl.getInstance().notifyMute(true);
					((ImageView)bottomBar.findItemView(8)).setPressed(true);
					// Returning true on DOWN keeps the gesture here so UP or CANCEL arrives;
					// CANCEL is handled like UP so the mic does not stay open when the touch is
					// taken away.
					return true;
				} else if (evt == MotionEvent.ACTION_UP || evt == MotionEvent.ACTION_CANCEL) {
					stopSpeaking();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reverses the DOWN branch of onTouch: mute, report unmuted as false, and release the pressed
	 * look.
	 */
	public void stopSpeaking() {
		AgoraImpl.getInstance().setMicMuted(true);
		AgoraImpl.getInstance().notifyMute(false);
		((ImageView)bottomBar.findItemView(8)).setPressed(false);
	}

	public void updateMicButton() {
		ImageView ivMic = (ImageView) bottomBar.findItemView(8);
		if (KRoomHandler.getInstance().isReadOnly()) {
			ivMic.setEnabled(true);
			ivMic.setBackgroundResource(R.drawable.sofa);
			bottomBar.applyCenteredLayout();
		} else {
			// Hiding the indicator ends the pulse loop, because animateScale starts each step only
			// while the view is VISIBLE.
			if (minCallingView.getVisibility() == VISIBLE) {
				minCallingView.clearAnimation();
				minCallingView.setVisibility(GONE);
			}
			ivMic.setBackgroundResource(R.drawable.voice_lianmai);
		}
	}

	private SongPlaybackListener agoraCallback;

	public void setAgoraCallback(SongPlaybackListener callback) {
		this.agoraCallback = callback;
	}

	/**
	 * In read-only mode the new status is pushed into the seat dialog, which then closes; status 2
	 * switches the mic button to the speaking selector on the right layout.
	 */
	public void setCallingState(int state) {
		if (KRoomHandler.getInstance().isReadOnly()) {
			if (roomCallingDialog != null) {
				roomCallingDialog.setApplyStatus(state);
				roomCallingDialog.dismiss();
			}

			if (state == 2) {
				((ImageView) bottomBar.findItemView(8)).setBackgroundResource(R.drawable.selector_voice);
				bottomBar.applyRightLayout();
			}
		} else {
			if (micCallingDialog != null) {
				micCallingDialog.setCallState(state);
			}
		}
	}

	/**
	 * Radio mode attaches this class as the touch listener, turning item 8 into push-to-talk;
	 * leaving it removes the listener.
	 */
	public void setRadioMode(boolean radioMode) {
		ImageView ivMic = (ImageView) bottomBar.findItemView(8);
		if (radioMode) {
			ivMic.setEnabled(true);
			ivMic.setBackgroundResource(R.drawable.sofa);
			ivMic.setOnTouchListener(this);
		} else {
			ivMic.setBackgroundResource(R.drawable.voice_lianmai);
			ivMic.setOnTouchListener(null);
		}
	}

	/**
	 * Disabling also mutes right away, so a user who is holding the button mid-press stops sending
	 * audio.
	 */
	public void setSpeakEnable(boolean enable) {
		ImageView ivMic = (ImageView) bottomBar.findItemView(8);
		ivMic.setEnabled(enable);
		if (!enable) {
			AgoraImpl.getInstance().setMicMuted(true);
			AgoraImpl.getInstance().notifyMute(false);
		}
	}

	/**
	 * Copies into the owned list, so a null argument just empties it; open dialogs are then
	 * refreshed with true, while addUser passes false.
	 */
	public void setUserList(ArrayList<KRoomUserInfo> users) {
		userList.clear();
		if (users != null) {
			userList.addAll(users);
		}
		updateConnectText();
		if (KRoomHandler.getInstance().isReadOnly()) {
			if (roomCallingDialog != null) {
				roomCallingDialog.refresh(true);
			}
		} else {
			if (connectListDialog != null) {
				connectListDialog.refresh(true);
			}
		}
	}

	public void addUser(KRoomUserInfo user) {
		userList.add(user);
		updateConnectText();
		if (KRoomHandler.getInstance().isReadOnly()) {
			if (roomCallingDialog != null) {
				roomCallingDialog.refresh(false);
			}
		} else {
			if (connectListDialog != null) {
				connectListDialog.refresh(false);
			}
		}
	}

	/**
	 * Only the first user with a matching uid is removed, and the break is required because
	 * removing inside a for-each and iterating on would throw ConcurrentModificationException;
	 * with no match the badge and dialogs are still refreshed.
	 */
	public void removeUser(int uid) {
		for (KRoomUserInfo user : userList) {
			if (uid != user.getUid()) {
				continue;
			}
			userList.remove(user);
			break;
		}
		updateConnectText();

		if (KRoomHandler.getInstance().isReadOnly()) {
			if (roomCallingDialog != null) {
				roomCallingDialog.refresh();
			}
		} else {
			if (connectListDialog != null) {
				connectListDialog.refresh();
			}
		}
	}

	// Pulses the minimized calling indicator, alternating between 0.9 and 0.8 scale while it stays visible.
	private void animateScale(final float scale) {
		// Pivot is the view's own left edge and bottom (0.0, 1.0), so it shrinks toward its
		// lower-left corner: 250 ms from 1.0 down to scale, then 250 ms back, then the other
		// scale, giving 0.9, 0.8, 0.9 and so on.
		final ScaleAnimation first = new ScaleAnimation(1.0F, scale, 1.0F,  scale, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F);
		first.setDuration(250);
		first.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				ScaleAnimation second = new ScaleAnimation(scale,1.0F, scale, 1.0F,  Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F);
				second.setDuration(250);
				second.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// The caller passes 0.90F, which equals the 0.9f literal exactly, so the
						// exact float comparison alternates as intended.
						if (scale == 0.9f) {
							animateScale(0.8f);
						} else {
							animateScale(0.9f);
						}
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});

				if (minCallingView.getVisibility() == VISIBLE) {
					minCallingView.startAnimation(second);
				}
			}

			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}
		});

		if (minCallingView.getVisibility() == VISIBLE) {
			minCallingView.startAnimation(first);
		}
	}
}
