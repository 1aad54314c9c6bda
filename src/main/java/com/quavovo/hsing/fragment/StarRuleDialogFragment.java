/*
 * Shows a full-screen translucent dialog that sets its rule text, star-rule text and back label
 * from ResourceManager. Any of three views closes it: the title close icon, the close_view area,
 * or the back text. The question icon in the title is hidden. The overridden show sets two of
 * DialogFragment's own flags by reflection and adds the dialog with commitAllowingStateLoss, so a
 * show after the host has saved state is not rejected.
 */
package com.quavovo.hsing.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ResourceManager;

import java.lang.reflect.Field;

public class StarRuleDialogFragment extends DialogFragment implements View.OnClickListener {

    private void initViews() {
        View titleView = getView().findViewById(R.id.title_layout_question_iv);
        // INVISIBLE rather than GONE keeps the icon's space, so the title layout does not shift.
        titleView.setVisibility(View.INVISIBLE);

        View closeTitle = getView().findViewById(R.id.title_layout_close_iv);
        closeTitle.setOnClickListener(this);

        View charmView = getView().findViewById(R.id.close_view);
        charmView.setOnClickListener(this);

        View contentClose = getView().findViewById(R.id.content_layout_close_tv);
        contentClose.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Listeners are wired here because initViews looks views up through getView, which needs
        // onCreateView to have returned first.
        initViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(0, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The animation is set on the dialog window before the content is inflated; getDialog is
        // non-null here because the fragment is shown as a dialog.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.popWindow_animation;
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_star_question_fragment, container, false);

        TextView tvDetails = (TextView) view.findViewById(R.id.tv_rule_details);
        tvDetails.setText(ResourceManager.getInstance().getString(R.string.rule_details));
        TextView tvStarRule = (TextView) view.findViewById(R.id.tv_star_rule);
        tvStarRule.setText(ResourceManager.getInstance().getString(R.string.star_rule));
        TextView tvBack = (TextView) view.findViewById(R.id.content_layout_close_tv);
        tvBack.setText(ResourceManager.getInstance().getString(R.string.back));


        return view;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        // The three close views share this handler, and each one dismisses with state loss
        // allowed.
        if (viewId == R.id.close_view || viewId == R.id.content_layout_close_tv || viewId == R.id.title_layout_close_iv) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void show(FragmentManager m, String tag) {
        // If a field lookup fails, the exception is printed and the dialog is still added below.
        try {
            Class cls = DialogFragment.class;
            Object iStance = this;
            Field field = cls.getDeclaredField("mDismissed");
            field.setAccessible(true);
            // Sets mDismissed and then mShownByMe to false through DialogFragment's declared
            // fields, not through this subclass.
            field.set(iStance, false);
            Field field1 = cls.getDeclaredField("mShownByMe");
            field1.setAccessible(true);
            field1.set(iStance, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        FragmentTransaction ft = m.beginTransaction();
        ft.add(this, tag);
        // The state-loss-tolerant commit can drop this add if state has already been saved, rather
        // than throwing.
        ft.commitAllowingStateLoss();
    }
}
