/*
 * Searches the members of one clan by the text typed into the toolbar search bar. Depending on the
 * viewer's role, it lets the viewer open a member's space, promote or demote a leader, or remove a
 * member. Requests go out through FamilyApi, and their results come back later to onEvent, which
 * is registered for three event codes in onCreate and unregistered in onDestroy. Results are paged
 * ten rows at a time: searchMembers sets offset, onEvent appends each page to peopleList and adds
 * its size to fetchedCount, and onLoadMore asks for the following page. Member changes reported by
 * events are applied in place by updateMemberState.
 */
package com.quavovo.hsing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.ClanPeopleAdapter2;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.listener.LoadMoreListener;
import com.quavovo.hsing.model.Clan;
import com.quavovo.hsing.model.ClanPeople;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.FamilyApi;
import com.quavovo.hsing.utils.KeyboardUtils;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.ActionMenu;
import com.quavovo.hsing.views.BaseDialog2;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.LoadingDialog;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SearchClanPeopleActivity extends BasicActivity implements View.OnClickListener, EventBus.EventSubscriber, LoadMoreListener {

    private EditText searchInput;
    private NoDataView2 noDataView;
    private RecyclerView recyclerView;
    private ClanPeopleAdapter2 adapter;
    private MenuItem searchMenuItem;
    private ArrayList<ClanPeople> peopleList;
    private LoadingDialog loadingDialog;
    private BaseDialog2 actionDialog;
    private ConfirmDialog confirmDialog;

    private Clan clan;
    private Clan.ClanUserInfo clanUserInfo;

    /**
     * Viewer's role in the clan, copied from the ClanUserInfo extra. onClick and showMemberMenu
     * branch on 1 and 2, and for any other value a tap only opens the member's user space.
     */
    private int type;
    /**
     * Clan id taken from the Clan extra's fid field and sent with every search, admin change and
     * removal request made here.
     */
    private int clanId;

    /**
     * offset is the start index of the request in flight. fetchedCount is the number of rows
     * returned for the current query across all pages, less any removed since, and it becomes the
     * next offset.
     */
    private int offset = 0;
    private int fetchedCount = 0;

    private void initSearchBar() {
        this.searchInput = ToolbarHelper.addSearchBar(this.getToolbar(), this, this.backListener);
        this.searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only this action id starts a new search from offset zero. The boolean from
                // searchMembers is discarded, and false is returned either way.
                if (actionId == 3 && SearchClanPeopleActivity.this.searchMembers(false)) {
                    // ignored
                }

                return false;
            }
        });
        this.searchInput.setHint(ResourceManager.getInstance().getString(R.string.search_clan_member));
        this.searchInput.setInputType(1);
        KeyboardUtils.showKeyboardDelayed(this.searchInput);
    }

    /**
     * Sends one search request for the trimmed input. It returns true only when the input is empty
     * (after a toast), and false when offline or after sending. With loadMore false the paging
     * state is reset, so onEvent replaces the list; with true the request continues after the rows
     * already fetched. The results arrive later in onEvent, which also dismisses the loading
     * dialog shown here.
     */
    private boolean searchMembers(boolean loadMore) {
        if (!NetworkMonitor.isNetworkConnected()) {
            ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
            return false;
        } else {
            // Hidden on each attempt that passes the network check, so it reappears only if
            // onEvent finds the list empty afterwards.
            this.noDataView.hide();
            String target = this.searchInput.getText().toString().trim();
            if (TextUtils.isEmpty(target)) {
                ToastUtils.showCustom(HSingApplication.getInstance(), null, null, ResourceManager.getInstance().getString(R.string.input_clan_id_or_name));
                return true;
            } else {
                if (this.loadingDialog != null) {
                    this.loadingDialog.show();
                }

                this.hideKeyboard(this.searchInput);
                if (loadMore) {
                    // the next page starts after everything fetched so far
                    this.offset = this.fetchedCount;
                } else {
                    this.offset = 0;
                    this.fetchedCount = 0;
                }

                // Asks for ten rows starting at offset. onEvent compares each page against the
                // same ten to decide whether load more stays on.
                FamilyApi.getInstance().searchFamilyMembers(target, this.clanId, this.offset, 10, 1);
                return false;
            }
        }
    }

    /**
     * Applies a reported change to the shown list. Type 0 or 1 becomes the member's new type,
     * while type 2 removes the member and lowers fetchedCount by one, so the next page's offset
     * shrinks with the list. Only the first entry with that uid is touched, and if no entry
     * matches, the adapter is not refreshed.
     */
    public void updateMemberState(int uid, int type) {
        boolean updated = false;
        Iterator<ClanPeople> iterator = this.peopleList.iterator();

        while (iterator.hasNext()) {
            ClanPeople cp = iterator.next();
            if (cp.getUid() == uid) {
                if (type == 0) {
                    cp.setType(0);
                } else if (type == 1) {
                    cp.setType(1);
                } else if (type == 2) {
                    // Removing through the list instead of the iterator works only because the
                    // loop breaks right after, so the iterator is never advanced over the changed
                    // list.
                    this.peopleList.remove(cp);
                    this.fetchedCount--;
                }

                updated = true;
                break;
            }
        }

        if (updated) {
            this.adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onLoadMore() {
        this.searchMembers(true);
    }

    /**
     * Expects the tapped row view's tag to be its ClanPeople. Tapping one's own entry always opens
     * the user space. For a viewer of type 1, a member of type 1 or 2 opens the user space and any
     * other member falls through to the menu. A viewer of type 2 always gets the menu.
     */
    @Override
    public void onClick(View view) {
        ClanPeople cp = (ClanPeople) view.getTag();
        if (cp.getUid() == HSingApplication.getInstance().getUid()) {
            Intent intent = new Intent(this, UserSpaceActivity.class);
            intent.putExtra("uid", cp.getUid());
            ActivityNavigator.startActivitySafely(this, intent);
        } else {
            switch (this.type) {
                case 1:
                    if (cp.getType() == 2 || cp.getType() == 1) {
                        Intent intent = new Intent(this, UserSpaceActivity.class);
                        intent.putExtra("uid", cp.getUid());
                        ActivityNavigator.startActivitySafely(this, intent);
                        break;
                    }
                // Reached both for viewer type 2 and by fall-through from case 1.
                case 2:
                    this.showMemberMenu(cp);
                    break;
                default:
                    Intent intent = new Intent(this, UserSpaceActivity.class);
                    intent.putExtra("uid", cp.getUid());
                    ActivityNavigator.startActivitySafely(this, intent);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_search_clan_people);
        // The three codes are exactly the ones switched on in onEvent.
        EventBus.getInstance().register(this, new int[]{6806, 6811, 6812});
        this.initSearchBar();
        // Both extras must be present, because clanUserInfo and clan are dereferenced right away
        // and a missing one throws here.
        this.clan = (Clan) this.getIntent().getSerializableExtra(ClanPeopleActivity.EXTRA_CLAN);
        this.clanUserInfo = (Clan.ClanUserInfo) this.getIntent().getSerializableExtra(ClanPeopleActivity.EXTRA_CLAN_USER_INFO);
        this.type = this.clanUserInfo.type;
        this.clanId = this.clan.fid;
        // peopleList is given to the adapter once here and afterwards only changed in place, never
        // reassigned, with notifyDataSetChanged after each change.
        this.peopleList = new ArrayList<>();
        this.adapter = new ClanPeopleAdapter2(this, this, this.peopleList);
        this.adapter.setClickListener(this);
        this.recyclerView = (RecyclerView) findViewById(R.id.search_clan_people_rv);
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.setHasFixedSize(true);
        this.loadingDialog = new LoadingDialog(this);
        this.noDataView = (NoDataView2) findViewById(R.id.no_data_view);
        this.noDataView.setNoDataText(ResourceManager.getInstance().getString(R.string.no_clan_member));
        this.noDataView.hide();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.searchMenuItem = menu.add(0, R.id.search_id, 0, ResourceManager.getInstance().getString(R.string.search));
        MenuItemCompat.setShowAsAction(this.searchMenuItem, 6);
        this.searchMenuItem.setEnabled(true);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(this);
        // Closes a member menu that is still open when the activity goes away.
        if (this.actionDialog != null) {
            this.actionDialog.dismiss();
            this.actionDialog = null;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case 16908332:
                this.finish();
                break;
            case R.id.search_id:
                this.searchMembers(false);
        }

        return true;
    }

    protected void hideKeyboard(EditText editText) {
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager) this.getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Builds the member menu, and the order of items fixes the positions used in the click
     * handler. For a viewer of type 2 the items are see space, set or remove leader (chosen by
     * whether the member's type is 1), remove member and cancel, at positions 0 to 3. For other
     * viewers they are see space, remove member and cancel, so position 1 removes and 2 cancels.
     */
    private void showMemberMenu(final ClanPeople cp) {
        List<ActionMenu.ActionMenuItem> actions = new ArrayList<>();
        ActionMenu.ActionMenuItem seeUserSpace = new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.see_user_space), false, 0);
        actions.add(seeUserSpace);
        if (this.type == 2) {
            if (cp.getType() == 1) {
                actions.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.remove_leader2), false, 0));
            } else {
                actions.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.set_leader2), false, 0));
            }
        }

        actions.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.remove_user), false, 0));
        actions.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.cancel), false, 0));
        this.actionDialog = ActionMenu.show(this, actions, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (SearchClanPeopleActivity.this.actionDialog != null) {
                    SearchClanPeopleActivity.this.actionDialog.dismiss();
                    SearchClanPeopleActivity.this.actionDialog = null;
                }

                // Example: a type 2 viewer tapping position 2 gets the removal confirmation, while
                // a type 1 viewer tapping position 2 chose cancel, which matches nothing here.
                // Position 3, cancel for type 2, has no case either.
                switch (position) {
                    case 0:
                        Intent intent = new Intent(SearchClanPeopleActivity.this, UserSpaceActivity.class);
                        intent.putExtra("uid", cp.getUid());
                        ActivityNavigator.startActivitySafely(SearchClanPeopleActivity.this, intent);
                        break;
                    case 1:
                        if (SearchClanPeopleActivity.this.type == 2) {
                            // Removing a leader (member type 1) asks for confirmation first as
                            // action 0. Granting leadership is sent at once, without a dialog.
                            if (cp.getType() == 1) {
                                SearchClanPeopleActivity.this.showConfirmDialog(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.sure_cancle_leader2_s), new Object[]{cp.getNick()}), 0, cp.getUid());
                            } else if (NetworkMonitor.isNetworkConnected()) {
                                FamilyApi.getInstance().setFamilyAdmin(1, SearchClanPeopleActivity.this.clanId, cp.getUid());
                            } else {
                                ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
                            }
                        } else {
                            SearchClanPeopleActivity.this.showConfirmDialog(ResourceManager.getInstance().getString(R.string.sure_remove_member), 1, cp.getUid());
                        }
                        break;
                    case 2:
                        if (SearchClanPeopleActivity.this.type == 2) {
                            SearchClanPeopleActivity.this.showConfirmDialog(ResourceManager.getInstance().getString(R.string.sure_remove_member), 1, cp.getUid());
                        }
                }

            }
        });
        this.actionDialog.show();
    }

    /**
     * Shows one reused confirmation dialog. Its fixed settings and the neutral button, which only
     * closes it, are set up on first use. The message and positive button are replaced on every
     * call, so the positive listener sees the current action and uid. Action 0 sends
     * setFamilyAdmin with 0 and action 1 sends delMember, each only when connected; any other
     * action only closes the dialog.
     */
    private void showConfirmDialog(final String message, final int action, final int uid) {
        if (this.confirmDialog == null) {
            this.confirmDialog = new ConfirmDialog(this);
            this.confirmDialog.setGravity(17);
            this.confirmDialog.getWindow().setType(99);
            this.confirmDialog.setCancelable(false);
            this.confirmDialog.setCanceledOnTouchOutside(false);
            this.confirmDialog.setNeutralButton(ResourceManager.getInstance().getString(R.string.i_think), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle handle, int which) {
                    handle.cancel();
                }
            });
        }

        this.confirmDialog.setMessage(message);
        this.confirmDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.ok), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle handle, int which) {
                handle.cancel();
                if (action == 0) {
                    if (NetworkMonitor.isNetworkConnected()) {
                        if (NetworkMonitor.isNetworkConnected()) {
                            FamilyApi.getInstance().setFamilyAdmin(0, SearchClanPeopleActivity.this.clanId, uid);
                        } else {
                            ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
                        }
                    } else {
                        ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
                    }
                } else if (action == 1) {
                    if (NetworkMonitor.isNetworkConnected()) {
                        FamilyApi.getInstance().delMember(SearchClanPeopleActivity.this.clanId, uid, false);
                    } else {
                        ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
                    }
                }

            }
        });
        this.confirmDialog.show();
    }

    @Override
    public void onEvent(EventBus.EventMessage event) {
        // Dismissed for every event, including member updates that did not show the dialog here.
        this.loadingDialog.dismiss();
        if (event != null) {
            switch (event.code) {
                case 6812:
                case 6811:
                    if (event.success) {
                        // For 6811 and 6812, arg holds the member's uid and data 1 marks an
                        // applied change. For 6811, extraArg 0 maps to member type 0 and any other
                        // value to type 1.
                        int uid = (Integer) event.arg;
                        // These casts require arg, data and extraArg to be Integer values. A
                        // failed event or a data value other than 1 leaves the list unchanged.
                        if ((Integer) event.data == 1) {
                            if (event.code == 6811) {
                                if ((Integer) event.extraArg == 0) {
                                    this.updateMemberState(uid, 0);
                                } else {
                                    this.updateMemberState(uid, 1);
                                }
                            } else {
                                this.updateMemberState(uid, 2);
                            }
                        }
                    }
                    break;
                case 6806:
                    if (event.success) {
                        ArrayList<ClanPeople> clanPeopleList = (ArrayList<ClanPeople>) event.data;
                        // Added before the list is cleared. searchMembers already reset
                        // fetchedCount to zero for a new search, so after the first page it equals
                        // that page's size.
                        this.fetchedCount += clanPeopleList.size();
                        // An offset of 0 means this page answers a new search, so earlier results
                        // are replaced instead of extended.
                        if (this.offset == 0) {
                            this.peopleList.clear();
                        }

                        // A short page marks the end. Example: pages of 10 and then 4 rows give
                        // fetchedCount 10, load more stays on and the next request uses offset 10.
                        // After the 4 rows, fetchedCount is 14 and load more is turned off. A last
                        // page of exactly 10 leaves it on, and the empty page that follows turns
                        // it off.
                        if (clanPeopleList.size() < 10) {
                            this.adapter.setLoadMoreEnabled(false);
                        } else {
                            this.adapter.setLoadMoreEnabled(true);
                        }

                        this.peopleList.addAll(clanPeopleList);
                        this.adapter.notifyDataSetChanged();
                        // Shown only when nothing is listed after this page. A failed request does
                        // the same only if the list is already empty, so earlier results stay
                        // visible.
                        if (this.peopleList.isEmpty()) {
                            this.noDataView.showNoData();
                        }
                    } else if (this.peopleList.isEmpty()) {
                        this.noDataView.showNoData();
                    }
            }
        }

    }
}
