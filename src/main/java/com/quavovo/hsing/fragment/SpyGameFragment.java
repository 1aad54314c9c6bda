/*
 * Runs the room screen of a seat-based secret-word game with speaking turns, votes, PK rounds and
 * a final win or loss. It binds the room widgets, sends the player's actions to GRoomJNI and
 * roomController, and turns game, room and audio events into seat, timer and chat updates. Most
 * events arrive as handler messages in handleExtraMessage, and the fields gameStage, speakSeconds,
 * voteSeconds, selfReady, pkMode and word carry state from one message to the next. Message 9 is a
 * one-second countdown that posts itself again, and gameStage decides whether it counts a vote or
 * a speech. onStageChanged rebuilds the timers from a JSON snapshot when the game is already
 * running.
 */
package com.quavovo.hsing.fragment;

import JNI.pack.GRoomJNI;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.GRoomInfo;
import com.quavovo.hsing.model.GRoomUserInfo;
import com.quavovo.hsing.model.GRoomVoteInfo;
import com.quavovo.hsing.model.GiftBean;
import com.quavovo.hsing.model.SpyMsg;
import com.quavovo.hsing.utils.ColorSpanUtils;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.SoundManager;
import com.quavovo.hsing.views.GRoomSpyChatInputLayout;
import com.quavovo.hsing.views.GameSeatLayout;

import io.agora.rtc.IRtcEngineEventHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class SpyGameFragment extends BaseSpyRoomFragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Current phase: 0 when no vote or speech is running, 1 while voting and 2 while someone
     * speaks. Messages 5, 6, 7 and 11 set it. It decides both what the ready check box means in
     * onCheckedChanged and which branch the message-9 countdown takes.
     */
    private int gameStage;
    /**
     * Seconds left in the current speaking countdown. Message 11 loads it, using 20 when its value
     * is negative, and each message-9 tick in stage 2 lowers it by one.
     */
    private int speakSeconds;
    /**
     * Seconds left in the vote countdown. Message 6 loads it, using 15 when its value is negative,
     * and each message-9 tick in stage 1 lowers it by one.
     */
    private int voteSeconds;
    /**
     * Whether the local player is marked ready. onPlayerReady sets it for the player's own uid,
     * and onStageChanged forces it to true. The default branch of onCheckedChanged reads it to
     * choose between cancelReady and gameReady.
     */
    private boolean selfReady;
    /**
     * Users in the room who hold no seat. Messages 1, 3 and 8 keep it current, and the audience
     * button passes it to showAudienceList.
     */
    private ArrayList<GRoomUserInfo> audienceList;

    /**
     * PK标志(指示当前是否处于PK状态)
     */
    private boolean pkMode;

    /**
     * Set by initGiftViews and set to null in onDestroy. Most handlers below use it without a null
     * check.
     */
    private GameSeatLayout seatLayout;
    private TextView timeText;
    private ImageView timeIcon;
    /**
     * The local player's word. Message 5 and onStageChanged set it, message 16 shows it, and
     * message 10 clears it to null. It can be null, or empty when the snapshot has no "word" key.
     */
    private String word;
    private TextView yourWordText;
    private ImageView ruleButton;
    private CheckBox readyCheckBox;
    private TextView openMatchText;
    /**
     * Shows the coin balance. Message 10 parses this text as an int, so it must always hold a
     * plain integer, which is why it starts at "0".
     */
    private TextView moneyText;
    private ImageView changeRoomButton;
    private GRoomSpyChatInputLayout chatInput;
    private TextView audienceButton;

    /**
     * Gives the base class the current word, which is null before a game starts and again after a
     * result.
     */
    @Override
    protected String getSecretWord() {
        return word;
    }

    @Override
    protected void registerListeners() {
        // Sounds loaded here are freed by exitRoom through SoundManager.releaseSounds.
        super.registerListeners();
        // Created here, before any click can pass it to showAudienceList; handleExtraMessage
        // fills it.
        audienceList = new ArrayList<GRoomUserInfo>();
        SoundManager.loadGameSounds();
    }

    @Override
    protected void initViews() {
        // The base views come first. initLoadingLayout reads roomLayout and chatInputLayout, which
        // must already be non-null by this point.
        super.initViews();
        initGiftViews();
        initLoadingLayout();
        ((TextView) getView().findViewById(R.id.spy_info)).setText(ResourceManager.getInstance()
                .getString(R.string.spy_info));
    }

    @Override
    protected void startJoinRoom() {
        super.startJoinRoom();
    }

    @Override
    protected void refreshRoomViews() {
        // Once a game has started, a room refresh changes neither the admin mark nor the
        // open-match button.
        if (gameStarted) {
            return;
        }

        GRoomInfo roomInfo = GRoomJNI.fetchGRoomInfo();
        int owner = roomInfo.getOwner();
        seatLayout.setAdmin(owner);
        // Only the owner of a type-1 room sees the open-match button. This method shows it but
        // never hides it.
        if (owner == GRoomJNI.getMyUid() && roomInfo.getType() == 1) {
            openMatchText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onSeatUser(int pos, GRoomUserInfo user) {
        // Seat updates can arrive before initGiftViews or after onDestroy, when seatLayout is
        // null.
        if (seatLayout != null) {
            seatLayout.updateSeat(pos, user);
        }
    }

    @Override
    protected void onStageChanged(JSONObject json) {
        // A stage snapshot means a game is running, so the player counts as ready, and changing
        // room and sharing are turned off.
        selfReady = true;
        changeRoomButton.setEnabled(false);
        chatInput.setEnableShare(false);
        String curStage = json.optString("cur_stage");
        word = json.optString("word");
        // optString returns "" for a missing key, so the word label changes only when the snapshot
        // holds a word.
        if (!TextUtils.isEmpty(word)) {
            yourWordText.setText(String.format(Locale.US, getStringRes(R.string.your_word_s), word));
        }

        // Maps the stage name to a mode. An unknown or missing name stays at -1, and then only the
        // changes above are applied.
        int mode = -1;
        switch (curStage) {
            case "SPEAK":
                mode = 0;
                break;
            case "VOTE":
                mode = 1;
                break;
            case "PK_SPEAK":
                mode = 2;
                break;
            case "PK_VOTE":
                mode = 3;
                break;
        }

        // The PK stages first load the uids of the players in the PK from cur_uids. They then
        // start the same turn or vote timer as the normal stages.
        switch (mode) {
            case 0:
                applyTurnTimer(json);
                break;
            case 1:
                applyVoteTimer(json);
                break;
            case 2:
                applySpeakerUids(json);
                applyTurnTimer(json);
                break;
            case 3:
                applySpeakerUids(json);
                applyVoteTimer(json);
                break;
        }
    }

    /**
     * Clears and hides the countdown text and sets the clock icon back to its idle image. It
     * undoes showTimerText.
     */
    private void initChatInput() {
        timeText.setText("");
        timeText.setVisibility(View.INVISIBLE);
        timeIcon.setBackgroundResource(R.drawable.spy_timetwo);
    }

    private void initGiftViews() {
        // Only the seat layout is bound here. All other room widgets are bound in
        // initLoadingLayout.
        seatLayout = (GameSeatLayout) getView().findViewById(R.id.spy_game_seat_layout);
    }

    private void initLoadingLayout() {
        // The chat input from the base class must be a GRoomSpyChatInputLayout, or this cast
        // throws.
        chatInput = (GRoomSpyChatInputLayout) chatInputLayout;
        moneyText = (TextView) roomLayout.findViewById(R.id.spy_money);
        moneyText.setText("0");
        readyCheckBox = (CheckBox) roomLayout.findViewById(R.id.spy_ready);
        readyCheckBox.setText(ResourceManager.getInstance().getString(R.string.spy_ready));
        timeIcon = (ImageView) roomLayout.findViewById(R.id.time_iv);
        timeText = (TextView) roomLayout.findViewById(R.id.time_tv);
        yourWordText = (TextView) roomLayout.findViewById(R.id.spy_your_word);
        yourWordText.setText(ResourceManager.getInstance().getString(R.string.wait_start));
        changeRoomButton = (ImageView) roomLayout.findViewById(R.id.syp_change_room_bt);
        openMatchText = (TextView) roomLayout.findViewById(R.id.spy_open_match);
        openMatchText.setText(ResourceManager.getInstance().getString(R.string.open_match));
        ruleButton = (ImageView) roomLayout.findViewById(R.id.spy_rule);
        audienceButton = (TextView) roomLayout.findViewById(R.id.spy_audience);
        // Clicks on these widgets go to onClick, and check changes on the ready box go to
        // onCheckedChanged.
        changeRoomButton.setOnClickListener(this);
        readyCheckBox.setOnCheckedChangeListener(this);
        moneyText.setOnClickListener(this);
        openMatchText.setOnClickListener(this);
        ruleButton.setOnClickListener(this);
        audienceButton.setOnClickListener(this);
    }

    private void applySpeakerUids(JSONObject json) {
        // pkMode is set even when cur_uids is empty and no speaker list is posted.
        pkMode = true;
        String uids = json.optString("cur_uids");
        if (!TextUtils.isEmpty(uids)) {
            // cur_uids is a list of uids separated by '|'. For example "101|205" becomes [101,
            // 205]. A piece that is not a number makes Integer.valueOf throw
            // NumberFormatException.
            String[] split = uids.split("\\|");
            List<Integer> speakers = new ArrayList<>();
            for (String spk : split) {
                speakers.add(Integer.valueOf(spk));
            }
            postUserList(speakers);
        }
    }

    private void applyVoteTimer(JSONObject json) {
        // Remaining vote time is 15 minus ptime, matching message 6's default of 15 seconds. For
        // example ptime 4 gives onTimeout(11).
        int ptime = json.optInt("ptime");
        onTimeout(15 - ptime);
    }

    private void applyTurnTimer(JSONObject json) {
        // Remaining speaking time is 20 minus ptime, matching message 11's default of 20 seconds.
        // For example cur_uid 101 with ptime 5 is sent with 15.
        int curUid = json.optInt("cur_uid");
        int ptime = json.optInt("ptime");
        sendMessageWithArg(curUid, 20 - ptime);
    }

    private void showTimerText(String timerText) {
        // Shows the countdown text and switches the clock icon to its active image.
        timeText.setText(timerText);
        timeText.setVisibility(View.VISIBLE);
        timeIcon.setBackgroundResource(R.drawable.spy_time);
    }

    @Override
    protected void exitRoom() {
        super.exitRoom();
        // Frees the game sounds loaded in registerListeners, after the base class has left the
        // room.
        SoundManager.releaseSounds();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public boolean onBackPressed() {
        // Returns exactly what the base class returns.
        if (!super.onBackPressed()) {
            return false;
        }
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // One box with several meanings. While voting (stage 1), checking it gives up the vote.
        // While speaking (stage 2), checking it ends the player's own speech. Otherwise any change
        // toggles readiness. Unchecking in stages 1 and 2 does nothing.
        if (buttonView == readyCheckBox) {
            switch (gameStage) {
                case 1:
                    if (isChecked) {
                        readyCheckBox.setText(ResourceManager.getInstance().getString(R.string.giveuped_vote));
                        readyCheckBox.setEnabled(false);

                        // 放弃投票
                        GRoomJNI.castVote(0);
                        seatLayout.setSeatsStatus(0);
                    }
                    break;
                case 2:
                    if (isChecked) {
                        // Hides the timer now, because the speech ends before the countdown
                        // reaches zero.
                        initChatInput();
                        readyCheckBox.setVisibility(View.GONE);
                        GRoomJNI.speakOver();
                    }
                    break;
                default:
                    // The request is chosen from selfReady, not from isChecked. selfReady itself
                    // changes only when onPlayerReady reports the server's answer.
                    if (selfReady) {
                        readyCheckBox.setBackgroundResource(R.drawable.shape_spy_unready);
                        GRoomJNI.cancelReady();
                    } else {
                        readyCheckBox.setBackgroundResource(R.drawable.shape_spy_ready);
                        GRoomJNI.gameReady();
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Handles this fragment's own widgets. Any other id goes to the base class.
        switch (view.getId()) {
            case R.id.spy_money:
                roomController.showMoneyPanel();
                break;
            case R.id.spy_rule:
                roomController.showRule();
                break;
            case R.id.syp_change_room_bt:
                roomController.changeRoom();
                break;
            case R.id.spy_open_match:
                roomController.openMatch();
                break;
            // Clicks on this id are consumed with no action, so the base class never receives
            // them.
            case R.id.loading_tatol_rlayout:
                break;
            case R.id.spy_audience:
                roomController.showAudienceList(view, audienceList);
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_spy, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the seats and the loading background, then sets both to null. onSeatUser checks
        // seatLayout for null for this reason.
        if (null != seatLayout) {
            seatLayout.clearAllSeats();
            seatLayout = null;
        }
        if (null != loadingLayout) {
            loadingLayout.clearBackground();
            loadingLayout = null;
        }
    }

    @Override
    public void onMuteChanged(boolean mute) {
        // Posts the mute state as message 21, so setSelfSpeak runs on the handler. Nothing happens
        // when there is no handler.
        if (uiHandler != null) {
            uiHandler.sendMessage(Message.obtain(uiHandler, 21, Boolean.valueOf(mute)));
        }
    }

    @Override
    public void onVolumeIndication(IRtcEngineEventHandler.AudioVolumeInfo[] speakers) {
        // A report whose only entry has uid 0 is ignored.
        if (speakers != null && speakers.length == 1 && speakers[0].uid == 0) {
            return;
        }
        if (uiHandler != null) {
            // Each report posts the speakers as message 19 and moves the clearing message 20 to
            // 500 ms later. Speaking marks therefore clear 500 ms after the last report. For
            // example, reports at 0 and 300 ms clear the marks at 800 ms.
            uiHandler.sendMessage(Message.obtain(uiHandler, 19, speakers));
            uiHandler.removeMessages(20);
            uiHandler.sendMessageDelayed(Message.obtain(uiHandler, 20), 500);
        }
    }

    @Override
    public boolean shouldIntercept() {
        // Returns exactly what the base class returns.
        if (!super.shouldIntercept()) {
            return false;
        }
        return true;
    }

    @Override
    protected void onPlayerReady(int uid, boolean ready) {
        // Updates the seat mark for every player. The check box changes only when the uid is the
        // local player's own.
        seatLayout.setSeatReady(uid, ready);
        if (uid == GRoomJNI.getMyUid()) {
            selfReady = ready;
            if (ready) {
                readyCheckBox.setText(ResourceManager.getInstance().getString(R.string.spy_cancel_ready));
            } else {
                readyCheckBox.setText(ResourceManager.getInstance().getString(R.string.spy_ready));
            }
            // 暂时移除回调，否则setChecked会触发回调
            readyCheckBox.setOnCheckedChangeListener(null);

            // The box shows checked when the player is not ready. Because the listener is
            // detached, this setChecked does not send a new ready request.
            readyCheckBox.setBackgroundResource(R.drawable.selector_spy_ready);
            readyCheckBox.setChecked(!ready);
            readyCheckBox.setOnCheckedChangeListener(this);
        }
    }

    /**
     * isClickable is passed to setChecked, vis to setVisibility and pro to setBackgroundResource.
     * When the listener is attached, a change in the checked state calls onCheckedChanged.
     */
    private void setReadyButton(boolean isEnable, boolean isClickable, int vis, int pro) {
        readyCheckBox.setVisibility(vis);
        readyCheckBox.setBackgroundResource(pro);
        readyCheckBox.setEnabled(isEnable);
        readyCheckBox.setChecked(isClickable);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void handleExtraMessage(Message msg) {
        // Each msg.what is one room or game event. The payload type in msg.obj depends on the
        // case.
        switch (msg.what) {
            case 1: {
                // Room joined: the loading screen is hidden and the open-match button is
                // recalculated.
                if (loadingLayout != null) {
                    loadingLayout.hide(true);
                }
                GRoomInfo roomInfo = GRoomJNI.fetchGRoomInfo();
                // Same owner and type rule as refreshRoomViews, but here the button is also hidden
                // when the rule fails.
                if (roomInfo.getOwner() == GRoomJNI.getMyUid() && roomInfo.getType() == 1) {
                    openMatchText.setVisibility(View.VISIBLE);
                } else {
                    openMatchText.setVisibility(View.GONE);
                }

                JSONObject json = (JSONObject) msg.obj;
                // With no snapshot in msg.obj, the word label goes back to its waiting text.
                if (json == null) {
                    yourWordText.setText(ResourceManager.getInstance().getString(R.string.wait_start));
                }
                // A joined room starts with no audience; its joins and leaves fill it below.
                audienceList.clear();
            }
                break;
            case 3:
            case 8: {
                // The audience is the room's users on no seat: a join off the seats adds the user,
                // a leave (or a join onto a seat) drops him.
                GRoomUserInfo user = (GRoomUserInfo) msg.obj;
                if (user == null) {
                    break;
                }
                // Goes backward so that removing an item does not skip the next one. Every entry
                // with this uid is removed, including duplicates.
                for (int i = audienceList.size() - 1; i >= 0; i--) {
                    if (audienceList.get(i).getUid() == user.getUid()) {
                        audienceList.remove(i);
                    }
                }
                List<Integer> seatUids = GRoomJNI.fetchPlayerUids();
                // If fetchPlayerUids returns null, a joining user is not added back.
                if (msg.what == 3 && seatUids != null && !seatUids.contains(user.getUid())) {
                    audienceList.add(user);
                }
            }
                break;
            // Game start: moves to stage 0 and stores the word from msg.obj. Message 16 shows it
            // later. Changing room, sharing and the open-match button are turned off until message
            // 10.
            case 5:
                gameStage = 0;
                SoundManager.playGameSound(SoundManager.soundGameStart);
                word = (String) msg.obj;
                changeRoomButton.setEnabled(false);
                chatInput.setEnableShare(false);
                openMatchText.setVisibility(View.GONE);
                break;
            case 16:
                // Clears the ready marks and shows the word in the controller, the label and three
                // judge lines in the chat.
                seatLayout.resetReady();
                roomController.showWord(word);
                yourWordText.setText(String.format(Locale.US, getStringRes(R.string.your_word_s), word));
                appendMessage(new SpyMsg(getStringRes(R.string.gamestart_sure_word)));
                appendMessage(new SpyMsg(String.format(Locale.US,
                        ResourceManager.getInstance().getString(R.string.get_word_s), word)));
                appendMessage(new SpyMsg(getStringRes(R.string.judge_dec_you_word)));
                readyCheckBox.setVisibility(View.GONE);
                break;
            case 17:
                roomController.refreshGameState();
                break;
            case 18: {
                // Seats enter PK mode only when the list is non-empty.
                List<Integer> pkList = (List<Integer>) msg.obj;
                if (pkList != null && !pkList.isEmpty()) {
                    seatLayout.setPKStart(pkList);
                }
            }
                break;
            case 11: {
                int from_seat;
                // arg1 holds a uid: it is used to look up the user and is compared with getMyUid.
                from_seat = msg.arg1;
                GRoomUserInfo turnPlayer = GRoomJNI.fetchGRoomUserInfo(from_seat);
                if (turnPlayer == null) {
                    break;
                }
                speakSeconds = msg.arg2;
                // A negative time from the sender falls back to 20 seconds.
                if (speakSeconds < 0) {
                    speakSeconds = 20;
                }
                gameStage = 2;
                if (from_seat == GRoomJNI.getMyUid()) {
                    // On the player's own turn, the box is shown enabled and unchecked, so
                    // checking it ends the speech through onCheckedChanged. Other players' boxes
                    // are hidden.
                    setReadyButton(true, false, View.VISIBLE, R.drawable.selector_spy_bt);
                    roomController.onSelfSpeakTurn();
                } else {
                    readyCheckBox.setVisibility(View.INVISIBLE);
                }

                seatLayout.selectSeat(from_seat, speakSeconds);

                if (uiHandler != null) {
                    // Removing every pending message 9 stops any countdown still running, vote or
                    // speech, before this turn's countdown starts at once.
                    uiHandler.removeMessages(9);
                    Message m = Message.obtain(uiHandler, 9, turnPlayer);
                    uiHandler.sendMessageDelayed(m, 0);
                }
            }
                break;
            case 9:
                // 倒计时：投票阶段与发言阶段共用同一消息
                if (gameStage == 1) {
                    String contentV = String.format(Locale.US, getStringRes(R.string.start_vote_d), voteSeconds);
                    int indexOf = contentV.indexOf("#c#");
                    int endLengthV = contentV.length();
                    ColorSpanUtils.createMarkedColorSpan(indexOf, endLengthV, contentV, getColorRes(R.color.red));

                    // Once the box is disabled after giving up the vote, the label and timer text
                    // stop changing, but the countdown keeps ticking.
                    if (readyCheckBox.isEnabled()) {
                        readyCheckBox.setText(String.format(Locale.US, getStringRes(R.string.giveup_vote_d),
                                voteSeconds));
                        showTimerText(String.format(Locale.US,
                                ResourceManager.getInstance().getString(R.string.second_d), voteSeconds));
                    }

                    // The warning sound plays once, on the tick that shows 10 seconds.
                    if (voteSeconds == 10) {
                        SoundManager.playRawResource(R.raw.game_vote_count_down);
                    }

                    // Example: 15 shows 15, schedules the next tick and becomes 14. The tick that
                    // shows 0 schedules nothing, so 15 seconds take 16 ticks.
                    if (voteSeconds > 0) {
                        if (uiHandler != null) {
                            uiHandler.sendEmptyMessageDelayed(9, 1000);
                            // The count goes down only when a tick was scheduled, so it stays
                            // fixed while there is no handler.
                            voteSeconds--;
                        }
                    }
                } else if (gameStage == 2) {
                    int seatNo;
                    final int pos;
                    // Each tick carries the speaker, so the next tick is posted with the same
                    // object.
                    GRoomUserInfo speaker = (GRoomUserInfo) msg.obj;
                    pos = speaker.getPropers().getPosition();
                    String content = String.format(Locale.US, getStringRes(R.string.turn_to_speak_d), pos,
                            speakSeconds);
                    int startLength = content.indexOf("#c#");
                    int endLength = content.length();
                    ColorSpanUtils.createMarkedColorSpan(startLength, endLength, content, getColorRes(R.color.red));
                    seatNo = speaker.getUid();
                    if (seatNo == GRoomJNI.getMyUid()) {
                        readyCheckBox.setText(String.format(Locale.US, getStringRes(R.string.giveup_speak_d),
                                speakSeconds));
                    }
                    showTimerText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.second_d),
                            speakSeconds));
                    // Example: 3 shows 3, 2, 1 and then 0. The tick at 0 ends the turn instead of
                    // scheduling another one.
                    if (speakSeconds > 0) {
                        if (uiHandler != null) {
                            Message m = Message.obtain(uiHandler, 9, speaker);
                            uiHandler.sendMessageDelayed(m, 1000);
                            speakSeconds--;
                        }
                    } else {
                        seatLayout.resetSeat(seatNo); // 重置发言头像
                        // When the countdown runs out on the player's own turn, the speech is
                        // ended for them and the box is hidden.
                        if (seatNo == GRoomJNI.getMyUid()) {
                            GRoomJNI.speakOver(); // 发言完毕
                            readyCheckBox.setVisibility(View.GONE);
                        }
                        initChatInput();
                    }
                }
                break;
            case 6: {
                // Vote start: stage 1, the vote sound, a chat line, and the box shown enabled and
                // unchecked so that checking it gives up the vote.
                gameStage = 1;
                SoundManager.playGameSound(SoundManager.soundVoteStart);
                appendMessage(new SpyMsg(getStringRes(R.string.start_vote)));
                roomController.onVoteStart();
                setReadyButton(true, false, View.VISIBLE, R.drawable.selector_spy_bt);
                voteSeconds = (Integer) msg.obj;
                // A negative time falls back to 15 seconds. The countdown then restarts at once,
                // dropping any pending speaking ticks.
                if (voteSeconds < 0) {
                    voteSeconds = 15;
                }
                if (uiHandler != null) {
                    uiHandler.removeMessages(9);
                    uiHandler.sendEmptyMessageDelayed(9, 0);
                }
                // 判断自己是否被淘汰
                GRoomUserInfo userInfo = GRoomJNI.fetchGRoomUserInfo(GRoomJNI.getMyUid());
                if (userInfo.isOut()) {
                    // 隐藏投票按钮
                    readyCheckBox.setVisibility(View.GONE);
                    // An eliminated player returns here, before talk is turned off, so their talk
                    // setting stays as it was.
                    return;
                } else {
                    // 没有可投票的玩家时隐藏投票按钮
                    if (!seatLayout.startVote()) {
                        readyCheckBox.setVisibility(View.GONE);
                    }
                }

                // Talk stays off until message 7 turns it back on.
                chatInput.setTalkEnable(false);
            }
                break;
            case 7: {
                SoundManager.stopMusic();
                // Vote result: back to stage 0, the box hidden and the timer cleared. The Bundle
                // carries the result code, the affected uids and the vote details.
                gameStage = 0;
                readyCheckBox.setVisibility(View.GONE);
                initChatInput();

                Bundle bundle = (Bundle) msg.obj;
                int result = bundle.getInt("result");
                ArrayList<Integer> failedList = (ArrayList<Integer>) bundle.getSerializable("uids");
                ArrayList<GRoomVoteInfo> vinfo = (ArrayList<GRoomVoteInfo>) bundle.getSerializable("voteInfo");
                seatLayout.setSeatsStatus(0);
                SpyMsg msg1 = null;
                // Elimination: the first uid in failedList is marked out and PK mode ends. The
                // chat line names that player's seat position.
                if (result == GRoomVoteInfo.ENV_KILL) {
                    SoundManager.playGameSound(SoundManager.soundGameOut);
                    GRoomUserInfo userInfo = GRoomJNI.fetchGRoomUserInfo(failedList.get(0));
                    roomController.showOutPlayer(userInfo);
                    int curPos = userInfo.getPropers().getPosition();
                    msg1 = new SpyMsg(vinfo,
                            String.format(Locale.US, getStringRes(R.string.judge_next_turn_d), curPos));
                    appendMessage(msg1);
                    seatLayout.setOut(failedList.get(0));
                    pkMode = false;
                } else {
                    SoundManager.playGameSound(SoundManager.soundGameDraw);
                    if (result == GRoomVoteInfo.ENV_AGAIN) {
                        // A repeat vote after a PK round uses the all-talk-again text. Only a
                        // repeat after a normal round also shows the vote result.
                        if (pkMode) {
                            msg1 = new SpyMsg(vinfo, getStringRes(R.string.judge_all_talk_again));
                        } else {
                            msg1 = new SpyMsg(vinfo, getStringRes(R.string.judge_talk_again));
                            roomController.showVoteResult(result, failedList);
                        }
                        pkMode = false;
                    } else if (result == GRoomVoteInfo.ENV_PK) {
                        // Collects the seat positions of the PK players and sorts them in
                        // ascending order by swapping. For example, positions 5, 2 and 7 give the
                        // tip text "[2][5][7]".
                        List<Integer> pkUserPos = new ArrayList<>();
                        for (int i = 0; i < failedList.size(); i++) {
                            GRoomUserInfo fUser = GRoomJNI.fetchGRoomUserInfo(failedList.get(i));
                            pkUserPos.add(fUser.getPropers().getPosition());
                        }
                        for (int i = 0; i < pkUserPos.size() - 1; i++) {
                            for (int j = i + 1; j < pkUserPos.size(); j++) {
                                if (pkUserPos.get(i) > pkUserPos.get(j)) {
                                    int temp = pkUserPos.get(i);
                                    pkUserPos.set(i, pkUserPos.get(j));
                                    pkUserPos.set(j, temp);
                                }
                            }
                        }
                        StringBuffer bf = new StringBuffer();
                        for (int i = 0; i < pkUserPos.size(); i++) {
                            bf.append("[" + pkUserPos.get(i) + "]");
                        }
                        String tip = String.format(Locale.US, ResourceManager.getInstance()
                                .getString(R.string.judge_talk_pk_s), bf.toString());
                        msg1 = new SpyMsg(vinfo, tip);
                        roomController.showVoteResult(result, failedList);
                        seatLayout.setPKStart(failedList);
                        pkMode = true;
                    }
                    appendMessage(msg1);
                }
                // Every result turns talk back on, undoing message 6.
                chatInput.setTalkEnable(true);
                seatLayout.setVoteResult(result);
            }
                break;
            case 25: {
                Bundle bundle = (Bundle) msg.obj;
                // Gift: the Bundle carries the gift, the receiver ("to"), the sender ("from") and
                // the count. The seat layout animates it, and a gold chat line quotes the
                // receiver.
                GiftBean gift = (GiftBean) bundle.getSerializable("gift");
                GRoomUserInfo orginal = (GRoomUserInfo) bundle.getSerializable("to");
                GRoomUserInfo send = (GRoomUserInfo) bundle.getSerializable("from");
                int num = bundle.getInt("num");

                seatLayout.sendGift(gift, orginal, send, num);
                // 小喇叭显示
                String content = String.format(Locale.US,
                        ResourceManager.getInstance().getString(R.string.send_gift_to_radio),
                        "@" + orginal.getName(), gift.getName(), num);
                appendMessage(new SpyMsg(send, orginal, ColorSpanUtils.createMarkedColorSpan(0, content.length(),
                        content, getColorRes(R.color.gold_yellow)), 4));
            }
                break;
            case 10: {
                Bundle bundle = (Bundle) msg.obj;
                // Game over. win_side 1 means the civilian side won and any other value means the
                // spy side won. The local player wins if their uid is in the winning side's list.
                int camp = bundle.getInt("win_side");
                int gid = bundle.getInt("gid");
                int loseGold = bundle.getInt("lose_gold");
                int winGold = bundle.getInt("win_gold");
                String cword = bundle.getString("civilian_word");
                String sword = bundle.getString("spy_word");
                ArrayList<Integer> c = (ArrayList<Integer>) bundle.getSerializable("civilian");
                ArrayList<Integer> s = (ArrayList<Integer>) bundle.getSerializable("spy");
                boolean win = false;
                SpyMsg msg1 = null;
                if (camp == 1) {
                    msg1 = new SpyMsg(String.format(Locale.US,
                            getStringRes(R.string.judge_civilians_win), sword, cword));
                    win = c.contains(GRoomJNI.getMyUid());
                } else {
                    msg1 = new SpyMsg(
                            String.format(Locale.US, getStringRes(R.string.judge_spy_win), sword, cword));
                    win = s.contains(GRoomJNI.getMyUid());
                }

                SoundManager.playGameSound(win ? SoundManager.soundGameWin : SoundManager.soundGameLose);

                // The new balance is the shown balance minus 20, then plus win_gold on a win or
                // minus lose_gold on a loss. For example, "100" with a win of 30 gives 110, and
                // with a loss of 10 gives 70.
                int cur = Integer.valueOf(moneyText.getText().toString()).intValue() - 20;
                moneyText.setText(String.valueOf(cur + (win ? winGold : -loseGold)));

                postDelayedMessage(msg1);
                word = null;
                yourWordText.setText(ResourceManager.getInstance().getString(R.string.wait_start));
                // The listener is detached so that setChecked(true) inside setReadyButton does not
                // send a ready or cancel request while the box is reset for the next round.
                readyCheckBox.setOnCheckedChangeListener(null);
                setReadyButton(true, true, View.VISIBLE, R.drawable.selector_spy_ready);
                readyCheckBox.setOnCheckedChangeListener(this);
                readyCheckBox.setText(ResourceManager.getInstance().getString(R.string.spy_ready));
                roomController.showGameResult(camp, cword, sword, c, s, gid, winGold, loseGold);
                // Changing room and sharing come back on, and the open-match button returns under
                // the same owner and room-type rule as refreshRoomViews.
                changeRoomButton.setEnabled(true);
                chatInput.setEnableShare(true);

                GRoomInfo roomInfo = GRoomJNI.fetchGRoomInfo();
                if (roomInfo.getOwner() == GRoomJNI.getMyUid() && roomInfo.getType() == 1) {
                    openMatchText.setVisibility(View.VISIBLE);
                }
            }
                break;
            case 19:
                // Messages 19 and 20 come from onVolumeIndication and message 21 from
                // onMuteChanged.
                seatLayout.setOtherSpeak((IRtcEngineEventHandler.AudioVolumeInfo[]) msg.obj);
                break;
            case 20:
                seatLayout.setOtherSpeak(null);
                break;
            case 21:
                seatLayout.setSelfSpeak((Boolean) msg.obj);
                break;
            case 24: {
                int errorCode = msg.arg1;
                String error = (String) msg.obj;
                // Only code 0 hides the button and adds a success line. Any other code leaves the
                // button as it is.
                if (errorCode == 0) {
                    openMatchText.setVisibility(View.GONE);
                    appendMessage(new SpyMsg(null, null, getStringRes(R.string.open_match_success), 2));
                }
            }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onEventHandled(EventBus.EventMessage event) {
        // Nothing is updated for an event on which handleError returns true.
        if (event.handleError()) {
            return;
        }

        switch (event.code) {
            // 更新余额
            case 7006:
                if (event.success) {
                    Object balance = event.data;
                    if (balance != null) {
                        int newBalance = (Integer) balance;
                        moneyText.setText(String.valueOf(newBalance));
                    }
                }
                break;
            case 7004:
                // The seat status comes from payloadH, with no success check, and the ready box is
                // hidden.
                int status = (Integer) event.payloadH;
                seatLayout.setSeatsStatus(status);
                readyCheckBox.setVisibility(View.GONE);
                break;
            case 7007:
            case 7008:
                if (event.success) {
                    Object payloadH = event.payloadH;
                    if (payloadH != null) {
                        int balance = (Integer) payloadH;
                        moneyText.setText(String.valueOf(balance));
                    }
                }
                break;
            default:
                break;
        }
    }
}
