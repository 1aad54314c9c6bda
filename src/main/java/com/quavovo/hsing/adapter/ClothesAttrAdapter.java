/*
 * Shows one row per outfit config, with an icon, a fashion progress bar, a rarity progress bar and
 * a lock marker. Only view type 1 exists. onCreateViewHolder inflates the row and saves the
 * parent's context, and onBindViewHolder passes each config to bindClothes. A config whose two
 * totals are both zero gets a plain outline and a generic type image with no click action. Any
 * other config gets a background chosen by the user's gender, and a click sends the matching
 * clothes to the listener, unless setClickable(false) was called before that row was bound.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.listener.AvatarClothesListener;
import com.quavovo.hsing.model.AvatarConfig;
import com.quavovo.hsing.model.AvatarUserInfo;
import com.quavovo.hsing.utils.AvatarManager;

import java.util.ArrayList;

/**
 * 自定义的装扮属性适配器
 */
public class ClothesAttrAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Taken from the parent in onCreateViewHolder, so it stays null until the first row is
     * created.
     */
    private Context context;
    /**
     * Kept as the caller's list, not a copy, so getItemCount and binding read its current
     * contents.
     */
    private ArrayList<AvatarConfig.Config> configs;
    private AvatarUserInfo userInfo;
    /**
     * Passed with the clothes id to AvatarManager.findClothes when a row is clicked.
     */
    private int roomId;
    /**
     * Read only while binding, so a change affects only rows that are bound after it.
     */
    private boolean clickable = true;
    private AvatarClothesListener listener;

    public ClothesAttrAdapter(ArrayList<AvatarConfig.Config> configs, AvatarUserInfo userInfo, int roomId, AvatarClothesListener listener) {
        this.configs = configs;
        this.userInfo = userInfo;
        this.listener = listener;
        this.roomId = roomId;
    }

    @Override
    public int getItemCount() {
        return configs.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports 1, which is the only type onCreateViewHolder inflates.
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 1) {
            bindClothes(configs.get(position), holder);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        if (viewType == 1) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.recycler_item_clothes_attribute2, parent, false);
            return new ClothesAttrViewHolder(view);
        } else {
            return null;
        }
    }

    /**
     * 绑定装扮值的view
     *
     * @param config  装扮配置信息
     * @param holder  RecyclerView.ViewHolder
     */
    private void bindClothes(final AvatarConfig.Config config, RecyclerView.ViewHolder holder) {
        ClothesAttrViewHolder attrViewHolder = (ClothesAttrViewHolder) holder;
        final int maxFV = config.getMax_fashion_value();
        int maxRV = config.getMax_rare_value();
        int userFV = config.getTotal_fashion_value();
        int userRV = config.getTotal_rare_value();
        // The click listener is cleared here because holders are recycled: a holder that last
        // showed a clickable item would otherwise keep that item's listener.
        if (userFV == 0 && userRV == 0) {
            attrViewHolder.iconLayout.setBackgroundResource(R.drawable.shape_bg_av_light_color);//轮廓背景
            attrViewHolder.image.setImageBitmap(AvatarManager.loadTypeAvatar("big",config.getId()));
            attrViewHolder.iconLayout.setOnClickListener(null);
        }else {
            // Gender 0 picks the pink background; any other value picks blue.
            if (userInfo.getGender() == 0) {
                attrViewHolder.iconLayout.setBackgroundResource(R.drawable.shape_bg_av_pink);
            } else {
                attrViewHolder.iconLayout.setBackgroundResource(R.drawable.shape_bg_av_blue);
            }
            attrViewHolder.image.setImageBitmap(AvatarManager.loadThumbAvatar(config.getClothesId()));
            if (clickable) {
                attrViewHolder.iconLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The clothes are looked up when the click happens, using the room id and
                        // the clothes id of the config captured at bind time.
                        listener.onClothesSelected(AvatarManager.findClothes(roomId, config.getClothesId()), false, true);
                    }
                });
            } else {
                attrViewHolder.iconLayout.setOnClickListener(null);
            }
        }
        //时尚值
        attrViewHolder.fashionBar.setMax(maxFV);
        attrViewHolder.fashionBar.setProgress(userFV);
        attrViewHolder.fashionValue.setText(String.valueOf(userFV));
        //稀有值
        attrViewHolder.rareBar.setMax(maxRV);
        attrViewHolder.rareBar.setProgress(userRV);
        attrViewHolder.rareValue.setText(String.valueOf(userRV));
        // Lock icon can be shown only when the user's gender equals the config's sex; otherwise it
        // is hidden.
        if (userInfo.getGender() == config.getSex()) {//符合使用条件（男女性别一致）
            // A null or empty locked text hides the lock; any other text shows it.
            if (!TextUtils.isEmpty(config.getLockedText())) {//是否需要解锁
                attrViewHolder.lockIcon.setVisibility(View.VISIBLE);
            } else {
                attrViewHolder.lockIcon.setVisibility(View.GONE);

            }
        } else {
            attrViewHolder.lockIcon.setVisibility(View.GONE);
        }
    }

    public class ClothesAttrViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        ProgressBar fashionBar;
        ProgressBar rareBar;
        ImageView fashionImage;
        ImageView rareImage;
        TextView fashionValue;
        TextView rareValue;
        ImageView lockIcon;
        RelativeLayout iconLayout;

        public ClothesAttrViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.clothes_attr_image);
            fashionBar = (ProgressBar) itemView.findViewById(R.id.clothes_fashion_bar);
            rareBar = (ProgressBar) itemView.findViewById(R.id.clothes_rare_bar);
            fashionImage = (ImageView) itemView.findViewById(R.id.fashion_image);
            rareImage = (ImageView) itemView.findViewById(R.id.rare_image);
            fashionValue = (TextView) itemView.findViewById(R.id.clothes_fashion_value_tv);
            rareValue = (TextView) itemView.findViewById(R.id.clothes_rare_value_tv);
            lockIcon = (ImageView) itemView.findViewById(R.id.clothes_attr_lock_iv);
            iconLayout = (RelativeLayout) itemView.findViewById(R.id.clothes_attr_icon_rl);
        }
    }

    /**
     * Rows that are already bound keep their current click state until they are bound again, for
     * example after a notify call.
     */
    public void setClickable(boolean bool) {
        clickable = bool;
    }

}
