/*
 * Extends the room user card with an avatar window, a numeric uid line and an optional clan tag,
 * all found inside the contentView the superclass provides. showUserInfo lets the superclass bind
 * first and then fills these extra views. onClick handles dismissal and the mute action itself and
 * passes any other id to the superclass.
 */
package com.quavovo.hsing.views.card;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.AvatarWindowLayout;
import com.quavovo.hsing.views.ClanTagView;

import java.util.Locale;

public class KRoomCardDialog extends KRoomUserCardDialog implements View.OnClickListener {
    private ClanTagView clanTag;
    private View clanLine;
    private TextView uidText;
    private AvatarWindowLayout avatarWindow;

    public KRoomCardDialog(Activity activity, int userId) {
        super(activity, R.style.dialog, 0);
        initViews();
    }

    /**
     * contentView must already be inflated by the superclass constructor, which has run before
     * this call.
     */
    private void initViews() {
        clanTag = (ClanTagView) contentView.findViewById(R.id.kroom_card_clan);
        clanLine = contentView.findViewById(R.id.kroom_card_clan_line);
        uidText = (TextView) contentView.findViewById(R.id.kroom_card_uid_tv);
        avatarWindow = (AvatarWindowLayout) contentView.findViewById(R.id.avatar_window);
        contentView.findViewById(R.id.total_rlayout).setOnClickListener(this);
        // The content area gets a listener so taps inside it are consumed without dismissing; its
        // case in onClick does nothing.
        contentView.findViewById(R.id.content_rlayout).setOnClickListener(this);
    }

    @Override
    public void showUserInfo(KRoomUserInfo userInfo) {
        super.showUserInfo(userInfo);
        avatarWindow.setSwitchVisible(false);
        avatarWindow.showUser(userInfo.getUid());
        uidText.setText(String.valueOf(userInfo.getUid()));
        // A fid of 0 hides both the tag and its divider line. Any other value shows them, with the
        // clan name and id read from the inherited userInfo field.
        if (userInfo.getPropers().getFid() != 0) {
            clanLine.setVisibility(View.VISIBLE);
            clanTag.setVisibility(View.VISIBLE);
            String clanText = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.clan_tag_s),
                    this.userInfo.getPropers().getFamilyName());
            int color = getContext().getResources().getColor(R.color.blue_gray);
            clanTag.bind(clanText, color, this.userInfo.getPropers().getFid());
        } else {
            clanLine.setVisibility(View.GONE);
            clanTag.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.total_rlayout:
                dismiss();
                break;
            // Mute is reported through clickListener with the view id and the current user;
            // nothing happens when no listener is set.
            case R.id.kroom_card_mute_tv:
                if (clickListener != null) {
                    clickListener.onAction(v.getId(), userInfo);
                }
                break;
            case R.id.content_rlayout:
                break;
            default:
                super.onClick(v);
                break;
        }
    }
}
