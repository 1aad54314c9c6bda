/*
 * Builds a vertical list of up to five messages under a title. When there are more than five, a
 * link to a web page of further messages follows the list; when there are none, a placeholder
 * image is shown instead. The title and link views are created once in initViews and reused,
 * because setMessages clears all children and adds them back on each call. The user id passed to
 * setMessages is kept for the link's click handler, and each row opens the profile of the user who
 * sent that message.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.BaseWebViewActivity;
import com.quavovo.hsing.activity.UserSpaceActivity;
import com.quavovo.hsing.model.SilkBagMsg;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.TimeFormatter;

import java.util.ArrayList;

public class SilkBagMsgView extends LinearLayout {
  public SilkBagMsgView(Context context) {
    super(context);
    
    initViews();
  }
  
  private TextView newMsgTitle;
  private TextView moreButton;
  /**
   * Set by setMessages and read when the link is clicked, so the link always carries the id from
   * the latest call.
   */
  private int userId;

  private void initViews() {
    LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
    layoutParams.topMargin = ScreenUtils.dipToPx(15.3f);
    layoutParams.bottomMargin = ScreenUtils.dipToPx(3);
    newMsgTitle = new TextView(getContext());
    newMsgTitle.setText(ResourceManager.getInstance().getString(R.string.silkbag_new_msg));
    newMsgTitle.setGravity(Gravity.CENTER);
    newMsgTitle.setTextColor(getResources().getColor(R.color.pure_white));
    newMsgTitle.setTextSize(15.3f);
    newMsgTitle.setLayoutParams(layoutParams);
    newMsgTitle.setBackgroundResource(R.drawable.silkbag_msg_title);
    
    layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
    layoutParams.topMargin = ScreenUtils.dipToPx(6.67f);
    layoutParams.bottomMargin = ScreenUtils.dipToPx(22);
    moreButton = new TextView(getContext());
    moreButton.setText(ResourceManager.getInstance().getString(R.string.silkbag_new_msg_more));
    moreButton.setTextColor(getResources().getColor(R.color.orange));
    moreButton.setTextSize(12);
    moreButton.setLayoutParams(layoutParams);
    moreButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(getContext(), BaseWebViewActivity.class);
        intent.putExtra("base_webview_url", ApiConfig.silkBagMsgUrl);
        intent.putExtra("extra_uid", userId);
        // The context here may not be an activity, and starting an activity from a non-activity
        // context requires the new-task flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
      }
    });
    
    setBackgroundResource(R.drawable.gradient);
  }

  public SilkBagMsgView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews();
  }
  
  public void setMessages(ArrayList<SilkBagMsg> messages, int uid) {
    userId = uid;
    // Removing all children also detaches the reused title and link, so adding them again does not
    // fail because they already have a parent.
    removeAllViews();
    
    addView(newMsgTitle);

    // Null and empty lists are treated alike: the title stays and a placeholder image takes the
    // place of the rows.
    if (messages == null || messages.isEmpty()) {
      LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
      layoutParams.height = ScreenUtils.dipToPx(240);
      // The negative top margin pulls the 240dp-high placeholder 30dp up toward the title.
      layoutParams.topMargin = ScreenUtils.dipToPx(-30);

      ImageView imageView = new ImageView(getContext());
      imageView.setImageResource(R.drawable.load_no_data);
      imageView.setLayoutParams(layoutParams);
      addView(imageView);
      return;
    }
    
    // Rows stop at five; with eight messages, indices 0 to 4 are shown and the link is added below
    // them.
    for (int i = 0; i < 5 && i < messages.size(); i++) {
      addMessageItem(i, messages.get(i));
    }
    if (messages.size() > 5) {
      addView(moreButton);
    }
  }
  
  private void addMessageItem(int position, final SilkBagMsg message) {
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScreenUtils.dipToPx(59.3f));
    View item = View.inflate(getContext(), R.layout.item_silkbag_msg, null);
    item.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(getContext(), UserSpaceActivity.class);
        intent.putExtra("uid", message.getUid());
        ActivityNavigator.startActivitySafely(getContext(), intent);
      }
    });
    item.setLayoutParams(layoutParams);
    // Only odd positions get the tinted background, so rows 1 and 3 stand out from rows 0, 2 and
    // 4.
    if (position % 2 != 0) {
      item.setBackgroundColor(getResources().getColor(R.color.avatar_silkbag_msg_item));
    }
    RoundImageView portrait = (RoundImageView) item.findViewById(R.id.item_silkbag_msg_portrait);
    TextView name = (TextView) item.findViewById(R.id.item_silkbag_msg_name);
    TextView time = (TextView) item.findViewById(R.id.item_silkbag_msg_time);
    TextView content = (TextView) item.findViewById(R.id.item_silkbag_msg_content);
    
    ImageLoader.getInstance().displayImage(message.getAvatar(), portrait, HSingApplication.optionsDefault);
    name.setText(message.getNick());
    // The time is taken as seconds and turned into milliseconds; the long literal makes the
    // product a long, so large second counts cannot overflow an int.
    time.setText(TimeFormatter.formatMonthDayTime(message.getTime() * 1000L));
    content.setText(message.getMsg());
    
    addView(item);
  }
  
}
