/*
 * A full-width popup that shows a title, which defaults to the today's-topic string, and a topic
 * text; the two setters replace either after construction.
 */
package com.quavovo.hsing.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.card.BasePopupWindow;

public class RadioTopicPopup extends BasePopupWindow {

    private TextView titleText, topicText;

    public RadioTopicPopup(Context context) {
        super(context);
        setContentView(LayoutInflater.from(context).inflate(R.layout.pop_radio_live_topic, null));
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // -1 asks PopupWindow for its default animation rather than none.
        setAnimationStyle(-1);
        initViews();
    }

    private void initViews() {
        titleText = getContentView().findViewById(R.id.kroom_radio_live_topic_title_tv);
        titleText.setText(ResourceManager.getInstance().getString(R.string.topic_today));
        // The topic view starts with whatever text the layout gives it until setTopicText is
        // called.
        topicText = getContentView().findViewById(R.id.kroom_radio_live_topic_tv);
    }

    public void setTitleText(String title) {
        titleText.setText(title);
    }

    public void setTopicText(String topic) {
        topicText.setText(topic);
    }
}
