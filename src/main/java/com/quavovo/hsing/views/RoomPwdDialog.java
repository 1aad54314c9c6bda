/*
 * Asks for a four-digit room password, typed into a hidden numeric EditText and echoed one
 * character per digit box. Every text change clears the boxes, redraws them from the trimmed text
 * and cancels any pending submit. Reaching exactly four characters schedules a message that passes
 * the password to the listener 200 ms later. Closing or pressing back leaves the room: it
 * dismisses, finishes the host activity and exits the room.
 */
package com.quavovo.hsing.views;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.listener.RoomActionListener;
import com.quavovo.hsing.utils.KRoomHandler;
import com.quavovo.hsing.utils.KeyboardUtils;
import com.quavovo.hsing.utils.ResourceManager;

public class RoomPwdDialog extends BaseDialog2 implements View.OnClickListener, TextWatcher {

    private TextView tipText;
    private RelativeLayout closeLayout;
    private LinearLayout pwdLayout;
    private EditText pwdInput;
    private TextView firstDigitText, secondDigitText, thirdDigitText, fourthDigitText;
    /**
     * The trimmed input as of the last change, read by the handler when the delayed message
     * arrives.
     */
    private String pwd;
    private RoomActionListener listener;
    private Activity activity;
    private Handler handler;
    public Context context;

    public RoomPwdDialog(Context context, int style) {
        super(context, style);
        if(context instanceof Activity){
            this.activity = ((Activity) context);
            this.activity.getClass().getCanonicalName();
        }
        // A no-argument Handler binds to the looper of the thread that builds it, so the dialog
        // must be built on a thread with a looper, such as the main thread.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what){
                    case 1:
                        // listener must be set through setListener before four digits are entered.
                        listener.onPasswordEntered(pwd);
                        break;
                }
            }
        };
        this.context = context;
        this.context.getResources();
        setCanceledOnTouchOutside(false);
    }

    public RoomPwdDialog(Context context) {
        this(context, R.style.dialog);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        firstDigitText.setText("");
        secondDigitText.setText("");
        thirdDigitText.setText("");
        fourthDigitText.setText("");
        pwdInput.setText("");
    }

    @Override
    public void onBackPressed() {
        dismiss();
        activity.finish();
        KRoomHandler.getInstance().exitRoom(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pwd_llayout:
                // Tapping the digit row brings the keyboard back for the hidden input.
                KeyboardUtils.showKeyboardDelayed(pwdInput);
                break;
            case R.id.kroom_card_close_rlayout:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.kroom_pwd_dialog);
        initViews();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Dropping the pending message first means only a four-character value that stays
        // unchanged for 200 ms is submitted.
        handler.removeMessages(1);
        firstDigitText.setText("");
        secondDigitText.setText("");
        thirdDigitText.setText("");
        fourthDigitText.setText("");
        String temp = pwdInput.getText().toString().trim();
        pwd = temp;
        char temp2;
        // Only indexes 0 to 3 have a box: with text 12345 the boxes show 1234, and because length
        // is 5, nothing is submitted.
        for (int i = 0, length = temp.length(); i < length; i++) {
            switch (i) {
                case 0:
                    temp2 = temp.charAt(0);
                    firstDigitText.setText(String.valueOf(temp2));
                    break;
                case 1:
                    temp2 = temp.charAt(1);
                    secondDigitText.setText(String.valueOf(temp2));
                    break;
                case 2:
                    temp2 = temp.charAt(2);
                    thirdDigitText.setText(String.valueOf(temp2));
                    break;
                case 3:
                    temp2 = temp.charAt(3);
                    fourthDigitText.setText(String.valueOf(temp2));
                    // Every change that leaves exactly four characters posts a message, 200 ms
                    // later, to hand the password to the listener.
                    if (length == 4) {
                        handler.sendMessageDelayed(Message.obtain(handler, 1), 200);
                    }
                    break;
            }
        }
    }

    @Override
    public void show() {
        super.show();
        // super.show creates the dialog on first display, so pwdInput exists before the keyboard
        // is requested.
        KeyboardUtils.showKeyboardDelayed(pwdInput);
    }

    private void initViews() {
        tipText = (TextView) findViewById(R.id.pwd_dialog_tip_tv);
        tipText.setText(ResourceManager.getInstance().getString(R.string.please_input_room_pwd));
        pwdLayout = (LinearLayout) findViewById(R.id.pwd_llayout);
        closeLayout = (RelativeLayout) findViewById(R.id.kroom_card_close_rlayout);
        // The digit boxes are only a display; all typing goes into temp_et.
        pwdInput = (EditText) findViewById(R.id.temp_et);
        firstDigitText = (TextView) findViewById(R.id.pwd_first);
        secondDigitText = (TextView) findViewById(R.id.pwd_second);
        thirdDigitText = (TextView) findViewById(R.id.pwd_third);
        fourthDigitText = (TextView) findViewById(R.id.pwd_forth);
        pwdInput.addTextChangedListener(this);
        pwdInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        pwdLayout.setOnClickListener(this);
        closeLayout.setOnClickListener(this);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    public void setListener(RoomActionListener listener) {
        this.listener = listener;
    }
}
