/*
 * Hosts the clan search, with a search field in the title bar and SearchClanFragment below it. The
 * fragment reads the query from the field through registerLogoutReceiver. Both the keyboard's
 * search key and the toolbar search item call fragment.search(true).
 */
package com.quavovo.hsing.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import com.cwj.hsing.R;
import com.quavovo.hsing.fragment.SearchClanFragment;
import com.quavovo.hsing.utils.KeyboardUtils;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ToolbarHelper;

/**
 * Clan search (from the clan tab): a search field in the title bar and SearchClanFragment, which
 * reads the field and lists the clans found. The keyboard search key and the search item search.
 */
public class SearchClanActivity extends BasicActivity {

    /**
     * Created by ToolbarHelper in onCreate; null until then.
     */
    private EditText searchInput;
    /**
     * Null before onCreate ends, which is why both search paths check it.
     */
    private SearchClanFragment fragment;

    /**
     * The title bar search field; SearchClanFragment reads the query from it.
     */
    public EditText registerLogoutReceiver() {
        return searchInput;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        searchInput = ToolbarHelper.addSearchBar(getToolbar(), this, backListener);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 3 is EditorInfo.IME_ACTION_SEARCH.
                if (actionId == 3 && fragment != null) {
                    fragment.search(true);
                }
                // Returning false leaves the action unconsumed, so the keyboard still does its
                // default handling after the search starts.
                return false;
            }
        });
        // Opens the keyboard on the field so the user can type at once.
        KeyboardUtils.showKeyboardDelayed(searchInput);
        // After a re-creation the fragment manager already holds the fragment, so it is reused
        // instead of a second one being added.
        fragment = (SearchClanFragment) getSupportFragmentManager().findFragmentByTag("SearchClanFragment");
        if (fragment == null) {
            fragment = new SearchClanFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.frame_layout, fragment, "SearchClanFragment").commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem searchItem = menu.add(0, R.id.search_id, 0, ResourceManager.getInstance().getString(R.string.search));
        // Shown as text in the bar when space allows, otherwise in the overflow menu.
        MenuItemCompat.setShowAsAction(searchItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.search_id && fragment != null) {
            fragment.search(true);
            // Returning true marks the item as handled, so it does not reach the default handling.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
