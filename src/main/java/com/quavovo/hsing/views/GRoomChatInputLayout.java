package com.quavovo.hsing.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.model.GRoomUserInfo;
import com.quavovo.hsing.utils.KeyboardUtils;

/**
 * Bottom bar of the game room: "say something" opens the chat input above the bar; the talk and
 * share buttons (and any other click) go to the click proxy.
 */
public class GRoomChatInputLayout extends LinearLayout implements View.OnClickListener {

    protected View inputLayout;
    protected ChatInputLayout chatInputLayout;
    protected View talkButton;
    protected View shareButton;
    private EditText inputEdit;
    private OnClickListener clickProxy;

    public GRoomChatInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.groom_chat_input, this);
        inputLayout = findViewById(R.id.groom_chat_input_ll);
        chatInputLayout = (ChatInputLayout) findViewById(R.id.chat_bottombar);
        // Messages are capped at 140 words, as in the K room.
        chatInputLayout.setMaxWords(140);
        chatInputLayout.setActionType(101);
        inputEdit = (EditText) findViewById(R.id.edit_item_input);
        ((TextView) findViewById(R.id.chat_bottombar_input)).setOnClickListener(this);
        talkButton = findViewById(R.id.groom_chat_talk_btn);
        talkButton.setOnClickListener(this);
        shareButton = findViewById(R.id.groom_chat_share_iv);
        shareButton.setOnClickListener(this);
    }

    public void setChatCallback(ChatInputLayout.ChatCallback callback) {
        chatInputLayout.setChatCallback(callback);
    }

    public void setOnClickProxy(OnClickListener listener) {
        this.clickProxy = listener;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.chat_bottombar_input) {
            openInput();
        } else if (clickProxy != null) {
            clickProxy.onClick(v);
        }
    }

    private void openInput() {
        inputLayout.setVisibility(VISIBLE);
        KeyboardUtils.showKeyboardDelayed(inputEdit);
    }

    /** Opens the input with "@nick " as hint, to answer that player. */
    public void setReply(GRoomUserInfo user) {
        openInput();
        if (user != null) {
            inputEdit.setHint("@" + user.getNick() + " ");
        }
    }

    /** Closes the input; false when it was not open. */
    public boolean collapseInput() {
        if (inputLayout.getVisibility() != VISIBLE) {
            return false;
        }
        chatInputLayout.hideEmojiPanel();
        chatInputLayout.hideKeyboard();
        inputEdit.setHint(R.string.chat_with_us);
        inputLayout.setVisibility(GONE);
        return true;
    }

    public View getEmojiLayout() {
        return chatInputLayout.emojiLayout;
    }

    public ChatInputLayout getChatInputLayout() {
        return chatInputLayout;
    }

    /** The input above the bar, visible while the player types. */
    public View getChatBottomBarLayout() {
        return inputLayout;
    }
}
