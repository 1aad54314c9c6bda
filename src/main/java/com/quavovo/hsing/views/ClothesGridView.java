/*
 * Shows clothes in a four-column grid whose buy adapter reads this view's own list. Selection and
 * pending-click state live in the adapter. This view only forwards calls to the adapter and tells
 * it to redraw when the list is replaced.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.widget.AdapterView;
import android.widget.GridView;

import com.cwj.hsing.R;
import com.quavovo.hsing.adapter.ClothesBuyAdapter;
import com.quavovo.hsing.model.AvatarUserInfo;
import com.quavovo.hsing.model.Clothes;
import com.quavovo.hsing.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class ClothesGridView extends GridView {
    private List<Clothes> clothesList;
    private ClothesBuyAdapter adapter = null;
    private Paint dividerPaint;
    public ClothesGridView(Context context, AdapterView.OnItemClickListener listener, List<Clothes> clothes, int requestCode, AvatarUserInfo avatarUserInfo) {
        super(context);
        setOnItemClickListener(listener);
        setNumColumns(4);
        // Leftover width is shared across the three gaps between four 88dp cells. For example, if
        // dipToPx(88f) gives 264 on a 1080px-wide screen, four cells take 1056px, leaving 24px, so
        // each gap is 8px; integer division drops any remainder.
        setHorizontalSpacing((ScreenUtils.getScreenWidth()-ScreenUtils.dipToPx(88f)*4)/3);
        setVerticalSpacing(ScreenUtils.dipToPx(4f));
        setStretchMode(STRETCH_COLUMN_WIDTH);
        setSelector(new ColorDrawable(Color.TRANSPARENT));

        // The caller's items are copied into a list owned by this view. That same list instance
        // goes to the adapter, so updateClothes can clear and refill it without touching the
        // caller's list.
        this.clothesList = new ArrayList<>();
        this.clothesList.addAll(clothes);
        adapter = new ClothesBuyAdapter(this.clothesList, requestCode, avatarUserInfo);
        setAdapter(adapter);

        dividerPaint = new Paint();
        dividerPaint.setColor(context.getResources().getColor(R.color.divider_color));
    }

    public void updateClothes(List<Clothes> clothes){
        this.clothesList.clear();
        this.clothesList.addAll(clothes);
        // The adapter holds this same list object, so without this notify the grid keeps showing
        // the old cells.
        adapter.notifyDataSetChanged();
    }

    public Clothes getSelectedClothes(){
        return adapter.getSelectedClothes();
    }

    public boolean setItemSelected(int id, boolean set){
        return adapter.setSelectedPosition(id, set);
    }

    public void updateItem(int id, int count){
        adapter.setPendingClick(id, count);
    }
}
