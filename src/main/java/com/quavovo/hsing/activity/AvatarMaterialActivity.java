/*
 * Shows a list of owned materials in a four-column grid. onCreate reads the list and a type from
 * the intent before initViews, because initViews uses both: the type picks the title (0 for the
 * material title, anything else for the review reward title) and is also passed to the adapter.
 */
package com.quavovo.hsing.activity;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.adapter.MaterialAdapter;
import com.quavovo.hsing.model.MyOwnMaterial;
import com.quavovo.hsing.utils.BitmapUtils;
import com.quavovo.hsing.utils.ScreenUtils;

import java.util.ArrayList;

public class AvatarMaterialActivity extends BasicActivity {
    private ImageView backButton;
    private ImageView backgroundImage;
    private TextView titleText;
    private RecyclerView materialRecycler;
    private Bitmap backgroundBitmap;
    private MaterialAdapter materialAdapter;
    private ArrayList<MyOwnMaterial> materials;
    private int materialType;
    private void initViews() {
        backButton = findViewById(R.id.avatar_material_back);
        backButton.setOnClickListener(backListener);
        // Decoded once here and recycled in onDestroy.
        backgroundBitmap = BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.bg_avatar_rank, null);
        backgroundImage = findViewById(R.id.avatar_material_bg);
        backgroundImage.setBackground(new BitmapDrawable(backgroundBitmap));
        titleText = findViewById(R.id.avatar_material_title);
        titleText.setText(materialType == 0 ? R.string.avatar_material : R.string.review_reward);

        materialAdapter = new MaterialAdapter(this, materials, materialType);
        materialRecycler = findViewById(R.id.avatar_material_rv);
        materialRecycler.setLayoutManager(new GridLayoutManager(this, 4));
        materialRecycler.setAdapter(materialAdapter);
        // Adds 5.3 dp below every grid item, which spaces the rows apart.
        materialRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = ScreenUtils.dipToPx(5.3f);
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar_material);
        // The "extar_" keys must match exactly the ones the sending activity uses; a missing type
        // falls back to 0.
        materialType = getIntent().getIntExtra("extar_type", 0);
        materials = (ArrayList<MyOwnMaterial>) getIntent().getSerializableExtra("extar_materials");
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
            // Setting the field to null after recycling keeps the bitmap from being recycled
            // twice.
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
    }
}
