/*
 * A small dialog showing the number of beans just earned, with a link that opens the task web page
 * in BaseWebViewActivity and then closes. The root view is also wired to onClick, but only the
 * link's id triggers an action.
 */
package com.quavovo.hsing.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.BaseWebViewActivity;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.BaseDialog;

public class SignInBeanDialog extends BaseDialog implements View.OnClickListener {
    private View dialogView;
    private TextView beanTextView;

    public SignInBeanDialog(Context context) {
        super(context, R.style.check_in_dialog);
        dialogView = View.inflate(context, R.layout.dialog_sign_in_bean, null);
        // Root clicks reach onClick but fall into the default branch, so tapping elsewhere does
        // nothing here.
        dialogView.setOnClickListener(this);
        beanTextView = (TextView) dialogView.findViewById(R.id.bean_tv);
        TextView moreTaskTextView = (TextView) dialogView.findViewById(R.id.more_task_tv);
        moreTaskTextView.setOnClickListener(this);
        moreTaskTextView.setText(HSingApplication.getResString(R.string.bean_more_task));
    }

    public void setBeanCount(int beans) {
        // The count is prefixed with "x"; for example, 20 beans display as "x20".
        beanTextView.setText("x" + beans);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.more_task_tv:
                Intent intent = new Intent(getContext(), BaseWebViewActivity.class);
                // BaseWebViewActivity reads the URL under the "base_webview_url" extra key.
                intent.putExtra("base_webview_url", ApiConfig.taskUrl);
                getContext().startActivity(intent);
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setContentView(dialogView);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // A fixed 192 by 137dp window with a 70% dim behind it.
        lp.width = ScreenUtils.dipToPx(192.0f);
        lp.height = ScreenUtils.dipToPx(137.0f);
        lp.dimAmount = 0.7f;
        getWindow().setAttributes(lp);
    }
}
