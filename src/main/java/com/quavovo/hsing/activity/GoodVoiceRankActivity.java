/*
 * Shows the ranking of one competition, chosen by the game id in the "extra_game_id" intent extra
 * (default 0). onCreate registers with GoodVoiceManager and builds the views, then initAdapter
 * creates the rank list and calls loadData, which requests the result for that id. onGameRankList
 * ignores replies for other ids, fills rankItems for the adapter, copies each entry's song into
 * songItems in the same order, and sets the title and a description ending in a tappable link.
 * onItemClick turns songItems into a song id list for FriendsSongActivity, and a custom touch
 * listener makes the link in the description respond. onDestroy unregisters the listener and
 * clears the rank list.
 */
package com.quavovo.hsing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.adapter.GoodVoiceRankAdapter;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.model.GoodVoicePastRankItem;
import com.quavovo.hsing.model.GoodVoiceRankItem;
import com.quavovo.hsing.model.GoodVoiceSongItem;
import com.quavovo.hsing.model.RecomModule;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.ui.songfriends.FriendsSongActivity;
import com.quavovo.hsing.utils.GoodVoiceManager;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.views.LinkSpan;
import com.quavovo.hsing.views.LoadingDialog;
import com.quavovo.hsing.views.NoDataView2;

import java.util.ArrayList;

public class GoodVoiceRankActivity extends BasicActivity implements GoodVoiceManager.GoodVoiceListener,
    View.OnClickListener, ItemClickListener {

  private RecyclerView recyclerView;
  private GoodVoiceRankAdapter adapter;
  private ArrayList<GoodVoiceRankItem> rankItems;
  private ArrayList<SongFriendsCircleItem> songItems;

  private NoDataView2 noDataView;

  private TextView titleText;
  private TextView descText;
  /**
   * A single opaque ARGB color span, reused by every setDetailText call to color the description
   * part of the text.
   */
  private ForegroundColorSpan linkColorSpan = new ForegroundColorSpan(0xFF333333);

  private LoadingDialog progressDialog;
  private RelativeLayout myJoinLayout;
  private TextView endedText;
  
  /**
   * Chooses whether onGameRankList shows the my-work row or the competition-ended notice.
   */
  private boolean joined;
  /**
   * Read from the intent in onCreate; replies carrying a different id are ignored in
   * onGameRankList.
   */
  private int gameId;

  /**
   * Must run after initView because loadData uses noDataView and progressDialog, and the adapter
   * needs recyclerView.
   */
  private void initAdapter() {
    rankItems = new ArrayList<>();
    adapter = new GoodVoiceRankAdapter(this, rankItems, this);
    recyclerView.setAdapter(adapter);
    loadData();
  }


  /**
   * Hides any earlier empty or failed state before the new request, and the dialog stays up until
   * a reply with the matching id arrives.
   */
  private void loadData() {
    noDataView.hide();
    progressDialog.show();
    GoodVoiceManager.getInstance().requestGameResult(gameId);
  }


  /**
   * Handles clicks on ClickableSpans in descText by hand instead of through a movement method, so
   * only touches that land on a link are consumed.
   */
  private void setupTouchListener() {
    descText.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        TextView widget = (TextView) v;
        CharSequence text = widget.getText();
        // The text is wrapped as a Spannable so getSpans can be queried at the touched offset.
        Spannable buffer = Spannable.Factory.getInstance().newSpannable(text);
        boolean ret = false;

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
          int x = (int) event.getX();
          int y = (int) event.getY();

          // Converts the touch point to layout coordinates: with left padding 10, top padding 5
          // and no scroll, a touch at (50, 30) becomes (40, 25), then the line is found from y and
          // the character offset from x.
          x -= widget.getTotalPaddingLeft();
          y -= widget.getTotalPaddingTop();

          x += widget.getScrollX();
          y += widget.getScrollY();

          Layout layout = widget.getLayout();
          int line = layout.getLineForVertical(y);
          int off = layout.getOffsetForHorizontal(line, x);

          ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);
          // When several spans cover the offset, the first one is used.
          if (links.length != 0) {
            if (action == MotionEvent.ACTION_UP) {
              links[0].onClick(widget);
            }
            // DOWN on a link also returns true so the view keeps getting the gesture and the UP
            // that fires onClick; touches off any link return false and are handled as usual.
            ret = true;
          }
        }
        return ret;
      }
    });
  }


  private void initView() {
    TextView tv = (TextView) findViewById(R.id.tv_good_voice_curr);
    tv.setText(ResourceManager.getInstance().getString(R.string.good_voice_curr));
    tv = (TextView) findViewById(R.id.record_sound_effect_room_tv);
    tv.setText(ResourceManager.getInstance().getString(R.string.record_room));
    tv = (TextView) findViewById(R.id.record_sound_effect_ktv_tv);
    tv.setText(ResourceManager.getInstance().getString(R.string.ktv));
    tv = (TextView) findViewById(R.id.record_sound_effect_concert_tv);
    tv.setText(ResourceManager.getInstance().getString(R.string.concert));
    tv = (TextView) findViewById(R.id.record_sound_effect_hall_tv);
    tv.setText(ResourceManager.getInstance().getString(R.string.hall));
    tv = (TextView) findViewById(R.id.record_sound_effect_normal_tv);
    tv.setText(ResourceManager.getInstance().getString(R.string.noraml_effect));
    tv = (TextView) findViewById(R.id.tv_rank);
    tv.setText(ResourceManager.getInstance().getString(R.string.rank));
    tv = (TextView) findViewById(R.id.tv_work_score);
    tv.setText(ResourceManager.getInstance().getString(R.string.work_score));

    // The no-data view is created in code rather than found in the layout, starting with an empty
    // message and a retry button wired to onClick.
    noDataView = new NoDataView2(GoodVoiceRankActivity.this);
    noDataView.setNoDataText("");
    noDataView.setBtnText(R.string.retry);
    noDataView.setOnClickListener(GoodVoiceRankActivity.this);

    recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
    recyclerView.setItemAnimator(null);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.setHasFixedSize(true);

    titleText = (TextView) findViewById(R.id.competition_title);
    descText = (TextView) findViewById(R.id.competition_desc);
    setupTouchListener();

    myJoinLayout = (RelativeLayout) findViewById(R.id.my_join_work);
    tv = (TextView) findViewById(R.id.tv_my_join_work);
    tv.setText(ResourceManager.getInstance().getString(R.string.my_join_work));
    endedText = (TextView) findViewById(R.id.competition_end);
    endedText.setText(ResourceManager.getInstance().getString(R.string.competition_has_ended));

    // Created last; loadData, called from initAdapter, shows it.
    progressDialog = new LoadingDialog(GoodVoiceRankActivity.this);
  }



  @Override
  public void onSimpleResult(boolean success, int resultCode, String msg) {
  }
  @Override
  public void onIntResult(boolean success, int resultCode, String msg, int idx) {
  }
  @Override
  public void onSongFriendsItem(boolean success, int resultCode, String msg, SongFriendsCircleItem item) {}


  @Override
  public void onMySongList(boolean success, int resultCode, final String msg, ArrayList<GoodVoiceSongItem> songs, int totalCount) {
  }



  @Override
  public void onMyRateResult(boolean success, int resultCode, String msg, final int songId, final int myScore) {
  }



  @Override
  public void onCurrentGameInfo(boolean success, int resultCode, String msg, final GoodVoicePastRankItem pastRankItem) {
  }
  
  @Override
  public void onGameList(boolean success, int resultCode, String msg, ArrayList<RecomModule> recomModules, GoodVoicePastRankItem current) {}

  /**
   * Replies are matched on the game id before anything else, so a reply for another competition
   * neither dismisses this screen's dialog nor touches its list.
   */
  @Override
  public void onGameRankList(boolean success, int resultCode, String msg, final GoodVoicePastRankItem rankItem,
                             final ArrayList<GoodVoiceRankItem> items, final int queryGameId) {
    if (queryGameId != gameId) {
      return;
    }
    // The dialog is dismissed before the isFinishing check, so it is closed even when the screen
    // is finishing.
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
    if (isFinishing()) {
      return;
    }
    if (success) {
      if (items != null) {
        rankItems.clear();
        rankItems.addAll(items);

        // An empty rank list shows the coming-soon text without its image, and the adapter is
        // still notified so stale rows are cleared.
        if (rankItems.isEmpty()) {
          noDataView.showNoData();
          noDataView.setNoDataText(R.string.rank_coming_soon);
          noDataView.setImageVisible(false);
        }

        adapter.notifyDataSetChanged();

        // Created on first use. onItemClick reads it to build the song id list passed to
        // FriendsSongActivity.
        if (songItems == null) {
          songItems = new ArrayList<>();
        }
        songItems.clear();
        // songItems follows rank order, so row i maps to song i: three ranked entries give three
        // songs whose ids onItemClick lists in that same order.
        for (GoodVoiceRankItem rankItem2 : rankItems) {
          songItems.add(rankItem2.mSongItem);
        }
      }

      if (joined) {
        endedText.setVisibility(View.GONE);
        myJoinLayout.setVisibility(View.VISIBLE);
      } else {
        endedText.setVisibility(View.VISIBLE);
        myJoinLayout.setVisibility(View.GONE);
      }

      // Title and description are set on every success, even when items is null.
      titleText.setText(rankItem.mTitle);
      setDetailText(rankItem.mDetail, rankItem.mDetailUrl);
    } else {
      // Result code 10200 is shown as the same coming-soon state as an empty list; every other
      // failure shows load-fail with retry.
      if (resultCode == 10200) {
        noDataView.showNoData();
        noDataView.setNoDataText(R.string.rank_coming_soon);
        noDataView.setImageVisible(false);
      } else {
        noDataView.setNoDataText(R.string.load_fail);
        noDataView.showLoadFail();
      }
    }
  }

  @Override
  public void onSongRated(boolean success, int resultCode, String msg, final int songId, final int rate) {}

  /**
   * A click on the retry view reloads, and the two bottom-layout ids open the rate and competition
   * screens.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.no_data_root_layout:
        loadData();
        break;
      case R.id.bottom_layout_send_gift_tv:
        Intent intent = new Intent(GoodVoiceRankActivity.this, GoodVoiceRateActivity.class);
        startActivity(intent);
        break;
      case R.id.bottom_layout_gift_count_dct:
        intent = new Intent(GoodVoiceRankActivity.this, GoodVoiceCompetitionActivity.class);
        startActivity(intent);
        break;

    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_good_voice_rank2);
    ToolbarHelper.setTitleResourceWithListener(getToolbar(), GoodVoiceRankActivity.this,
        R.string.good_voice, backListener);
    GoodVoiceManager.getInstance().addListener(this);
    Intent intent = getIntent();
    // Read before initView and initAdapter so the first request in loadData already uses this id.
    gameId = intent.getIntExtra("extra_game_id", 0);
    initView();
    initAdapter();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // After removal no more replies reach this screen; rankItems is then cleared and nulled.
    GoodVoiceManager.getInstance().removeListener(this);
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
    if (rankItems != null) {
      rankItems.clear();
      rankItems = null;
    }
  }

  /**
   * pos carries the clicked view's id and itemPos the row; only the total_rl view opens the song
   * pager.
   */
  @Override
  public void onItemClick(int pos, int itemPos) {
    if (pos == R.id.total_rl) {
      ArrayList<Integer> songIds = new ArrayList<>();
      // Before any reply songItems is null and an empty id list is sent; otherwise the ids follow
      // rank order and extra_position picks the tapped row within them.
      if (songItems != null) {
        for (int i = 0; i < songItems.size(); i++) {
          songIds.add(songItems.get(i).mSong.SongId);
        }
      }
      Intent intent = new Intent(GoodVoiceRankActivity.this, FriendsSongActivity.class);
      intent.putExtra("extra_ids", songIds);
      intent.putExtra("extra_position", itemPos);
      startActivity(intent);
    }
  }


  /**
   * The description gets the shared color span, and the appended label becomes the LinkSpan.
   * For example, a 10-character detail and a 4-character label give color on 0..10 and the link on
   * 10..14.
   */
  private void setDetailText(final String detailText, final String detailUrl) {
    SpannableStringBuilder builder = new SpannableStringBuilder();

    builder.append(detailText);
    int start = builder.length();
    builder.setSpan(linkColorSpan, 0, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    builder.append(ResourceManager.getInstance().getString(R.string.activity_detail));
    builder.setSpan(new LinkSpan(detailUrl, GoodVoiceRankActivity.this), start, builder.length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    int len = builder.length();

    // Clicks on the link span are picked up by the listener from setupTouchListener, since no
    // movement method is set on this view.
    descText.setText(builder);
  }
}
