/*
 * Builds a room's bottom bar: a row of item buttons (KroomChatBottom) plus a collapsible chat
 * input (ChatInputLayout) that is hidden behind a read-only placeholder TextView. After inflation,
 * onFinishInflate runs init, which binds the views and wires this object as the listener for both
 * the bar and the input. The item row is rebuilt through setItems. Only when the signed-in uid
 * equals creatorId (resolved in setHost) does it get the checkable item 3, whose toggle starts or
 * stops hostTalkView. Callers must supply the presenter, callbacks and hostTalkView before the
 * events that use them.
 */
package com.quavovo.hsing.views;

import JNI.pack.KMicJNI;
import JNI.pack.KRoomJNI;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.fragment.SongListFragment;
import com.quavovo.hsing.model.KMicItem;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.room.KRoomDialogManager;
import com.quavovo.hsing.utils.KeyboardUtils;
import com.quavovo.hsing.utils.PopupDialogManager;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.TimeFormatter;

/**
 * Implements both chat and danmu callbacks so it can register itself on chatInputLayout and relay
 * each send to the callbacks given in setCallbacks.
 */
public class KRoomChatInputLayout extends RelativeLayout implements ChatInputLayout.ChatCallback, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, ChatInputLayout.DanmuCallback {
    private ChatInputLayout chatInputLayout;
    protected KroomChatBottom bottomBar;
    private EmojiEditText inputEdit;
    protected TextView inputText;
    private RelativeLayout inputContainer;
    private View dividerLine;
    private OnClickListener clickProxy;
    protected KRoomDialogManager presenter;
    private ChatInputLayout.ChatCallback inputCallback;
    private ChatInputLayout.DanmuCallback danmuCallback;
    protected SongListFragment songListFragment;
    private HostTalkView hostTalkView;
    private int hostId;
    protected boolean muted;

    /**
     * Stays -1 until setHost resolves a creator, so every creator-versus-uid check compares
     * against -1 until then.
     */
    private int creatorId = -1;

    public KRoomChatInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Inflates with the application context and attachToRoot false, so the caller must add the
     * view itself. The cast requires each layout's root to be this class.
     */
    public static KRoomChatInputLayout create(boolean isRadio, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(HSingApplication.getInstance());
        int layoutId;
        if (isRadio) {
            layoutId = R.layout.kroom_radio_chat_bottombar;
        } else {
            layoutId = R.layout.kroom_chat_bottombar;
        }
        return (KRoomChatInputLayout) inflater.inflate(layoutId, viewGroup, false);
    }

    /**
     * preInit runs before any view is bound, so an override there cannot use bottomBar or the
     * input views; postInit runs after they exist.
     */
    private void init() {
        preInit();
        bindViews();
        postInit();
    }

    private void bindViews() {
        bottomBar = (KroomChatBottom) findViewById(R.id.bottom_rl);
        bottomBar.setListeners(this, this);
        chatInputLayout = (ChatInputLayout) findViewById(R.id.chat_bottombar);
        chatInputLayout.setChatCallback(this);
        chatInputLayout.setMaxWords(140);
        chatInputLayout.setActionType(101);
        chatInputLayout.setDanmuCallback(this);
        dividerLine = findViewById(R.id.chat_divide_line);

        // Default row for a room with no host: gift(1), menu(2), share(5) and treasure(12). These
        // ids are what onClick switches on.
        bottomBar.setItems(
                new KroomChatBottom.ChatBottomItem(1, R.drawable.anim_kroom_gift),
                new KroomChatBottom.ChatBottomItem(2, R.drawable.kroom_manu),
                new KroomChatBottom.ChatBottomItem(5, R.drawable.kroom_share),
                new KroomChatBottom.TreasureItem(12)
        );

        inputText = (TextView) findViewById(R.id.chat_bottombar_input);
        inputText.setText(ResourceManager.getInstance().getString(R.string.say_something));
        inputText.setOnClickListener(this);
        inputContainer = (RelativeLayout) findViewById(R.id.chat_bottombar_input_rl);
        inputContainer.setOnClickListener(this);
        // The input starts collapsed; tapping inputText opens it and hideInput closes it again.
        inputContainer.setVisibility(GONE);
        inputEdit = (EmojiEditText) findViewById(R.id.edit_item_input);
        inputEdit.setHint(R.string.chat_with_us);
        inputEdit.setBackgroundColor(getResources().getColor(R.color.bg_gray_white));
        inputEdit.setHintTextColor(getResources().getColor(R.color.gray));
        inputEdit.setTextColor(getResources().getColor(R.color.black));
    }

    protected void preInit() {
    }

    protected void postInit() {
    }

    @Override
    public void onPanelClosed() {
        // Requires setCallbacks to have been called, since inputCallback is dereferenced without a
        // check.
        inputCallback.onPanelClosed();
    }

    public void resetHostTalk() {
        hostTalkView.stop();
        bottomBar.resetItems();
    }

    /**
     * Rebuilds the same two rows that setHost chooses between, but without the guide popup.
     */
    public void showHostButtons() {
        if (creatorId == HSingApplication.getInstance().getUid()) {
            bottomBar.setItems(
                    new KroomChatBottom.ChatBottomItem(1, R.drawable.anim_kroom_gift),
                    new KroomChatBottom.ChatBottomItem(2, R.drawable.kroom_manu),
                    new KroomChatBottom.CheckableItem(3, R.drawable.selector_host_talk, true),
                    new KroomChatBottom.ChatBottomItem(5, R.drawable.kroom_share),
                    new KroomChatBottom.TreasureItem(12)
            );
        } else {
            bottomBar.setItems(
                    new KroomChatBottom.ChatBottomItem(1, R.drawable.anim_kroom_gift),
                    new KroomChatBottom.ChatBottomItem(2, R.drawable.kroom_manu),
                    new KroomChatBottom.ChatBottomItem(5, R.drawable.kroom_share),
                    new KroomChatBottom.TreasureItem(12)
            );
        }
    }

    /**
     * For the creator, item 3 becomes a plain, non-checkable item with the no-point drawable, and
     * any running talk is stopped; everyone else gets the default row.
     */
    public void showHostControls() {
        if (creatorId == HSingApplication.getInstance().getUid()) {
            bottomBar.setItems(
                    new KroomChatBottom.ChatBottomItem(1, R.drawable.anim_kroom_gift),
                    new KroomChatBottom.ChatBottomItem(2, R.drawable.kroom_manu),
                    new KroomChatBottom.ChatBottomItem(3, R.drawable.host_nopoint, false),
                    new KroomChatBottom.ChatBottomItem(5, R.drawable.kroom_share),
                    new KroomChatBottom.TreasureItem(12)
            );
            hostTalkView.stop();
        } else {
            bottomBar.setItems(
                    new KroomChatBottom.ChatBottomItem(1, R.drawable.anim_kroom_gift),
                    new KroomChatBottom.ChatBottomItem(2, R.drawable.kroom_manu),
                    new KroomChatBottom.ChatBottomItem(5, R.drawable.kroom_share),
                    new KroomChatBottom.TreasureItem(12)
            );
        }
    }

    public View getChatBottomBarLayout() {
        return inputContainer;
    }

    public View getEmojiLayout() {
        return chatInputLayout.emojiLayout;
    }

    public int getGiftTabLeft() {
        return bottomBar.getGiftTabLeft();
    }

    public int getGiftTabLeftAndPaddingLeft() {
        return bottomBar.getGiftTabLeftAndPaddingLeft();
    }

    /**
     * Returns false when the input was already collapsed. Otherwise it collapses the input and
     * returns true if the chat layout handled the back press or the keyboard is still visible.
     * Because of short-circuiting, isKeyboardVisible is only asked when handleBackPress returns
     * false.
     */
    public boolean hideInput() {
        if (inputContainer.getVisibility() == View.VISIBLE) {
            inputContainer.setVisibility(View.GONE);
            dividerLine.setVisibility(View.GONE);
            bottomBar.setBackgroundColor(HSingApplication.getInstance().getResources().getColor(R.color.transparent));
            inputEdit.setHint(R.string.chat_with_us);
            chatInputLayout.resetDanmu();
            if (chatInputLayout == null) {
                return false;
            }
            return chatInputLayout.handleBackPress() || chatInputLayout.isKeyboardVisible();
        }
        return false;
    }

    /**
     * Centres the gift guide over item 1: x is the bar's left margin plus half the gift view's
     * width, e.g. margin 20 and width 80 give 60. y is 48dp. Nothing is shown without a current
     * activity.
     */
    public void showGuide() {
        int offset = bottomBar.getLeftMargin();
        if (presenter.getCurrentActivity() == null) {
            return;
        }
        View giftView = bottomBar.findItemView(1);
        PopupDialogManager.getInstance().showDialog(presenter.getCurrentActivity(),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, offset + giftView.getWidth() / 2,
                ScreenUtils.dipToPx(48.0f), 3, R.string.guide_kroom_gift);
    }

    public void showHostTalk() {
        hostTalkView.show();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            hostTalkView.startTalk(hostId);
        } else {
            hostTalkView.stop();
        }
    }

    @Override
    public void onClick(View v) {
        // bottom bar items use their item id as view id
        switch (v.getId()) {
            case R.id.chat_bottombar_input:
                // Expanding the input also shows the divider and paints the bar white; hideInput
                // undoes all three.
                inputContainer.setVisibility(View.VISIBLE);
                dividerLine.setVisibility(View.VISIBLE);
                bottomBar.setBackgroundColor(HSingApplication.getInstance().getResources().getColor(R.color.pure_white));
                chatInputLayout.hideKeyboard();
                break;
            // Taps on the open container are swallowed here so they never reach clickProxy.
            case R.id.chat_bottombar_input_rl:
                break;
            case 2:
                if (presenter != null) {
                    int offset = bottomBar.getLeftMargin();
                    View itemView = bottomBar.findItemView(2);
                    KMicItem micItem = KMicJNI.fetchFirstMicItem();
                    // True only when a first mic item exists and it belongs to the current user;
                    // null from the JNI call counts as false.
                    boolean isMyMic = micItem != null && micItem.isMyMic();
                    // The popup x is the centre of item 2 shifted left by 62.3dp. For example,
                    // offset 10, left 100 and width 60 give 140, minus the pixel value of 62.3dp.
                    // The y value lifts the popup above both the bar and the navigation bar.
                    int xpos = offset + itemView.getLeft() + itemView.getWidth() / 2 - ScreenUtils.dipToPx(62.3f);
                    int ypos = bottomBar.getHeight() + ScreenUtils.getNavigationBarHeight(HSingApplication.getInstance());
                    presenter.showPopupAt(bottomBar, isMyMic, false, muted, xpos, ypos);
                }
                break;
            case 12:
                // Cases: null info opens the box straight away; info[0] > 0 with info[1] <= 0
                // opens it; info[0] > 0 with info[1] > 0 shows a toast containing the time;
                // info[0] <= 0 shows the finished toast.
                int[] treasureInfo = bottomBar.getTreasureInfo();
                if (treasureInfo != null) {
                    if (treasureInfo[0] > 0) {
                        if (treasureInfo[1] <= 0) {
                            KRoomJNI.openBox();
                        } else {
                            // Joins the first two parts returned by splitMinutes with a colon for
                            // the message.
                            String[] timeParts = TimeFormatter.splitMinutes(treasureInfo[1]);
                            String timeStr = timeParts[0] + ":" + timeParts[1];
                            ToastUtils.showText(getContext(), String.format(ResourceManager.getInstance()
                                    .getString(R.string.get_treasure_after_time), timeStr));
                        }
                    } else {
                        ToastUtils.showText(getContext(), ResourceManager.getInstance().getString(R.string.get_treasure_over));
                    }
                } else {
                    KRoomJNI.openBox();
                }
                break;
            default:
                // Any other id, such as share(5), beauty(11) or camera(7), is passed to the proxy
                // and is silently dropped if none is set.
                if (clickProxy != null) {
                    clickProxy.onClick(v);
                }
                break;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // init must wait until inflation is finished so that findViewById can see the children.
        init();
    }

    /**
     * -1 clears the host: it resets both ids, restores the default row and stops any talk. Any
     * other id is stored and the creator is looked up via KMicJNI. Only if that creator is the
     * current user does the row gain item 3, followed by a guide popup 30dp in from the bar's left
     * and 48dp up. For a non-creator, the current row is left untouched.
     */
    public void setHost(int hostId) {
        if (hostId != -1) {
            this.hostId = hostId;
            creatorId = KMicJNI.getCreator(hostId);
            if (creatorId == HSingApplication.getInstance().getUid()) {
                bottomBar.setItems(
                        new KroomChatBottom.ChatBottomItem(1, R.drawable.anim_kroom_gift),
                        new KroomChatBottom.ChatBottomItem(2, R.drawable.kroom_manu),
                        new KroomChatBottom.CheckableItem(3, R.drawable.selector_host_talk, true),
                        new KroomChatBottom.ChatBottomItem(5, R.drawable.kroom_share),
                        new KroomChatBottom.TreasureItem(12)
                );

                // The items are already set at this point, so a missing activity only skips the
                // guide popup.
                if (presenter.getCurrentActivity() == null) {
                    return;
                }
                Activity activity = presenter.getCurrentActivity();
                PopupDialogManager.getInstance().showDialog(activity, Gravity.END | Gravity.BOTTOM,
                        bottomBar.getLeft() + ScreenUtils.dipToPx(30.0f), ScreenUtils.dipToPx(48.0f),
                        3, R.string.guide_host_speak);
            }
        } else {
            this.hostId = -1;
            creatorId = -1;
            bottomBar.setItems(
                    new KroomChatBottom.ChatBottomItem(1, R.drawable.anim_kroom_gift),
                    new KroomChatBottom.ChatBottomItem(2, R.drawable.kroom_manu),
                    new KroomChatBottom.ChatBottomItem(5, R.drawable.kroom_share),
                    new KroomChatBottom.TreasureItem(12)
            );
            hostTalkView.stop();
        }
    }

    public void setHostSpeakTime(int left) {
        hostTalkView.setSpeakTime(left);
    }

    public void setHostTalkView(HostTalkView hostTalkView) {
        this.hostTalkView = hostTalkView;
        // Unchecks item 3 whenever the talk popup is dismissed, so the toggle never stays on with
        // no popup showing.
        hostTalkView.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                bottomBar.setItemChecked(3, false);
            }
        });
    }

    public void setKRoomSongListFragment(SongListFragment fragment) {
        this.songListFragment = fragment;
    }

    public void setKroomPresenter(KRoomDialogManager presenter) {
        this.presenter = presenter;
    }

    public void setMute(boolean mute) {
        this.muted = mute;
    }

    public void setOnClickProxy(OnClickListener listener) {
        this.clickProxy = listener;
    }

    public void setReply(KRoomUserInfo nick) {
        inputContainer.setVisibility(View.VISIBLE);
        dividerLine.setVisibility(View.VISIBLE);
        bottomBar.setBackgroundColor(HSingApplication.getInstance().getResources().getColor(R.color.pure_white));
        String atName = nick.getNick();
        // The @name is placed as the hint, not as text, so nothing the user has already typed is
        // overwritten. The cursor is then moved to the end of the existing text.
        inputEdit.setHint("@" + atName + " ");
        inputEdit.setSelection(inputEdit.getText().toString().length());
        KeyboardUtils.showKeyboardDelayed(inputEdit);
    }

    public void setCallbacks(ChatInputLayout.ChatCallback callback, ChatInputLayout.DanmuCallback danmuCallback) {
        inputCallback = callback;
        this.danmuCallback = danmuCallback;
    }

    @Override
    public void onDanmuSend(String text) {
        danmuCallback.onDanmuSend(text);
    }

    public void setBottomButtonState(int id, int state) {
        bottomBar.setTreasureData(id, state);
    }

    @Override
    public void onMessageSend(String text) {
        inputCallback.onMessageSend(text);
    }

    public void hideKeyboard(Activity activity) {
        if (activity != null) {
            // Sets the window's soft-input mode to always-hidden before hiding the keyboard, so
            // the window does not bring it back on its own. A null activity makes the call a
            // no-op.
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
        }
    }

    /**
     * With true, the row is replaced by beauty(11), camera(7), share and treasure, and any talk is
     * stopped. The placeholder turns white in either case.
     */
    public void setLiving(boolean showManuOnly) {
        if (showManuOnly) {
            bottomBar.setItems(
                    new KroomChatBottom.ChatBottomItem(11, R.drawable.live_beauty),
                    new KroomChatBottom.ChatBottomItem(7, R.drawable.kroom_change_cam),
                    new KroomChatBottom.ChatBottomItem(5, R.drawable.kroom_share),
                    new KroomChatBottom.TreasureItem(12)
            );
            hostTalkView.stop();
        }
        inputText.setTextColor(HSingApplication.getInstance().getResources().getColor(R.color.pure_white));
    }

    /**
     * Reverses setLiving: gray placeholder text and the creator-dependent row.
     */
    public void resetInputColor() {
        inputText.setTextColor(HSingApplication.getInstance().getResources().getColor(R.color.gray));
        if (creatorId == HSingApplication.getInstance().getUid()) {
            bottomBar.setItems(
                    new KroomChatBottom.ChatBottomItem(1, R.drawable.anim_kroom_gift),
                    new KroomChatBottom.ChatBottomItem(2, R.drawable.kroom_manu),
                    new KroomChatBottom.CheckableItem(3, R.drawable.selector_host_talk, true),
                    new KroomChatBottom.ChatBottomItem(5, R.drawable.kroom_share),
                    new KroomChatBottom.TreasureItem(12)
            );
        } else {
            bottomBar.setItems(
                    new KroomChatBottom.ChatBottomItem(1, R.drawable.anim_kroom_gift),
                    new KroomChatBottom.ChatBottomItem(2, R.drawable.kroom_manu),
                    new KroomChatBottom.ChatBottomItem(5, R.drawable.kroom_share),
                    new KroomChatBottom.TreasureItem(12)
            );
        }
    }
}
