/*
 * Shows a full-screen dimmed explanation panel whose title and body come from the two string
 * resource ids given to the constructor. Tapping anywhere on the panel, touching outside it or
 * pressing back closes it.
 */
package com.quavovo.hsing.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.BaseDialog;

public class SilkBagExplainDialog extends BaseDialog {

    private View dialogView;
    public SilkBagExplainDialog(Context context,int titleId,int conetnId) {
        super(context, R.style.dialog_fullscreen);

        setCanceledOnTouchOutside(true);
        setCancelable(true);

        dialogView = View.inflate(context, R.layout.dialog_silkbag_ill,
                null);
        dialogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        TextView tvTitle=(TextView)dialogView.findViewById(R.id.dialog_silkbag_ill_title);
        tvTitle.setText(ResourceManager.getInstance().getString(R.string.silkbag_explain));
        // This setText replaces the fixed title set just above, so the caller's titleId is what
        // stays on screen. The same holds for the content text below.
        tvTitle.setText(ResourceManager.getInstance().getString(titleId));
        TextView tvContent=(TextView)dialogView.findViewById(R.id.dialog_silkbag_ill_content);
        tvContent.setText(ResourceManager.getInstance().getString(R.string.silkbag_explain2));
        tvContent.setText(ResourceManager.getInstance().getString(conetnId));

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window dialogWindow = getWindow();
        dialogWindow.setContentView(dialogView);

        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // The window fills the screen, so the whole area is covered by the panel and its
        // tap-to-dismiss listener.
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.CENTER;
        lp.dimAmount = 0.6f;


        dialogWindow.setAttributes(lp);
        dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }


}
