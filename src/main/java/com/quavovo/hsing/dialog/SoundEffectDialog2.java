/*
 * Bottom-sheet audio controls for a room: a key shift stepped between -10 and +10, vocal and music
 * volume sliders, and, in effect mode 1 only, a SoundEffectView of preset effects. User changes go
 * out through an optional EffectListener, with slider positions converted to fractions of 100.
 * resetEffects(), refresh() and setEffectValues() move the controls in code without calling the
 * listener, because the slider callback forwards only changes the user makes.
 */
package com.quavovo.hsing.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.listener.EffectListener;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.views.BaseDialog;
import com.quavovo.hsing.views.SoundEffectView;

public class SoundEffectDialog2 extends BaseDialog implements View.OnClickListener ,SeekBar.OnSeekBarChangeListener{

	private View contentView;
	/**
	 * A value of 1 shows the effect picker; any other value shows a blank spacer in its place.
	 */
	private int effectMode = 0;
	private EffectListener listener;
	private SoundEffectView mSevMySelf;
	private SeekBar sb_human,sb_music;
	private int pitchNum = 0; // 音调
	private TextView tv_pitch;

	public SoundEffectDialog2(Context context) {
		// Uses mode 0 with no effect listener, so the effect picker stays hidden.
		this(context, 0, null);
	}

	public SoundEffectDialog2(Context context, int effectMode, SoundEffectView.SoundEffectListener soundEffectListener) {
		super(context, R.style.dialog);
		this.effectMode = effectMode;
		contentView = View.inflate(context, R.layout.dialog_kroom_sound_effect, null);
		contentView.findViewById(R.id.dialog_kroom_effect_reset).setOnClickListener(this);
		TextView tvReset = (TextView)contentView.findViewById(R.id.dialog_kroom_effect_reset);
		tvReset.setText(ResourceManager.getInstance().getString(R.string.kroom_sound_effect_reset));
		TextView tvRiseReduce = (TextView)contentView.findViewById(R.id.tv_rise_reduce_key);
		tvRiseReduce.setText(ResourceManager.getInstance().getString(R.string.rise_reduce_key));
		TextView tvHuman = (TextView)contentView.findViewById(R.id.tv_human_voice);
		tvHuman.setText(ResourceManager.getInstance().getString(R.string.human_voice));
		TextView tvMusicVoice = (TextView)contentView.findViewById(R.id.tv_music_voice);
		tvMusicVoice.setText(ResourceManager.getInstance().getString(R.string.music_voice));

		contentView.findViewById(R.id.dialog_kroom_effect_close).setOnClickListener(this);
		contentView.findViewById(R.id.dialog_kroom_effect_key_dn).setOnClickListener(this);
		contentView.findViewById(R.id.dialog_kroom_effect_key_up).setOnClickListener(this);
		View blank = contentView.findViewById(R.id.blank_view);
		mSevMySelf = (SoundEffectView) contentView.findViewById(R.id.sound_effect);
		if (this.effectMode == 1) {
			blank.setVisibility(View.GONE);
			mSevMySelf.setVisibility(View.VISIBLE);
			// Mode 1 needs a current user in UserInfoManager; it is dereferenced without a check.
			boolean isVip = UserInfoManager.getInstance().getCurrentUser().isVip();
			mSevMySelf.setLayoutStyle(true);
			// The effect view starts on effect 0, the same value resetEffects() selects.
			mSevMySelf.setup(isVip, 0, soundEffectListener);
			mSevMySelf.findViewById(R.id.vip_effect_tv).setVisibility(View.GONE);
		} else {
			blank.setVisibility(View.VISIBLE);
			mSevMySelf.setVisibility(View.GONE);
		}

		sb_human = (SeekBar) contentView.findViewById(R.id.dialog_kroom_effect_human_sb);
		sb_human.setOnSeekBarChangeListener(this);
		sb_music = (SeekBar) contentView.findViewById(R.id.dialog_kroom_effect_music_sb);
		sb_music.setOnSeekBarChangeListener(this);
		tv_pitch = (TextView) contentView.findViewById(R.id.dialog_kroom_effect_key_tv);
		tv_pitch.setText("0");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window dialogWindow = this.getWindow();
        dialogWindow.setContentView(contentView);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        lp.windowAnimations = R.style.popWindow_animation;// 设置窗口弹出动画
        dialogWindow.setAttributes(lp);
        dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_kroom_effect_reset:
			if (listener != null) {
				// The listener hears the reset before the controls move, and the slider moves that
				// follow are not reported because they are not user changes.
				listener.onReset();
			}
			resetEffects();
			break;
			case R.id.dialog_kroom_effect_close:
				dismiss();
				break;
		case R.id.dialog_kroom_effect_key_up:
			// Caps the key at +10; a tap at the limit does nothing and sends no callback.
			if (pitchNum < 10) {
				pitchNum++;
				if (listener != null) {
					listener.onPitchChanged(pitchNum);
				}
				// Positive values get an explicit plus, negatives already carry their minus, and
				// zero shows bare: 3 becomes "+3" and -2 stays "-2".
				String pitch =  (pitchNum > 0? "+":"") + pitchNum+"";
				tv_pitch.setText(pitch);
			}
			break;
		case R.id.dialog_kroom_effect_key_dn:
			if (pitchNum > -10) {
				pitchNum--;
				if (listener != null) {
					listener.onPitchChanged(pitchNum);
				}
				String pitch =  (pitchNum > 0? "+":"") + pitchNum+"";
				tv_pitch.setText(pitch);
			}
			break;
		}
	}

	/**
	 * 设置监听
	 *
	 * @param listener
	 */
	public void setListener(EffectListener listener) {
		this.listener = listener;
	}

	/**
	 * Works on the effect view even in mode 0, where that view is hidden.
	 */
	public void applyEffect(int effect) {
		mSevMySelf.selectEffect(effect);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// fromUser filters out setProgress() calls from resetEffects() and setEffectValues(), so
		// only drags reach the listener.
		if (listener != null && fromUser) {
			if (seekBar.getId() == R.id.dialog_kroom_effect_human_sb) {
				// Progress is divided by 100 into a float, so 75 becomes 0.75f and 100 becomes
				// 1.0f.
				listener.onVocalVolumeChanged(progress * 1.0f / 100);
			}else{
				// Any bar other than the vocal one is treated as the music bar.
				listener.onMusicVolumeChanged(progress * 1.0f / 100);
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	/** Back to the default levels and effect. */
	public void refresh() {
		resetEffects();
	}

	/**
	 * 重置音效
	 */
	public void resetEffects(){
		// The key returns to 0 without calling onPitchChanged; when the reset button is used, the
		// listener learns of it through onReset() instead.
		pitchNum = 0;
		tv_pitch.setText("0");
		// 100 is the position that maps back to a volume of 1.0f in the slider callback.
		sb_human.setProgress(100);
		sb_music.setProgress(100);
		mSevMySelf.selectEffect(0);
	}

	public void setEffectEnabled(boolean enabled) {
		mSevMySelf.setVip(enabled);
	}

	public void setEffectValues(float vocal, float bgm,int effect){
		// Inverse of the slider callback; the cast truncates, so 0.555f becomes progress 55.
		sb_human.setProgress((int) (100 * vocal));
		sb_music.setProgress((int) (100 * bgm));
		applyEffect(effect);
	}
}
