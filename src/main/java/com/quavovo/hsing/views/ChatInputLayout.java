/*
 * Bottom chat input bar that wraps an edit field with a send button, an emoji panel toggle and a
 * checkbox that routes sent text to a danmu callback instead of the chat callback. Views are
 * looked up in bindViews, which runs from the code constructor after inflating, or from
 * onFinishInflate when built from XML. The text watcher methods keep a snapshot of the text before
 * each edit and roll back edits that push the display length past maxWords. The chat callback must
 * be set before a send or emoji click, since those paths call it without a null check.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.EmojiUtils;
import com.quavovo.hsing.utils.KeyboardUtils;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.StringUtils;

public class ChatInputLayout extends LinearLayout implements View.OnClickListener,View.OnTouchListener, EditItem.TextChangeListener, CompoundButton.OnCheckedChangeListener{

    public EditItem editItem;
    public Button sendButton;
    public Button emojiButton;
    public EmojiLayout emojiLayout;
    /**
     * Assigned from outside this class; every use here checks it for null first.
     */
    public View extraPanel;
    private CheckBox danmuCheckBox;
    private EmojiEditText editText;
    private View emojiLine;

    /**
     * Counted with StringUtils.getDisplayLength, not as a raw char count.
     */
    private int maxWords = 5000;
    /**
     * Only action type 101 sends text and tracks the send button state; any other value leaves the
     * button enabled with an empty label and makes sendText do nothing.
     */
    private int actionType = 101;

    /**
     * Set at once, while the panel's views change 50 ms later, so the emoji button toggles by this
     * flag and not by visibility.
     */
    private boolean emojiShown = false;
    private ChatCallback chatCallback;
    private DanmuCallback danmuCallback;
    private String lastText = "";


    /**
     * Does not inflate; the children come from XML and are bound in onFinishInflate.
     */
    public ChatInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Unchecking the box afterwards resets the hint through onCheckedChanged, and clearing the
     * text runs afterTextChanged, which disables the send button again.
     */
    private void sendText() {
        if (this.actionType == 101) {
            String text = editItem.getText().toString();
            if (danmuCheckBox.isChecked() && danmuCallback!=null) {
                danmuCallback.onDanmuSend(text);
            } else {
                this.chatCallback.onMessageSend(text);
            }

            danmuCheckBox.setChecked(false);
            editItem.setText("");
        }

    }

    private void bindViews() {
        editItem = (EditItem) this.findViewById(R.id.chat_bottombar_edit);
        editItem.getEditText().setOnTouchListener(this);
        editItem.setTextChangeListener(this);

        editText = (EmojiEditText) this.findViewById(R.id.edit_item_input);

        this.sendButton = (Button) this.findViewById(R.id.chat_bottombar_action);
        this.sendButton.setText(ResourceManager.getInstance().getString(R.string.send));
        this.sendButton.setOnClickListener(this);
        this.emojiButton = (Button) this.findViewById(R.id.chat_bottombar_emoji_btn);
        this.emojiButton.setOnClickListener(this);
        this.emojiLayout = (EmojiLayout) this.findViewById(R.id.chat_bottombar_emoji_layout);
        // Emoji picks are written into the EditItem's own edit text.
        this.emojiLayout.setEditText(editItem.getEditText());
        emojiLine = this.findViewById(R.id.emoji_layout_line);

        this.danmuCheckBox = (CheckBox) this.findViewById(R.id.chat_bottombar_tanmu_cb);
        this.danmuCheckBox.setOnCheckedChangeListener(this);
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (this.actionType == 101) {
            // Whitespace-only input counts as empty, so the button stays disabled.
            sendButton.setEnabled(!editItem.getText().toString().trim().isEmpty());
        }

        // If the edit goes over maxWords, the snapshot from beforeTextChanged is put back, with
        // smile codes rendered at size 24. Setting it runs the watcher again; since the restored
        // text is shorter than the edit it replaced, the restore does not repeat.
        if (s != null) {
            int length = StringUtils.getDisplayLength(s.toString());
            // The second test lets shrinking edits through: with a limit of 5000, going from 4990
            // to 5003 is rolled back, but deleting from 5010 down to 5005 is kept.
            if (length > maxWords && length > StringUtils.getDisplayLength(lastText)) {
                // Restore the text from before the edit that exceeded the limit
                CharSequence text = EmojiUtils.replaceSmileCodes(getContext(), lastText, 24);
                editItem.setText(text);
                // The cursor is moved to the end only when there was earlier text to restore.
                if (lastText.length() > 0) {
                    CharSequence name = editItem.getText();
                    if (name instanceof Spannable) {
                        Selection.setSelection((Spannable) name, name.length());
                    }
                }
                ToastUtils.showText(getContext(), ResourceManager.getInstance().getString(R.string.input_too_long_basic));

            }

        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Passes the edit text to KeyboardUtils.hideKeyboard and returns that call's boolean.
     */
    public boolean isKeyboardVisible() {
        return KeyboardUtils.hideKeyboard(editItem.getEditText());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Holds the text as it was before each edit so afterTextChanged can roll it back.
        lastText = s.toString();
    }

    public void hideEmojiPanel() {
        emojiShown = false;
        emojiButton.setBackgroundResource(R.drawable.kroom_emoji);
        emojiLayout.setVisibility(GONE);
        emojiLine.setVisibility(GONE);
    }

    public void hideInputBar() {
        // INVISIBLE keeps the bar's space in the layout.
        setVisibility(INVISIBLE);
        hideExtraPanel();
        isKeyboardVisible();
        this.hideEmojiPanel();
    }

    public void hideExtraPanel() {
        if (extraPanel != null) {
            extraPanel.setVisibility(GONE);
        }
    }

    public void resetDanmu() {
        danmuCheckBox.setChecked(false);
    }

    /**
     * Closes both panels, then calls KeyboardUtils.showKeyboard on the edit text.
     */
    public void hideKeyboard() {
        this.hideEmojiPanel();
        this.hideExtraPanel();
        KeyboardUtils.showKeyboard(editItem.getEditText());
    }

    public void showEmojiPanel() {
        isKeyboardVisible();
        hideExtraPanel();

        emojiShown = true;
        // The views change on the UI thread after 50 ms, so a hideEmojiPanel call inside that
        // window is undone when the runnable runs.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                emojiButton.setBackgroundResource(R.drawable.news_ic_kb);
                emojiLayout.setVisibility(VISIBLE);
                emojiLine.setVisibility(VISIBLE);
            }
        }, 50);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // The hint follows the checkbox: danmu hint when checked, chat hint otherwise.
        int hintId = checked ? R.string.danmu_hint:R.string.chat_with_us;
        editText.setHint(hintId);
        editText.requestLayout();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            case R.id.chat_bottombar_emoji_btn:
                if (emojiShown) {
                    hideEmojiPanel();
                    hideKeyboard();
                } else {
                    showEmojiPanel();
                }
                // Runs in both branches, so each emoji button click notifies the callback.
                chatCallback.onPanelClosed();
                break;
            case R.id.chat_bottombar_action:
                sendText();
                break;
        }

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Acts only on ACTION_DOWN; returning false lets the edit text still handle the touch for
        // focus and cursor.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            this.hideEmojiPanel();
            this.hideKeyboard();
            if (null != chatCallback) {
                chatCallback.onPanelClosed();
            }
        }
        return false;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
        // In send mode the button starts disabled until afterTextChanged sees non-blank text.
        if(this.actionType == 101) {
            sendButton.setEnabled(false);
            sendButton.setText(ResourceManager.getInstance().getString(R.string.send));
        } else {
            sendButton.setEnabled(true);
            sendButton.setText("");
        }
    }

    public void setChatCallback(ChatCallback callback) {
        chatCallback = callback;
    }

    public void setDanmuCallback(DanmuCallback callback) {
        // The checkbox is shown for every app name but the literal checked; the callback is stored
        // either way.
        if(!ApiConfig.appName.equals("gosing")){
            danmuCheckBox.setVisibility(VISIBLE);
        }
        danmuCallback = callback;
    }

    public void setMaxWords(int maxWords) {
        this.maxWords = maxWords;
    }

    /**
     * isDelay chooses between KeyboardUtils.showKeyboard and showKeyboardDelayed; without
     * needFocus only visibility changes.
     */
    public void showInput(boolean needFocus, boolean isDelay) {
        setVisibility(VISIBLE);
        if(needFocus) {
            if(!isDelay) {
                KeyboardUtils.showKeyboard(editItem.getEditText());
            } else {
                KeyboardUtils.showKeyboardDelayed(editItem.getEditText());
            }
        }
    }

    public boolean handleBackPress() {
        // The emoji panel is closed before the extra panel; true means the back press was
        // consumed.
        if(emojiLayout.getVisibility() == VISIBLE) {
            hideEmojiPanel();
            return true;
        } else if(null != extraPanel && extraPanel.getVisibility() == VISIBLE) {
            hideExtraPanel();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Inflates the layout into itself and binds the views at once, unlike the XML constructor.
     */
    public ChatInputLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.layout_chat_input, this);
        this.bindViews();
    }

    /**
     * Receives the text when the danmu box is checked at send time.
     */
    public interface DanmuCallback {
        void onDanmuSend(String text);
    }

    /**
     * onPanelClosed is fired on emoji button clicks and on touch-down in the edit text.
     */
    public interface ChatCallback {
        void onMessageSend(String text);

        void onPanelClosed();
    }
}
