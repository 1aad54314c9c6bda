/*
 * Shows a clan's people in owner, admin and member lists, pages them in from FamilyApi, and lets
 * the viewer open profiles or manage members according to their own clan role. onCreate reads the
 * Clan and ClanUserInfo extras, builds the views and calls registerLogoutReceiver, which asks for
 * ten people at the current offset. Replies come back over the EventBus as code 6804 and are
 * sorted into three lists that the adapter shares. Admin changes and removals go from
 * showMemberMenu and showConfirmDialog to FamilyApi. Their 6811 or 6812 replies call updateMember,
 * which moves or drops people and keeps clan.adminNum, clan.memberNum and the adapter counts in
 * step.
 */
package com.quavovo.hsing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.ClanPeopleAdapter;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.listener.LoadMoreListener;
import com.quavovo.hsing.model.Clan;
import com.quavovo.hsing.model.ClanPeople;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.FamilyApi;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.ActionMenu;
import com.quavovo.hsing.views.BaseDialog2;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.LoadingDialogView;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;
import java.util.Locale;

public class ClanPeopleActivity extends BasicActivity implements LoadMoreListener, View.OnClickListener, EventBus.EventSubscriber {
    /**
     * Intent extra keys. The user-info key is built from the clan key, giving
     * "extra_clan_userinfo". Both keys are also passed on to SearchClanPeopleActivity.
     */
    public static String EXTRA_CLAN = "extra_clan";
    public static String EXTRA_CLAN_USER_INFO = EXTRA_CLAN + "_userinfo";

    private RecyclerView recyclerView;
    private ClanPeopleAdapter adapter;
    private NoDataView2 noDataView;
    /**
     * The three lists go to the adapter by reference, so adding to or removing from them here
     * changes what the adapter shows once notifyDataSetChanged runs.
     */
    private ArrayList<ClanPeople> ownerList;
    private ArrayList<ClanPeople> adminList;
    private ArrayList<ClanPeople> memberList;
    /**
     * Number of people received so far. It is both the next request offset and the value that 6804
     * replies must echo to be accepted.
     */
    private int offset = 0;
    private int clanId;
    /**
     * The viewer's own role in the clan, copied from clanUserInfo.type. Roles 2 and 1 can reach
     * the member menu in onClick; any other role only opens profiles.
     */
    private int type;
    private Clan.ClanUserInfo clanUserInfo;
    private Clan clan;
    private ConfirmDialog confirmDialog;
    private BaseDialog2 actionDialog;
    private LoadingDialogView loadingView;
    private RelativeLayout searchLayout;

    /**
     * The adapter calls this to get the next page, which is requested at the current offset.
     */
    @Override
    public void onLoadMore() {
        registerLogoutReceiver();
    }

    public void initView() {
        ((TextView)findViewById(R.id.tv_search)).setText(ResourceManager.getInstance().getString(R.string.search));
        searchLayout = (RelativeLayout) findViewById(R.id.search_layout);
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ClanPeopleActivity.this, SearchClanPeopleActivity.class);
                // The search screen gets the same clan and role objects as this screen.
                intent.putExtra(EXTRA_CLAN, clan);
                intent.putExtra(EXTRA_CLAN_USER_INFO, clanUserInfo);
                startActivity(intent);
            }
        });

        ownerList = new ArrayList<>();
        adminList = new ArrayList<>();
        memberList = new ArrayList<>();
        // clan must already be set, so initView can only run after onCreate reads the extras. The
        // counts passed are adminNum - 1 and memberNum - adminNum; for example, 3 admins in a
        // 20-person clan give 2 and 17.
        adapter = new ClanPeopleAdapter(this, this, type, ownerList, adminList, memberList, clan.adminNum - 1, clan.memberNum - clan.adminNum);
        adapter.setLoadMoreListener(this);
        // hasMore stays false until the first 6804 page arrives and sets it from that page's size.
        adapter.setHasMore(false);
        recyclerView = (RecyclerView) findViewById(R.id.clan_people_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        noDataView = (NoDataView2) findViewById(R.id.no_data_view);
        noDataView.setNoDataText(R.string.no_data);
        // Tapping the empty view retries the load at the current offset.
        noDataView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerLogoutReceiver();
            }
        });

        loadingView = (LoadingDialogView)findViewById(R.id.loading_view);
    }

    // Loads the next page of clan members starting at the current offset
    public void registerLogoutReceiver() {
        // The page size of 10 matches the size check in the 6804 handler, which decides whether
        // more pages exist.
        FamilyApi.getInstance().loadFamilyMembers(clanId, offset, 10, 1);
    }

    @Override
    public void onClick(View v) {
        // Each row view carries its ClanPeople in its tag. Tapping yourself always opens your own
        // user space, whatever your role.
        ClanPeople item = (ClanPeople) v.getTag();
        if (item.getUid() == HSingApplication.getInstance().getUid()) {
            Intent intent = new Intent(this, UserSpaceActivity.class);
            intent.putExtra("uid", item.getUid());
            ActivityNavigator.startActivitySafely(this, intent);
            return;
        }

        // With role 1, tapping an owner or admin (types 2 and 1) opens the profile. A plain member
        // has no break in that branch, so control falls into case 2 and the member menu is shown.
        // Role 2 always gets the menu, and any other role only opens profiles.
        switch (type) {
            case 1:
                if (item.getType() == 1
                        || item.getType() == 2) {
                    Intent intent = new Intent(this, UserSpaceActivity.class);
                    intent.putExtra("uid", item.getUid());
                    ActivityNavigator.startActivitySafely(this, intent);
                    break;
                }
            case 2:
                showMemberMenu(item);
                break;
            default:
                Intent intent = new Intent(this, UserSpaceActivity.class);
                intent.putExtra("uid", item.getUid());
                ActivityNavigator.startActivitySafely(this, intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clan_people);
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.clan_people, backListener);
        // Subscribes to member-page, admin-change and removal replies; onDestroy unregisters from
        // the same bus.
        EventBus.getInstance().register(this, new int[]{6804, 6811, 6812});
        clan = (Clan) getIntent().getSerializableExtra(EXTRA_CLAN);
        clanUserInfo = (Clan.ClanUserInfo) getIntent().getSerializableExtra(EXTRA_CLAN_USER_INFO);
        // Both extras are used directly, so starting this screen without them throws a
        // NullPointerException.
        type = clanUserInfo.type;
        clanId = clan.fid;
        initView();
        // The loading view stays up until the first event of any subscribed code arrives, because
        // onEvent hides it before anything else.
        loadingView.show();
        registerLogoutReceiver();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_question, menu);
        menu.findItem(R.id.menu_question).setTitle(ResourceManager.getInstance().getString(R.string.question));
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(this);
        // The menu dialog is dismissed here so it does not outlive the activity window.
        if (actionDialog != null) {
            actionDialog.dismiss();
            actionDialog = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_question) {
            Intent intent = new Intent(this, BaseWebViewActivity.class);
            // Opens the help page in a web view. Returning super's result lets other items, such
            // as home, be handled as usual.
            intent.putExtra("base_webview_url", ApiConfig.CLAN_PEOPLE_QUESTION_URL);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the action list for one person. For role 2 the rows are: view profile, set or remove
     * admin, remove, cancel. For other roles the admin row is missing, so remove is at position 1
     * and cancel at 2. The click handler below depends on these positions.
     */
    private void showMemberMenu(final ClanPeople people) {
        ArrayList<ActionMenu.ActionMenuItem> items = new ArrayList<>();
        items.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.see_user_space), false, 0));
        if (type == 2) {
            if (people.getType() == 1) {
                items.add(new ActionMenu.ActionMenuItem(
                        ResourceManager.getInstance().getString(R.string.remove_leader2),
                        false, 0));
            } else {
                items.add(new ActionMenu.ActionMenuItem(
                        ResourceManager.getInstance().getString(R.string.set_leader2),
                        false, 0));
            }
        }
        items.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.remove_user), false, 0));
        items.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.cancel), false, 0));
        actionDialog = ActionMenu.createDialog(this, items, true, people.getNick(), new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The menu is closed and cleared first so a second tap cannot act on it again.
                if (actionDialog != null) {
                    actionDialog.dismiss();
                    actionDialog = null;
                }
                switch (position) {
                    case 0: {
                        Intent intent = new Intent(ClanPeopleActivity.this, UserSpaceActivity.class);
                        intent.putExtra("uid", people.getUid());
                        ActivityNavigator.startActivitySafely(ClanPeopleActivity.this, intent);
                        break;
                    }
                    // Position 1 is the admin row for role 2 and the remove row otherwise.
                    // Revoking admin asks for confirmation, while granting it is sent at once with
                    // action 1 if the network is up.
                    case 1: {
                        if (type == 2) {
                            if (people.getType() == 1) {
                                showConfirmDialog(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.sure_cancle_leader2_s), people.getNick()), ACTION_CANCEL_ADMIN, people.getUid(), people.getType() == 1);
                            } else {
                                if (NetworkMonitor.isNetworkConnected()) {
                                    FamilyApi.getInstance().setFamilyAdmin(1, clanId, people.getUid());
                                } else {
                                    ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
                                    return;
                                }
                            }
                        } else {
                            showConfirmDialog(ResourceManager.getInstance().getString(R.string.sure_remove_member), ACTION_REMOVE_MEMBER, people.getUid(), people.getType() == 1);
                        }
                        break;
                    }
                    // Position 2 is remove only for role 2. For other roles it is the cancel row,
                    // and nothing happens.
                    case 2: {
                        if (type == 2) {
                            showConfirmDialog(ResourceManager.getInstance().getString(R.string.sure_remove_member), ACTION_REMOVE_MEMBER, people.getUid(), people.getType() == 1);
                        }
                        break;
                    }
                }
            }
        });
        actionDialog.show();
    }

    /**
     * Action codes passed to showConfirmDialog to choose what its positive button does.
     */
    private static final int ACTION_CANCEL_ADMIN = 0;
    private static final int ACTION_REMOVE_MEMBER = 1;
    private void showConfirmDialog(String text, final int action, final int connectId, final boolean admin) {
        // The dialog and its negative button are built once and reused. The message and positive
        // button are replaced on every call, so the listener captures the latest action, uid and
        // admin flag.
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog(this);
            confirmDialog.setGravity(Gravity.CENTER);
            confirmDialog.getWindow().setType(WindowManager.LayoutParams.LAST_APPLICATION_WINDOW);
            // The dialog cannot be closed by back or an outside touch, so the user must pick one
            // of the two buttons.
            confirmDialog.setCancelable(false);
            confirmDialog.setCanceledOnTouchOutside(false);
            confirmDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.i_think), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int position) {
                    dialog.cancel();
                }
            });
        }
        confirmDialog.setMessage(text);
        confirmDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.ok), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle dialog, int position) {
                dialog.cancel();
                // Revoking sends setFamilyAdmin with 0, which the 6811 handler reads back from
                // extraArg to choose the revoke branch.
                if (action == ACTION_CANCEL_ADMIN) {
                    if (NetworkMonitor.isNetworkConnected()) {
                        if (NetworkMonitor.isNetworkConnected()) {
                            FamilyApi.getInstance().setFamilyAdmin(0,
                                    clanId, connectId);
                        } else {
                            ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.net_is_invalid_tip);
                        }
                    } else {
                        ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.net_is_invalid_tip);
                    }
                } else if (action == ACTION_REMOVE_MEMBER) {
                    if (NetworkMonitor.isNetworkConnected()) {
                        // The admin flag picks which list to remove from. The 6812 handler reads
                        // it back as a boolean from extraArg.
                        FamilyApi.getInstance().delMember(clanId, connectId, admin);
                    } else {
                        ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.net_is_invalid_tip);
                    }
                }
            }
        });
        confirmDialog.show();
    }

    @Override
    public void onEvent(EventBus.EventMessage msg) {
        // Any event, even a null or failed one, ends the initial loading state.
        loadingView.hide();
        if (msg == null) return;
        switch (msg.code) {
            case 6804:
                if (msg.success) {
                    ArrayList<ClanPeople> members = (ArrayList<ClanPeople>) msg.data;
                    // arg echoes the offset the page was requested at. A reply for any other
                    // offset is dropped, so the same page is never added twice.
                    int newOffset = (int)msg.arg;
                    if (newOffset != offset) return;
                    // Example: at offset 10, a full page of 10 moves offset to 20 and keeps
                    // hasMore true; a page of 4 moves it to 14 and stops paging.
                    offset += members.size();
                    for (int i = 0; i < members.size(); i ++) {
                        ClanPeople member = members.get(i);
                        // People are sorted by their type: 2 into ownerList, 1 into adminList, 0
                        // into memberList. Any other type is left out of all three lists.
                        if (member.getType() == 2) {
                            ownerList.add(member);
                        } else if (member.getType() == 1) {
                            adminList.add(member);
                        } else if (member.getType() == 0) {
                            memberList.add(member);
                        }
                    }
                    if (members.size() < 10) {
                        adapter.setHasMore(false);
                    } else {
                        adapter.setHasMore(true);
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    // A failed page shows the empty view only when nothing has loaded yet, so
                    // earlier pages stay visible after a later failure.
                    if (ownerList.isEmpty() && adminList.isEmpty()
                            && memberList.isEmpty()) {
                        noDataView.showNoData();
                    }
                }
                break;
            case 6811:
            case 6812:
                if (msg.success) {
                    // arg carries the uid of the person who was acted on.
                    int cid = (int)msg.arg;
                    // data == 1 marks success; any other value shows the generic error toast.
                    if ((int)msg.data == 1) {
                        if (msg.code == 6811) {
                            // For 6811, extraArg 0 means admin was revoked. This matches
                            // setFamilyAdmin(0, ...) being sent for a cancel and 1 for a grant.
                            boolean b = (int)msg.extraArg == 0;
                            if (b) {
                                ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.remove_leader2_success));
                                updateMember(cid, 0, true);
                            } else {
                                ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.set_leader2_success));
                                updateMember(cid, 1, false);
                            }
                        } else {
                            // For 6812, extraArg is the boolean passed to delMember, which tells
                            // updateMember which list holds the person.
                            boolean admin = (boolean)msg.extraArg;
                            ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.remove_member_success));
                            updateMember(cid, 2, admin);
                        }
                    } else {
                        ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.deal_error));
                    }
                }
                break;
        }
    }

    /**
     * @param action 0: cancel admin, 1: set admin, 2: remove member
     */
    public void updateMember(int id, int action, boolean admin) {
        // Each branch finds the person by uid, changes the lists and breaks right away. The break
        // also ends the for-each before the changed list's iterator runs again, which would
        // otherwise throw ConcurrentModificationException. In actions 0 and 1, nothing changes
        // when no uid matches.
        if (action == 0) {
            for (ClanPeople admins : adminList) {
                if (admins.getUid() == id) {
                    admins.setType(0);
                    adminList.remove(admins);
                    memberList.add(admins);
                    // Revoking moves the person to memberList as type 0 and lowers adminNum. The
                    // adapter counts are then recomputed; for example, adminNum going from 3 to 2
                    // with memberNum 20 gives 1 and 18.
                    clan.adminNum--;
                    adapter.setCounts(clan.adminNum - 1, clan.memberNum - clan.adminNum);
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        } else if (action == 1) {
            for (ClanPeople member : memberList) {
                if (member.getUid() == id) {
                    member.setType(1);
                    memberList.remove(member);
                    adminList.add(member);
                    clan.adminNum++;
                    adapter.setCounts(clan.adminNum - 1, clan.memberNum - clan.adminNum);
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        } else if (action == 2) {
            // Removing an admin also lowers adminNum. Below, memberNum is lowered in both cases,
            // even when the uid is not found in either list.
            if (admin) {
                for (ClanPeople admins : adminList) {
                    if (admins.getUid() == id) {
                        adminList.remove(admins);
                        clan.adminNum--;
                        break;
                    }
                }
            } else {
                for (ClanPeople member : memberList) {
                    if (member.getUid() == id) {
                        memberList.remove(member);
                        break;
                    }
                }
            }
            clan.memberNum--;
            adapter.setCounts(clan.adminNum - 1, clan.memberNum - clan.adminNum);
            adapter.notifyDataSetChanged();
        }
    }
}
