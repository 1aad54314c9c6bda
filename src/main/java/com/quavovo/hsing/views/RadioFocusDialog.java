/*
 * A dialog showing a user's avatar and nick, a follow/unfollow button and a three-column grid of
 * recommended rooms. Views are created in onCreate, which runs on the first show, so bindUser must
 * come after that because it writes into them. show subscribes to EventBus codes 6103, 6104 and
 * 6906, then requests the recommendations, which arrive as 6906. Follow clicks start a
 * FriendManager request plus a loading indicator that the matching event closes. Picking a room
 * posts 6601 and dismisses; dismissing unsubscribes.
 */
package com.quavovo.hsing.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.adapter.IndexCallback;
import com.quavovo.hsing.adapter.RoomListAdapter;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.utils.KRoomManager;
import com.quavovo.hsing.utils.FriendManager;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;

import java.util.ArrayList;

public class RadioFocusDialog extends Dialog implements View.OnClickListener, IndexCallback, EventBus.EventSubscriber,
        DialogInterface.OnDismissListener
{
    private GiftSenderView avatarView;
    private UserNickTextView nickTv;
    private RecyclerView roomRv;
    private RoomListAdapter roomAdapter;
    private RelativeLayout closeRl;
    private LinearLayout centerLl;
    private FocusBtn focusBtn;

    private ArrayList<KRoom> rooms;
    private Activity activity;
    private KRoomUserInfo userInfo;
    /**
     * Set by bindUser and sent with the recommendation request in show.
     */
    private int roomId;



    public RadioFocusDialog(Activity context)
    {
        super(context, R.style.dialog);
        activity = context;
        // Touching outside does not close the dialog. The close area, other unhandled clicks or
        // picking a room do.
        setCanceledOnTouchOutside(false);
        // The dismiss listener unregisters from EventBus however the dialog is closed.
        setOnDismissListener(this);
    }


    public void bindUser(KRoomUserInfo user, int roomId)
    {
        userInfo = user;
        this.roomId = roomId;
        avatarView.setAvatarUrl(userInfo.getSmallHeadImg());
        avatarView.setVipInfo(user.isVip(), user.getPropers().getVipLevel(), user.getPropers().getIdentity());
        // nb_type is parsed with Integer.parseInt, so a non-numeric value throws
        // NumberFormatException here.
        avatarView.setNobleScale(user.getPropers().getIs_noble(), Integer.parseInt(user.getPropers().getNb_type()));
        nickTv.setNickText(userInfo.getNick(), user.isVip());
        boolean isFocused = FriendManager.getInstance().isFocused(userInfo.getUid());
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) centerLl.getLayoutParams();
        // An already-followed user gets no button. The larger margins, 36dp and 35.67dp, fill its
        // space. Otherwise the margins drop to 16.67dp and 0dp and the button shows in its follow
        // style.
        if(isFocused)
        {
            lp.topMargin = ScreenUtils.dipToPx(36f);
            lp.bottomMargin = ScreenUtils.dipToPx(35.67f);
            focusBtn.setVisibility(View.GONE);
        }
        else
        {
            lp.topMargin = ScreenUtils.dipToPx(16.67f);
            lp.bottomMargin = ScreenUtils.dipToPx(0f);
            focusBtn.setVisibility(View.VISIBLE);
            focusBtn.applyFocusStyle();
        }

        centerLl.setLayoutParams(lp);
        centerLl.requestLayout();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.close_rl:
                dismiss();
                break;

            // This click arrives through focusBtn.setOnFocusClick(this). The current follow state
            // picks unfollow or follow, and the codes 6104 and 6103 given here are the ones
            // onEvent handles.
            case R.id.focus_total_rl:
                boolean isFocused = FriendManager.getInstance().isFocused(userInfo.getUid());
                LoadingDialog2.showLoading(activity);
                if(isFocused)
                {
                    FriendManager.getInstance().unfocusUser(userInfo.getUid(), 6104);
                }
                else
                {
                    FriendManager.getInstance().focusUser(userInfo.getUid(), 6103);
                }
                break;

            // Any clicked view without its own case closes the dialog.
            default:
                dismiss();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.radio_end_audience_focus_dialog);
        initViews();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        EventBus.getInstance().unregister(this);
    }

    @Override
    public void show()
    {
        super.show();
        // Each show unregisters before registering the three codes. The dismiss listener removes
        // the registration again.
        EventBus.getInstance().unregister(this);
        EventBus.getInstance().register(this, new int[]{6103, 6104, 6906});
        // The request goes out after registering, so the 6906 reply cannot arrive before the
        // dialog listens for it.
        KRoomManager.getInstance().requestRadioRecommend(roomId);
    }

    private void initViews()
    {
        TextView tv = (TextView) findViewById(R.id.other_live_tip);
        tv.setText(ResourceManager.getInstance().getString(R.string.listen_other_radio));
        tv = (TextView) findViewById(R.id.dialog_ended);
        tv.setText(ResourceManager.getInstance().getString(R.string.radio_has_ended));
        closeRl = (RelativeLayout) findViewById(R.id.close_rl);
        closeRl.setOnClickListener(this);
        avatarView = (GiftSenderView) findViewById(R.id.dialog_avatar);
        nickTv = (UserNickTextView) findViewById(R.id.dialog_nick);

        roomRv = (RecyclerView) findViewById(R.id.dialog_rv);

        centerLl = (LinearLayout) findViewById(R.id.center_ll);
        focusBtn = (FocusBtn)findViewById(R.id.focus_btn);
        focusBtn.setOnFocusClick(this);
        roomRv.setLayoutManager(new GridLayoutManager(activity, 3));
        roomRv.setHasFixedSize(true);
        roomRv.addItemDecoration(new RecyclerView.ItemDecoration()
        {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
            {
                super.getItemOffsets(outRect, view, parent, state);
                // Only adapter positions 0 to 2 get offsets: 0 gets 3.33dp on its right, 1 gets it
                // on both sides, and 2 on its left. That makes 6.66dp gaps between the first three
                // cells. Later positions keep the zero offsets.
                int pos = parent.getChildAdapterPosition(view);
                if(pos==0)
                {
                    outRect.left = 0;
                    outRect.right = ScreenUtils.dipToPx(3.33f);
                }
                else if(pos==1)
                {
                    outRect.left = ScreenUtils.dipToPx(3.33f);
                    outRect.right = ScreenUtils.dipToPx(3.33f);
                }
                else if(pos==2)
                {
                    outRect.left = ScreenUtils.dipToPx(3.33f);
                    outRect.right = 0;
                }
            }
        });
        // The adapter keeps this list instance, so 6906 events refill it in place rather than
        // replacing it.
        rooms = new ArrayList<>();
        roomAdapter = new RoomListAdapter(activity, rooms, this);
        roomRv.setAdapter(roomAdapter);
    }

    @Override
    public void onIndexChanged(int index)
    {
        // index comes from the adapter callback and points into the same rooms list the grid
        // shows.
        KRoom roomInfo = rooms.get(index);
        Bundle bundle = new Bundle();
        bundle.putInt("extra_kroom_id", roomInfo.getRid());
        bundle.putString("extra_kroom_name", roomInfo.getRname());
        // Event 6601 carries a Bundle with extra_kroom_id and extra_kroom_name in payloadI. The
        // dialog closes right after posting it.
        EventBus.EventMessage msg = new EventBus.EventMessage(6601);
        msg.payloadI = bundle;
        EventBus.getInstance().post(msg);
        dismiss();
    }

    @Override
    public void onEvent(EventBus.EventMessage msg)
    {
        switch (msg.code)
        {
            case 6103:
            {
                // 6103 carries the uid in extra, and events for other users are ignored. On
                // success the button shows the mutual style if the two are now friends, otherwise
                // the followed style. A failure only closes the loading indicator.
                if(msg.extra!=null && userInfo.getUid() == ((Integer)msg.extra).intValue())
                {
                    LoadingDialog2.dismissLoading();
                    if (msg.success)
                    {
                        if(FriendManager.getInstance().isFriend(((Integer)msg.extra).intValue()))
                        {
                            focusBtn.applyEachFocusStyle();
                        }
                        else
                        {
                            focusBtn.applyFocusedStyle();
                        }
                    }
                }
            }
                break;

            case 6104:
            {
                // Unlike 6103, the uid is read from payloadI. On success the button returns to the
                // follow style.
                if (userInfo.getUid() == ((Integer)msg.payloadI).intValue())
                {
                    LoadingDialog2.dismissLoading();
                    if(msg.success)
                    {
                        focusBtn.applyFocusStyle();
                    }
                }
            }
                break;

            case 6906:
            {
                if(msg.success)
                {
                    // A successful 6906 replaces the whole room list. A null list leaves the grid
                    // as it was.
                    ArrayList<KRoom> channels = (ArrayList<KRoom>) msg.data;
                    if (channels != null)
                    {
                        rooms.clear();
                        rooms.addAll(channels);
                        roomAdapter.notifyDataSetChanged();
                    }
                }
            }
                break;
        }
    }
}
