/*
 * Keeps six lists of timed media effects (sticker, audio, scene, particle, filter, text) and tells
 * a delegate which effect in each list to apply as playback time changes. addMediaEffectData
 * checks a licence flag per type, clears the lists the new type conflicts with, then appends the
 * item with its applied flag cleared. seekMediaEffects walks every list and picks at most one
 * active effect per list, applying it and unapplying the others through the delegate. The applied
 * flag on each effect is shared state: add, clear and reset paths set it false, and unapply
 * callbacks go out only for effects where it is true.
 */
package org.lasque.tusdk.video.editor;

import java.util.ArrayList;
import java.util.List;

import org.lasque.tusdk.core.secret.SdkValid;
import org.lasque.tusdk.core.utils.TLog;

/**
 *  多媒体特效适配器
 */
public class TuSDKMediaEffectsAdapter
{
	/**
	 * 贴纸列表
	 */
	private List<TuSDKMediaStickerEffectData> stickerEffectList = new ArrayList<TuSDKMediaStickerEffectData>(3);
	/**
	 * 配乐 列表
	 */
	private List<TuSDKMediaAudioEffectData> audioEffectList = new ArrayList<TuSDKMediaAudioEffectData>(3);
	/**
	 * 场景滤镜列表
	 */
	private List<TuSDKMediaSceneEffectData> sceneEffectList = new ArrayList<TuSDKMediaSceneEffectData>(3);
	/**
	 * 粒子特效列表
	 */
	private List<TuSDKMediaParticleEffectData> particleEffectList = new ArrayList<TuSDKMediaParticleEffectData>(3);
	/**
	 * 滤镜效果列表
	 */
	private List<TuSDKMediaFilterEffectData> filterEffectList = new ArrayList<TuSDKMediaFilterEffectData>(3);
	/**
	 * 字幕效果列表
	 */
	private List<TuSDKMediaTextEffectData> textEffectList = new ArrayList<TuSDKMediaTextEffectData>();

    /**
     * Gets the apply and unapply callbacks; while null, both callbacks are skipped, but the lists
     * and applied flags still change.
     */
    private MediaEffectsAdapterDelegate delegate;
    
    
    /**
     * 取消应用多媒体特效
     * 
     * @param mediaEffectData 多媒体数据
     */
    private void unApplyMediaEffect(TuSDKMediaEffectData mediaEffectData)
    {
        if (delegate == null || mediaEffectData == null) return;
        // An unapply callback is sent only for an effect flagged as applied; this class itself
        // only ever sets that flag to false, never true.
        if (!mediaEffectData.isApplied()) return;
        delegate.onUnApplyMediaEffect(mediaEffectData);
    }
    
    /**
     * 应用多媒体特效
     * 
     * @param mediaEffectData 多媒体数据
     * @param timeUs 当前应用时间戳（单位:us）
     */
    private void applyMediaEffect(TuSDKMediaEffectData mediaEffectData,long timeUs)
    {
        if (delegate == null || mediaEffectData == null) return;
        
        // No applied-flag check here, so seekMediaEffects sends the active effect again with each
        // new time, even if it is already applied.
        delegate.onApplyMediaEffect(mediaEffectData, timeUs);
    }
    
    /**
     * 添加音频多媒体数据
     * @param audioEffectData 音频多媒体数据
     * @return 是否添加成功
     */
    private boolean addAudioEffect(TuSDKMediaAudioEffectData audioEffectData)
    {
        // Rejects null, invalid and duplicate items; duplicates are found by List.contains, so
        // equals decides. The five add methods below follow the same rule.
        if(audioEffectData == null || !audioEffectData.isVaild() || audioEffectList.contains(audioEffectData))
        {
            return false;
        }

        // Clearing the flag means a newly added effect waits for the next seek to be applied.
        audioEffectData.setIsApplied(false);
        audioEffectList.add(audioEffectData);
        return true;		
    }
	
	/**
     * 添加滤镜多媒体数据
     * @param filterEffectData 添加滤镜多媒体数据
     * @return 是否添加成功
     */
    private boolean addFilterEffect(TuSDKMediaFilterEffectData filterEffectData)
    {
        if(filterEffectData == null || !filterEffectData.isVaild() || filterEffectList.contains(filterEffectData))
        {
            return false;
        }

        filterEffectData.setIsApplied(false);
        filterEffectList.add(filterEffectData);
        return true;		
    }
    
    /**
     * 添加粒子特效多媒体数据
     * @param particleEffectData 粒子特效多媒体数据
     * @return 是否添加成功
     */
    private boolean addParticleEffect(TuSDKMediaParticleEffectData particleEffectData)
    {
        if(particleEffectData == null || !particleEffectData.isVaild() || particleEffectList.contains(particleEffectData))
        {
            return false;
        }

        particleEffectData.setIsApplied(false);
        particleEffectList.add(particleEffectData);
        return true;		
    }
	
	/**
     * 添加场景特效多媒体数据
     * @param sceneEffectData 场景特效多媒体数据
     * @return 是否添加成功
     */
    private boolean addSceneEffect(TuSDKMediaSceneEffectData sceneEffectData)
    {
        if(sceneEffectData == null || !sceneEffectData.isVaild() || sceneEffectList.contains(sceneEffectData))
        {
            return false;
        }

        sceneEffectData.setIsApplied(false);
        sceneEffectList.add(sceneEffectData);
        return true;		
    }
	
    /**
     * 添加贴纸多媒体数据
     * @param stickerEffectData 贴纸多媒体数据
     * @return 是否添加成功
     */
    private boolean addStickerEffect(TuSDKMediaStickerEffectData stickerEffectData)
    {
        if(stickerEffectData == null || !stickerEffectData.isVaild() || stickerEffectList.contains(stickerEffectData))
        {
            return false;
        }

        stickerEffectData.setIsApplied(false);
        stickerEffectList.add(stickerEffectData);
        return true;		
    }
    
    /**
     * 添加字幕多媒体数据
     * @param textEffectData 字幕多媒体数据
     * @return 是否添加成功
     */
    private boolean addTextEffect(TuSDKMediaTextEffectData textEffectData)
    {
        if(textEffectData == null || !textEffectData.isVaild() || textEffectList.contains(textEffectData))
        {
            return false;
        }

        textEffectData.setIsApplied(false);
        textEffectList.add(textEffectData);
        return true;		
    }
    
    /**
     * 给定的时间戳是否在指定特效数据的作用范围内
     */
    private boolean isActiveAt(TuSDKMediaEffectData effectData, long milliSecond)
    {
    		// With no time range, the effect counts as active from 0 up to Long.MAX_VALUE, which
    		// is any non-negative time.
    		long effectStartInMills = 0;
    		long effectEndInMills = Long.MAX_VALUE;
    		if(effectData.getAtTimeRange() != null)
    		{
    			effectStartInMills = effectData.getAtTimeRange().getStartTimeUS();
    			effectEndInMills = effectData.getAtTimeRange().getEndTimeUS();
    		}
    		// Start is inclusive and end exclusive: for a range of 1000000 to 3000000, time
    		// 2999999 is active and 3000000 is not.
    		if(milliSecond >= effectStartInMills && milliSecond < effectEndInMills)
    			return true;
    		return false;
    }

    private <T extends TuSDKMediaEffectData> void applyEffectsAtTime(List<T> effectDataList, long time)
    {
		T activeEffectData = null;
		// When several effects cover the time, the one latest in the list wins: with A on [0,
		// 2000000) and B on [1000000, 3000000), time 1500000 picks B.
		for (T effectData : effectDataList) {
			if(isActiveAt(effectData, time))
				activeEffectData = effectData;
		}
		// 取消已失效且已应用的动态特效
		for (T effectData : effectDataList) {
			// Compared by reference, so every other entry, including an earlier one that also
			// matched, is passed to unApplyMediaEffect, which skips those not flagged applied.
			if(effectData != activeEffectData)
			{
				unApplyMediaEffect(effectData);
			}
		}
		// If no effect covers the time, the list ends up with nothing applied.
		if(activeEffectData != null)
		{
			applyMediaEffect(activeEffectData, time);
		}
    }
    
    /**
     * 添加多媒体特效
     * 
     * @param effectData 多媒体数据
     * @return 是否添加成功
     */
    public final boolean addMediaEffectData(TuSDKMediaEffectData effectData)
    {
        // A null or invalid item is refused before any licence check or list clearing.
        if(effectData == null || !effectData.isVaild())return false;;
        
        // Branches are tested in order with instanceof, so a type that also extends a class tested
        // earlier takes that earlier branch.
        if(effectData instanceof TuSDKMediaFilterEffectData)
        {
            if (!SdkValid.shared.videoEditorFilterEnabled()) 
            {
                TLog.e("You are not allowed to user editor filter, please see http://vendor.example");
                return false;
            }
            // A filter replaces every existing filter, scene and particle effect, so at most one
            // of these three kinds is present after this branch.
            removeMediaEffects(particleEffectList, sceneEffectList, filterEffectList);
            
            addFilterEffect((TuSDKMediaFilterEffectData)effectData);
        }
        else if(effectData instanceof TuSDKMediaAudioEffectData)
        {
	        	if (!SdkValid.shared.videoEditorMusicEnabled()) 
	        	{
	        		TLog.e("You are not allowed to user editor music, please see http://vendor.example");
	        		return false;
	        	}
            // Audio and sticker data clear each other, so adding music drops all stickers and all
            // previous audio.
            removeMediaEffects(stickerEffectList, audioEffectList);;
            
            addAudioEffect((TuSDKMediaAudioEffectData) effectData);
        }
        else if(effectData instanceof TuSDKMediaStickerEffectData)
        {
            if (!SdkValid.shared.videoEditorStickerEnabled()) 
            {
                TLog.e("You are not allowed to user editor sticker, please see http://vendor.example");
                return false;
            }
            
            removeMediaEffects(stickerEffectList, audioEffectList);
            
            addStickerEffect((TuSDKMediaStickerEffectData)effectData);
        }
        else if(effectData instanceof TuSDKMediaSceneEffectData)
        {
            if (!SdkValid.shared.videoEditorEffectsfilterEnabled()) 
            {
                TLog.e("You are not allowed to user editor scene effect, please see http://vendor.example");
                return false;
            }
            // The scene list itself is not cleared here, so several scene effects can be stored
            // together; seek still applies at most one of them at a time.
            removeMediaEffects(particleEffectList, filterEffectList);
            
            // Unlike the filter, audio and sticker branches, this branch returns the add method's
            // own result.
            return addSceneEffect((TuSDKMediaSceneEffectData)effectData);
        }
        else if (effectData instanceof TuSDKMediaStickerAudioEffectData)
        {
            // Both the music and the sticker licence must be enabled, because this one item adds
            // to both lists.
            if (!SdkValid.shared.videoEditorMusicEnabled()) 
            {
                TLog.e("You are not allowed to user editor music, please see http://vendor.example");
                return false;
            }
            if (!SdkValid.shared.videoEditorStickerEnabled()) 
            {
                TLog.e("You are not allowed to user editor sticker, please see http://vendor.example");
                return false;
            }
            
            removeMediaEffects(stickerEffectList, audioEffectList);
            
            TuSDKMediaStickerAudioEffectData audioStickerEffect = (TuSDKMediaStickerAudioEffectData) effectData;
            // The audio part and the sticker part are each checked and added on their own; either
            // can be refused while the other is kept.
            addAudioEffect(audioStickerEffect.getMediaAudioEffectData());

            addStickerEffect(audioStickerEffect.getMediaStickerEffectData());
        }
        else if(effectData instanceof TuSDKMediaParticleEffectData)
        {
        	if (!SdkValid.shared.videoEditorParticleEffectsFilterEnabled()) 
        	{
        		TLog.e("You are not allowed to user editor particle effect, please see http://vendor.example");
        		return false;
        	}
            // A particle effect clears scenes and filters but not earlier particles, so particle
            // effects add up.
            removeMediaEffects(sceneEffectList, filterEffectList);
        	return addParticleEffect((TuSDKMediaParticleEffectData)effectData);
        }
        else if(effectData instanceof TuSDKMediaTextEffectData)
        {
            // Text effects need no licence check and clear no other list.
            return addTextEffect((TuSDKMediaTextEffectData)effectData);
        }
        else
        {
            return false;
        }
        // Reached only by the filter, audio, sticker and sticker-audio branches, which return true
        // whatever their add call returned.
        return true;   
    }
    
    /**
     * 获取所有多媒体特效数据
     * 
     * @return 返回多媒体特效数据(包含所有已添加的多媒体数据)
     */
    public List<TuSDKMediaEffectData> getAllMediaEffectList() 
    {
        // A fresh list in the order audio, particle, scene, filter, sticker, text; it holds the
        // same effect objects as the internal lists.
        List<TuSDKMediaEffectData> list = new ArrayList<TuSDKMediaEffectData>();
        list.addAll(audioEffectList);
        list.addAll(particleEffectList);
        list.addAll(sceneEffectList);
        list.addAll(filterEffectList);
        list.addAll(stickerEffectList);
        list.addAll(textEffectList);
        return list;	
    }
    
    /**
     * 获取音频特效多媒体数据
     * 
     * @return 返回音频特效多媒体数据
     */
    public List<TuSDKMediaAudioEffectData> getAudioMediaEffectList()
    {
        // Returns the internal list itself, so changes made by the caller go straight into the
        // adapter's state. The same holds for the getters below.
        return audioEffectList;	
    }
    
    /**
     * 获取滤镜特效数据
     * 
     * @return 返回滤镜特效数据
     */
    public List<TuSDKMediaFilterEffectData> getFilterMediaEffectList()
    {
        return filterEffectList;	
    }
    
    /**
     * 获取粒子特效数据
     * 
     * @return 返回粒子特效数据
     */
    public List<TuSDKMediaParticleEffectData> getParticleMediaEffectList()
    {
        return particleEffectList;	
    }
    
    /**
     * 获取场景特效数据
     * 
     * @return 返回场景特效数据
     */
    public List<TuSDKMediaSceneEffectData> getScenceMediaEffectList()
    {
        return sceneEffectList;	
    }
    
    /**
     * 获取贴纸特效数据
     * 
     * @return 返回贴纸特效数据
     */
    public List<TuSDKMediaStickerEffectData> getStickerMediaEffectList()
    {
        return stickerEffectList;	
    }
    
    /**
     * 获取字幕特效数据
     * 
     * @return 返回字幕特效数据
     */
    public List<TuSDKMediaTextEffectData> getTextMediaEffectList()
    {
        return textEffectList;	
    }
    
    /**
	 * 是否存在音频多媒体数据
     * @return 是否存在音频多媒体数据
	 */
    public boolean hasMediaAudioEffects()
    {
    	// Looks only at the audio list; audio brought in through a sticker-audio item is counted
    	// too, because it is stored there.
    	return audioEffectList.size() > 0; 
    }
    
    /**
     * 删除所有已添加的多媒体特效
     */
    public final void removeAllMediaEffects() 
    {
		// This only clears the applied flags; the delegate gets no unapply callback for the
		// effects dropped below.
		unApplyAllMediaEffects();
		
        stickerEffectList.clear();
        audioEffectList.clear();
        sceneEffectList.clear();
        particleEffectList.clear();
        filterEffectList.clear();
        textEffectList.clear();
	}
    
    /**
     * 删除指定多媒体特效数据
     * 
     * @param effectData 多媒体特效数据
     */
    public final void removeMediaEffect(TuSDKMediaEffectData effectData)
    {
        // Removal uses equals on every list, so the item is taken out of whichever list holds it.
        if(effectData == null) return;
        stickerEffectList.remove(effectData);
        audioEffectList.remove(effectData);
        sceneEffectList.remove(effectData);
        particleEffectList.remove(effectData);
        filterEffectList.remove(effectData);
        textEffectList.remove(effectData);
        
        // Runs after removal; the delegate hears of it only if the effect was still flagged
        // applied.
        unApplyMediaEffect(effectData);
    }
    
    /**
     * 移除同一类型的多媒体特效数据
     * 
     * @param effectDataLists 需要同类型的多媒体特效数据集合
     */
    public final void removeMediaEffects(List... effectDataLists)
    {
    		for (int i = 0; i < effectDataLists.length; i++)
		{
    			List effectList = effectDataLists[i];
    			// removeMediaEffect 会从列表中移除该项，因此每次都取新的迭代器
    			while (effectList.iterator().hasNext()) {
    				removeMediaEffect((TuSDKMediaEffectData) effectList.iterator().next());
    			}
		}
    }

    /**
     * 自动应用基于时间轴变化的多媒体特效
     * @param time 当前时间  (单位: us)
     */
    public void seekMediaEffects(long time)
    {
    		// Each list is handled on its own, so one filter, one sticker, one scene, one
    		// particle, one audio and one text effect can be applied at the same time.
    		applyEffectsAtTime(filterEffectList, time);
    		applyEffectsAtTime(stickerEffectList, time);
    		applyEffectsAtTime(sceneEffectList, time);
    		applyEffectsAtTime(particleEffectList, time);
    		applyEffectsAtTime(audioEffectList, time);
    		applyEffectsAtTime(textEffectList, time);
    }

    /**
     * 设置多媒体特效页面代理
     *
     * @param delegate 多媒体特效页面代理
     */
    public void setDelegate(MediaEffectsAdapterDelegate delegate)
    {
        this.delegate = delegate;
    }

    /**
     * 设置当前多媒体特效
     * <p>
     * 如果之前已存在多媒体特效，则之前的多媒体特效数据将会被清空
     * </p>
     * 
     * @param effectDataList 需要设置应用的多媒体特效数据 列表
     */
    public final void setMediaEffectList(List<? extends TuSDKMediaEffectData> effectDataList)
    {
        // Earlier effects are dropped without unapply callbacks, because removeAllMediaEffects
        // only resets flags.
        removeAllMediaEffects();
        if(effectDataList == null) return;

        for (TuSDKMediaEffectData effectData : effectDataList)
        {
            // Items refused by addMediaEffectData are skipped silently, and later items can clear
            // ones added earlier in this loop by the same exclusion rules.
            addMediaEffectData(effectData);
        }

        // Leaves every kept effect marked unapplied, so the next seekMediaEffects call applies the
        // active ones afresh.
        unApplyAllMediaEffects();
    }
    
    /**
     * 将所有已应用的多媒体特效置为未应用状态
     */
    public void unApplyAllMediaEffects()
    {
    		// Only flags are changed here; no delegate callback is made, so whatever the delegate
    		// has applied stays as it is.
    		for (TuSDKMediaEffectData effect : stickerEffectList)
		{
    			effect.setIsApplied(false);
		}
    		for (TuSDKMediaEffectData effect : audioEffectList)
		{
    			effect.setIsApplied(false);
		}
    		for (TuSDKMediaEffectData effect : sceneEffectList)
		{
    			effect.setIsApplied(false);
		}
    		for (TuSDKMediaEffectData effect : particleEffectList)
		{
    			effect.setIsApplied(false);
		}
    		for (TuSDKMediaEffectData effect : filterEffectList)
		{
    			effect.setIsApplied(false);
		}
    		for (TuSDKMediaEffectData effect : textEffectList)
		{
    			effect.setIsApplied(false);
		}
    }

    /**
     * 多媒体特效适配器代理
     *
     */
    public interface MediaEffectsAdapterDelegate 
    {
        /**
         *  应用多媒体特效
         * 
         * @param object 多媒体特效数据
         * @param timeUs 当前应用时间戳（单位:us）
         */
        void onApplyMediaEffect(TuSDKMediaEffectData object,long timeUs);
        
        /**
         *  取消应用多媒体特效
         * 
         * @param object 多媒体特效数据
         */
        void onUnApplyMediaEffect(TuSDKMediaEffectData object);
    }

}
