/*
 * Adds a search menu item to every subclass's toolbar. Tapping it opens SearchActivity, and the
 * item is then still passed on to the superclass.
 */
package com.quavovo.hsing.activity;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.cwj.hsing.R;
import com.quavovo.hsing.ui.recorded.SearchActivity;
import com.quavovo.hsing.utils.ResourceManager;

public abstract class SearchSongActionBarActivity extends BasicUmengReportActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search_song, menu);
        MenuItem menuStar = menu.findItem(R.id.menu_search_song);
        // The title comes from ResourceManager and replaces the one in the menu resource.
        menuStar.setTitle(ResourceManager.getInstance().getString(R.string.search_result));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items other than the search one go straight to the superclass.
        if (item.getItemId() == R.id.menu_search_song) {
            final Intent intent = new Intent(this, SearchActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
}
