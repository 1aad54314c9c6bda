package com.quavovo.hsing.room;

import JNI.pack.GRoomJNI;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.cwj.hsing.R;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.dialog.SpyAudienceDialog;
import com.quavovo.hsing.dialog.SpyOutDialog;
import com.quavovo.hsing.dialog.SpySpeakDialog;
import com.quavovo.hsing.dialog.SpyVoteDialog;
import com.quavovo.hsing.dialog.SpyVoteResultDialog;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.GRoomUserInfo;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.IngotExchangeDialog;
import com.quavovo.hsing.views.InterceptRelativeLayout;
import com.quavovo.hsing.views.ToastUtils;
import com.quavovo.hsing.views.card.SpyCardDialog;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Dialogs and leave decisions of the game room ("who is the spy"), shared by the room screen
 * (BaseSpyRoomFragment, through UiCallback) and by KRoomHandler when a K room is opened while a
 * game room is held. All dialogs open on the activity on top.
 */
public class RoomController {

    /**
     * What the room screen does for the controller: leave the room, or join it again after a
     * lost connection.
     */
    public interface UiCallback {
        void onLeaveRequested();

        void onReconnect();

        void onActionUi(int action);
    }

    private static RoomController instance;

    private UiCallback uiCallback;
    private ConfirmDialog confirmDialog;
    private SpyCardDialog cardDialog;
    private IngotExchangeDialog exchangeDialog;
    // The round's dialogs. The word card is the dialog package's SpyCardDialog, not the user card.
    private com.quavovo.hsing.dialog.SpyCardDialog wordDialog;
    private SpySpeakDialog speakDialog;
    private SpyVoteDialog voteDialog;
    private SpyOutDialog outDialog;
    private SpyVoteResultDialog voteResultDialog;
    private SpyAudienceDialog audienceDialog;

    private RoomController() {
    }

    public static synchronized RoomController getInstance() {
        if (instance == null) {
            instance = new RoomController();
        }
        return instance;
    }

    public void setUiCallback(UiCallback callback) {
        uiCallback = callback;
    }

    /**
     * Drops the room screen and closes every dialog the controller opened.
     */
    public void release() {
        dismissDialogs();
        uiCallback = null;
    }

    private void dismissDialogs() {
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
        if (cardDialog != null) {
            cardDialog.dismiss();
            cardDialog = null;
        }
        if (exchangeDialog != null) {
            exchangeDialog.dismiss();
            exchangeDialog = null;
        }
        dismissRoundDialogs();
    }

    private void dismissRoundDialogs() {
        if (wordDialog != null) {
            wordDialog.dismiss();
            wordDialog = null;
        }
        if (speakDialog != null) {
            speakDialog.dismiss();
            speakDialog = null;
        }
        if (voteDialog != null) {
            voteDialog.dismiss();
            voteDialog = null;
        }
        if (outDialog != null) {
            outDialog.dismiss();
            outDialog = null;
        }
        if (voteResultDialog != null) {
            voteResultDialog.dismiss();
            voteResultDialog = null;
        }
        if (audienceDialog != null) {
            audienceDialog.dismiss();
            audienceDialog = null;
        }
    }

    private Activity getShowingActivity() {
        Activity top = ActivityNavigator.getTopActivity();
        if (top == null || top.isFinishing()) {
            return null;
        }
        return top;
    }

    private void requestLeave() {
        dismissDialogs();
        if (uiCallback != null) {
            uiCallback.onLeaveRequested();
        }
    }

    /**
     * One dialog at a time: a new one replaces the one showing. A null negative text gives a
     * single button.
     */
    private void showConfirm(String message, String positive, ItemSelectListener positiveListener,
                             String negative, ItemSelectListener negativeListener, boolean cancelable) {
        Activity top = ActivityNavigator.getTopActivity();
        if (top == null || top.isFinishing()) {
            return;
        }
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
        confirmDialog = new ConfirmDialog(top);
        confirmDialog.setMessageGravity(Gravity.CENTER);
        confirmDialog.setMessage(message);
        confirmDialog.setCancelable(cancelable);
        confirmDialog.setCanceledOnTouchOutside(cancelable);
        if (negative != null) {
            confirmDialog.setNegativeButton(negative, negativeListener);
        } else {
            confirmDialog.setSingleButton();
        }
        confirmDialog.setPositiveButton(positive, positiveListener);
        confirmDialog.show();
    }

    private final ItemSelectListener cancelListener = new ItemSelectListener() {
        @Override
        public void onItemSelected(DialogHandle handle, int position) {
            handle.cancel();
        }
    };

    private final ItemSelectListener leaveListener = new ItemSelectListener() {
        @Override
        public void onItemSelected(DialogHandle handle, int position) {
            handle.cancel();
            requestLeave();
        }
    };

    /**
     * Opening K room roomId while in a game room: a player still in a started game is asked first,
     * because leaving loses the round. The game room is left, then the K room is opened (6601).
     */
    public void joinRoom(boolean gamePending, boolean isOffMic, final int roomId) {
        ItemSelectListener go = new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle handle, int position) {
                if (handle != null) {
                    handle.cancel();
                }
                requestLeave();
                if (roomId > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("extra_kroom_id", roomId);
                    EventBus.EventMessage message = new EventBus.EventMessage(6601);
                    message.payloadI = bundle;
                    EventBus.getInstance().post(message);
                }
            }
        };
        if (gamePending && !isOffMic) {
            showConfirm(ResourceManager.getInstance().getString(R.string.confirm_exit_game),
                    ResourceManager.getInstance().getString(R.string.confirm), go,
                    ResourceManager.getInstance().getString(R.string.cancel), cancelListener, true);
        } else {
            go.onItemSelected(null, 0);
        }
    }

    /**
     * Back in the room: a player still in a started game confirms first; otherwise the room is
     * left at once.
     */
    public void onBackPressed(boolean started, boolean isOut, int reason) {
        if (started && !isOut) {
            showConfirm(ResourceManager.getInstance().getString(R.string.confirm_exit_game),
                    ResourceManager.getInstance().getString(R.string.confirm), leaveListener,
                    ResourceManager.getInstance().getString(R.string.cancel), cancelListener, true);
        } else {
            requestLeave();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Nothing the controller opens waits for a result.
    }

    /**
     * A new round hides what belonged to the previous one: the user card and pending dialogs.
     */
    public void onGameStarted() {
        dismissDialogs();
    }

    public void onReplyStart() {
        if (cardDialog != null) {
            cardDialog.dismiss();
        }
    }

    public void showDisconnectDialog(String message, String exitText) {
        showConfirm(message, ResourceManager.getInstance().getString(R.string.retry), new ItemSelectListener() {
                    @Override
                    public void onItemSelected(DialogHandle handle, int position) {
                        handle.cancel();
                        if (uiCallback != null) {
                            uiCallback.onReconnect();
                        }
                    }
                },
                exitText, leaveListener, false);
    }

    public void showErrorDialog(String message, ItemSelectListener listener) {
        showConfirm(message, ResourceManager.getInstance().getString(R.string.ok),
                listener != null ? listener : cancelListener, null, null, true);
    }

    /**
     * Not enough gold to play: gold is bought with ingots in the exchange dialog.
     */
    public void showGoldNotEnough() {
        Activity top = ActivityNavigator.getTopActivity();
        if (top == null || top.isFinishing()) {
            return;
        }
        if (exchangeDialog == null) {
            exchangeDialog = new IngotExchangeDialog(top);
        }
        exchangeDialog.show();
    }

    public void showKickedDialog(String note) {
        showConfirm(note, ResourceManager.getInstance().getString(R.string.ok), leaveListener, null, null, false);
    }

    public void showReadyFailed() {
        Activity top = ActivityNavigator.getTopActivity();
        if (top != null) {
            ToastUtils.showText(top, ResourceManager.getInstance().getString(R.string.ready_failed));
        }
    }

    /**
     * The microphone cannot be used, so the game cannot be played: the room is left.
     */
    public void showRecordError(String message) {
        showConfirm(message, ResourceManager.getInstance().getString(R.string.ok), leaveListener, null, null, false);
    }

    public void showUserCard(GRoomUserInfo user, InterceptRelativeLayout roomLayout) {
        Activity top = ActivityNavigator.getTopActivity();
        if (user == null || top == null || top.isFinishing()) {
            return;
        }
        if (cardDialog != null) {
            cardDialog.dismiss();
        }
        cardDialog = new SpyCardDialog(top);
        cardDialog.bindUser(user);
        cardDialog.show();
    }

    /**
     * The gold label opens the ingot exchange dialog, the same panel as showGoldNotEnough.
     */
    public void showMoneyPanel() {
        showGoldNotEnough();
    }

    /**
     * There is no rule page for the game room, so the game's own description is shown.
     */
    public void showRule() {
        showConfirm(ResourceManager.getInstance().getString(R.string.spy_info),
                ResourceManager.getInstance().getString(R.string.ok), cancelListener, null, null, true);
    }

    public void changeRoom() {
        EventBus.getInstance().post(new EventBus.EventMessage(7002));
    }

    /**
     * The owner opens the room (type 1) to matched players by making it a type 0 room. The server
     * answers with 725, which the room screen shows (message 24).
     */
    public void openMatch() {
        GRoomJNI.changeRoomType(0);
    }

    public void showAudienceList(View anchor, ArrayList<GRoomUserInfo> audiences) {
        Activity top = getShowingActivity();
        if (top == null) {
            return;
        }
        if (audienceDialog != null) {
            audienceDialog.dismiss();
        }
        audienceDialog = new SpyAudienceDialog(top);
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        audienceDialog.show(audiences, anchor, Gravity.NO_GRAVITY, location[0], location[1] + anchor.getHeight());
    }

    public void showWord(String word) {
        Activity top = getShowingActivity();
        if (top == null) {
            return;
        }
        if (wordDialog != null) {
            wordDialog.dismiss();
        }
        wordDialog = new com.quavovo.hsing.dialog.SpyCardDialog(top);
        wordDialog.showWord(word);
    }

    /**
     * The room was closed (717): what the controller shows of the round is closed.
     */
    public void refreshGameState() {
        dismissRoundDialogs();
    }

    public void onSelfSpeakTurn() {
        Activity top = getShowingActivity();
        if (top == null) {
            return;
        }
        if (speakDialog != null) {
            speakDialog.dismiss();
        }
        speakDialog = new SpySpeakDialog(top);
        speakDialog.show();
    }

    public void onVoteStart() {
        Activity top = getShowingActivity();
        if (top == null) {
            return;
        }
        if (voteDialog != null) {
            voteDialog.dismiss();
        }
        voteDialog = new SpyVoteDialog(top);
        voteDialog.show();
    }

    public void showOutPlayer(GRoomUserInfo user) {
        Activity top = getShowingActivity();
        if (user == null || top == null) {
            return;
        }
        if (outDialog != null) {
            outDialog.dismiss();
        }
        outDialog = new SpyOutDialog(top);
        outDialog.showUser(user);
    }

    /**
     * A vote without a kill: everyone speaks again (ENV_AGAIN) or the tied players do (ENV_PK).
     */
    public void showVoteResult(int result, ArrayList<Integer> players) {
        Activity top = getShowingActivity();
        if (top == null) {
            return;
        }
        if (voteResultDialog != null) {
            voteResultDialog.dismiss();
        }
        voteResultDialog = new SpyVoteResultDialog(top);
        voteResultDialog.showResult(result, players);
    }

    /**
     * The settlement: the winning side (1 is the civilians) with the spy word and the civilian
     * word, in the judge's words.
     */
    public void showGameResult(int camp, String civilianWord, String spyWord, ArrayList<Integer> civilians,
                               ArrayList<Integer> spies, int gameId, int winGold, int loseGold) {
        String result = String.format(Locale.US, ResourceManager.getInstance().getString(
                camp == 1 ? R.string.judge_civilians_win : R.string.judge_spy_win), spyWord, civilianWord);
        showConfirm(result, ResourceManager.getInstance().getString(R.string.ok), cancelListener, null, null, true);
    }
}
