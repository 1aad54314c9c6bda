/*
 * Lets the user pick one clothes item and then make it from materials or give it to a friend.
 * Picking an item in the clothes type layout calls onClothesSelected, which keeps a single
 * selection and shows the name, values, validity and required materials for currentClothes. The
 * owned materials arrive asynchronously: onStart requests them, and onEvent stores them in
 * ownedMaterials and hands them to the material adapter, so hasEnoughMaterials returns false until
 * that event lands. Making goes through level, material and energy checks and a confirm dialog,
 * then a server call whose result comes back as another event that deducts energy and refreshes
 * the owned materials.
 */
package com.quavovo.hsing.activity;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.adapter.ComposeAdapter;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.listener.AvatarClothesListener;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.model.AvatarUserInfo;
import com.quavovo.hsing.model.Clothes;
import com.quavovo.hsing.model.Material;
import com.quavovo.hsing.model.MyOwnDress;
import com.quavovo.hsing.model.MyOwnMaterial;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.AvatarApi;
import com.quavovo.hsing.utils.AvatarManager;
import com.quavovo.hsing.utils.ClothesFilter;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.ClothsTypeLayout;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

public class AvatarComposeActivity extends BasicActivity implements EventBus.EventSubscriber, View.OnClickListener, AvatarClothesListener {
    private ImageView backButton;
    private ImageView clothesImage;
    private TextView nameText;
    private TextView starText;
    private TextView diamondText;
    private TextView timeText;
    private TextView costText;
    private RecyclerView materialRecycler;
    private TextView makeButton;
    private TextView makeGiveButton;
    private ClothsTypeLayout clothesTypeLayout;
    private TextView materialButton;
    private ComposeAdapter materialAdapter;
    /**
     * Holds at most one item, because onClothesSelected clears it before adding; it is passed back
     * to the layout to mark the selection.
     */
    private HashSet<Clothes> selectedClothesSet;

    private Clothes currentClothes;//当前选中的服装
    /**
     * The same list object is given to the ComposeAdapter in initViews, so showClothes refills it
     * in place instead of replacing it.
     */
    private ArrayList<Material>  materials;
    /**
     * Null until the first owned-materials event arrives; each later 6712 or 6713 event replaces
     * it rather than merging into it.
     */
    private ArrayList<MyOwnMaterial> ownedMaterials;

    private AvatarUserInfo userInfo;
    private int userId;

    /**
     * Created on first use in showComposeDialog and reused for every later prompt.
     */
    private ConfirmDialog composeDialog;

    /**
     * True when the user already has a dress with the current clothes id. The make button uses
     * this to choose the remake prompt. False while the owned dresses have not arrived.
     */
    private boolean isDressOwned() {
        return AvatarManager.getMyDresses() != null
                && (MyOwnDress) AvatarManager.getMyDresses().get(currentClothes.id) != null;
    }

    /**
     * Each material the current clothes requires needs one owned entry with the same id and at
     * least the required count; counts from separate owned entries with that id are not added
     * together. For example, a need of id 7 × 3 fails against an owned id 7 × 2. A clothes item
     * with no materials passes, and a null current clothes or null owned list fails.
     */
    private boolean hasEnoughMaterials() {//检查材料情况
        if (currentClothes == null || ownedMaterials == null) return false;
        for (Material material : currentClothes.materials) {
            int id = material.getId();
            int num = material.getNum();
            boolean ok = false;
            for (MyOwnMaterial om : ownedMaterials) {
                if (om.mMaterialId == id && om.mNum >= num) {
                    ok = true;
                    break;
                }
            }
            if (!ok) return false;
        }
        return true;
    }

    private void initViews() {
        ((TextView)findViewById(R.id.tv_make_cloths)).setText(ResourceManager.getInstance().getString(R.string.make_cloths));
        ((TextView)findViewById(R.id.tv_avatar_need_material)).setText(ResourceManager.getInstance().getString(R.string.avatar_need_material));
        backButton = findViewById(R.id.avatar_compose_back);
        clothesImage = findViewById(R.id.avatar_compose_cloth);
        nameText = findViewById(R.id.avatar_compose_name);
        starText = findViewById(R.id.avatar_compose_star);
        diamondText = findViewById(R.id.avatar_compose_diamond);
        timeText = findViewById(R.id.avatar_compose_time);
        materialRecycler = findViewById(R.id.avatar_compose_need_material);
        makeButton = findViewById(R.id.avatar_compose_make);
        makeButton.setText(ResourceManager.getInstance().getString(R.string.avatar_make));
        makeGiveButton = findViewById(R.id.avatar_compose_make_give);
        makeGiveButton.setText(ResourceManager.getInstance().getString(R.string.avatar_make_give));
        materialButton = findViewById(R.id.avatar_compose_material);
        materialButton.setText(ResourceManager.getInstance().getString(R.string.avatar_material));
        costText = findViewById(R.id.avatar_compose_cost);
        backButton.setOnClickListener(backListener);
        makeButton.setOnClickListener(this);
        makeGiveButton.setOnClickListener(this);
        materialButton.setOnClickListener(this);
        materials = new ArrayList<>();
        materialAdapter = new ComposeAdapter(this, materials);
        materialRecycler.setLayoutManager(new LinearLayoutManager(this));
        materialRecycler.setAdapter(materialAdapter);
        selectedClothesSet = new HashSet<>();

        clothesTypeLayout = findViewById(R.id.clothes_type_layout);
        clothesTypeLayout.setAvatarInfo(3, userInfo, true);
        ClothesFilter clothesFilter = new ClothesFilter(userId);
        clothesTypeLayout.setClothesSelector(clothesFilter);
        clothesTypeLayout.setOnClothesSelectedListener(this);
        // Configs are loaded by the user's gender only when AvatarManager had info for userId.
        if (userInfo != null) {
            clothesTypeLayout.loadConfigs(userInfo.getGender());
        }

        costText.setText(buildCostText(ResourceManager.getInstance().getString(R.string.avatar_make_cost), R.drawable.silhouette_vitality));
    }

    /**
     * Turns the cost string into styled text: the first occurrence of the five letters "image" is
     * drawn as the given drawable, and the last two characters are coloured red. The string must
     * contain "image" and have at least two characters, or the span ranges are invalid. For a
     * string such as "Cost image x4" (length 13), the icon covers indices 5 to 10 and the red span
     * covers 11 to 13, which is "x4".
     */
    private SpannableString buildCostText(String string, int resId) {
        Drawable drawable = getResources().getDrawable(resId);
        // The icon is sized to 13.3 dp square in pixels; CenteredImageSpan takes the bounds'
        // bottom as the icon height.
        drawable.setBounds(0,0, ScreenUtils.dipToPx(13.3f), ScreenUtils.dipToPx(13.3f));
        SpannableString spannableString = new SpannableString(string);
        spannableString.setSpan(new CenteredImageSpan(drawable, ImageSpan.ALIGN_BASELINE), string.indexOf("image"),
                string.indexOf("image") + 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), string.length() - 2,
                string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Type 0 confirms a first make and names the clothes, 1 confirms a remake, and 2 offers the
     * energy page. The negative button is set once when the dialog is created, and every call
     * replaces the message and positive button; any other type shows the dialog with whatever was
     * set last.
     */
    private void showComposeDialog(int type) {
        if (composeDialog == null) {
            composeDialog = new ConfirmDialog(this);
            composeDialog.setGravity(Gravity.CENTER);
            composeDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.i_think), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialogHandle, int position) {
                    dialogHandle.cancel();
                }
            });
        }
        if (type == 0) {
            composeDialog.setMessage(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.sure_compose), currentClothes.name));
            composeDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.invite_chorus_sure), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialogHandle, int position) {
                    // The loading dialog stays up until onEvent receives the compose result (code
                    // 6713) or an error; that is where it is dismissed.
                    LoadingDialog2.show(AvatarComposeActivity.this);
                    AvatarApi.getInstance().compoundMaterial(userInfo.getUid(), currentClothes);
                    dialogHandle.cancel();
                }
            });
        } else if (type == 1) {
            composeDialog.setMessage(ResourceManager.getInstance().getString(R.string.compose_again));
            composeDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.compose), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialogHandle, int position) {
                    LoadingDialog2.show(AvatarComposeActivity.this);
                    AvatarApi.getInstance().compoundMaterial(userInfo.getUid(), currentClothes);
                    dialogHandle.cancel();
                }
            });
        } else if (type == 2) {
            composeDialog.setMessage(ResourceManager.getInstance().getString(R.string.energy_not_enough));
            composeDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.by_energy), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialogHandle, int position) {
                    // Cancels the dialog, then opens BaseWebViewActivity with ApiConfig.energyUrl
                    // as its URL extra.
                    dialogHandle.cancel();

                    Intent i = new Intent(AvatarComposeActivity.this, BaseWebViewActivity.class);
                    i.putExtra("base_webview_url", ApiConfig.energyUrl);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            });
        }
        composeDialog.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Checks run in a fixed order and stop at the first failure: a user level below the
            // clothes' userLevel, then missing materials, then energy. Energy below 4, the same
            // amount onEvent deducts after a successful make, shows the energy dialog instead of a
            // confirm. For example, energy 3 gives type 2, and energy 4 with the dress already
            // owned gives type 1.
            case R.id.avatar_compose_make: {
                if (currentClothes != null) {
                    if (userInfo.getLevel() < currentClothes.userLevel) {//等级不足
                        ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.clothes_lock));
                        return;
                    }
                    if (!hasEnoughMaterials()) {//材料不足
                        ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.material_not_enough));
                        return;
                    }
                    if (userInfo.getEnergy() < 4) {//能量不足
                        showComposeDialog(2);
                    } else if (isDressOwned()) {//重新制作
                        showComposeDialog(1);
                    } else {//制作
                        showComposeDialog(0);
                    }

                }
                break;
            }
            // Giving checks only the materials, not level or energy; the clothes object travels as
            // a Serializable extra, with open-from value 2, to the friends screen.
            case R.id.avatar_compose_make_give: {
                if (currentClothes != null) {
                    if (!hasEnoughMaterials()) {//材料不足
                        ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.material_not_enough_give));
                    } else {
                        Intent giveIntent = new Intent(this, AvatarFriendsActivity.class);
                        giveIntent.putExtra("extra_clothes_which_sended", currentClothes);
                        giveIntent.putExtra("extra_open_from", 2);
                        ActivityNavigator.startActivitySafely(this, giveIntent);
                    }
                }
                break;
            }
            case R.id.avatar_compose_material: {
                Intent i = new Intent(this, AvatarMaterialActivity.class);
                // ownedMaterials is passed as it stands, so it is null if the owned-materials
                // event has not arrived yet; type 0 makes the material screen show its material
                // title.
                i.putExtra("extar_materials", ownedMaterials);
                i.putExtra("extar_type", 0);
                startActivity(i);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar_compose);
        // Subscribes to codes 6712 (owned materials) and 6713 (compose result) before onStart
        // sends its first request.
        EventBus.getInstance().register(this, new int[]{6712, 6713});
        // A missing uid falls back to 0; userInfo can then be null, which initViews checks before
        // loading configs.
        userId = getIntent().getIntExtra("extra_uid", 0);
        userInfo = AvatarManager.getUserInfo(userId);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a loading dialog left up by a compose request still in flight, then stops
        // receiving events.
        LoadingDialog2.dismiss();
        EventBus.getInstance().unregister(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning from the give or material screens refreshes the owned
        // materials; the answer arrives as event 6712.
        AvatarApi.getInstance().getOwnMaterial();
    }

    /**
     * Makes the given clothes current and refreshes the preview image, name, fashion and rare
     * values, validity days and the required-materials list; the adapter's owned materials are
     * left as they are.
     */
    private void showClothes(Clothes clothes) {
        currentClothes = clothes;
        clothesImage.setImageBitmap(AvatarManager.loadMiddleAvatar(clothes.id));
        nameText.setText(clothes.name);
        starText.setText(String.valueOf(clothes.fashionValue));
        diamondText.setText(String.valueOf(clothes.rareValue));
        timeText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.expiry_date), clothes.validDays));
        materials.clear();
        materials.addAll(Arrays.asList(clothes.materials));
        materialAdapter.refresh();
    }

    @Override
    public void onEvent(EventBus.EventMessage eventMessage) {
        // Every event, success or failure, first dismisses the loading dialog. A null message or a
        // false success flag shows the server's error text, or the generic deal_error text when
        // that text is null or empty, and then stops.
        LoadingDialog2.dismiss();
        boolean isFinishing = eventMessage == null || !eventMessage.success;
        if (isFinishing) {
            if (eventMessage == null || eventMessage.errorMessage == null || eventMessage.errorMessage.equals("")) {
                ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.deal_error));
            } else {
                ToastUtils.showText(this, eventMessage.errorMessage);
            }
            return;
        }
        switch (eventMessage.code) {
            case 6713: {
                // Subtracts 4 energy from the cached user info in AvatarManager, because no user
                // info is fetched again here; the event data carries the updated owned-materials
                // list.
                AvatarManager.getUserInfo(userId).setEnergy(AvatarManager.getUserInfo(userId).getEnergy() - 4);
                ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.compose_success));
                ownedMaterials = (ArrayList<MyOwnMaterial>) eventMessage.data;
                materialAdapter.setOwnedMaterials(ownedMaterials);
                materialAdapter.refresh();
                break;
            }
            case 6712: {
                ownedMaterials = (ArrayList<MyOwnMaterial>) eventMessage.data;
                materialAdapter.setOwnedMaterials(ownedMaterials);
                materialAdapter.refresh();
                break;
            }
        }
    }

    @Override
    public void onClothesSelected(Clothes clothes, boolean isSelected, boolean isByClick) {
        selectedClothesSet.clear();
        if (isSelected) {
            selectedClothesSet.add(clothes);
            showClothes(clothes);
        }
        clothesTypeLayout.setSelectedClothes(selectedClothesSet);
    }

    /**
     * Draws its drawable centred vertically on the text line instead of resting it on the
     * baseline.
     */
    public class CenteredImageSpan extends ImageSpan {
        public CenteredImageSpan(Drawable drawable, int verticalAlignment) {
            super(drawable, verticalAlignment);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text,
                         int start, int end, float x,
                         int top, int y, int bottom, Paint paint) {
            Drawable drawable = getDrawable();
            Paint.FontMetricsInt fm = paint.getFontMetricsInt();
            // The midpoint between y + ascent and y + descent is the line's visual centre, and
            // subtracting half the drawable height centres the icon on it. With y = 40, ascent =
            // -30, descent = 8 and a drawable 40 px tall: (48 + 10) / 2 = 29, minus 20 gives 9, so
            // the icon spans 9 to 49. Integer division rounds toward zero.
            int transY = (y + fm.descent + y + fm.ascent) / 2 -
                    drawable.getBounds().bottom / 2;
            // save and restore keep the translation from shifting anything drawn after the span.
            canvas.save();
            canvas.translate(x, transY);
            drawable.draw(canvas);
            canvas.restore();
        }
    }
}
