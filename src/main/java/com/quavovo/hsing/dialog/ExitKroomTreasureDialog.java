/*
 * Asks the user to confirm leaving the room, offering a stay choice and an exit choice under a
 * title that shows either a countdown or an availability message. The constructor inflates the
 * layout and wires both buttons, so setRemainingTime can be called before show. onCreate then
 * places the view in a centered, dimmed window 307 dp wide. Choosing exit dismisses the dialog and
 * then asks the room handler to leave.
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
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.StringUtils;
import com.quavovo.hsing.utils.KRoomHandler;

import java.util.Locale;

public class ExitKroomTreasureDialog extends Dialog implements View.OnClickListener {
    private View contentView;
    private TextView titleTv;

    /**
     * Back or a touch outside closes the dialog with no other effect.
     */
    public ExitKroomTreasureDialog(Context context) {
        super(context, R.style.dialog);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        contentView = View.inflate(context, R.layout.dialog_exit_kroom_treasure, null);
        initViews();
    }

    private void initViews() {
        titleTv = contentView.findViewById(R.id.exit_kroom_title_tv);

        TextView tipTv = contentView.findViewById(R.id.exit_kroom_tip_tv);
        tipTv.setText(HSingApplication.getAppString(R.string.leave_room_clear_mic_tip));

        TextView stayTv = contentView.findViewById(R.id.exit_kroom_stay_room_tv);
        stayTv.setText(HSingApplication.getAppString(R.string.think));
        stayTv.setOnClickListener(this);

        TextView exitTv = contentView.findViewById(R.id.exit_kroom_exit_room_tv);
        exitTv.setText(HSingApplication.getAppString(R.string.kroom_exit));
        exitTv.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.exit_kroom_stay_room_tv:
                dismiss();
                break;
            case R.id.exit_kroom_exit_room_tv:
                dismiss();
                // Runs after dismiss, so the dialog is already closing when the room exit starts.
                KRoomHandler.getInstance().exitRoom(true);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window win = this.getWindow();
        win.setContentView(contentView);
        WindowManager.LayoutParams p = win.getAttributes();
        p.width = ScreenUtils.dipToPx(307);
        p.gravity = Gravity.CENTER;
        p.dimAmount = 0.7f;

        win.setAttributes(p);
        win.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    /**
     * Zero or negative seconds select the availability text. A positive value is turned into
     * milliseconds (90 becomes 90000), formatted by StringUtils and inserted into the title format
     * string using US locale rules.
     */
    public void setRemainingTime(int seconds) {
        if (seconds <= 0) {
            titleTv.setText(HSingApplication.getAppString(R.string.exit_room_treasure_available));
        } else {
            String timeStr = StringUtils.formatDuration((long) (seconds * 1000));
            String titleStr = HSingApplication.getAppString(R.string.exit_room_treasure);
            titleTv.setText(String.format(Locale.US, titleStr, timeStr));
        }
    }
}
