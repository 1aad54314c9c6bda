/*
 * A row inflated from a layout with a title and a check image. Tapping the row toggles the image's
 * selected state, and isSelected reports that image's state. The name and number are values kept
 * for the caller; only the name is shown, through setName.
 */
package com.quavovo.hsing.views;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ResourceManager;

public class PermissionItemView extends RelativeLayout implements View.OnClickListener {

    private TextView mTitleView;
    private ImageView mCheckView;
    private RelativeLayout mTotalLayout;

    private String mName;
    private int mNumber;

    public PermissionItemView(Activity context) {
        super(context);
        bindActivity(context);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Passing this as the root attaches the inflated layout as children of this view, and root
        // is this view itself.
        View root = inflater.inflate(R.layout.include_permission_layout, this);
        mTotalLayout = (RelativeLayout) root.findViewById(R.id.permission_total_rl);
        mTitleView = (TextView) root.findViewById(R.id.permission_tv);
        mCheckView = (ImageView) root.findViewById(R.id.permission_iv);

        mTotalLayout.setOnClickListener(this);
    }

    private void bindActivity(Activity context) {
    }

    /**
     * A null or empty name comes back as "".
     */
    public String getName() {
        return (TextUtils.isEmpty(mName))?"":mName;
    }

    public int getNumber() {
        return mNumber;
    }

    @Override
    public boolean isSelected() {
        if (mCheckView != null) {
            return mCheckView.isSelected();
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.permission_total_rl:
                mCheckView.setSelected(!mCheckView.isSelected());
                break;
        }
    }

    public void setName(int resId) {
        mName = ResourceManager.getInstance().getString(resId);
        if (mTitleView != null) {
            mTitleView.setText(mName);
        }
    }

    public void setName(String resString) {
        mName = resString;
        if (mTitleView != null) {
            mTitleView.setText(mName);
        }
    }

    /**
     * The number is stored only and is not shown in the row.
     */
    public void setNumber(int num) {
        this.mNumber = num;
    }

    public void setSelectedState(boolean selected) {
        if (mCheckView != null) {
            mCheckView.setSelected(selected);
        }
    }
}
