/*
 * Bottom sheet for choosing a video filter and a skin smoothing strength, with separate saved
 * settings for three effect types. setEffectType picks the type, which selects the preference keys
 * and loads the saved smoothing into the seek bar; setEffect hands the filter list its selection
 * and listener. The filter engine reports each new filter through the delegate. The delegate
 * stores the FilterWrap, resets chin and eye size, applies the current smoothing and saves the
 * filter code. After that, moving the seek bar changes the live filter at once, while the saved
 * value is written only when a drag ends.
 */
package com.quavovo.hsing.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.AppPrefs;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.BaseDialog;
import com.quavovo.hsing.views.BeautyEffectLayout;
import com.quavovo.hsing.views.FaceEffectView;

import java.nio.IntBuffer;

import org.lasque.tusdk.api.video.preproc.filter.TuSDKFilterEngine;
import org.lasque.tusdk.core.seles.tusdk.FilterWrap;
import org.lasque.tusdk.core.struct.TuSdkSize;

public class FaceEffectDialog extends BaseDialog implements View.OnClickListener {
    private View contentView;
    private FaceEffectView faceEffectView;
    private final BeautyEffectLayout beautyEffectLayout;
    private final TextView beautyTab;
    private final TextView filterTab;
    private SeekBar smoothingSeekBar;
    private TextView smoothingTv;
    /**
     * Holds the filter name from setEffect; "none" is also the value saved for the "Normal"
     * filter.
     */
    private String filterCode = "none";
    /**
     * Types 0 and 2 select their own preference keys; any other value shares the third set.
     */
    private int effectType;
    private FaceEffectView.FilterSelectListener effectCallback;
    /**
     * Null until the engine first calls onFilterChanged, so smoothing changes made before then
     * only update the label.
     */
    private FilterWrap filterWrap;
    /**
     * Fraction from 0 to 1 applied to each newly reported filter; the 0.7 default matches the
     * preference default.
     */
    private float smoothingValue = 0.7f;

    public FaceEffectDialog(Context context) {
        super(context, R.style.dialog);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        contentView = View.inflate(context, R.layout.dialog_face_effect, null);
        faceEffectView = contentView.findViewById(R.id.sound_effect_view);
        beautyEffectLayout = contentView.findViewById(R.id.beauty_effect_layout);
        // The beauty panel starts hidden until its tab is tapped.
        beautyEffectLayout.setVisibility(View.GONE);
        beautyEffectLayout.init();

        TextView smoothingTitleTv = contentView.findViewById(R.id.smoothing_name_tv);
        smoothingTitleTv.setText(ResourceManager.getInstance().getString(R.string.skin));

        filterTab = contentView.findViewById(R.id.tv_filter);
        filterTab.setOnClickListener(this);
        filterTab.setText(ResourceManager.getInstance().getString(R.string.effect_filter));

        beautyTab = contentView.findViewById(R.id.tv_beauty);
        beautyTab.setOnClickListener(this);
        beautyTab.setText(ResourceManager.getInstance().getString(R.string.effect_beauty));

        smoothingSeekBar = contentView.findViewById(R.id.smoothing_volumn_bar);
        smoothingTv = contentView.findViewById(R.id.smoothing_tv);
        smoothingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress from 0 to 100 is shown as a percent and passed to the filter as a
                // fraction, so 45 becomes 0.45.
                smoothingTv.setText(progress + "%");
                if (filterWrap != null) {
                    filterWrap.getFilterParameter().setFilterArg("smoothing", progress * 1.0f / 100);
                    filterWrap.submitFilterParameter();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Persisted only when a drag ends, so programmatic setProgress calls update the
                // filter but never write the preference.
                smoothingValue = seekBar.getProgress() * 1.0f / 100;
                AppPrefs.getInstance().putFloat2(getSmoothingKey(), seekBar.getProgress() * 1.0f / 100);
            }
        });
    }

    public int getEffectType() {
        return effectType;
    }

    /**
     * After this, getFilterDelegate returns null.
     */
    public void release() {
        this.filterEngineDelegate = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_beauty:
                // The tabs are switched by swapping their text colors and showing one of the two
                // panels.
                filterTab.setTextColor(getContext().getResources().getColor( R.color.gray));
                beautyTab.setTextColor(getContext().getResources().getColor( R.color.orange));
                beautyEffectLayout.setVisibility(View.VISIBLE);
                faceEffectView.setVisibility(View.GONE);
                break;
            case R.id.tv_filter:
                beautyTab.setTextColor(getContext().getResources().getColor( R.color.gray));
                filterTab.setTextColor(getContext().getResources().getColor( R.color.orange));
                beautyEffectLayout.setVisibility(View.GONE);
                faceEffectView.setVisibility(View.VISIBLE);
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
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        p.gravity = Gravity.BOTTOM;
        p.dimAmount = 0f;

        win.setAttributes(p);
        win.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    /**
     * The loaded value, for example 0.7, sets the label to 70% and the bar to 70. When the
     * progress actually changes, setProgress also pushes the value into the current filter if one
     * exists.
     */
    public void setEffectType(int type) {
        this.effectType = type;
        beautyEffectLayout.setType(type);
        smoothingValue = AppPrefs.getInstance().getFloat(getSmoothingKey(), 0.7f);
        smoothingTv.setText(((int)(smoothingValue * 100)) + "%");
        smoothingSeekBar.setProgress((int)(smoothingValue * 100));
    }

    /**
     * Type 0, type 2 and any other value each map to their own key, matching the split in
     * getFilterKey.
     */
    public String getSmoothingKey() {
        if (effectType == 0) {
            return "key_filtre_mv_smooth";
        } else if (effectType == 2) {
            return "key_filtre_video_smooth";
        } else {
            return "key_filtre_live_smooth";
        }
    }

    /**
     * Remembers the filter name and listener, then passes both to the filter list along with the
     * VIP flag.
     */
    public void setEffect(String filterName, FaceEffectView.FilterSelectListener listener, boolean vipMode) {
        this.filterCode = filterName;
        this.effectCallback = listener;
        faceEffectView.selectFilter(vipMode, filterCode, effectCallback);
    }

    public void applyFilter(String filterName) {
        this.faceEffectView.setSelectedFilter(filterName);
    }

    public TuSDKFilterEngine.TuSDKFilterEngineDelegate getFilterDelegate() {
        return filterEngineDelegate;
    }

    /**
     * Engine callback; its body runs each time the engine switches filters.
     */
    private TuSDKFilterEngine.TuSDKFilterEngineDelegate filterEngineDelegate = new TuSDKFilterEngine.TuSDKFilterEngineDelegate() {
        @Override
        public void onFilterChanged(FilterWrap filterWrap) {
            FaceEffectDialog.this.filterWrap = filterWrap;
            beautyEffectLayout.setFilterWrap(filterWrap);
            // Chin and eye reshaping are set to zero on every filter change. The dialog's
            // smoothing is reapplied so that a new filter keeps the user's setting.
            filterWrap.getFilterParameter().setFilterArg("chinSize", 0f);
            filterWrap.getFilterParameter().setFilterArg("eyeSize", 0f);
            filterWrap.getFilterParameter().setFilterArg("smoothing", smoothingValue);
            filterWrap.submitFilterParameter();
            // "Normal" is saved as "none", the same value filterCode starts with; any other code
            // is saved unchanged under the current type's key.
            if (!filterWrap.getCode().equals("Normal")) {
                AppPrefs.getInstance().putString2(getFilterKey(), filterWrap.getCode());
            } else {
                AppPrefs.getInstance().putString2(getFilterKey(), "none");
            }
        }

        @Override
        public void onPreviewScreenShot(Bitmap bitmap) {

        }

        @Override
        public void onPictureDataCompleted(IntBuffer intBuffer, TuSdkSize tuSdkSize) {

        }
    };

    /**
     * Passes the flag to the filter list as its VIP mode.
     */
    public void setFaceEffectVisible(boolean visible) {
        faceEffectView.setVipMode(visible);
    }

    public String getFilterKey() {
        if (effectType == 0) {
            return "key_filtre_mv";
        } else if (effectType == 2) {
            return "key_filtre_video";
        } else {
            return "key_filtre_live";
        }
    }
}
