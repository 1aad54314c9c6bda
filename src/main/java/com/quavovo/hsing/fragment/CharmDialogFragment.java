/*
 * Shows a full-screen translucent dialog that hosts a CharmTopFragment child and closes when the
 * charm_view backdrop is tapped or when an EventBus message arrives. showCharm registers for event
 * code -102, keeps the arguments meant for the child, and then shows the dialog. onDismiss removes
 * the registration. The overridden show sets two of DialogFragment's own flags by reflection and
 * then adds the dialog with commitAllowingStateLoss, so a show that comes after the host has saved
 * its state is not rejected.
 */
package com.quavovo.hsing.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cwj.hsing.R;
import com.quavovo.hsing.event.EventBus;

import java.lang.reflect.Field;

public class CharmDialogFragment extends DialogFragment implements EventBus.EventSubscriber{

    private CharmTopFragment charmFragment;
    private Bundle charmArgs;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Looking the child up by tag first means a child restored with the dialog is reused, and
        // a second copy is not stacked into frame_layout.
        charmFragment = (CharmTopFragment) getChildFragmentManager().findFragmentByTag("CharmTopFragment");
        if (charmFragment == null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            charmFragment = new CharmTopFragment();
            // charmArgs is assigned only in showCharm, so if show is called directly the child
            // gets null arguments.
            charmFragment.setArguments(charmArgs);
            transaction.add(R.id.frame_layout, charmFragment, "CharmTopFragment");
            // The state-loss-tolerant commit means this add can be dropped if the state is saved
            // before it runs, rather than throwing.
            transaction.commitAllowingStateLoss();
        }
        View charmView = getView().findViewById(R.id.charm_view);
        charmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(0, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().getAttributes().windowAnimations = R.style.popWindow_animation;
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_charm_fragment, container, false);

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        EventBus.getInstance().unregister(this);
    }

    public void showCharm(FragmentManager manager, String tag, Bundle args) {
        // Registration happens before the dialog is shown and is undone in onDismiss, so each
        // showCharm pairs with one unregister when the dialog closes.
        EventBus.getInstance().register(this, new int[]{-102});

        charmArgs = args;
        super.show(manager, tag);
    }

    @Override
    public void show(FragmentManager m, String tag) {
        // If either field lookup fails, the exception is printed and the code still falls through
        // to the add below.
        try {
            Class cls = DialogFragment.class;
            Object iStance = this;
            Field field = cls.getDeclaredField("mDismissed");
            field.setAccessible(true);
            // Sets mDismissed to false and then mShownByMe to false on this instance through
            // DialogFragment's declared fields, not through the subclass.
            field.set(iStance, false);
            Field field1 = cls.getDeclaredField("mShownByMe");
            field1.setAccessible(true);
            field1.set(iStance, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        FragmentTransaction ft = m.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onEvent(EventBus.EventMessage msg) {
        // showCharm registers only code -102, so any message that reaches here closes the dialog.
        dismissAllowingStateLoss();
    }
}
