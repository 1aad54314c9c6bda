/*
 * Shows owned materials, each as an icon, a name and an optional count. Two fixed material ids get
 * built-in icons and a name string formatted with the owned amount. Every other id takes its icon
 * bitmap and name from AvatarManager. displayMode decides whether the "x<count>" label appears.
 * All rows share one layout and one holder type.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.model.MyOwnMaterial;
import com.quavovo.hsing.utils.AvatarManager;
import com.quavovo.hsing.utils.ResourceManager;

import java.util.ArrayList;
import java.util.Locale;

public class MaterialAdapter extends RecyclerView.Adapter {

    private Context context;
    private ArrayList<MyOwnMaterial> materials;
    /**
     * 0 shows the count label and any other value hides it.
     */
    private int displayMode;

    public MaterialAdapter(Context context, ArrayList<MyOwnMaterial> materials, int displayMode) {
        this.context = context;
        this.materials = materials;
        this.displayMode = displayMode;
    }

    @Override
    public int getItemCount() {
        return materials == null ? 0 : materials.size();
    }

    @Override
    public void onBindViewHolder( @NonNull RecyclerView.ViewHolder holder_, final int position) {

        MaterialViewHolder holder = ((MaterialViewHolder) holder_);

        // The lock and level views are hidden on every bind and are never shown in this adapter,
        // so a recycled row cannot carry them over.
        holder.lock.setVisibility(View.GONE);
        holder.level.setVisibility(View.GONE);

        MyOwnMaterial myOwnMaterial = materials.get(position);
        int materialId = myOwnMaterial.mMaterialId;
        // For ids 10000 and 10001 the name is a format string filled with mNum, so an mNum of 50
        // puts 50 into the string's placeholder. Locale.US keeps the number formatting the same
        // whatever the device locale is.
        if (materialId == 10000) {
            holder.icon.setImageResource(R.drawable.ic_silkbag_bean);
            holder.name.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.beans), myOwnMaterial.mNum));
        } else if (materialId == 10001) {// 经验值
            holder.icon.setImageResource(R.drawable.ic_silkbag_ex);
            holder.name.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.ex), myOwnMaterial.mNum));
        } else {
            Bitmap icon = AvatarManager.loadMaterialAvatar(materialId);
            holder.icon.setImageBitmap(icon);

            // Relies on findMaterial returning a material for every id that reaches this branch,
            // since getName is called on its result directly.
            holder.name.setText(AvatarManager.findMaterial(myOwnMaterial.mMaterialId).getName());
        }

        if (displayMode == 0) {
            holder.num.setVisibility(View.VISIBLE);
            // An mNum of 3 shows "x3".
            holder.num.setText("x" + materials.get(position).mNum);
        } else {
            holder.num.setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_material, parent, false);
        return new MaterialViewHolder(v);
    }

    class MaterialViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView name;
        TextView num;
        ImageView level;
        TextView lock;

        public MaterialViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.item_material_icon);
            name = (TextView) itemView.findViewById(R.id.item_material_name);
            level = (ImageView) itemView.findViewById(R.id.item_material_level);
            lock = (TextView) itemView.findViewById(R.id.item_material_lock);
            num = (TextView) itemView.findViewById(R.id.item_material_num);
        }

    }

}
