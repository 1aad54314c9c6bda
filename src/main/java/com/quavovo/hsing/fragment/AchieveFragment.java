/*
 * Shows one user's achievements on a profile tab: singer title and level icons, wealth level, top
 * three contributors, received gifts, medals and cars. onActivityCreated registers with
 * GiftRankManager, then initViews caches the views and reads userInfo from the host
 * UserSpaceActivity, and bindUserInfo fills icons and titles. Loading starts from bindUserInfo
 * when currentIndex is 1, or from setUserVisibleHint on first visibility. loadData fires four
 * independent requests whose callbacks each redraw their own section. Only the gift-rank result,
 * arriving in onRankLoaded, hides the loading view and reveals the sections; it merges and sorts
 * the gift lists and feeds them to setGifts and renderGifts.
 */
package com.quavovo.hsing.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.cwj.hsing.R;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.AdmireActivity;
import com.quavovo.hsing.activity.BaseWebViewActivity;
import com.quavovo.hsing.activity.MedalActivity;
import com.quavovo.hsing.activity.MyGiftActivity;
import com.quavovo.hsing.activity.UserSpaceActivity;
import com.quavovo.hsing.activity.WealthActivity;
import com.quavovo.hsing.model.AdmireItem;
import com.quavovo.hsing.model.FriendsSongMenuGiftItem;
import com.quavovo.hsing.model.Medal;
import com.quavovo.hsing.model.UserCatItem;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.GiftRankManager;
import com.quavovo.hsing.utils.MedalHelper;
import com.quavovo.hsing.utils.PageMath;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ResponseParser;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.GiftSenderView;
import com.quavovo.hsing.views.LoadingDialogView;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.RoundImageView1;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must be a UserSpaceActivity, because initViews casts getActivity() to it to
 * read userInfo; any other host throws ClassCastException.
 */
public class AchieveFragment
  extends Fragment
  implements View.OnClickListener, GiftRankManager.GiftRankListener
{
  /**
   * Filled by loadCars and stays null until its first successful response; later responses clear
   * and refill the same list.
   */
  private List<UserCatItem> cars;
  /**
   * The three flags are set as each request returns, and setUserVisibleHint loads only while all
   * three are false, so one completed request is enough to stop reloads on later visibility
   * changes.
   */
  private boolean contributionsLoaded = false;
  private boolean giftsLoaded = false;
  private boolean medalsLoaded = false;
  private TextView wealthText;
  private RelativeLayout wealthLayout;
  private ImageView hsingLevelIcon;
  private RelativeLayout hsingLevelLayout;
  private RelativeLayout singerSignLayout;
  private ImageView singerSignIcon;
  private RelativeLayout medalLayout;
  private TextView medalText;
  private TextView medalTitle;
  private LinearLayout medalContainer;
  private RelativeLayout giftLayout;
  private RelativeLayout admireLayout;
  private LinearLayout carContainer;
  private LinearLayout admireContainer;
  private TextView carText;
  private TextView giftText;
  private TextView giftTitle;
  private RelativeLayout carLayout;
  private ImageView wealthIcon;
  /**
   * Read in setArguments; a value of 1 makes bindUserInfo start loading at once, without waiting
   * for a visibility hint.
   */
  private int currentIndex;
  private RelativeLayout giftContentLayout;
  /**
   * Holds a copy of the last non-null list passed to setGifts, cleared and refilled on each call.
   */
  private ArrayList<FriendsSongMenuGiftItem> giftItems;
  private LoadingDialogView loadingView;
  private NoDataView2 noDataView;
  private ImageView nextArrow;
  private ImageView nextArrow2;
  private ImageView nextArrow3;
  /**
   * Taken from the host activity in initViews; every load method and onRankLoaded read its uid, so
   * none of them may run before initViews.
   */
  private UserInfo userInfo;
  /**
   * Both lists stay null until the medal callback stores them; onClick passes them to
   * MedalActivity as they are, null included.
   */
  private ArrayList<Medal> ownedMedals = null;
  private ArrayList<Medal> notOwnedMedals = null;

  /**
   * Rebuilds the car strip from cars: old thumbnails are removed first, so repeated loads do not
   * stack duplicates. A null or empty list shows the no-car text instead of a count.
   */
  private void renderCars()
  {
    this.carLayout.setVisibility(View.VISIBLE);
    this.carContainer.removeAllViews();
    if ((this.cars != null) && (this.cars.size() > 0))
    {
      int i = 0;
      this.carText.setText("" + this.cars.size());
      while (i < this.cars.size())
      {
        UserCatItem pairs = this.cars.get(i);
        RoundImageView1 imageView = new RoundImageView1(getActivity());
        imageView.setType(1);
        // Each thumbnail is a 76.67dp square with 2.67dp trailing and 9.34dp bottom spacing.
        imageView.setBorderRadius(ScreenUtils.dipToPx(2.0f));
        ImageLoader.getInstance().displayImage(pairs.getPicture(), imageView);
        LinearLayout.LayoutParams pairs2 = new LinearLayout.LayoutParams(ScreenUtils.dipToPx(76.67f), ScreenUtils.dipToPx(76.67f));
        // setMarginEnd exists only from API 17 (JELLY_BEAN_MR1); older devices fall back to
        // rightMargin. The same split recurs in every layout method below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
          pairs2.setMarginEnd(ScreenUtils.dipToPx(2.67f));
        } else {
          pairs2.rightMargin = ScreenUtils.dipToPx(2.67f);
        }
        pairs2.bottomMargin = ScreenUtils.dipToPx(9.34f);
        this.carContainer.addView(imageView, pairs2);
        
        i ++;
      }
    } else {
      this.carText.setText(ResourceManager.getInstance().getString(R.string.no_obtain_car));
    }
  }

  /**
   * Needs getView() to be non-null, so it may run only after onCreateView; onActivityCreated calls
   * it. It sets fixed labels, caches every view the other methods use, puts in the empty-state
   * texts, and finally binds the user.
   */
  private void initViews() {
      ((TextView)getView().findViewById(R.id.singer_sign_tv)).setText(ResourceManager.getInstance().getString(R.string.singer_sign));
      ((TextView)getView().findViewById(R.id.tv_singer_level2)).setText(ResourceManager.getInstance().getString(R.string.singer_level2));
      ((TextView)getView().findViewById(R.id.tv_rich_level)).setText(ResourceManager.getInstance().getString(R.string.rich_level));
      ((TextView)getView().findViewById(R.id.tv_admire_rank)).setText(ResourceManager.getInstance().getString(R.string.admire_rank));
      ((TextView)getView().findViewById(R.id.tv_activated_car)).setText(ResourceManager.getInstance().getString(R.string.activated_car));
    NestedScrollView scrollView = (NestedScrollView)getView().findViewById(R.id.main_layout);
    RelativeLayout relativeLayout = (RelativeLayout)getView().findViewById(R.id.content_layout);

    this.singerSignLayout = (RelativeLayout)getView().findViewById(R.id.singer_sign_rlayout);
    this.singerSignIcon = (ImageView)getView().findViewById(R.id.singer_sign_iv);
    this.hsingLevelLayout = (RelativeLayout)getView().findViewById(R.id.hsing_level_rlayout);
    this.hsingLevelIcon = (ImageView)getView().findViewById(R.id.hsing_level_iv);
    this.wealthLayout = (RelativeLayout)getView().findViewById(R.id.hsing_wealth_rlayout);
    this.wealthIcon = (ImageView)getView().findViewById(R.id.hsing_wealth_iv);
    this.wealthText = (TextView)getView().findViewById(R.id.hsing_wealth_tv);
    // The still-none text shows only when bindUserInfo finds no wealth level.
    this.wealthText.setText(ResourceManager.getInstance().getString(R.string.still_none));
    this.admireLayout = (RelativeLayout)getView().findViewById(R.id.admire_rlayout);
    this.admireContainer = (LinearLayout)getView().findViewById(R.id.admire_llayout);
    this.giftTitle = (TextView)getView().findViewById(R.id.who_gift);
    giftTitle.setText(ResourceManager.getInstance().getString(R.string.her_gift));
    this.giftText = (TextView)getView().findViewById(R.id.gift_tv);
    giftText.setText(ResourceManager.getInstance().getString(R.string.no_obtain_gift));
    this.giftLayout = (RelativeLayout)getView().findViewById(R.id.gift_rlayout);
    this.giftContentLayout = (RelativeLayout)getView().findViewById(R.id.gift_content_rlayout);
    this.medalTitle = (TextView)getView().findViewById(R.id.who_medal);
    this.medalTitle.setText(ResourceManager.getInstance().getString(R.string.her_medal));
    this.medalText = (TextView)getView().findViewById(R.id.medal_tv);
    this.medalText.setText(ResourceManager.getInstance().getString(R.string.no_obtain_medal));
    this.medalLayout = (RelativeLayout)getView().findViewById(R.id.medal_rlayout);
    this.medalContainer = (LinearLayout)getView().findViewById(R.id.medal_content_llayout);
    this.loadingView = (LoadingDialogView)getView().findViewById(R.id.achieve_loading_view);
    this.noDataView = ((NoDataView2)getView().findViewById(R.id.no_data_view));
    // Clicks on the empty-state view go to onClick, where the retry case calls loadData again.
    this.noDataView.setOnClickListener(this);
    this.nextArrow = ((ImageView)getView().findViewById(R.id.next_iv));
    this.nextArrow2 = ((ImageView)getView().findViewById(R.id.next_iv2));
    this.nextArrow3 = ((ImageView)getView().findViewById(R.id.next_iv3));
    HorizontalScrollView horizontalScrollView = (HorizontalScrollView)getView().findViewById(R.id.car_content_hsv);
    this.carContainer = (LinearLayout)getView().findViewById(R.id.car_content_llayout);
    this.carLayout = (RelativeLayout)getView().findViewById(R.id.car_rlayout);
    this.carText = (TextView)getView().findViewById(R.id.car_tv);
    this.carText.setText(ResourceManager.getInstance().getString(R.string.no_obtain_car));
    this.carText.setOnClickListener(this);
    getView().findViewById(R.id.next_iv6).setOnClickListener(this);
    
    // The car count text and its arrow start hidden, although their click listeners are already
    // set above.
    this.carText.setVisibility(View.GONE);
    getView().findViewById(R.id.next_iv6).setVisibility(View.GONE);
    
    // bindUserInfo must come last, since it writes to the fields assigned above and may call
    // loadData.
    this.userInfo = ((UserSpaceActivity)getActivity()).userInfo;
    bindUserInfo(this.userInfo);
  }

  /**
   * Asks MedalHelper for the shown user's medals and draws the owned ones; the not-owned list is
   * only stored for MedalActivity.
   */
  private void loadMedals()
  {
    MedalHelper.fetchMedalList(this.userInfo.uid, new MedalHelper.MedalListCallback()
    {
      @Override
      public void onMedalsLoaded(ArrayList<Medal> ownedList, ArrayList<Medal> notOwnedList)
      {
        // The flag is set before the activity check, so even a result discarded for a finishing
        // activity counts as loaded.
        AchieveFragment.this.medalsLoaded = true;
        if ((AchieveFragment.this.getActivity() == null) || (AchieveFragment.this.getActivity().isFinishing())) {
          return;
        }
        AchieveFragment.this.ownedMedals = ownedList;
        AchieveFragment.this.notOwnedMedals = notOwnedList;

        // A null owned list leaves the medal text and icons as they were.
        if ((AchieveFragment.this.medalText == null) || (ownedList == null))
          return;
        // For an empty list this count is replaced at once by the no-medal text in the else branch
        // below.
        AchieveFragment.this.medalText.setText(String.valueOf(ownedList.size()));
        if (ownedList.size() > 0)
        {
          AchieveFragment.this.medalContainer.setVisibility(View.VISIBLE);
          AchieveFragment.this.renderMedals(ownedList);
        }
        else
        {
          AchieveFragment.this.medalText.setText(ResourceManager.getInstance().getString(R.string.no_obtain_medal));
          AchieveFragment.this.medalContainer.setVisibility(View.GONE);
        }
      }
    });
  }

  /**
   * Requests the contributor ranking for the profile user (peerUid) on behalf of the signed-in
   * viewer (uid and token), and draws up to three avatars.
   */
  private void loadContributions()
  {
    HashMap<String, Object> hashMap = new HashMap<>();
    hashMap.put("action", "GetUserContributeList");
    hashMap.put("peerUid", this.userInfo.uid);
    hashMap.put("uid", HSingApplication.getInstance().getUid());
    hashMap.put("token", HSingApplication.getInstance().getToken());

    ApiClient.request(ApiConfig.indexUrl, "GetUserContributeList", ApiClient.HttpMethod.GET, hashMap, new ApiClient.Callback()
    {
      @Override
      public void onResult(int statusCode, String responseBody, int errorType, Object tag)
      {
        if ((AchieveFragment.this.getActivity() == null) || (AchieveFragment.this.getActivity().isFinishing())) {
          return;
        }
        // Any status other than 200 does nothing and leaves contributionsLoaded false.
        if (statusCode == 200)
        {
          AchieveFragment.this.contributionsLoaded = true;
          try
          {
            JSONObject body = new JSONObject(responseBody);
            // Parsing goes on only when ResponseParser.hasNoCode accepts the body and the data
            // object is present.
            if (ResponseParser.hasNoCode(body))
            {
              JSONObject data = ResponseParser.getResponseData(body);
              if (data != null)
              {
                data.getInt("count");
                JSONArray jSONArray = data.getJSONArray("list");
                if (jSONArray != null)
                {
                  final ArrayList<AdmireItem> arrayList = new ArrayList<>();
                  // Old avatars are removed before adding, so a retry does not duplicate them.
                  AchieveFragment.this.admireContainer.removeAllViews();
                  LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                  // Only the top three contributors are shown
                  int itemCount = jSONArray.length();
                  int j = 0;
                  while (j < itemCount)
                  {
                    if (j >= 3) {
                        break;
                    }

                    AdmireItem admireItem = AdmireItem.parseFromJson(jSONArray.getJSONObject(j));
                    arrayList.add(admireItem);
                    // The index is passed so addAdmireView can give the third avatar (j == 2) its
                    // own trailing margin.
                    AchieveFragment.this.addAdmireView(admireItem, layoutParams, j);
                    j ++;
                  }
                }
              }
            }
          }
          catch (JSONException e)
          {
            // A JSON error stops the loop; avatars added before the failing item stay on screen.
            e.printStackTrace();
          }
        }
      }
    }
    , 0, null);
  }

  /**
   * Fetches the profile user's cars; unlike the contribution call it sends only that user's uid
   * and the viewer's token.
   */
  private void loadCars()
  {
    HashMap<String, Object> hashMap = new HashMap<>();
    hashMap.put("action", "car.GetUserCars");
    hashMap.put("uid", this.userInfo.uid);
    hashMap.put("token", HSingApplication.getInstance().getToken());
    ApiClient.request(ApiConfig.indexUrl, "car.GetUserCars", ApiClient.HttpMethod.GET, hashMap, new ApiClient.Callback() {
          @Override
          public void onResult(int statusCode, String responseBody, int errorType, Object tag) {
            if (AchieveFragment.this.getActivity() == null || AchieveFragment.this.getActivity().isFinishing()) {
              return;
            }
            if (statusCode != 200) return; 
                try {
                  JSONObject body = new JSONObject(responseBody);
                  if (ResponseParser.hasNoCode(body)) {
                      JSONArray list = ResponseParser.getResponseArray(body);
                      if (list != null) {
                          // The list is created lazily and then cleared, so each response replaces
                          // the earlier result instead of adding to it.
                          if (cars == null) {
                              cars = new ArrayList<>();
                          }
                          cars.clear();
                          int listSize = list.length();
                          for (int index = 0; index < listSize; index ++) {
                              JSONObject item = list.getJSONObject(index);
                              // Each item is turned back into a JSON string and mapped onto
                              // UserCatItem by Gson, field by field.
                              String itemString = item.toString();
                              
                              Gson gson = new Gson();
                              UserCatItem car = gson.fromJson(itemString, UserCatItem.class);
                              
                              cars.add(car);
                          }
                      }

                      // renderCars is skipped when appName is gosing, so the car section keeps its
                      // initial state there. Otherwise it runs even when the array was missing,
                      // and then draws whatever cars already holds.
                      if (!ApiConfig.appName.equals("gosing")) {
                          renderCars();
                      }
                      
                  }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            
          }
        }, 0, null);
  }

  /**
   * Starts all four loads when a network is available. Otherwise it swaps the loading view for the
   * failure state and shows a toast.
   */
  private void loadData()
  {
    // The loading view is null until initViews has run, and setUserVisibleHint can call this
    // before the view exists; returning avoids a NullPointerException.
    if (this.loadingView == null) {
      return;
    }
    this.noDataView.hide();
    this.loadingView.show();

    // The four requests run without ordering between them, and their callbacks each update only
    // their own section.
    if (NetworkMonitor.isNetworkConnected())
    {
      loadContributions();
      loadMedals();
      refreshGifts();
      loadCars();
      return;
    }
    this.loadingView.hide();
    this.noDataView.showLoadFail();
    ToastUtils.showText(getActivity(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
  }

  /**
   * The result comes back asynchronously through onRankLoaded, because onActivityCreated
   * registered this fragment as a listener.
   */
  private void refreshGifts() {
    GiftRankManager.getInstance().requestUserGiftRank(this.userInfo.uid);
  }

  /**
   * Signature, level and wealth entries open their pages only on the viewer's own profile, and
   * wealth only on the special channel. The contributor, gift and medal entries respond for any
   * user.
   */
  private void bindClickListeners()
  {
    if (this.userInfo.uid == HSingApplication.getInstance().getUid())
    {
      this.singerSignLayout.setOnClickListener(this);
      this.hsingLevelLayout.setOnClickListener(this);
      if (ApiConfig.isSpecialChannel()) {
        this.wealthLayout.setOnClickListener(this);
      }
    }
    this.admireLayout.setOnClickListener(this);
    this.giftLayout.setOnClickListener(this);
    this.medalLayout.setOnClickListener(this);
  }

  /**
   * Draws at most six gift cells but totals the amounts of every gift. For example, eight gifts of
   * amount 2 each give six cells and the text 16.
   */
  private void renderGifts(ArrayList<FriendsSongMenuGiftItem> list)
  {
    int giftTotal = 0;
    // Cells from an earlier render carry ids 1 to 6, so removing those ids clears the old cells
    // before drawing new ones.
    for (int id = 1; id < 7; id++) {
      View old = this.giftContentLayout.findViewById(id);
      if (old != null) {
        this.giftContentLayout.removeView(old);
      }
    }
    int index = list.size();
    for (int i = 1; i <= index; i++)
    {
      FriendsSongMenuGiftItem gift = list.get(i - 1);
      giftTotal += gift.mAmount;
      // Cell i is anchored to the cell with id i - 1, so the ids must run 1, 2, 3 and so on in
      // drawing order.
      if (i < 7)
      {
        TextView giftView = new TextView(getActivity());
        // The view id is used to chain each gift after the previous one
        giftView.setId(i);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ScreenUtils.dipToPx(38.67F), ScreenUtils.dipToPx(55.33F));
        // The first cell has no anchor and sits 14dp from the start. Each later cell uses rule 17
        // (END_OF) or, before API 17, rule 1 (RIGHT_OF) on the previous id, with a 10.67dp gap.
        if (i == 1)
        {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.setMarginStart(ScreenUtils.dipToPx(14.0F));
          } else {
            layoutParams.leftMargin = ScreenUtils.dipToPx(14.0F);
          }
        } else {
          if (i > 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
              layoutParams.addRule(17, i - 1);
              layoutParams.setMarginStart(ScreenUtils.dipToPx(10.67F));
            } else {
              layoutParams.addRule(1, i - 1);
              layoutParams.leftMargin = ScreenUtils.dipToPx(10.67F);
            }
          }
        }
        layoutParams.topMargin = ScreenUtils.dipToPx(9.33F);
        layoutParams.bottomMargin = ScreenUtils.dipToPx(14.67F);
        giftView.setLayoutParams(layoutParams);
        giftView.setTextColor(getResources().getColor(R.color.gray));
        giftView.setTextSize(13.33F);
        // Centres the count under the icon.
        giftView.setGravity(Gravity.CENTER_HORIZONTAL);
        // A placeholder gift icon is shown first. setCompoundDrawables draws using the drawable's
        // own bounds, so the 38.67dp bounds must be set before it is attached.
        Drawable defaultDrawable = getResources().getDrawable(R.drawable.ic_default_gift);
        defaultDrawable.setBounds(0, 0, ScreenUtils.dipToPx(38.67F), ScreenUtils.dipToPx(getActivity(), 38.67f));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
          giftView.setCompoundDrawablesRelative(null, defaultDrawable, null, null);
        } else {
          giftView.setCompoundDrawables(null, defaultDrawable, null, null);
        }
        // The gift image loads asynchronously. On completion the placeholder is replaced when a
        // bitmap arrived, and the x-amount label is written in every completed case, including a
        // null bitmap.
        ImageLoader.getInstance().loadImage(gift.mImage, HSingApplication.optionsGift, new ImageLoadingListener() {
          @Override
          public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // The callback may arrive after the fragment has left its activity; getResources and
            // the dp conversions need an attached fragment.
            if ((AchieveFragment.this.isDetached()) || (AchieveFragment.this.getActivity() == null))
              return;
            if (loadedImage != null)
            {
              BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), loadedImage);
              bitmapDrawable.setBounds(0, 0, ScreenUtils.dipToPx(AchieveFragment.this.getActivity(), 38.67F), ScreenUtils.dipToPx(AchieveFragment.this.getActivity(), 38.67F));
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                giftView.setCompoundDrawablesRelative(null, bitmapDrawable, null, null);
              } else {
                giftView.setCompoundDrawables(null, bitmapDrawable, null, null);
              }
            }
            giftView.setText("x" + gift.mAmount);
          }

          @Override
          public void onLoadingStarted(String imageUri, View view) {}

          @Override
          public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}

          @Override
          public void onLoadingCancelled(String imageUri, View view) {}
        });
        this.giftContentLayout.addView(giftView);
      }
    }
    // Shows the sum over the whole list, not only the six visible cells.
    this.giftText.setText(String.valueOf(giftTotal));
  }

  /**
   * Rebuilds the medal row from scratch with one 38.67dp icon per medal and no upper limit. The
   * first icon sits 14dp from the start and later ones 10.67dp apart; a medal with an empty URL
   * leaves a blank slot.
   */
  private void renderMedals(ArrayList<Medal> medals)
  {
    this.medalContainer.removeAllViews();
    int m = medals.size();
    for (int i = 0; i < m; i++)
    {
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ScreenUtils.dipToPx(38.67F), ScreenUtils.dipToPx(38.67F));
      Medal medal = medals.get(i);
      ImageView imageView = new ImageView(getContext());
      if (!TextUtils.isEmpty(medal.mUrl)) {
        ImageLoader.getInstance().displayImage(medal.mUrl, imageView, HSingApplication.optionsMedal);
      }
      if (i == 0)
      {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
          layoutParams.setMarginStart(ScreenUtils.dipToPx(14.0F));
        } else {
          layoutParams.leftMargin = ScreenUtils.dipToPx(14.0F);
        }
      } else {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
          layoutParams.setMarginStart(ScreenUtils.dipToPx(10.67F));
        } else {
          layoutParams.leftMargin = ScreenUtils.dipToPx(10.67F);
        }
      }
      imageView.setLayoutParams(layoutParams);
      this.medalContainer.addView(imageView);
    }
  }

  /**
   * Ignores a null list or a finishing activity. It copies the list into giftItems, then either
   * draws the cells or hides the gift content and shows the no-gift text when the list is empty.
   */
  protected void setGifts(ArrayList<FriendsSongMenuGiftItem> gifts)
  {
    if (gifts == null) {
      return;
    }
    if ((getActivity() == null) || (getActivity().isFinishing())) {
      return;
    }
    if (this.giftItems == null) {
      this.giftItems = new ArrayList<FriendsSongMenuGiftItem>();
    }
    this.giftItems.clear();
    this.giftItems.addAll(gifts);
    if (this.giftItems.size() > 0)
    {
      this.giftContentLayout.setVisibility(View.VISIBLE);
      renderGifts(this.giftItems);
    }
    else
    {
      this.giftContentLayout.setVisibility(View.GONE);
      this.giftText.setText(ResourceManager.getInstance().getString(R.string.no_obtain_gift));
    }
  }

  /**
   * The listener is registered before initViews because initViews can reach loadData and
   * refreshGifts through bindUserInfo, and the rank result must find this fragment listening.
   * bindClickListeners comes after, since it needs the cached views and userInfo.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    GiftRankManager.getInstance().addListener(this);
    initViews();
    bindClickListeners();
  }

  /**
   * Opens the page for the tapped section, passing the shown user's uid or userInfo as extras; the
   * medal case passes the stored medal lists, which are null until medals load. The empty-state
   * case retries every load.
   */
  @Override
  public void onClick(View view)
  {
    switch (view.getId())
    {
      case R.id.singer_sign_rlayout:
        Intent signIntent = new Intent(getActivity(), BaseWebViewActivity.class);
        signIntent.putExtra("base_webview_url", ApiConfig.rankTitleUrl);
        startActivity(signIntent);
        break;
      case R.id.hsing_level_rlayout:
        Intent levelIntent = new Intent(getActivity(), BaseWebViewActivity.class);
        levelIntent.putExtra("base_webview_url", ApiConfig.rankUrl);
        startActivity(levelIntent);
        break;
      case R.id.hsing_wealth_rlayout:
        startActivity(new Intent(getActivity(), WealthActivity.class));
        break;
      case R.id.admire_rlayout:
        Intent admireIntent = new Intent(getActivity(), AdmireActivity.class);
        admireIntent.putExtra("userInfo", this.userInfo);
        // Only the contributor page is started through ActivityNavigator.startActivitySafely; the
        // others call startActivity directly.
        ActivityNavigator.startActivitySafely(getActivity(), admireIntent);
        break;
      case R.id.gift_rlayout:
        Intent giftIntent = new Intent(getActivity(), MyGiftActivity.class);
        giftIntent.putExtra("request_gifts_uid", this.userInfo.uid);
        startActivity(giftIntent);
        break;
      case R.id.medal_rlayout:
        Intent medalIntent = new Intent(getActivity(), MedalActivity.class);
        medalIntent.putExtra("extra_uid", this.userInfo.uid);
        medalIntent.putExtra("extra_medal_own", this.ownedMedals);
        medalIntent.putExtra("extra_medal_not_own", this.notOwnedMedals);
        startActivity(medalIntent);
        break;
      case R.id.car_tv:
      case R.id.next_iv6:
          Intent carIntent = new Intent(getActivity(), BaseWebViewActivity.class);
          carIntent.putExtra("base_webview_url", ApiConfig.autoUrl);
          carIntent.putExtra("extra_uid", this.userInfo.uid);
          startActivity(carIntent);
        break;
      case R.id.no_data_root_layout:
        loadData();
        break;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // The layout is inflated without attaching, because the fragment manager adds it to the
    // container.
    return inflater.inflate(R.layout.fragment_achieve, container, false);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Removes the registration made in onActivityCreated, so the GiftRankManager singleton no
    // longer holds this fragment.
    GiftRankManager.getInstance().removeListener(this);
  }

  @Override
  public void setArguments(Bundle bundle) {
    super.setArguments(bundle);
    // A null bundle would throw here, so callers must always pass one; a missing key gives index
    // 0, which defers loading to the visibility hint.
    this.currentIndex = bundle.getInt("current_index", 0);
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser)
  {
    super.setUserVisibleHint(isVisibleToUser);
    // Loads only when the fragment becomes visible and no request has yet reported back.
    if ((isVisibleToUser) && (!this.contributionsLoaded) && (!this.giftsLoaded) && (!this.medalsLoaded))
      loadData();
  }

  /**
   * Icons are found by resource name: song_friends_ plus the title level, and song_friends_o plus
   * the icon index that PageMath derives from the singer level. A wealth level above 0 shows its
   * icon; 0 or less shows the still-none text.
   */
  private void bindUserInfo(UserInfo user)
  {
    this.singerSignIcon.setImageResource(getResources().getIdentifier("song_friends_" + user.singerTitleLv, "drawable", HSingApplication.getInstance().getPackageName()));
    this.hsingLevelIcon.setImageResource(getResources().getIdentifier("song_friends_o" + PageMath.levelToIconIndex(user.singerLv), "drawable", HSingApplication.getInstance().getPackageName()));
    if (user.richLv > 0)
    {
      this.wealthText.setVisibility(View.GONE);
      this.wealthIcon.setVisibility(View.VISIBLE);
      this.wealthIcon.setImageResource(UserInfo.getRichLvResIdS(user.richLv));
    }
    else {
      this.wealthText.setVisibility(View.VISIBLE);
      this.wealthIcon.setVisibility(View.GONE);
    }

    // Your own profile gets the my-gift and my-medal titles and the arrows. Other users get the
    // his titles when sex is 0 and the her titles for any other value.
    if (user.uid == HSingApplication.getInstance().getUid())
    {
      this.giftTitle.setText(ResourceManager.getInstance().getString(R.string.my_gift));
      this.medalTitle.setText(ResourceManager.getInstance().getString(R.string.my_medal));
      this.nextArrow.setVisibility(View.VISIBLE);
      this.nextArrow2.setVisibility(View.VISIBLE);
      this.nextArrow3.setVisibility(View.VISIBLE);
    }
    else
    {
      if (user.sex == 0)
      {
        this.giftTitle.setText(ResourceManager.getInstance().getString(R.string.his_gift));
        this.medalTitle.setText(ResourceManager.getInstance().getString(R.string.his_medal));
      }
      else
      {
        this.giftTitle.setText(ResourceManager.getInstance().getString(R.string.her_gift));
        this.medalTitle.setText(ResourceManager.getInstance().getString(R.string.her_medal));
      }
    }

    if (this.currentIndex == 1)
      loadData();
  }

  /**
   * Copies the shared params so the caller's object is never changed, then sizes each avatar as a
   * 34dp square centred vertically. The trailing gap is 5.3dp, or 6dp for the avatar at index 2.
   */
  private void addAdmireView(AdmireItem item, LinearLayout.LayoutParams params, int i) {
    GiftSenderView giftSenderView = new GiftSenderView(getActivity());
    params = new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) params);
    params.height = ScreenUtils.dipToPx(34.0F);
    params.width = ScreenUtils.dipToPx(34.0F);
    params.gravity = Gravity.CENTER_VERTICAL;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
      params.setMarginEnd(ScreenUtils.dipToPx(5.3F));
    else
      params.rightMargin = ScreenUtils.dipToPx(5.3F);
    switch (i)
    {
      case 2:
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
          params.setMarginEnd(ScreenUtils.dipToPx(6.0F));
        }
        else {
          params.rightMargin = ScreenUtils.dipToPx(6.0F);
        }
        break;
    }
    giftSenderView.setAvatarBorder(0.33F, -1776412);
    giftSenderView.setAvatarUrl(item.mUserInfo.headImg);
    giftSenderView.setVipInfo(item.mUserInfo.isVip(), item.mUserInfo.mVipLevel, item.mUserInfo.mIdentity);
    giftSenderView.setNobleScale(item.mUserInfo.isNoble(), item.mUserInfo.nb_type);
    giftSenderView.setLayoutParams(params);
    this.admireContainer.addView(giftSenderView);
  }

  /**
   * Results for any uid other than the shown user's are ignored, as are results arriving while the
   * activity is gone. Success reveals the sections; the wealth row shows only on the special
   * channel.
   */
  @Override
  public void onRankLoaded(boolean success, int uid,
                           ArrayList<FriendsSongMenuGiftItem> currentList, ArrayList<FriendsSongMenuGiftItem> recentList,
                           ArrayList<FriendsSongMenuGiftItem> totalList) {
    if ((this.userInfo.uid != uid) || (getActivity() == null) || (getActivity().isFinishing())) {
      return;
    }
    this.loadingView.hide();
    if (success)
    {
      this.singerSignLayout.setVisibility(View.VISIBLE);
      this.hsingLevelLayout.setVisibility(View.VISIBLE);
      if (ApiConfig.isSpecialChannel()) {
        this.wealthLayout.setVisibility(View.VISIBLE);
      } else {
        this.wealthLayout.setVisibility(View.GONE);
      }
      this.loadingView.setVisibility(View.GONE);
      this.admireLayout.setVisibility(View.VISIBLE);
      this.giftLayout.setVisibility(View.VISIBLE);
      this.medalLayout.setVisibility(View.VISIBLE);
      this.giftsLoaded = true;
      // The current, recent and total lists are joined in that order and sorted by the items'
      // natural ordering. An empty result skips setGifts, so the gift section keeps its no-gift
      // text.
      ArrayList<FriendsSongMenuGiftItem> allGifts = new ArrayList<FriendsSongMenuGiftItem>();
      if (currentList != null) {
        allGifts.addAll(currentList);
      }
      if (recentList != null) {
        allGifts.addAll(recentList);
      }
      if (totalList != null) {
        allGifts.addAll(totalList);
      }
      if (!allGifts.isEmpty())
      {
        Collections.sort(allGifts);
        setGifts(allGifts);
      }
    }
    else
    {
      // On failure the sections stay as they were and only the retry view is shown.
      this.noDataView.showLoadFail();
    }
  }
}
