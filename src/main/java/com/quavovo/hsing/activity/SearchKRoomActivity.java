/*
 * Hosts a KRoomHistoryFragment below a toolbar search bar and starts its search from the keyboard
 * action or the search menu item. The intent extra extra_type_search picks the mode. The default,
 * 1, sets the room hint and passes key_from_where 1 to the fragment; any other value sets the talk
 * room hint and passes 2. The fragment can read the typed text through getSearchEditText.
 */
package com.quavovo.hsing.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentTransaction;

import com.cwj.hsing.R;
import com.quavovo.hsing.fragment.KRoomHistoryFragment;
import com.quavovo.hsing.utils.KeyboardUtils;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ToolbarHelper;

public class SearchKRoomActivity extends BasicActivity {
    private EditText searchInput;
    private MenuItem searchMenuItem;
    private KRoomHistoryFragment fragment;
    private int searchType = 1;

    private void setupSearchBar() {
        searchInput = ToolbarHelper.addSearchBar(getToolbar(), this, backListener);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                // Both this action and the menu item call fragment.search(true). The null check
                // covers a search started before initView has created the fragment.
                if (3 == actionId) {
                    if (null != fragment) {
                        fragment.search(true);
                    }
                }
                return false;
            }
        });

        if (searchType == 1) {
            searchInput.setHint(R.string.hint_search_kroom);
        } else {
            searchInput.setHint(R.string.input_talk_room_id_or_name);
        }

        KeyboardUtils.showKeyboardDelayed(searchInput);
    }

    public EditText getSearchEditText() {
        return searchInput;
    }

    public void initView() {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        fragment = new KRoomHistoryFragment();
        Bundle args = new Bundle();
        if (searchType == 1) {
            args.putInt("key_from_where", 1);
        } else {
            args.putInt("key_from_where", 2);
        }

        fragment.setArguments(args);

        trans.add(R.id.frame_layout, fragment, "SearchKRoomFragment");
        trans.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        // Must be read before setupSearchBar and initView, which both branch on it.
        searchType = getIntent().getIntExtra("extra_type_search", 1);
        setupSearchBar();
        initView();
        setupMenu();
    }

    public void setupMenu() {

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.searchMenuItem = menu.add(0, R.id.search_id, 0, ResourceManager.getInstance().getString(R.string.search));
        MenuItemCompat.setShowAsAction(this.searchMenuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        this.searchMenuItem.setEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case android.R.id.home: {
                finish();
                break;
            }
            case R.id.search_id: {
                if (null != fragment) {
                    fragment.search(true);
                }
                break;
            }
            default:
                break;
        }
        return true;
    }
}
