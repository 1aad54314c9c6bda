/*
 * Asks the user whether to leave the current karaoke room, either to quit outright or to switch to
 * another room bound through bindRoom. The constructor inflates the layout and fills its static
 * texts from app strings. onCreate sizes the window to 307 dp wide, centred with a 0.7 dim. A
 * click on either action closes the dialog first. "Exit" then calls KRoomHandler.exitRoom(true).
 * "Go to new room" posts event 6601 with the bound room's id and name, but only if a room was
 * bound.
 */
package com.quavovo.hsing.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.utils.KRoomHandler;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.RoundImageView1;

import java.util.Locale;

public class ExitRoomDialog extends Dialog implements View.OnClickListener {

    private View contentView;
    private RoundImageView1 coverImage;
    private TextView nameText, numText;
    /**
     * Target room for the "go to new room" action. It stays null until bindRoom is called, and the
     * click handler checks for that.
     */
    private KRoom room;

    public ExitRoomDialog(Context context) {
        super(context, R.style.dialog);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        contentView = View.inflate(context, R.layout.dialog_exit_kroom, null);
        // All labels come from HSingApplication strings here, not from the layout. Only the title,
        // tip and two action texts are set now; the cover, name and count views are filled later
        // by bindRoom.
        initViews();
    }

    private void initViews() {
        TextView titleText = (TextView) contentView.findViewById(R.id.exit_kroom_title_tv);
        titleText.setText(HSingApplication.getAppString(R.string.go_to_other_room));
        TextView tipText = (TextView) contentView.findViewById(R.id.exit_kroom_tip_tv);
        tipText.setText(HSingApplication.getAppString(R.string.leave_room_clear_mic_tip));
        TextView goRoomText = (TextView) contentView.findViewById(R.id.exit_kroom_go_new_room_tv);
        goRoomText.setText(HSingApplication.getAppString(R.string.go_to_new_room));
        goRoomText.setOnClickListener(this);
        TextView exitText = (TextView) contentView.findViewById(R.id.exit_kroom_exit_room_tv);
        exitText.setText(HSingApplication.getAppString(R.string.kroom_exit));
        exitText.setOnClickListener(this);

        coverImage = (RoundImageView1) contentView.findViewById(R.id.exit_kroom_cover_iv);
        nameText = (TextView) contentView.findViewById(R.id.exit_kroom_name_tv);
        numText = (TextView) contentView.findViewById(R.id.exit_kroom_num_tv);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exit_kroom_exit_room_tv:
                // Closes the dialog before leaving the room, so the exit call does not run while
                // the dialog is still on screen.
                dismiss();
                KRoomHandler.getInstance().exitRoom(true);
                break;
            case R.id.exit_kroom_go_new_room_tv:
                dismiss();
                // The dialog is already dismissed at this point. Without a bound room the click
                // just closes it and posts nothing.
                if (room == null)
                    return;

                Bundle bundle = new Bundle();
                bundle.putInt("extra_kroom_id", room.getRid());
                bundle.putString("extra_kroom_name", room.getRname());
                // The bundle carries the room id, the room name and a notify flag of true.
                // ScreenControlDialog posts the same 6601 message with only the id.
                bundle.putBoolean("extra_kroom_notify", true);
                EventBus.EventMessage message = new EventBus.EventMessage(6601);
                message.payloadI = bundle;
                EventBus.getInstance().post(message);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setContentView(contentView);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ScreenUtils.dipToPx(307);
        params.gravity = Gravity.CENTER;
        params.dimAmount = 0.7f;
        window.setAttributes(params);
        // Clearing FLAG_ALT_FOCUSABLE_IM makes the window's input-method behaviour follow its
        // normal focusability.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }
    
    /**
     * Stores the room for the click handler and fills the cover, name and member count. Call it
     * before the user can press "go to new room".
     */
    public void bindRoom(KRoom kRoom) {
        room = kRoom;
        ImageLoader.getInstance().displayImage(room.getPic_url(), coverImage, HSingApplication.optionsListBg);
        nameText.setText(room.getRname());
        // Locale.US keeps the number in ASCII digits, whatever the device locale; the people_d
        // resource supplies the surrounding text.
        numText.setText(String.format(Locale.US, HSingApplication.getAppString(R.string.people_d), room.getUsers()));
    }

}
