/*
 * Shows a mixed list of plain Objects, choosing the row layout by runtime type. getItemViewType
 * maps a KroomModule to 1001, a visit section with a nested 3-column room grid. A TipString of
 * type 0 maps to 1002, a header with an optional create button. A TipString of type 1 maps to
 * 1003, a blank-state text. Everything else maps to 1004, a room row. onCreateViewHolder and
 * onBindViewHolder switch on the same codes, so each holder cast matches the layout that was
 * inflated. Room rows report clicks to the ItemClickListener with their position, the create
 * button opens a web page or RadioLiveCreateActivity, and a pick in the visit grid is posted on
 * the EventBus.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.BaseWebViewActivity;
import com.quavovo.hsing.activity.KRoomVisitActivity;
import com.quavovo.hsing.activity.RadioLiveCreateActivity;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.model.Country;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.model.KroomModule;
import com.quavovo.hsing.model.TipString;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.CountryManager;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.RoundImageView1;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Locale;

public class KRoomListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private ArrayList<Object> items;
    private Context context;
    private ItemClickListener listener;
    private int roomType;
    /**
     * Holds the grid adapter of the visit section bound most recently. It is replaced each time a
     * 1001 row is bound.
     */
    private KRoomGridAdapter roomAdapter;

    public KRoomListAdapter(ArrayList<Object> items, Context context,
                            ItemClickListener listener, int roomType) {
        this.items = items;
        this.context = context;
        this.listener = listener;
        this.roomType = roomType;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * getItemViewType returns only 1001 to 1004, so each of its results has a case here and the
     * default branch is not reached.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        View v = null;
        switch (viewType) {
            case 1001: {
                v = LayoutInflater.from(context).inflate(R.layout.include_kroom_visit, parent, false);
                return new VisitViewHolder(v);
            }
            case 1002: {
                v = LayoutInflater.from(context).inflate(R.layout.item_my_kroom_head, parent, false);
                return new HeadViewHolder(v);
            }
            case 1003: {
                v = LayoutInflater.from(context).inflate(R.layout.item_my_kroom_blank2, parent, false);
                return new BlankViewHolder(v);
            }
            case 1004: {
                v = LayoutInflater.from(context).inflate(R.layout.list_item_kroom, parent, false);
                return new KRoomViewHolder(v);
            }
            default:
                return null;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only TipString types 0 and 1 get their own codes. A TipString of any other type falls
        // through to 1004, whose binder casts the item to KRoom.
        Object object = items.get(position);
        if (object instanceof KroomModule) {
            return 1001;
        } else if (object instanceof TipString) {
            if (((TipString) object).type == 0) {
                return 1002;
            } else if (((TipString) object).type == 1) {
                return 1003;
            }
        } else if (object instanceof KRoom) {
            return 1004;
        }
        return 1004;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                 int position) {
        Object item = items.get(position);
        // This switches on getItemViewType rather than on the holder, so the cast below always
        // matches the code onCreateViewHolder used for this position.
        switch (getItemViewType(position)) {
            case 1001:
                final KroomModule module = (KroomModule) item;
                VisitViewHolder visitViewHolder = (VisitViewHolder) holder;
                visitViewHolder.visitNameText.setText(module.getModuleName());
                // A new listener is attached on every bind. It opens the full visit list for this
                // adapter's roomType.
                visitViewHolder.visitMoreText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, KRoomVisitActivity.class);
                        intent.putExtra("extra_room_type", roomType);
                        context.startActivity(intent);
                    }
                });
                ViewGroup.LayoutParams layoutParams2 = visitViewHolder.totalLayout.getLayoutParams();
                // A full span is set only under a StaggeredGridLayoutManager, so the section spans
                // every column. Under any other layout manager the params are left unchanged.
                if (layoutParams2 instanceof StaggeredGridLayoutManager.LayoutParams) {
                    StaggeredGridLayoutManager.LayoutParams lp1 = (StaggeredGridLayoutManager.LayoutParams) layoutParams2;
                    lp1.setFullSpan(true);
                }
                // Every bind builds a fresh layout manager and grid adapter from the module's
                // current room list, so a changed module shows up when it is rebound.
                GridLayoutManager layoutManager = new GridLayoutManager(context, 3);
                roomAdapter = new KRoomGridAdapter(context, module.getKroomList());
                roomAdapter.setIndexCallback(new IndexCallback() {
                    @Override
                    public void onIndexChanged(int position) {
                        // The position indexes the same module list that was given to the grid
                        // adapter.
                        KRoom kRoom = module.getKroomList().get(position);
                        // A rid of 0 posts nothing. Otherwise event 6601 carries the id, the name
                        // and a notify flag set to true.
                        if (kRoom.getRid() != 0) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("extra_kroom_id", kRoom.getRid());
                            bundle.putString("extra_kroom_name", kRoom.getRname());
                            bundle.putBoolean("extra_kroom_notify", true);
                            EventBus.EventMessage msg = new EventBus.EventMessage(6601);
                            msg.payloadI = bundle;
                            EventBus.getInstance().post(msg);
                            // Only rooms the user created report the analytics event. The join is
                            // posted for every room with a nonzero rid.
                            if (kRoom.isMyCreate()) {
                                Analytics.reportTypedEvent("radio_join_recent", "");
                            }
                        }
                    }
                });
                visitViewHolder.visitGrid.setAdapter(roomAdapter);
                visitViewHolder.visitGrid.setLayoutManager(layoutManager);
                break;
            case 1002:
                HeadViewHolder headViewHolder = (HeadViewHolder) holder;
                // This is the same full-span rule as the visit section, so the header stretches
                // across all columns.
                ViewGroup.LayoutParams layoutParams = headViewHolder.headLayout.getLayoutParams();
                if (layoutParams instanceof StaggeredGridLayoutManager.LayoutParams) {
                    StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) layoutParams;
                    lp.setFullSpan(true);
                }
                TipString tipString = (TipString) item;
                headViewHolder.headText.setText(tipString.desc);
                // The tag holds tipString.roomType, which the create_tv branch of onClick unboxes
                // as an Integer.
                if (tipString.isShowCreate) {
                    headViewHolder.createButton.setTag(tipString.roomType);
                    headViewHolder.createButton.setOnClickListener(this);
                    headViewHolder.createButton.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the button's space, so the header text
                    // stays in the same place whether or not create is offered.
                    headViewHolder.createButton.setVisibility(View.INVISIBLE);
                }
                break;
            case 1003:
                BlankViewHolder blankViewHolder = (BlankViewHolder) holder;
                TipString tipString1 = (TipString) item;
                blankViewHolder.blankText.setText(tipString1.desc);
                break;
            case 1004:
                bindKRoom((KRoomViewHolder) holder, position);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.item_kroom_total_layout:
                // The position comes from the keyed tag set in bindKRoom, not from the plain tag.
                // The listener receives the row view's id together with that position.
                listener.onItemClick(v.getId(), (Integer) v.getTag(R.id.item_kroom_total_layout));
                break;
            case R.id.create_tv:
                // The tag must be an Integer, or unboxing throws. Tag 0 opens createKtvUrl with
                // the configured pay type appended. Any other value opens
                // RadioLiveCreateActivity.
                if (((Integer) v.getTag()) == 0) {
                    Intent intent = new Intent(context, BaseWebViewActivity.class);
                    // The URL is createKtvUrl with the configured pay type appended as a plain
                    // string.
                    intent.putExtra("base_webview_url", ApiConfig.createKtvUrl
                            + Analytics.getConfig().payType);
                    ActivityNavigator.startActivitySafely(context, intent);
                } else {
                    Intent intent = new Intent(context, RadioLiveCreateActivity.class);
                    ActivityNavigator.startActivitySafely(context, intent);
                }
                break;
            default:
                // Any other view that has this adapter as its click listener lands here. Its plain
                // tag must be an Integer, or unboxing throws.
                listener.onItemClick(v.getId(), (Integer) v.getTag());
                break;
        }
    }

    private void bindKRoom(KRoomViewHolder holder, int position) {
        KRoom kRoom = (KRoom) items.get(position);
        // The position goes under a keyed tag, so it cannot clash with the plain tag that onClick
        // reads for other views.
        holder.rootLayout.setTag(R.id.item_kroom_total_layout, position);
        holder.rootLayout.setOnClickListener(this);
        // The divider is reset to visible first because holders are recycled. Otherwise a row that
        // was once last would keep it hidden. With 5 items, only position 4 hides it.
        holder.divider.setVisibility(View.VISIBLE);
        if (position == items.size() - 1) {
            holder.divider.setVisibility(View.GONE);
        }
        // A null entry still gets the click tag and divider handling but skips all content
        // binding.
        if (kRoom != null) {
            holder.nameText.setText(kRoom.getRname());
            Country country = CountryManager.getInstance().getCountry(kRoom.getCountryZone());
            // The flag loads only when the country zone resolves to a known Country.
            if (country != null) {
                ImageLoader.getInstance().displayImage(country.url, holder.flagImage);
            }
            ImageLoader.getInstance().displayImage(kRoom.getPic_url(), holder.avatarImage, HSingApplication.optionsRoomBg);
            if (kRoom.isMyCreate()) {
                holder.createTag.setVisibility(View.VISIBLE);
                holder.createTagShadow.setVisibility(View.VISIBLE);
            } else {
                holder.createTag.setVisibility(View.GONE);
                holder.createTagShadow.setVisibility(View.GONE);
            }
            // The kock image is shown only for room type 2.
            if (kRoom.getType() == 2) {
                holder.kockImage.setVisibility(View.VISIBLE);
            } else {
                holder.kockImage.setVisibility(View.GONE);
            }
            // Locale.US fixes how the count is formatted, whatever the device's locale.
            holder.onlineNumText.setText(String.format(Locale.US,
                    ResourceManager.getInstance().getString(R.string.online_num_d), kRoom.getUsers()));
            holder.numberText.setText(
                    String.format(Locale.US, ResourceManager.getInstance().getString(R.string.kroom_num_d),
                            kRoom.getRid()));
            // Radio rooms show the owner's nick in the description line, and other rooms show
            // their intro.
            if (kRoom.isRadio()) {
                holder.descText.setText(kRoom.getOwner_nick());
            } else {
                holder.descText.setText(kRoom.getIntro());
            }
        }
    }

    /**
     * The label text is set once per holder. Binding only toggles its visibility and that of its
     * shadow.
     */
    public static class KRoomViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        ImageView flagImage;
        ImageView createTagShadow;
        TextView createTag;
        RoundImageView1 avatarImage;
        ImageView kockImage;
        TextView onlineNumText;
        TextView numberText;
        TextView descText;
        View divider;
        RelativeLayout rootLayout;

        public KRoomViewHolder(View v) {
            super(v);
            rootLayout = v.findViewById(R.id.item_kroom_total_layout);
            nameText = v.findViewById(R.id.item_kroom_name_tv);
            flagImage = v.findViewById(R.id.item_flag_iv);
            createTagShadow = v.findViewById(R.id.create_tag_shadow);
            createTag = v.findViewById(R.id.item_kroom_create_tag);
            createTag.setText(ResourceManager.getInstance().getString(R.string.my_create_kroom));
            avatarImage = v.findViewById(R.id.item_kroom_avatar_iv);
            kockImage = v.findViewById(R.id.item_kroom_kock_iv);
            onlineNumText = v.findViewById(R.id.item_online_num_tv);
            numberText = v.findViewById(R.id.item_kroom_number_tv);
            descText = v.findViewById(R.id.item_kroom_desc_tv);
            divider = v.findViewById(R.id.line_view);
        }
    }

    public class BlankViewHolder extends RecyclerView.ViewHolder {
        TextView blankText;

        public BlankViewHolder(View v) {
            super(v);
            RelativeLayout blankLayout = v.findViewById(R.id.blank_layout);
            blankText = v.findViewById(R.id.blank_tv);
        }
    }

    public class HeadViewHolder extends RecyclerView.ViewHolder {
        TextView headText;
        RelativeLayout headLayout;
        TextView createButton;

        public HeadViewHolder(View v) {
            super(v);
            headLayout = v.findViewById(R.id.head_layout);
            headText = v.findViewById(R.id.head_tv);
            // hot_music is only the default. onBindViewHolder overwrites it with the TipString's
            // desc.
            headText.setText(ResourceManager.getInstance().getString(R.string.hot_music));
            createButton = v.findViewById(R.id.create_tv);
            createButton.setText(ResourceManager.getInstance().getString(R.string.create));
        }
    }

    public class VisitViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout totalLayout;
        TextView visitNameText;
        TextView visitMoreText;
        RecyclerView visitGrid;

        public VisitViewHolder(View v) {
            super(v);
            totalLayout = (RelativeLayout) v.findViewById(R.id.total_rl);
            visitNameText = (TextView) v.findViewById(R.id.kroom_visit_name);
            visitMoreText = (TextView) v.findViewById(R.id.kroom_visit_more);
            visitMoreText.setText(ResourceManager.getInstance().getString(R.string.module_more));
            visitGrid = (RecyclerView) v.findViewById(R.id.kroom_visit_grid);
            // Nested scrolling is turned off so the inner grid scrolls with the outer list and
            // does not take the scroll itself.
            visitGrid.setNestedScrollingEnabled(false);
        }
    }
}
