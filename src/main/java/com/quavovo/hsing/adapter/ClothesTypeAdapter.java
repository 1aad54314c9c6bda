/*
 * Builds the cells for avatar clothing categories: the selected position shows the "click" icon on
 * a sex-specific highlight background, and every other position shows the "blur" icon. It also
 * drives per-category "new" red dots kept in AppPreferences. Mode 2 uses closet keys, mode 1 uses
 * store keys split by the config's own sex, and rendering the selected cell writes false to its
 * key. The setters only store values, so callers must refresh the adapter for a change to show.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cwj.hsing.R;
import com.quavovo.hsing.model.AvatarConfig;
import com.quavovo.hsing.utils.AppPreferences;
import com.quavovo.hsing.utils.AvatarManager;

import java.util.ArrayList;

public class ClothesTypeAdapter extends BaseAdapter {

    private ArrayList<AvatarConfig.Config> configs;

    private int selectedPosition;

    private Context context;

    /**
     * A value of 1 picks the male highlight background; any other value uses the girl one.
     */
    private int sex;

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * 2 selects closet preference keys and 1 selects store keys; any other value shows no red dots
     * and clears no flags.
     */
    private int mode;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public ClothesTypeAdapter(Context context, ArrayList<AvatarConfig.Config> configs, int selectedPosition) {
        this.context = context;
        LayoutInflater.from(this.context);
        this.configs = configs;
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getCount() {
        return configs.size();
    }

    @Override
    public Object getItem(int position) {
        return configs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ClothesTypeViewHolder holder = null;
        final AvatarConfig.Config config = configs.get(position);
        if (convertView == null) {
            holder = new ClothesTypeViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_clothes_type, parent, false);
            holder.typeLayout = (RelativeLayout) convertView.findViewById(R.id.type_rl);
            holder.typeImage = (ImageView) convertView.findViewById(R.id.type_image);
            holder.redDot = (ImageView) convertView.findViewById(R.id.type_red);
            convertView.setTag(holder);
        } else {
            holder = (ClothesTypeViewHolder) convertView.getTag();
        }

        int bg = R.drawable.selected_girl;
        if (sex == 1){
            bg = R.drawable.selected_man;
        }
        // Viewing the selected category counts as seeing it: its flag is set to false before the
        // red-dot check below, so in modes 1 and 2 the selected cell never shows a dot.
        if (position == selectedPosition) {
            holder.typeImage.setImageBitmap(AvatarManager.loadTypeAvatar("click", config.getId()));
            holder.typeLayout.setBackgroundResource(bg);
            if(mode==2){
                AppPreferences.getInstance().putBoolean("key_avatar_my_closet_dress_type_new_"+config.getId(),false);
            }else if(mode==1){
                if(config.getSex()==0){
                    AppPreferences.getInstance().putBoolean("key_avatar_my_store_female_dress_type_new_"+config.getId(),false);
                }else{
                    AppPreferences.getInstance().putBoolean("key_avatar_my_store_male_dress_type_new_"+config.getId(),false);
                }
            }
        } else {
            holder.typeImage.setImageBitmap(AvatarManager.loadTypeAvatar("blur", config.getId()));
            holder.typeLayout.setBackground(null);
        }
        // Missing keys read as false, so a dot appears only once true has been stored for that
        // category's key.
        boolean flag =false;
        if(mode==2){
            flag = AppPreferences.getInstance().getBoolean("key_avatar_my_closet_dress_type_new_"+config.getId(),false);
        }else if(mode==1){
            if(config.getSex()==0){
                flag = AppPreferences.getInstance().getBoolean("key_avatar_my_store_female_dress_type_new_"+config.getId(),false);
            }else{
                flag = AppPreferences.getInstance().getBoolean("key_avatar_my_store_male_dress_type_new_"+config.getId(),false);
            }
        }
        if(flag){
            holder.redDot.setVisibility(View.VISIBLE);
        }else{
            holder.redDot.setVisibility(View.GONE);
        }

        return convertView;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Kept in each row's tag so that recycled rows skip the findViewById lookups.
     */
    static class ClothesTypeViewHolder {
        RelativeLayout typeLayout;
        ImageView typeImage;
        ImageView redDot;
    }
}
