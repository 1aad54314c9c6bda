/*
 * Shows a user's medals in a grid, with a two-button segmented toggle that switches between owned
 * and not-owned medals. onCreate reads the uid and builds the views. It then either uses both
 * medal lists passed in the intent or asks MedalHelper to fetch them, and either path ends in
 * onMedalsLoaded. Both lists are kept; refreshMedalList copies the selected one into the grid's
 * list, picks grid or empty tip, and sets the title count. Tapping a medal's detail item shows its
 * description in a single-button dialog that is reused across taps.
 */
package com.quavovo.hsing.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.adapter.MedalAdapter;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.model.Medal;
import com.quavovo.hsing.utils.MedalHelper;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.LoadingDialog;
import com.quavovo.hsing.views.SegmentedGroup;

import java.util.ArrayList;

public class MedalActivity extends BasicActivity implements RadioGroup.OnCheckedChangeListener, ItemClickListener, MedalHelper.MedalListCallback {
    private FrameLayout topLayout;
    private SegmentedGroup segmentedGroup;
    private TextView titleView;
    private GridView medalGrid;
    private LinearLayout emptyTipLayout;
    private TextView emptyTipView;
    private MedalAdapter medalAdapter;
    /**
     * Handed to MedalAdapter at construction; refreshMedalList only clears and refills it, never
     * reassigns it, so the adapter and this field stay the same list.
     */
    private ArrayList<Medal> displayedMedals;
    private ArrayList<Medal> ownedMedals;
    private ArrayList<Medal> notOwnedMedals;
    private ConfirmDialog detailDialog;
    /**
     * Read from the "extra_uid" extra; 0 means it was absent, and the activity finishes at once.
     */
    private int uid;
    /**
     * Starts true to match initSegmentedGroup checking the owned button before any listener is
     * attached.
     */
    private boolean showingOwned = true;
    private LoadingDialog loadingDialog;

    private void initViews() {
        // Must run first: it creates segmentedGroup, which the next lines lay out and add to the
        // top layout.
        initSegmentedGroup();
        topLayout = (FrameLayout) findViewById(R.id.activity_medal_top_layout);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        segmentedGroup.setLayoutParams(params);
        topLayout.addView(segmentedGroup);

        titleView = (TextView) findViewById(R.id.include_title_tv);
        titleView.setText(ResourceManager.getInstance().getString(R.string.medals_have));
        // The three lists exist only from here on, which is why later code still checks them for
        // null.
        displayedMedals = new ArrayList<>();
        ownedMedals = new ArrayList<>();
        notOwnedMedals = new ArrayList<>();
        medalAdapter = new MedalAdapter(displayedMedals, this);
        medalGrid = (GridView) findViewById(R.id.activity_medal_gridview);
        medalGrid.setAdapter(medalAdapter);
        emptyTipLayout = (LinearLayout) findViewById(R.id.activity_medal_tip_layout);
        emptyTipView = (TextView) findViewById(R.id.activity_medal_tip_layout_tv);
        emptyTipView.setText(ResourceManager.getInstance().getString(R.string.no_own_medal_tip));
        TextView stillNone = (TextView) findViewById(R.id.tv_still_none);
        stillNone.setText(ResourceManager.getInstance().getString(R.string.still_none));
    }

    private void initSegmentedGroup() {
        segmentedGroup = new SegmentedGroup(this);
        segmentedGroup.setOrientation(LinearLayout.HORIZONTAL);
        RadioButton radioButton;
        radioButton = (RadioButton) this.getLayoutInflater().inflate(R.layout.radio_button_item_medal, segmentedGroup, false);
        // Each button is a fixed 130 dp wide, converted to pixels for the current screen density.
        radioButton.setLayoutParams(new RadioGroup.LayoutParams(ScreenUtils.dipToPx(getApplicationContext(), 130.0F), LinearLayout.LayoutParams.WRAP_CONTENT));
        // These ids are what onCheckedChanged compares checkedId against.
        radioButton.setId(R.id.medals_have);
        radioButton.setText(ResourceManager.getInstance().getString(R.string.medals_have));
        segmentedGroup.addView(radioButton);
        radioButton = (RadioButton) this.getLayoutInflater().inflate(R.layout.radio_button_item_medal, segmentedGroup, false);
        radioButton.setLayoutParams(new RadioGroup.LayoutParams(ScreenUtils.dipToPx(getApplicationContext(), 130.0F), LinearLayout.LayoutParams.WRAP_CONTENT));
        radioButton.setId(R.id.medals_not_have);
        radioButton.setText(ResourceManager.getInstance().getString(R.string.medals_not_have));
        segmentedGroup.addView(radioButton);
        // Checked before setOnCheckedChangeListener, so this initial selection does not call
        // onCheckedChanged or refresh an empty list.
        segmentedGroup.check(R.id.medals_have);
        segmentedGroup.refreshChildren();
        segmentedGroup.setOnCheckedChangeListener(this);
    }

    private void requestMedals() {
        MedalHelper.fetchMedalList(uid, this);
    }

    private void refreshMedalList() {
        if (medalAdapter != null) {
            // Refilled in place from whichever source list is selected; for example, with 3 owned
            // and 5 not-owned medals on the not-owned tab, it ends up holding the 5.
            displayedMedals.clear();
            if (showingOwned) {
                displayedMedals.addAll(ownedMedals);
            } else {
                displayedMedals.addAll(notOwnedMedals);
            }
            medalAdapter.notifyDataSetChanged();
        }
        // An empty selection hides the grid and shows the tip layout, whose text onCheckedChanged
        // set to match the tab.
        if (displayedMedals == null || displayedMedals.size() == 0) {
            medalGrid.setVisibility(View.GONE);
            emptyTipLayout.setVisibility(View.VISIBLE);
        } else {
            medalGrid.setVisibility(View.VISIBLE);
            emptyTipLayout.setVisibility(View.GONE);
        }

        if (titleView != null) {
            if (showingOwned && ownedMedals != null) {
                // The count comes from the source list; in the example above the title reads the
                // not-owned label followed by " : 5".
                titleView.setText(ResourceManager.getInstance().getString(R.string.medals_have) + " : " + ownedMedals.size());
            }
            if (!showingOwned && notOwnedMedals != null) {
                titleView.setText(ResourceManager.getInstance().getString(R.string.medals_not_have) + " : " + notOwnedMedals.size());
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any id other than medals_have is treated as the not-owned tab.
        if (checkedId == R.id.medals_have) {
            showingOwned = true;
            // The tip text is swapped before refreshing, so an empty tab shows its own message.
            emptyTipView.setText(ResourceManager.getInstance().getString(R.string.no_own_medal_tip));
        } else {
            showingOwned = false;
            emptyTipView.setText(ResourceManager.getInstance().getString(R.string.no_not_own_medal_tip));
        }

        refreshMedalList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medal);
        ToolbarHelper.setTitleWithBackButton(getToolbar(), this, ResourceManager.getInstance().getString(R.string.madals_wall), backListener);
        loadingDialog = new LoadingDialog(this);
        uid = getIntent().getIntExtra("extra_uid", 0);
        // Returning before initViews leaves no views built for an activity that is already
        // finishing.
        if (uid == 0) {
            finish();
            return;
        }

        initViews();
        // Both extras are unchecked casts to ArrayList<Medal>; if either one is missing, both
        // lists are fetched again.
        ArrayList<Medal> own = (ArrayList<Medal>) getIntent().getSerializableExtra("extra_medal_own");
        ArrayList<Medal> notOwn = (ArrayList<Medal>) getIntent().getSerializableExtra("extra_medal_not_own");
        // Use the lists passed by the caller, otherwise load them
        if (own == null || notOwn == null) {
            requestMedals();
        } else {
            onMedalsLoaded(own, notOwn);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here so the reused dialog does not outlive the activity's window; nulling it
        // lets a later tap build a new one.
        if (detailDialog != null) {
            detailDialog.dismiss();
            detailDialog = null;
        }
    }

    @Override
    public void onItemClick(int type, int position) {
        if (type == R.id.medal_item_detail) {
            // A position at or past the end of the shown list is ignored.
            if (displayedMedals != null && position >= displayedMedals.size()) {
                return;
            }

            Medal medal = displayedMedals.get(position);
            // Built once and reused; the button listener and message are reset on every tap, and
            // the button only cancels the dialog.
            if (detailDialog == null) {
                detailDialog = new ConfirmDialog(this);
            }
            detailDialog.setSingleButtonMode();
            detailDialog.setConfirmButton(ResourceManager.getInstance().getString(R.string.i_know), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle window, int which) {
                    detailDialog.cancel();
                }
            });
            detailDialog.setMessageText(medal.mDesc);
            detailDialog.show();
        }
    }

    @Override
    public void onMedalsLoaded(ArrayList<Medal> needDraw, ArrayList<Medal> lock) {
        // Results that arrive after the activity started finishing are dropped without touching
        // its views.
        if (isFinishing()) {
            return;
        }
        loadingDialog.dismiss();
        if (ownedMedals != null) {
            ownedMedals.clear();
            ownedMedals.addAll(needDraw);
        }
        if (isFinishing()) {
            return;
        }
        if (ownedMedals != null) {
            ownedMedals.clear();
            ownedMedals.addAll(needDraw);
        }
        // The contents are copied into the activity's own lists: needDraw becomes the owned list
        // and lock the not-owned list.
        if (notOwnedMedals != null) {
            notOwnedMedals.clear();
            notOwnedMedals.addAll(lock);
        }
        refreshMedalList();
    }
}
