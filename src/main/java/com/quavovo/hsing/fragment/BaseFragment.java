package com.quavovo.hsing.fragment;

import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.BasicActivity;
import com.quavovo.hsing.utils.ResourceManager;

/**
 * Base fragment with some common resource and menu helpers.
 */
public class BaseFragment extends DialogFragment{

    /**
     * resource getting
     *
     * @param id resource id
     * @return the string text
     */
    protected String getStringRes(int id){
        // Strings come from ResourceManager, while colors come from the application resources.
        return ResourceManager.getInstance().getString(id);
    }

    protected int getColorRes(int id){
        return HSingApplication.getInstance().getResources().getColor(id);
    }



    protected View getCustomMenuItem(int id){
        // Only valid inside a BasicActivity. Any other activity throws ClassCastException, and a
        // detached fragment throws NullPointerException.
        return ((BasicActivity) getActivity()).getToolbar().findViewById(id);
    }


}
