/*
 * Drives the avatar shop and wardrobe screen for one user. The user and the mode come from the
 * fragment arguments: fromType 0 is buying or gifting clothes, and 1 is saving an outfit. Picks
 * from ClothsTypeLayout reach onClothesSelected and are drawn on the avatar views. Changes from
 * the avatar reach onClothesChanged, which rebuilds selectedClothes and runs updateSummary to fill
 * the per-type attribute rows, the price labels and the buttons. Purchases, gifts and saves go out
 * through AvatarApi, and their results return as EventBus codes that onEvent handles. A first-run
 * guide uses mirror views, shadow masks and BasicActivity.stateFlags to limit which views can be
 * clicked.
 */
package com.quavovo.hsing.fragment;

import JNI.pack.ProtoInterface;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.BasicActivity;
import com.quavovo.hsing.adapter.ClothesAttrAdapter;
import com.quavovo.hsing.dialog.AvatarBillDialog;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.EventBus.EventMessage;
import com.quavovo.hsing.event.EventBus.EventSubscriber;
import com.quavovo.hsing.listener.AvatarClothesListener;
import com.quavovo.hsing.listener.ClothesListener;
import com.quavovo.hsing.model.AvatarConfig;
import com.quavovo.hsing.model.AvatarFriendsItem;
import com.quavovo.hsing.model.AvatarUserInfo;
import com.quavovo.hsing.model.Clothes;
import com.quavovo.hsing.model.MyOwnDress;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.room.ConfirmDialog;
import com.quavovo.hsing.utils.AvatarApi;
import com.quavovo.hsing.utils.AvatarManager;
import com.quavovo.hsing.utils.DressClosetFilter;
import com.quavovo.hsing.utils.AppPrefs;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.OwnedClothesFilter;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.views.AvatarClothesDialog;
import com.quavovo.hsing.views.AvatarGuideView;
import com.quavovo.hsing.views.AvatarView;
import com.quavovo.hsing.views.ClothsTypeLayout;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for the type layout, the avatar view, the confirm dialog and the event bus,
 * so its callbacks arrive from all of them and share the fields below.
 */
public class ClosetFragment extends Fragment implements View.OnClickListener, ClothesListener, AvatarClothesListener,
        ConfirmDialog.BillListener, EventSubscriber {

    /**
     * Read from the "extra_gender" argument; 0 loads the woman config list and any other value
     * loads the man list.
     */
    private int gender;
    private AvatarView avatarView;
    private TextView costText;
    private TextView costBeanText;
    /**
     * The same list object is handed to ClothesAttrAdapter, so filling or changing it here changes
     * what both attribute recyclers show.
     */
    private ArrayList<AvatarConfig.Config> configs; // 属性列表 后台配置数据
    /**
     * Rebuilt in place by onClothesChanged and never replaced after initViews, so the buy, gift
     * and save actions always read the current selection.
     */
    private ArrayList<Clothes> selectedClothes; // 用户选中的衣服
    private ClothesAttrAdapter attrAdapter;
    private RecyclerView attributeRecycler;
    private TextView buyButton;
    private ConfirmDialog confirmDialog;
    private AvatarUserInfo selfUserInfo; //自己的用户信息
    private AvatarClothesDialog clothesDialog;

    /**
     * Uid of the closet being viewed, which may be the viewer's own or a friend's; isSelf compares
     * it with the logged-in uid.
     */
    private int uid;
    /**
     * Gift target built in onActivityCreated; its mUserInfo is swapped for the callback result
     * once user info arrives successfully.
     */
    private AvatarFriendsItem friendItem;
    private AvatarUserInfo avatarUserInfo;
    /**
     * Owned dresses of uid, keyed by clothes id, loaded in loadConfigs.
     */
    private HashMap<Integer, MyOwnDress> ownDresses;
    /**
     * Created on the first affordable purchase and then reused; it is dismissed in onDestroy.
     */
    private AvatarBillDialog billDialog;

    // 引导相关
    private AvatarGuideView avatarGuide;
    private View guideShadow; // 引导过程中的蒙板
    private View attrShadow; // 属性列表部分引导过程中的蒙板
    /**
     * Copy of avatarView shown above the guide mask so the avatar stays visible; every apply and
     * remove is sent to both views.
     */
    private AvatarView avatarView2;
    /**
     * Guide-only list that shares attrAdapter with attributeRecycler, so both always show the same
     * rows.
     */
    private RecyclerView attributeRecycler2;
    /**
     * Guide-only copy of the buy button, placed over the real one during the save-outfit guide and
     * labelled "save clothes".
     */
    private TextView buyClothes2Button;
    /**
     * True when the uid from the arguments matches the logged-in uid; this chooses between buy and
     * gift wording and dialog modes.
     */
    private boolean isSelf; //是否自己查看/修改自己的衣柜

    /** 显示类型 */
    private int fromType = 0; // 0 商店购买 1 衣橱配装

    /**
     * The code null-checks these totals before writing them, so a layout without the total views
     * still works.
     */
    private TextView totalFashionText;
    private TextView totalRareText;
    private ClothsTypeLayout clothesTypeLayout;

    //保存的衣服Id列表
    private ArrayList<Integer> selectedIds;

    /**
     * Adds up prices and attribute values per config type. For each config the values are reset
     * first, and then only the first selected clothes whose type equals config.getId() is counted
     * before the break. A clothes whose type matches no config adds nothing to any total. Example:
     * a type-3 item with priceType 0, price 50 and fashion 10 plus a type-5 item with priceType 1,
     * price 20 and fashion 5 give diamond 50, bean 20 and fashion 15.
     */
    public void updateSummary(ArrayList<Clothes> selectedClothes) {
        int selectLength = selectedClothes.size();
        int configLength = configs.size();
        int totalCostDiamond = 0; // 钻石cost
        int totalCostBean = 0; // 豆子cost
        int totalFashion = 0; // 总时尚值
        int totalRare = 0; // 总珍稀值

        // With nothing selected, every row is cleared, including its clothes id, so the list shows
        // no worn item.
        if (selectedClothes == null || selectedClothes.isEmpty()) {
            for (int i = 0; i < configLength; i++) {
                AvatarConfig.Config config = configs.get(i);
                config.setTotal_fashion_value(0);
                config.setTotal_rare_value(0);
                config.setClothesId(0);
                config.setLockedText(null); // 清除锁定文案
            }
        } else {
            // The non-empty branch does not reset clothesId first, so a config with no matching
            // clothes keeps the id it had before.
            for (int i = 0; i < configLength; i++) {
                AvatarConfig.Config config = configs.get(i);
                config.setTotal_fashion_value(0); // 先计算属性值为0
                config.setTotal_rare_value(0); // 先计算属性值为0
                config.setLockedText(null);
                for (int j = 0; j < selectLength; j++) {
                    Clothes clothes = selectedClothes.get(j);
                    // The config id is compared with the clothes type field; that is how each row
                    // finds its item.
                    if (clothes.type != config.getId()) continue;
                    // A priceType of 1 counts as beans, and every other value counts as diamonds.
                    if (clothes.priceType == 1) {
                        totalCostBean += clothes.price;
                    } else {
                        totalCostDiamond += clothes.price;
                    }
                    totalFashion += clothes.fashionValue;
                    totalRare += clothes.rareValue;
                    config.setTotal_fashion_value(clothes.fashionValue); // 设置每个type的时尚值
                    config.setTotal_rare_value(clothes.rareValue); // 设置每个type的珍稀值
                    config.setClothesId(clothes.id);
                    // Lock text is shown only in shop mode, and only when the viewed user's level
                    // is below the item's required level.
                    if (fromType == 0 && avatarUserInfo.getLevel() < clothes.userLevel) {
                        // 当前衣物需要等级解锁
                        config.setLockedText(String.format(Locale.US,
                                ResourceManager.getInstance().getString(R.string.unlock_rank_d),
                                clothes.userLevel));
                    }
                    // Stops after the first match so each config row shows exactly one item's
                    // values.
                    break;
                }
            }
        }
        // Rows are refreshed before the labels are set. updateButtons must run after the cost
        // texts are written because it hides a cost label whose text is "0".
        attrAdapter.notifyDataSetChanged();
        costText.setText(String.valueOf(totalCostDiamond));
        costBeanText.setText(String.valueOf(totalCostBean));

        updateButtons();

        if (totalFashionText != null) {
            totalFashionText.setText(String.valueOf(totalFashion));
        }

        if (totalRareText != null) {
            totalRareText.setText(String.valueOf(totalRare));
        }
    }

    /**
     * Runs when the confirm dialog accepts a gift; the current selection goes to friendItem's user
     * info.
     */
    @Override
    public void onSendConfirm() {
        // 赠送给好友
        AvatarApi.getInstance().giftClothes(friendItem.mUserInfo, selectedClothes);
    }

    /**
     * Runs when the confirm dialog accepts a shop purchase; false is the second argument passed to
     * buyClothes.
     */
    @Override
    public void onBuyConfirm() {
        // 商店购买
        AvatarApi.getInstance().buyClothes(selectedClothes, false);
    }

    /**
     * Lets the confirm dialog get the hosting activity through this fragment.
     */
    @Override
    public Activity getHostActivity() {
        return getActivity();
    }

    /**
     * Intentionally does nothing; the interface requires it.
     */
    @Override
    public void onDialogHidden() {
    }

    /**
     * Keeps the type layout's selection in step with the avatar's set, then copies the set into
     * selectedClothes.
     */
    @Override
    public void onClothesChanged(HashSet<Clothes> clothesSet) {
        clothesTypeLayout.setSelectedClothes(clothesSet);

        // The list is cleared in place because the adapter and the dialogs keep references to
        // selectedClothes; a null set leaves it empty.
        selectedClothes.clear();
        if (clothesSet != null) {
            for (Clothes clothes : clothesSet) {
                selectedClothes.add(clothes);
            }
        }
        // The order follows the HashSet's iteration, but updateSummary matches by type, so the
        // totals do not depend on order.
        updateSummary(selectedClothes);
    }

    /**
     * wearOn picks between applying and removing the clothes on both avatars, and refresh asks the
     * type layout to redraw its item states.
     */
    @Override
    public void onClothesSelected(Clothes clothes, boolean wearOn, boolean refresh) {
        // In the shop guide, the first try-on moves the guide to its next step, which shows the
        // mask, enables the button, hides the finger and reveals the mirrored avatar.
        if (shouldShowGuide() && fromType == 0) { // 引导试用衣服
            guideShadow.setVisibility(View.VISIBLE);
            avatarGuide.setBtState(true);
            avatarGuide.hideFinger();

            avatarGuide.showGuide(true, R.string.avatar_guide_in_review);
            avatarView2.setVisibility(View.VISIBLE);
        }

        // The mirrored avatar is kept in step even when it is hidden, so it is already correct
        // when the guide shows it.
        if (wearOn) {
            avatarView.applyClothes(clothes);
            avatarView2.applyClothes(clothes);
        } else {
            avatarView.removeClothes(clothes);
            avatarView2.removeClothes(clothes);
        }

        // refresh lets callers skip a full type-layout redraw when only the avatar needs changing.
        if (refresh) {
            // 更新衣服的状态
            clothesTypeLayout.refreshType();
        }
    }

    /**
     * Setup runs here, after onCreateView, because initViews calls getView() and would fail before
     * the view exists.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers for the codes handled in onEvent; the same object is unregistered in
        // onDestroy.
        EventBus.getInstance().register(this, new int[]{
                6708,
                6707,
                6711,
                6722,
                6723,
                6713,
                -101,
        });
        // Without arguments, uid and gender stay 0 and the user info fields stay null, and later
        // code reads avatarUserInfo without a check.
        Bundle arguments = getArguments();
        if (arguments != null) {
            gender = arguments.getInt("extra_gender");
            uid = arguments.getInt("extra_uid");
            // isSelf is set before initViews because initTypeLayout and updateButtons branch on
            // it.
            isSelf = HSingApplication.getInstance().getUid() == uid;
            fromType = arguments.getInt("extra_from_activity");
            avatarUserInfo = AvatarManager.getUserInfo(uid);
            selfUserInfo = AvatarManager.getUserInfo(HSingApplication.getInstance()
                    .getUid());
            // The user info returned now is used at once, and the callback replaces it if a later
            // lookup succeeds with non-null info.
            friendItem = new AvatarFriendsItem();
            friendItem.mUid = uid;
            friendItem.mUserInfo = UserInfoManager.getInstance().getUserInfo(uid,
                    new UserInfoManager.UserInfoCallback() {
                        @Override
                        public void onResult(boolean success, UserInfo userInfo, Object extraData) {
                            if (success && userInfo != null) {
                                friendItem.mUserInfo = userInfo;
                            }
                        }
                    }, null, false, true);
        }
        // initViews must run before loadConfigs: it creates the configs list and the adapter, and
        // loadConfigs only fills that list and uses clothesTypeLayout.
        initViews();
        loadConfigs();

        // The guide runs only for the viewer's own closet while the preference flag is still true,
        // and only when the shown gender matches the user's gender.
        if (shouldShowGuide() && avatarUserInfo.getGender() == gender) {
            // 为了确保View加载完毕
            avatarGuide.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Removed on its first call so the guide setup runs once, after
                            // layout, when view positions are valid.
                            avatarGuide.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);

                            // 禁用返回和tab点击
                            ((BasicActivity) getActivity()).backClickEnabled = false;
                            ((BasicActivity) getActivity()).stateFlags.put(
                                    R.id.clothes_type_layout, true);
                            // 禁用tab点击
                            clothesTypeLayout.setClothesTypeEnable(false);

                            // In shop mode the guide points at the first type item, and
                            // setHighlight lifts that item's content area above the mask.
                            if (fromType == 0) {
                                avatarGuide.showGuide(false,
                                        R.string.avatar_guide_review);
                                avatarGuide.showFingerAt(clothesTypeLayout
                                        .getItemView(0));
                                clothesTypeLayout.setHighlight(0,
                                        R.id.clothes_content_rl);
                            } else if (fromType == 1) {
                                avatarGuide.showGuide(true,
                                        R.string.avatar_guide_save);
                                clothesTypeLayout.setHighlight(0,
                                        R.id.avatar_guide);
                                attrShadow.setVisibility(View.VISIBLE);

                                // Screen coordinates of the real button are copied onto the mirror
                                // button so it looks like the same button above the attribute
                                // mask.
                                int[] location = new int[2];
                                buyButton.getLocationOnScreen(location);
                                int x = location[0];
                                int y = location[1];
                                buyClothes2Button.setX(x);
                                buyClothes2Button.setY(y);
                                buyClothes2Button
                                        .setVisibility(View.VISIBLE);
                            }
                        }
                    });

            // Attribute rows stay unclickable for the whole guide; nothing in the shown code turns
            // them back on.
            attrAdapter.setClickable(false);
        }
    }

    /**
     * Handles both the guide mask and the buy/save button, which share this listener.
     */
    @Override
    public void onClick(View v) {
        // While the guide has put ids into stateFlags, only clicks on those ids get through and
        // all other clicks are dropped. An empty map lets every click through.
        if (!((BasicActivity) getActivity()).stateFlags
                .isEmpty()
                && !((BasicActivity) getActivity()).stateFlags
                .containsKey(v.getId())) {
            // 引导过程中只允许点击指定的View
            return;
        }
        // Clicks on the mask end here without action; it exists to take touches away from the
        // views under it.
        switch (v.getId()) {
            case R.id.avatar_guide_show_shadow:
                // 蒙板只拦截点击
                break;
            case R.id.button_buy_clothes:
                if (fromType == 0) {
                    onBuyClick();
                } else if (fromType == 1) {
                    onSaveClick();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Copies the gender's config objects into configs and stamps each with sex 0 for the woman
     * list or 1 for the man list.
     */
    private void loadConfigs() {
        if (gender == 0) {
            configs.addAll(AvatarManager.getConfig().getWomanConfig());
            setConfigSex(0);
        } else {
            configs.addAll(AvatarManager.getConfig().getManConfig());
            setConfigSex(1);
        }
        // Loaded before the type layout is filled; onBuyClick reads these dresses by clothes id.
        ownDresses = AvatarManager.getMyDressesOf(uid);
        clothesTypeLayout.loadConfigs(gender);

    }

    /**
     * Only inflates the layout; views are looked up later in initViews, once onActivityCreated
     * runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_store_and_closet, container, false);
    }

    /**
     * The containers are created before initAttributeList because the adapter is built around
     * configs.
     */
    private void initViews() {
        confirmDialog = new ConfirmDialog(this);
        // These lists are created here once and only cleared afterwards, never replaced.
        selectedClothes = new ArrayList<>();
        configs = new ArrayList<>();
        selectedIds = new ArrayList<>();
        // The order matters: initButtons calls updateButtons, which reads avatarUserInfo set
        // earlier in onActivityCreated.
        initAttributeList();
        initAvatarViews();
        initButtons();
        initTypeLayout();

        // Guide card taps move through a fixed chain keyed on the text id now shown, with one step
        // per tap.
        avatarGuide = getView().findViewById(R.id.avatar_guide);
        avatarGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shop guide: "in review" moves to "in review attr", which shows the attribute
                // list above its mask and hides the mirrored avatar. "in review attr" then moves
                // to "buy", which points at a type item's buy area.
                if (fromType == 0) {
                    if (avatarGuide.getStrId() == R.string.avatar_guide_in_review) {
                        avatarGuide.showGuide(true,
                                R.string.avatar_guide_in_review_attr);
                        guideShadow.setVisibility(View.GONE);
                        attrShadow.setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.clothes_attr_rl)
                                .setVisibility(View.VISIBLE);

                        clothesTypeLayout.setHighlight(0,
                                R.id.avatar_guide);
                        avatarView2.setVisibility(View.GONE);
                    } else if (avatarGuide.getStrId() == R.string.avatar_guide_in_review_attr) {
                        avatarGuide.showGuide(false,
                                R.string.avatar_guide_buy);

                        attrShadow.setVisibility(View.GONE);
                        getView().findViewById(R.id.clothes_attr_rl)
                                .setVisibility(View.GONE);

                        // 引导点击第4个TypeItem
                        if (clothesTypeLayout.getItemCount() > 3) {
                            // Points at the fourth type item when there are more than three.
                            // Otherwise the last item is used; for example, with 2 items,
                            // lastIndex is 1.
                            avatarGuide.showFingerAt(clothesTypeLayout
                                    .getItemView(3).findViewById(R.id.clothes_buy_rl));
                            clothesTypeLayout.setHighlight(3,
                                    R.id.clothes_buy_rl);
                        } else {
                            int lastIndex = clothesTypeLayout.getItemCount() - 1;
                            avatarGuide.showFingerAt(clothesTypeLayout
                                    .getItemView(lastIndex).findViewById(R.id.clothes_buy_rl));
                            clothesTypeLayout.setHighlight(lastIndex,
                                    R.id.clothes_buy_rl);
                        }
                    }
                } else if (fromType == 1) {
                    // In the save-outfit guide, one tap removes the attribute mask and the mirror
                    // button and posts -101, which onEvent turns into the final point at the back
                    // button.
                    attrShadow.setVisibility(View.GONE);
                    buyClothes2Button.setVisibility(View.GONE);

                    EventBus.getInstance().post(new EventMessage(-101));
                }
            }
        });
        // These are looked up after the guide listener is set, but that listener and the guide
        // branches only read them later, on click or layout.
        guideShadow = getView().findViewById(R.id.avatar_guide_show_shadow);
        attrShadow = getView().findViewById(R.id.avatar_guide_attr_shadow);
        guideShadow.setOnClickListener(this);
    }

    /**
     * Writes the same sex value to every loaded config, so the configs match the gender branch
     * chosen in loadConfigs.
     */
    private void setConfigSex(int sex) {
        int length = configs.size();
        for (int i = 0; i < length; i++) {
            configs.get(i).setSex(sex);
        }
    }

    /**
     * Both recyclers use the same adapter, so one notifyDataSetChanged in updateSummary refreshes
     * both.
     */
    private void initAttributeList() {
        totalFashionText = getView().findViewById(R.id.total_fashion_value);
        totalRareText = getView().findViewById(R.id.total_rare_value);
        // avatarUserInfo must already be set here; it comes from onActivityCreated before
        // initViews.
        attrAdapter = new ClothesAttrAdapter(configs, avatarUserInfo, gender, this);
        attributeRecycler = getView().findViewById(R.id.clothes_attribute_rv);
        attributeRecycler.setHasFixedSize(false);
        attributeRecycler.setItemAnimator(null);
        attributeRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        attributeRecycler.setAdapter(attrAdapter);

        // The item animator is set to null here as on the main list, so rows change without
        // animation.
        attributeRecycler2 = getView().findViewById(R.id.clothes_attribute_rv2);
        attributeRecycler2.setHasFixedSize(false);
        attributeRecycler2.setItemAnimator(null);
        attributeRecycler2.setLayoutManager(new LinearLayoutManager(getActivity()));
        // attributeRecycler2不是实现功能的, 仅用于引导部分.
        attributeRecycler2.setAdapter(attrAdapter);
    }

    /**
     * The guide shows only while the "is_show_guide_avatar" preference is true (its default when
     * unset) and the viewed uid is the logged-in user.
     */
    private boolean shouldShowGuide() {
        return AppPrefs.getInstance().getBoolean("is_show_guide_avatar", true) && uid == HSingApplication.getInstance().getUid();
    }

    /**
     * The main avatar reports outfit changes through this fragment as listener; the mirror only
     * draws and has no listener.
     */
    private void initAvatarViews() {
        avatarView = getView().findViewById(R.id.avatar_show);
        avatarView.setGender(gender);
        avatarView.addListener(this);

        avatarView2 = getView().findViewById(R.id.avatar_show2);
        avatarView2.setGender(gender);

        // 可用高度小于设计图上Avatar的高度时, 按比例缩小
        int width = ScreenUtils.getScreenHeight()
                - ScreenUtils.dipToPx(263.33f) - ScreenUtils.dipToPx(51.67f);
        // The variable holds the height left for the avatar: screen height minus 263.33 dp and
        // 51.67 dp. When that is under 300.67 dp, the avatar is shrunk to fit.
        if (width < ScreenUtils.dipToPx(300.67f)) {
            // 缩小matchParent
            RelativeLayout.LayoutParams matchParent = (RelativeLayout.LayoutParams) avatarView
                    .getLayoutParams();
            // Width keeps the 160.768 : 300.67 ratio. Example at 1 px per dp: a 600 px screen
            // leaves about 285 px, giving a width of about 285 × 0.5347 ≈ 152 px.
            matchParent.height = width;
            matchParent.width = (int) (Float.valueOf(ScreenUtils.dipToPx(160.768f))
                    / Float.valueOf(ScreenUtils.dipToPx(300.67f)) * Float.valueOf(width));
            avatarView.setLayoutParams(matchParent);
            avatarView.requestLayout();

            // Both avatars get the same LayoutParams object, so they share one size and any later
            // change to it affects both.
            avatarView2.setLayoutParams(matchParent);
            avatarView2.requestLayout();
        }
    }


    /**
     * The mirror button gets the "save clothes" label because it stands in only during the
     * save-outfit guide.
     */
    private void initButtons() {
        costText = getView().findViewById(R.id.cost_tv);
        costBeanText = getView().findViewById(R.id.cost_bean_tv);
        buyClothes2Button = getView().findViewById(R.id.button_buy_clothes2);
        buyClothes2Button.setText(ResourceManager.getInstance().getString(R.string.save_clothes));
        buyButton = getView().findViewById(R.id.button_buy_clothes);
        buyButton.setOnClickListener(this);
        // Runs before any summary exists, so the cost labels may still hold layout text and are
        // shown or hidden from that.
        updateButtons();
    }

    /**
     * Shop mode passes 1 and an owned-clothes filter; outfit mode passes 2 and a dress-closet
     * filter. Any other fromType sets neither.
     */
    private void initTypeLayout() {
        clothesTypeLayout = getView().findViewById(R.id.clothes_type_layout);
        // The listener below is set in every mode, so picks always reach onClothesSelected.
        switch (fromType) {
            case 0: // 商店
                clothesTypeLayout.setAvatarInfo(
                        1, avatarUserInfo, isSelf);
                clothesTypeLayout.setClothesSelector(new OwnedClothesFilter(uid));
                break;
            case 1: // 穿搭
                clothesTypeLayout.setAvatarInfo(
                        2, avatarUserInfo, isSelf);
                clothesTypeLayout.setClothesSelector(new DressClosetFilter(uid));
                break;
        }
        // Registers this fragment for the type layout's pick callbacks.
        clothesTypeLayout.setOnClothesSelectedListener(this);
    }

    /**
     * Sets button text and visibility from fromType, isSelf and gender. Every fromType other than
     * 0 is treated as the save-outfit mode.
     */
    private void updateButtons() {
        // Cost labels are hidden when their text is "0" or empty, which ties visibility to the
        // strings written in updateSummary.
        switch (fromType) {
            case 0:
                // Own shop with the user's own gender: buy button with costs. Own shop with the
                // other gender: buy button and costs hidden.
                if (isSelf) {
                    // The user's gender compared here comes from avatarUserInfo, which must be
                    // loaded before this runs.
                    if (gender == avatarUserInfo.getGender()) {
                        // 虚拟钱大于0的情况下显示否则不显示
                        if ("0".equals(costText.getText().toString())
                                || "".equals(costText.getText().toString())) {
                            costText.setVisibility(View.GONE);
                        } else {
                            costText.setVisibility(View.VISIBLE);
                        }
                        if ("0".equals(costBeanText.getText().toString())
                                || "".equals(costBeanText.getText().toString())) {
                            costBeanText.setVisibility(View.GONE);
                        } else {
                            costBeanText.setVisibility(View.VISIBLE);
                        }
                        buyButton.setText(ResourceManager
                                .getInstance().getString(R.string.buy_clothes));
                        buyButton.setVisibility(View.VISIBLE);
                    } else {
                        // Buying for the other gender is not offered, so the button text is set
                        // but the button stays hidden.
                        costText.setVisibility(View.GONE);
                        costBeanText.setVisibility(View.GONE);
                        buyButton.setText(ResourceManager
                                .getInstance().getString(R.string.buy_clothes));
                        buyButton.setVisibility(View.GONE);
                    }
                } else {
                    // A friend's shop: the same button turns into a send button, and the costs
                    // follow the same zero rule.
                    buyButton.setVisibility(View.VISIBLE);
                    buyButton.setText(ResourceManager
                            .getInstance().getString(R.string.send_avatar));
                    if ("0".equals(costText.getText().toString())
                            || "".equals(costText.getText().toString())) {
                        costText.setVisibility(View.GONE);
                    } else {
                        costText.setVisibility(View.VISIBLE);
                    }
                    if ("0".equals(costBeanText.getText().toString())
                            || "".equals(costBeanText.getText().toString())) {
                        costBeanText.setVisibility(View.GONE);
                    } else {
                        costBeanText.setVisibility(View.VISIBLE);
                    }
                }
                break;
            default:
                costText.setVisibility(View.GONE);
                costBeanText.setVisibility(View.GONE);
                buyButton.setText(ResourceManager
                        .getInstance().getString(R.string.save_clothes));
                buyButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Checks the selection, level locks and the viewer's wallet in that order. It then opens the
     * bill dialog, or a not-enough-money dialog, or a toast.
     */
    private void onBuyClick() {
        // 购买
        if (selectedClothes.size() == 0) {
            ToastUtils.show(HSingApplication.getInstance(),
                    ResourceManager.getInstance().getString(R.string.please_select_clothes));
            return;
        }

        // The level check uses the viewed user's level, so a gift is blocked when the friend has
        // not reached the item's level.
        boolean containOverdue = false;
        boolean containUnLock = false;
        for (Clothes clothes : selectedClothes) {
            if (avatarUserInfo.getLevel() < clothes.userLevel) {
                // 需要等级解锁 提示如下
                containUnLock = true;
            }
            if (!containOverdue && ownDresses != null) {
                MyOwnDress ownDress = ownDresses.get(clothes.id);
                if (ownDress != null && ownDress.mAvatarItemId == clothes.id) {
                    if (ownDress.mLeftTime != 0) {
                        containOverdue = true;
                    }
                }
            }
        }
        // Any locked item stops the whole purchase, and the toast wording depends on buying versus
        // sending.
        if (containUnLock) {
            if (isSelf) {
                ToastUtils.show(HSingApplication.getInstance(),
                        ResourceManager.getInstance().getString(R.string.select_clothes_contain_unlocked));
            } else {
                ToastUtils.show(HSingApplication.getInstance(),
                        ResourceManager.getInstance().getString(R.string.send_clothes_contain_unlocked));
            }
            return;
        }

        // The costs are parsed back from the labels updateSummary wrote, so they always match what
        // the user saw.
        int diamond = Integer.valueOf(costText.getText().toString());
        int bean = Integer.valueOf(costBeanText.getText().toString());
        boolean isBeanAndDiamond = diamond > 0 && bean > 0;

        // Both currencies are checked against selfUserInfo's wallet, which is the logged-in
        // user's, even when gifting to a friend.
        if (diamond <= selfUserInfo.getWallet().getBalance()
                && bean <= selfUserInfo.getWallet().getBean()) {
            // The bill dialog is built once with gender and uid and reused; showBill is skipped
            // while it is already open.
            if (billDialog == null) {
                billDialog = new AvatarBillDialog(getContext(), gender, uid, this);
            }
            if (!billDialog.isShowing()) {
                billDialog.showBill(selectedClothes, diamond, bean);
            }
        } else {
            String content;
            boolean isSingleButton = true;
            // isBeanAndDiamond is checked first, so when both costs are positive the combined
            // message wins even if only one currency is short.
            if (isBeanAndDiamond) {
                if (isSelf) {
                    content = String.format(Locale.US,
                            ResourceManager.getInstance().getString(R.string.buy_clothes_money_no_enough_d_both),
                            diamond, bean);
                } else {
                    content = String.format(Locale.US,
                            ResourceManager.getInstance().getString(R.string.send_clothes_money_no_enough_d_both),
                            diamond, bean);
                }
            } else if (diamond > 0) {
                if (isSelf) {
                    content = String.format(Locale.US,
                            ResourceManager.getInstance().getString(R.string.buy_clothes_money_no_enough_d), diamond);
                } else {
                    content = String.format(Locale.US,
                            ResourceManager.getInstance().getString(R.string.send_clothes_money_no_enough_d), diamond);
                }
                isSingleButton = false;
            } else {
                if (isSelf) {
                    content = String.format(Locale.US,
                            ResourceManager.getInstance().getString(R.string.buy_clothes_money_no_enough_d_bean),
                            bean);
                } else {
                    content = String.format(Locale.US,
                            ResourceManager.getInstance().getString(R.string.send_clothes_money_no_enough_d_bean),
                            bean);
                }
            }
            // The button label follows isSingleButton, so the diamond-only case differs from the
            // others only by label and button count.
            confirmDialog.showConfirm(content,
                    ResourceManager.getInstance().getString(isSingleButton ? R.string.i_know : R.string.i_think), isSingleButton);
        }
    }

    /**
     * Saves the outfit as a list of clothes ids. One item with leftTime 0 stops the whole save
     * with a message, and no request is sent.
     */
    private void onSaveClick() {
        // 保存配装
        selectedIds.clear();
        // selectedIds is cleared first so an earlier attempt's ids, even from an aborted save, are
        // not sent again.
        for (Clothes clothes : selectedClothes) {
            if (clothes.leftTime == 0) {
                if (confirmDialog != null) {
                    confirmDialog
                            .showMessage(ResourceManager.getInstance().getString(R.string.clothes_contain_over_due));
                }
                return;
            }
            // Ids are sent in selectedClothes order.
            selectedIds.add(clothes.id);
        }

        // The loading dialog is dismissed in both 6711 branches of onEvent.
        LoadingDialog2.show(getActivity());
        AvatarApi.getInstance().wearDress(selectedIds);
    }

    /**
     * Releases listeners and dialogs and then clears the shared config values.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered first so no late event reaches a fragment whose views are being torn down.
        EventBus.getInstance().unregister(this);
        if (avatarView != null) {
            avatarView.removeListener(this);
        }
        if (confirmDialog != null) {
            confirmDialog.release();
        }
        if (clothesDialog != null) {
            clothesDialog.release();
        }
        if (billDialog != null) {
            billDialog.dismiss();
        }
        // 消除缓存数据
        for (AvatarConfig.Config config : configs) {
            // configs holds the same Config objects that AvatarManager returned, so their
            // per-selection values would otherwise stay on those shared objects after this screen
            // is gone.
            config.setTotal_fashion_value(0);
            config.setTotal_rare_value(0);
            config.setClothesId(0);
            config.setLockedText(null);
        }
    }

    /**
     * Ignores events while the activity is gone or finishing, while the fragment is detached, or
     * while it is hidden. Then it dispatches on msg.code.
     */
    @Override
    public void onEvent(EventMessage msg) {
        // Events that arrive while the fragment is hidden are dropped, not queued, so this screen
        // does not act on them later.
        if (getActivity() == null || getActivity().isFinishing()
                || this.isDetached()) {
            return;
        }

        if (isHidden()) {
            return;
        }

        // The gift and purchase handlers deduct the price locally, so the wallet is not refetched.
        // Then they post 6725.
        switch (msg.code) {
            // The purchased list comes in msg.extra. Prices are split by priceType as in
            // updateSummary and taken from the local wallet. Example: prices 40 (diamond) and 15
            // (bean) against 100 and 50 leave 60 and 35.
            case 6707:
                if (msg.success) {
                    // The cast is unchecked; msg.extra is assumed to be a List of Clothes.
                    List<Clothes> mClothesList = (List<Clothes>) msg.extra;
                    int diamond = 0;
                    int bean = 0;
                    for (Clothes clothes : mClothesList) {
                        if (clothes.priceType == 1) {
                            bean += clothes.price;
                        } else {
                            diamond += clothes.price;
                        }
                    }
                    clothesTypeLayout.refreshType();
                    ToastUtils.show(getContext(),
                            ResourceManager.getInstance().getString(R.string.buy_clothes_success));
                    // Reads the current balances right before writing, so the deduction is based
                    // on the latest local values.
                    int d = selfUserInfo.getWallet().getBalance();
                    int b = selfUserInfo.getWallet().getBean();
                    selfUserInfo.getWallet().setBalance(d - diamond);
                    selfUserInfo.getWallet().setBean(b - bean);
                    EventBus.getInstance().post(new EventMessage(6725));
                } else {
                    if (msg.errorMessage != null) {
                        ToastUtils.show(HSingApplication.getInstance(), msg.errorMessage);
                    }
                }
                break;
            // Outfit save result. On success, the id list in msg.data becomes the viewed user's
            // dress and the user info is cached again.
            case 6711:
                if (msg.success) {
                    LoadingDialog2.dismiss();
                    if (msg.success) {
                        ToastUtils.show(getContext(),
                                ResourceManager.getInstance().getString(R.string.update_clothes_success));
                        // This handler takes the ids from msg.data, while the 6707 handler reads
                        // its list from msg.extra.
                        ArrayList<Integer> mClothesList = (ArrayList<Integer>) msg.data;
                        avatarUserInfo.setDress(mClothesList);
                        AvatarManager.cacheUserInfo(avatarUserInfo);
                    }
                } else {
                    LoadingDialog2.dismiss();
                    if (msg.errorMessage != null) {
                        ToastUtils.show(HSingApplication.getInstance(), msg.errorMessage);
                    }
                }
                break;
            // Last guide step: the bottom card is hidden, the finger points at this mode's back
            // button, and back clicks are turned on again.
            case -101:
                if (shouldShowGuide()) {
                    avatarGuide.hideBottomCard();
                    if (fromType == 0) {
                        avatarGuide.showFingerAt(getActivity().findViewById(R.id.store_back));
                    } else if (fromType == 1) {
                        avatarGuide.showFingerAt(getActivity().findViewById(R.id.closet_back));
                    }
                    ((BasicActivity) getActivity()).backClickEnabled = true;
                    clothesTypeLayout.setHighlight(0, R.id.avatar_guide);
                }
                break;
            // Opens the clothes preview with the Clothes from msg.data. The dialog is built once
            // with the mode from the first event, so later events change it only through
            // setPreviewType.
            case 6722:
                // Own closet: preview type 1, with msg.extra as the boolean passed to setClothes.
                // A friend's closet: preview type 2, false, and the gift target set.
                if (isSelf) {
                    if (clothesDialog == null) {
                        clothesDialog = new AvatarClothesDialog(getActivity(),
                                1,
                                fromType, avatarUserInfo);
                    }
                    if (!clothesDialog.isShowing()) {
                        clothesDialog.show();
                    }
                    // setPreviewType runs after show(), so a dialog that is already open is
                    // reconfigured in place.
                    clothesDialog.setPreviewType(1, false);
                    clothesDialog.setClothes((Clothes) msg.data, (Boolean) msg.extra);
                } else {
                    if (clothesDialog == null) {
                        clothesDialog = new AvatarClothesDialog(getActivity(),
                                2,
                                fromType, avatarUserInfo);
                    }
                    if (!clothesDialog.isShowing()) {
                        clothesDialog.show();
                    }
                    clothesDialog.setPreviewType(2, true);
                    clothesDialog.setClothes((Clothes) msg.data, false);
                    clothesDialog.setFriendItem(friendItem);
                }
                break;
            // Gift result carried in a Bundle. Each gifted clothes sends a chat message to the
            // recipient and its price comes off the local wallet.
            case 6708:
                if (msg.success) {
                    // A successful result without a bundle shows no toast and changes nothing.
                    Bundle bundle = (Bundle) msg.data;
                    if (bundle != null) {
                        int diamond = 0;
                        int bean = 0;
                        ToastUtils.show(HSingApplication.getInstance(),
                                ResourceManager.getInstance().getString(R.string.friends_song_operator_gift_success));
                        // Uses the "clothesList" and "userInfo" keys; when the list is missing,
                        // the toast is still shown but no message is sent and the wallet is
                        // unchanged.
                        ArrayList<Clothes> mClothesList = (ArrayList<Clothes>) bundle
                                .getSerializable("clothesList");
                        UserInfo userInfo = (UserInfo) bundle
                                .getSerializable("userInfo");
                        if (mClothesList != null) {
                            for (Clothes clothes : mClothesList) {
                                sendGiftMessage(clothes, userInfo);
                                if (clothes.priceType == 1) {
                                    bean += clothes.price;
                                } else {
                                    diamond += clothes.price;
                                }
                            }
                            // Runs once after the loop, so the whole gift total is deducted in one
                            // step.
                            int d = selfUserInfo.getWallet().getBalance();
                            int b = selfUserInfo.getWallet().getBean();
                            selfUserInfo.getWallet().setBalance(d - diamond);
                            selfUserInfo.getWallet().setBean(b - bean);
                            EventBus.getInstance().post(new EventMessage(6725));
                        }
                    }
                } else {
                    if (msg.errorMessage != null) {
                        ToastUtils.show(HSingApplication.getInstance(), msg.errorMessage);
                    }
                }
                break;
            // Redraws the type layout only when the event succeeded and carries data.
            case 6713:
                if (msg.success && msg.data != null) {
                    clothesTypeLayout.refreshType();
                }
                break;
            // Always uses preview type 2, and adds the gift target only for a friend's closet.
            case 6723:
                // The dialog's construction mode is fixed at first creation, as in the 6722
                // handler.
                if (clothesDialog == null) {
                    clothesDialog = new AvatarClothesDialog(getActivity(),
                            2, fromType, avatarUserInfo);
                }
                if (!clothesDialog.isShowing()) {
                    clothesDialog.show();
                }
                // Here setClothes runs before setPreviewType, the reverse of the 6722 handler's
                // order.
                clothesDialog.setClothes((Clothes) msg.data, false);
                if (isSelf) {
                    clothesDialog.setPreviewType(2, false);
                } else {
                    clothesDialog.setFriendItem(friendItem);
                    clothesDialog.setPreviewType(2, true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the chat text from the recipient's nick, the clothes name and its type name, then
     * sends it with a JSON payload holding the clothes id and name.
     */
    private void sendGiftMessage(Clothes clothes, UserInfo userInfo) {
        // The config is looked up by the clothes' own gender and type, not this screen's gender,
        // so a gift's type name comes from its own config list.
        AvatarConfig.Config config = AvatarManager.findConfig(
                clothes.gender, clothes.type);
        String content = String.format(Locale.US,
                ResourceManager.getInstance().getString(R.string.send_clothes_desc_s), userInfo.nick,
                clothes.name, config.getType_name());

        // If either put throws, the exception is printed and no message is sent for this item,
        // since the send comes after both puts.
        JSONObject avatarJson = new JSONObject();
        try {
            avatarJson.put("avatarId", clothes.id);
            avatarJson.put("avatarName", clothes.name);
            // Sender and recipient nicks are passed along with the recipient uid; the self info
            // comes from UserInfoManager.
            ProtoInterface.getInstance().getConfig().sendTextMessage(0, 0, userInfo.uid, 63, content,
                    0L, UserInfoManager.getInstance().getSelfInfo().nick, userInfo.nick, avatarJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
