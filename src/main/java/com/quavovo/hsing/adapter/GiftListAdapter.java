/*
 * Builds a gift ranking on top of BaseLoadMoreAdapter, where position 0 is a header with charm and
 * flower totals and every later position shows one sender from the gifts list, shifted by one.
 * Each sender row shows a rank, the nickname and avatar styled from the sender's VIP and noble
 * data, the charm value they gave and up to five gift icons with amounts. Tapping an avatar opens
 * UserSpaceActivity for that sender's uid. getItemType, getHeaderCount and createItemViewHolder
 * must agree: type 2 for the header at position 0 and type 1 for all other rows.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.UserSpaceActivity;
import com.quavovo.hsing.model.FriendsSongGiftItem;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.GiftSenderView;
import com.quavovo.hsing.views.NickLayout;

import java.util.ArrayList;
import java.util.Locale;

public class GiftListAdapter extends BaseLoadMoreAdapter {
    /**
     * The same list is handed to setItems in the constructor, so the base adapter and this class
     * read the same entries.
     */
    private ArrayList<FriendsSongGiftItem> gifts;

    private int charmTotal;

    private int flowerTotal;

    private Context context;

    /**
     * Rank images for the first three senders; only read when index is 0 to 2.
     */
    private int[] giftIcons = {R.drawable.gift_list_1, R.drawable.gift_list_2, R.drawable.gift_list_3};

    public GiftListAdapter(Context context, ArrayList<FriendsSongGiftItem> gifts) {
        this.context = context;
        this.gifts = gifts;
        setItems(this.gifts);
    }

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int itemType) {
        View itemView = null;
        RecyclerView.ViewHolder holder = null;
        // Item types come from getItemType; any other value leaves the holder null.
        switch (itemType) {
        case 2:
            itemView = LayoutInflater.from(context).inflate(R.layout.gift_list_head, parent, false);
            holder = new GiftHeadHolder(itemView);
            break;
        case 1:
            itemView = LayoutInflater.from(context).inflate(R.layout.gift_list_item, parent, false);
            holder = new GiftItemHolder(itemView);
            break;
        default:
            break;
        }

        return holder;
    }

    /**
     * Does not notify, so the header shows the new totals only once position 0 is bound again.
     */
    public void setTotals(int charmTotal, int flowerTotal) {
        this.charmTotal = charmTotal;
        this.flowerTotal = flowerTotal;
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        if (position == 0) {
            // 载入头部视图
            final GiftHeadHolder head = (GiftHeadHolder) viewHolder;
            // Each format string receives one integer, the stored total, formatted with Locale.US
            // so digits do not change with the device locale.
            head.charmText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.gift_list_charm_total), charmTotal));
            head.flowerText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.gift_list_flower_total), flowerTotal));
            return;
        }

        // 载入礼物列表视图
        GiftItemHolder holder = (GiftItemHolder) viewHolder;
        // Converts the adapter position to a list index because the header occupies position 0.
        // Example: position 1 reads gifts[0], and position 4 reads gifts[3].
        int index = position - 1;

        final FriendsSongGiftItem giftItem = gifts.get(index);
        // The top three get a medal image and the rest a number. Example: index 2 shows
        // gift_list_3, while index 3 hides the icon and shows "4".
        if (index < 3) {
            holder.numberIcon.setVisibility(View.VISIBLE);
            holder.numberIcon.setImageResource(giftIcons[index]);
            holder.numberText.setVisibility(View.GONE);
        } else {
            holder.numberText.setVisibility(View.VISIBLE);
            holder.numberText.setText("" + (index + 1));
            holder.numberIcon.setVisibility(View.GONE);
        }

        // A new listener is set on each bind and captures this row's giftItem, so a recycled
        // avatar opens the right user.
        holder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUserSpace(giftItem.mUserInfo.uid);
            }
        });

        holder.nickLayout.setNickText(giftItem.mUserInfo.nick, giftItem.mUserInfo.isVip());
        holder.nickLayout.applyNickStyle(giftItem.mUserInfo.isNoble(), giftItem.mUserInfo.nb_type);
        holder.avatarView.setAvatarUrl(giftItem.mUserInfo.getSmallHeadImg());
        holder.avatarView.setNobleScale(giftItem.mUserInfo.isNoble(), giftItem.mUserInfo.nb_type);
        holder.avatarView.setVipInfo(giftItem.mUserInfo.isVip(), giftItem.mUserInfo.mVipLevel, giftItem.mUserInfo.mIdentity);
        holder.nickLayout.setIdentity(giftItem.mUserInfo.mIdentity);

        String charmValue = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.gift_list_charm_value), giftItem.mConsume);
        holder.charmText.setText(charmValue);

        // Clears gift slots two to five before filling them, so a recycled row for a sender with
        // fewer gifts shows empty slots instead of the previous sender's gifts.
        holder.gift2Image.setImageBitmap(null);
        holder.gift2Count.setText("");
        holder.gift2Vip.setVisibility(View.GONE);
        holder.gift3Image.setImageBitmap(null);
        holder.gift3Count.setText("");
        holder.gift3Vip.setVisibility(View.GONE);
        holder.gift4Image.setImageBitmap(null);
        holder.gift4Count.setText("");
        holder.gift4Vip.setVisibility(View.GONE);
        holder.gift5Image.setImageBitmap(null);
        holder.gift5Count.setText("");
        holder.gift5Vip.setVisibility(View.GONE);
        if (giftItem.mGifts != null) {
            // Walks every gift but only indices 0 to 4 have a slot; a sixth or later gift falls
            // into default and is not shown.
            for (int j = 0; j < giftItem.mGifts.size(); j++) {
                // 最多显示5个不同的礼物
                String icon = giftItem.mGifts.get(j).mImage;
                // The amount is prefixed with "x"; an amount of 3 shows as "x3".
                String count = "x" + giftItem.mGifts.get(j).mAmount;
                int isVip = giftItem.mGifts.get(j).isVip;
                switch (j) {
                case 0:
                    ImageLoader.getInstance().displayImage(icon, holder.gift1Image, HSingApplication.optionsGift);
                    holder.gift1Count.setText(count);
                    // Only 1 shows and 0 hides the VIP tag; any other value leaves the tag as it
                    // already was.
                    if (isVip == 1) {
                        holder.gift1Vip.setVisibility(View.VISIBLE);
                    } else if (isVip == 0) {
                        holder.gift1Vip.setVisibility(View.GONE);
                    }
                    break;
                case 1:
                    ImageLoader.getInstance().displayImage(icon, holder.gift2Image, HSingApplication.optionsGift);
                    holder.gift2Count.setText(count);
                    if (isVip == 1) {
                        holder.gift2Vip.setVisibility(View.VISIBLE);
                    } else if (isVip == 0) {
                        holder.gift2Vip.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    ImageLoader.getInstance().displayImage(icon, holder.gift3Image, HSingApplication.optionsGift);
                    holder.gift3Count.setText(count);
                    if (isVip == 1) {
                        holder.gift3Vip.setVisibility(View.VISIBLE);
                    } else if (isVip == 0) {
                        holder.gift3Vip.setVisibility(View.GONE);
                    }
                    break;
                case 3:
                    ImageLoader.getInstance().displayImage(icon, holder.gift4Image, HSingApplication.optionsGift);
                    holder.gift4Count.setText(count);
                    if (isVip == 1) {
                        holder.gift4Vip.setVisibility(View.VISIBLE);
                    } else if (isVip == 0) {
                        holder.gift4Vip.setVisibility(View.GONE);
                    }
                    break;
                case 4:
                    ImageLoader.getInstance().displayImage(icon, holder.gift5Image, HSingApplication.optionsGift);
                    holder.gift5Count.setText(count);
                    if (isVip == 1) {
                        holder.gift5Vip.setVisibility(View.VISIBLE);
                    } else if (isVip == 0) {
                        holder.gift5Vip.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }

    // 通过位置获取子项类型
    @Override
    protected int getItemType(int position) {
        // Position 0 is the header (type 2), all others are gift rows (type 1); this must match
        // createItemViewHolder and getHeaderCount.
        if (position == 0) {
            return 2;
        }
        return 1;
    }

    // 获取头部个数
    @Override
    public int getHeaderCount() {
        // One header row, the totals at position 0, which is why bindItemViewHolder subtracts one
        // from the position.
        return 1;
    }

    // 打开个人空间
    public void openUserSpace(int uid) {
        // A uid of 0 is treated as no user, so the tap does nothing.
        if (uid != 0) {
            Intent intent = new Intent(context, UserSpaceActivity.class);
            intent.putExtra("uid", uid);
            context.startActivity(intent);
        }
    }

    // 列表头部视图
    public static class GiftHeadHolder extends RecyclerView.ViewHolder {
        private TextView charmText;

        private TextView flowerText;

        private View centerLine;

        public GiftHeadHolder(View itemView) {
            super(itemView);
            charmText = (TextView) itemView.findViewById(R.id.charm_text);
            flowerText = (TextView) itemView.findViewById(R.id.flower_text);
            centerLine = itemView.findViewById(R.id.center_line);
            // In the special channel only the charm total is shown: the divider and flower text
            // are hidden and the charm text is re-centred. Its START_OF or LEFT_OF anchor is
            // cleared by setting it to 0, then CENTER_IN_PARENT is added. START_OF only exists
            // from API 17 (JELLY_BEAN_MR1), so older devices clear LEFT_OF instead.
            if (ApiConfig.isSpecialChannel()) {
                centerLine.setVisibility(View.GONE);
                flowerText.setVisibility(View.GONE);

                RelativeLayout.LayoutParams charmParams = (RelativeLayout.LayoutParams) charmText.getLayoutParams();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    charmParams.addRule(RelativeLayout.START_OF, 0);
                } else {
                    charmParams.addRule(RelativeLayout.LEFT_OF, 0);
                }
                charmParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            }
        }
    }

    // 列表项视图
    public static class GiftItemHolder extends RecyclerView.ViewHolder {
        private ImageView numberIcon;

        private TextView numberText;

        private NickLayout nickLayout;

        private GiftSenderView avatarView;

        private TextView charmText;

        private ImageView gift1Image;

        private TextView gift1Count;

        private TextView gift1Vip;

        private ImageView gift2Image;

        private TextView gift2Count;

        private TextView gift2Vip;

        private ImageView gift3Image;

        private TextView gift3Count;

        private TextView gift3Vip;

        private ImageView gift4Image;

        private TextView gift4Count;

        private TextView gift4Vip;

        private ImageView gift5Image;

        private TextView gift5Count;

        private TextView gift5Vip;

        public GiftItemHolder(View itemView) {
            super(itemView);

            // No casts are needed here because findViewById infers the target type from the field.
            numberIcon = itemView.findViewById(R.id.gift_list_number);
            numberText = itemView.findViewById(R.id.gift_list_text);
            avatarView = itemView.findViewById(R.id.user_portrait);
            nickLayout = (NickLayout) itemView.findViewById(R.id.nick_layout);
            charmText = (TextView) itemView.findViewById(R.id.charm_value);

            gift1Image = itemView.findViewById(R.id.gift_image1);
            gift1Count = itemView.findViewById(R.id.gift_count1);

            gift2Image = itemView.findViewById(R.id.gift_image2);
            gift2Count = itemView.findViewById(R.id.gift_count2);

            gift3Image = itemView.findViewById(R.id.gift_image3);
            gift3Count = itemView.findViewById(R.id.gift_count3);

            gift4Image = itemView.findViewById(R.id.gift_image4);
            gift4Count = itemView.findViewById(R.id.gift_count4);

            gift5Image = itemView.findViewById(R.id.gift_image5);
            gift5Count = itemView.findViewById(R.id.gift_count5);

            // vip_tag 会员标志
            gift1Vip = (TextView) itemView.findViewById(R.id.gift_vip_tag1);
            // The VIP tag text is the same for every slot, so it is set once when the holder is
            // created rather than on each bind.
            gift1Vip.setText(ResourceManager.getInstance().getString(R.string.vip_tag));

            gift2Vip = (TextView) itemView.findViewById(R.id.gift_vip_tag2);
            gift2Vip.setText(ResourceManager.getInstance().getString(R.string.vip_tag));

            gift3Vip = (TextView) itemView.findViewById(R.id.gift_vip_tag3);
            gift3Vip.setText(ResourceManager.getInstance().getString(R.string.vip_tag));

            gift4Vip = (TextView) itemView.findViewById(R.id.gift_vip_tag4);
            gift4Vip.setText(ResourceManager.getInstance().getString(R.string.vip_tag));

            gift5Vip = (TextView) itemView.findViewById(R.id.gift_vip_tag5);
            gift5Vip.setText(ResourceManager.getInstance().getString(R.string.vip_tag));
        }
    }
}
