/*
 * Panel with three seek bars (skin smoothing, eye size and chin size) that drive a TuSDK
 * FilterWrap. After inflation the owner calls init to find the labels, the reset button and the
 * bars, and uses setType and setFilterWrap to pick the preference keys and the filter. Dragging a
 * bar updates its percent label, sets the matching filter argument and submits the filter.
 * Releasing a bar saves its 0–1 fraction to AppPrefs. The reset button restores the default values
 * and removes the saved keys.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.AppPrefs;
import com.quavovo.hsing.utils.ResourceManager;

import org.lasque.tusdk.core.seles.tusdk.FilterWrap;

public class BeautyEffectLayout extends LinearLayout implements SeekBar.OnSeekBarChangeListener,
        View.OnClickListener {
    private SeekBar skinSeekBar;
    private SeekBar eyeSeekBar;
    private SeekBar chinSeekBar;
    private TextView skinLabel;
    private TextView eyeLabel;
    private TextView chinLabel;
    private FilterWrap filterWrap;
    /**
     * Default values used by reset, as fractions 0–1; the bars show them times 100.
     */
    private float chinValue;
    private float eyeValue;
    private float smoothValue;
    /**
     * Chooses the preference key family: 0 for mv, 2 for video, any other value for live.
     */
    private int type;

    /**
     * <p>Constructor</p>
     */
    public BeautyEffectLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    private void bindSeekBars(){
        skinSeekBar = (SeekBar) this.findViewById(R.id.skin_volumn_bar);
        skinSeekBar.setOnSeekBarChangeListener(this);
        eyeSeekBar = (SeekBar) this.findViewById(R.id.eye_volumn_bar);
        eyeSeekBar.setOnSeekBarChangeListener(this);
        chinSeekBar = (SeekBar) this.findViewById(R.id.thin_volumn__bar);
        chinSeekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * <p>初始化</p>
     */
    public void init()
    {
        this.setOrientation( LinearLayout.VERTICAL);
        View resetBtn = this.findViewById(R.id.beauty_reset_btn);
        resetBtn.setOnClickListener(this);
        skinLabel = (TextView) this.findViewById(R.id.skin_volumn_tv);
        chinLabel = (TextView) this.findViewById(R.id.thin_volumn_tv);
        eyeLabel = (TextView) this.findViewById(R.id.eye_volumn_tv);
        TextView resetLabel = (TextView) this.findViewById(R.id.tv_reset);
        resetLabel.setText(ResourceManager.getInstance().getString(R.string.reset));
        TextView skinTag = (TextView) this.findViewById(R.id.skin_name_tv);
        skinTag.setText(ResourceManager.getInstance().getString(R.string.skin));
        TextView eyeTag = (TextView) this.findViewById(R.id.eye_name_tv);
        eyeTag.setText(ResourceManager.getInstance().getString(R.string.eye));
        TextView chinTag = (TextView) this.findViewById(R.id.thin_name_tv);
        chinTag.setText(ResourceManager.getInstance().getString(R.string.thin));
        // The bars are bound last; until filterWrap is also set, bar changes only update the
        // labels.
        bindSeekBars();
    }

    /**
     * Example: with type 2 this returns "key_filtre_video_chin"; the three getters below follow
     * the same type mapping.
     */
    public String getChinKey() {
        if(type==0){
            return "key_filtre_mv_chin";
        } else if(type==2){
            return "key_filtre_video_chin";
        } else {
            return "key_filtre_live_chin";
        }
    }

    public String getCodeKey() {
        if(type==0){
            return "key_filtre_mv";
        }else if(type==2){
            return "key_filtre_video";
        }else{
            return "key_filtre_live";
        }
    }

    public String getEyeKey() {
        if(type==0){
            return "key_filtre_mv_eye";
        }else if(type==2){
            return "key_filtre_video_eye";
        }else{
            return "key_filtre_live_eye";
        }
    }

    public String getSmoothKey() {
        if(type==0){
            return "key_filtre_mv_smooth";
        }else if(type==2){
            return "key_filtre_video_smooth";
        }else {
            return "key_filtre_live_smooth";
        }
    }

    /**
     * <p>点击事件</p>
     */
    @Override
    public void onClick(View arg0)
    {
       // A click before the filter and the bars are ready is ignored.
       if(filterWrap == null || skinSeekBar == null || eyeSeekBar == null || chinSeekBar == null){
           return;
       }
        // setProgress can fire onProgressChanged, which applies and submits the same values; they
        // are then set and submitted again below.
        chinSeekBar.setProgress((int)(chinValue*100));
        eyeSeekBar.setProgress((int)(eyeValue*100));
        skinSeekBar.setProgress((int)(smoothValue*100));
        // Same scaling as onProgressChanged: chin goes up to 0.5, eye up to 0.6 and smoothing up
        // to 1.0 at full range.
        filterWrap.getFilterParameter().setFilterArg("chinSize", chinValue*0.5f);
        filterWrap.getFilterParameter().setFilterArg("eyeSize", eyeValue*0.6f);
        filterWrap.getFilterParameter().setFilterArg("smoothing", smoothValue);
        filterWrap.submitFilterParameter();
        // With the saved keys removed, later reads no longer see the values the user chose.
        AppPrefs.getInstance().remove2(getChinKey());
        AppPrefs.getInstance().remove2(getEyeKey());
        AppPrefs.getInstance().remove2(getSmoothKey());
    }

    /**
     * <p>重写方法</p>
     * @see android.widget.LinearLayout#onFinishInflate()
     */
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
    }

    /**
     * <p>重写方法</p>
     */
    @Override
    public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2)
    {
        // Example: eye progress 40 sets the label to "40%" and eyeSize to 40 × 0.6 / 100 = 0.24.
        if (arg0 == chinSeekBar && chinLabel != null && filterWrap != null)
        {
            chinLabel.setText(arg1+"%");
            filterWrap.getFilterParameter().setFilterArg("chinSize", arg1*0.5f/100);
        }
        else if (arg0 == eyeSeekBar && eyeLabel != null && filterWrap != null)
        {
            eyeLabel.setText(arg1+"%");
            filterWrap.getFilterParameter().setFilterArg("eyeSize", arg1*0.6f/100);
        }
        else if (arg0 == skinSeekBar && skinLabel != null && filterWrap != null)
        {
            skinLabel.setText(arg1+"%");
            filterWrap.getFilterParameter().setFilterArg("smoothing", arg1*1.0f/100);
        }

        // The filter is submitted whenever it is set, even if the bar matched no branch above.
        if(filterWrap != null){
            filterWrap.submitFilterParameter();
        }
    }

    public void setOnClick(OnClickListener onClick)
    {
    }

    public void setType(int type){
        this.type = type;
    }

    public void setFilterWrap(FilterWrap filterWrap){
        this.filterWrap = filterWrap;
    }

    /**
     * <p>重写方法</p>
     */
    @Override
    public void onStartTrackingTouch(SeekBar arg0)
    {
    }

    /**
     * <p>重写方法</p>
     */
    @Override
    public void onStopTrackingTouch(SeekBar arg0)
    {
        if(arg0 == null){
            return;
        }
        if(arg0 == chinSeekBar){
            // Saved only when a drag ends, not at every step; for example progress 40 is stored as
            // 0.4.
            AppPrefs.getInstance().putFloat2(getChinKey(),(arg0.getProgress()*1.0f/100));
        }else if(arg0 == eyeSeekBar){
            AppPrefs.getInstance().putFloat2(getEyeKey(),(arg0.getProgress()*1.0f/100));
        }else if(arg0 == skinSeekBar){
            AppPrefs.getInstance().putFloat2(getSmoothKey(),(arg0.getProgress()*1.0f/100));
        }
    }
}
