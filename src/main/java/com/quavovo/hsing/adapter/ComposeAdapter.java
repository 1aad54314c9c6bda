/*
 * Shows the materials a recipe needs in a RecyclerView, one row per entry of the required list,
 * with the material's name and icon looked up by id through AvatarManager. Each row shows how many
 * the player owns next to how many are needed, taken from a separate owned list. setOwnedMaterials
 * does not redraw anything, so callers call refresh afterwards to rebind every row.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.model.Material;
import com.quavovo.hsing.model.MyOwnMaterial;
import com.quavovo.hsing.utils.AvatarManager;

import java.util.ArrayList;

// 材料合成列表适配器
public class ComposeAdapter extends RecyclerView.Adapter {

    /**
     * Required entries: each entry's id selects the material to look up and its num is the amount
     * needed. This list is not null-checked, so it must be set before the list is shown.
     */
    private ArrayList<Material> materials;

    /**
     * May be null; every row then shows an owned count of 0 in red.
     */
    private ArrayList<MyOwnMaterial> ownedMaterials;

    private Context context;

    public ComposeAdapter(Context context, ArrayList<Material> materials) {
        this.context = context;
        this.materials = materials;
    }

    /**
     * Only stores the list; rows keep their old counts until refresh rebinds them.
     */
    public void setOwnedMaterials(ArrayList<MyOwnMaterial> ownedMaterials) {
        this.ownedMaterials = ownedMaterials;
    }

    // 刷新列表
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return materials.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ComposeViewHolder viewHolder = (ComposeViewHolder) holder;
        Material item = materials.get(position);
        int need = item.getNum();
        Material material = AvatarManager.findMaterial(item.getId());
        viewHolder.nameView.setText(material.getName());
        // Resets colour, count and icon first because holders are reused, so a row that was black
        // for one material cannot stay black for another. Example: need 5 and own 5 shows a black
        // "5/5"; own 3 shows a red "3/5"; no matching entry shows a red "0/5".
        viewHolder.haveView.setTextColor(context.getResources().getColor(R.color.avatar_rose_red));
        viewHolder.haveView.setText("0");
        viewHolder.needView.setText("/" + need);
        // Cleared before loading so a null bitmap leaves an empty icon instead of the previous
        // row's image.
        viewHolder.iconView.setImageBitmap(null);
        Bitmap bitmap = AvatarManager.loadMaterialAvatar(material.getId());
        if (bitmap != null) {
            viewHolder.iconView.setImageBitmap(bitmap);
        }

        if (ownedMaterials != null) {
            for (MyOwnMaterial own : ownedMaterials) {
                if (own.mMaterialId == material.getId()) {
                    // 把材料显示出来
                    viewHolder.haveView.setText("" + own.mNum);
                    if (own.mNum >= need) {
                        viewHolder.haveView.setTextColor(context.getResources().getColor(R.color.black));
                    }
                    // Stops at the first entry with a matching id, so any later duplicate entries
                    // are ignored.
                    break;
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_compose, parent, false);
        return new ComposeViewHolder(itemView);
    }

    // 合成列表项视图
    class ComposeViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;

        TextView nameView;

        TextView haveView;

        TextView needView;

        public ComposeViewHolder(View itemView) {
            super(itemView);

            iconView = (ImageView) itemView.findViewById(R.id.item_compose_icon);
            nameView = (TextView) itemView.findViewById(R.id.item_compose_name);
            haveView = (TextView) itemView.findViewById(R.id.item_compose_have);
            needView = (TextView) itemView.findViewById(R.id.item_compose_need);
        }
    }
}
