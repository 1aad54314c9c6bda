/*
 * A popup window, 198dp wide, that shows a resource message with one character range tinted
 * yellow, plus a close button that dismisses it.
 */
package com.quavovo.hsing.dialog;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.card.BasePopupWindow;

public class ChartsDialog extends BasePopupWindow {
    private TextView chartsTextView;

    public ChartsDialog(Context context) {
        super(context);
        View view = View.inflate(context, R.layout.dialog_charts, null);
        chartsTextView = (TextView) view.findViewById(R.id.charts_tv);
        chartsTextView.setText(ResourceManager.getInstance().getString(R.string.charts_msg));
        // The plain text set on the line above is read back and replaced with a spannable copy, so
        // that coloured copy is what remains displayed.
        chartsTextView.setText(highlightText(chartsTextView.getText().toString(), context.getResources().getColor(R.color.yellow)));
        view.findViewById(R.id.charts_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(view);
        setWidth(ScreenUtils.dipToPx(198.0f));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setAnimationStyle(R.style.AnimationCharts);
    }

    private SpannableStringBuilder highlightText(CharSequence text, int color) {
        SpannableStringBuilder style = new SpannableStringBuilder(text);
        // The tinted range comes from two integer resources. For example, a start of 3 and an end
        // of 7 colours characters 3 to 6. If the end exceeds the text length, setSpan throws, so
        // those resources must match the localised string.
        style.setSpan(new ForegroundColorSpan(color),
                ResourceManager.getInstance().getInteger(R.integer.charts_dialog_start),
                ResourceManager.getInstance().getInteger(R.integer.charts_dialog_end),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return style;
    }
}
