/*
 * Shows a clan's three texts and opens EditActivity for whichever row is tapped. Each EditParam
 * carries that field's limits and a static ClanSaveListener holding the clan's fid and the field
 * type. Saving calls updateFamilyInfo, which leads to event 6807: EditActivity closes on its
 * success, and this screen, registered for the same code, writes the new value into its clan and
 * redraws all three texts.
 */
package com.quavovo.hsing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.Clan;
import com.quavovo.hsing.model.EditParam;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.FamilyApi;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ToolbarHelper;

/**
 * Edits a clan's name, description and notice (extra extra_clan) for its admins; each row opens
 * EditActivity, whose save goes to family.updateBaseInfo (event 6807).
 */
public class EditClanActivity extends BasicActivity implements View.OnClickListener, EventBus.EventSubscriber {

    /** Field types of FamilyApi.updateFamilyInfo. */
    private static final int TYPE_NAME = 0;
    private static final int TYPE_DESCRIPTION = 1;
    private static final int TYPE_NOTICE = 2;

    /**
     * Read from the intent in onCreate and changed in place by onEvent; showClan always draws from
     * this object.
     */
    private Clan clan;
    private TextView nameText;
    private TextView descText;
    private TextView noticeText;

    /**
     * Static, so the callback carried in the intent holds no reference to this screen.
     */
    private static class ClanSaveListener extends EditActivity.SaveCallback {
        private static final long serialVersionUID = 1L;
        private final int fid;
        private final int type;

        ClanSaveListener(int fid, int type) {
            this.fid = fid;
            this.type = type;
        }

        @Override
        public void onSave(String content) {
            // The result is not returned here; it arrives as event 6807 with the text and the
            // type.
            FamilyApi.getInstance().updateFamilyInfo(content, fid, type);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_clan);
        // showClan reads this clan's fields directly, so the screen needs the extra to be present.
        clan = (Clan) getIntent().getSerializableExtra("extra_clan");
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.edit_clan, backListener);
        ((TextView) findViewById(R.id.edit_clan_name_title_tv)).setText(ResourceManager.getInstance().getString(R.string.act_clan_name));
        ((TextView) findViewById(R.id.edit_clan_desc_title_tv)).setText(ResourceManager.getInstance().getString(R.string.act_clan_description));
        ((TextView) findViewById(R.id.edit_clan_notice_title_tv)).setText(ResourceManager.getInstance().getString(R.string.clan_notice));
        nameText = (TextView) findViewById(R.id.edit_clan_name_tv);
        descText = (TextView) findViewById(R.id.edit_clan_desc_tv);
        noticeText = (TextView) findViewById(R.id.edit_clan_notice_tv);
        findViewById(R.id.edit_clan_name_layout).setOnClickListener(this);
        findViewById(R.id.edit_clan_desc_layout).setOnClickListener(this);
        findViewById(R.id.edit_clan_notice_layout).setOnClickListener(this);
        showClan();
        // Registered after the first showClan, so the views already hold the starting values when
        // an update can arrive.
        EventBus.getInstance().register(this, new int[]{6807});
    }

    private void showClan() {
        nameText.setText(clan.familyName);
        descText.setText(clan.description);
        noticeText.setText(clan.notice);
    }

    @Override
    public void onClick(View v) {
        // A new param for each tap, sent inside the intent together with its callback, which is
        // why the callback has to be Serializable.
        EditParam param = new EditParam();
        param.mEventId = 6807;
        // The default minimum of 0 lets the description and the notice be saved empty; only the
        // name overrides it.
        param.mMinByteLength = 0;
        switch (v.getId()) {
            case R.id.edit_clan_name_layout:
                param.mTitle = ResourceManager.getInstance().getString(R.string.act_clan_name);
                param.mContent = clan.familyName;
                param.mMinByteLength = 1;
                // A limit of 20 bytes allows up to 20 ASCII characters or 10 others; filtering
                // spaces also makes the field single line.
                param.mMaxByteLength = 20;
                param.mFilterSpace = true;
                param.mOnSaveListener = new ClanSaveListener(clan.fid, TYPE_NAME);
                break;
            case R.id.edit_clan_desc_layout:
                param.mTitle = ResourceManager.getInstance().getString(R.string.act_clan_description);
                param.mContent = clan.description;
                // A 120-byte limit in a field at least 4 lines high.
                param.mMaxByteLength = 120;
                param.mMinLines = 4;
                param.mOnSaveListener = new ClanSaveListener(clan.fid, TYPE_DESCRIPTION);
                break;
            case R.id.edit_clan_notice_layout:
                param.mTitle = ResourceManager.getInstance().getString(R.string.clan_notice);
                param.mContent = clan.notice;
                // The largest limit, 400 bytes, in a field at least 6 lines high.
                param.mMaxByteLength = 400;
                param.mMinLines = 6;
                param.mOnSaveListener = new ClanSaveListener(clan.fid, TYPE_NOTICE);
                break;
            default:
                // Any other view that uses this listener opens nothing.
                return;
        }
        Intent intent = new Intent(this, EditActivity.class);
        intent.putExtra("edit_param", param);
        ActivityNavigator.startActivitySafely(this, intent);
    }

    /**
     * 6807 carries the new text in data and the field type in extra.
     */
    @Override
    public void onEvent(EventBus.EventMessage event) {
        // Failed saves are ignored here; EditActivity shows the retry toast for them.
        if (event.code != 6807 || !event.success || isFinishing()) {
            return;
        }
        String value = (String) event.data;
        // extra is unboxed as an Integer, so a 6807 event without a type in extra would throw
        // here.
        switch ((Integer) event.extra) {
            case TYPE_NAME:
                clan.familyName = value;
                break;
            case TYPE_DESCRIPTION:
                clan.description = value;
                break;
            case TYPE_NOTICE:
                clan.notice = value;
                break;
            default:
                break;
        }
        // All three texts are redrawn, not just the one that changed.
        showClan();
    }

    @Override
    protected void onDestroy() {
        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }
}
