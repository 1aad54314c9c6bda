/*
 * Shows a two-column grid of ingot packages bought with coins and runs the exchange through an
 * event bus. show registers for codes 7008 and 7007 and requests the list; a 7008 reply stores the
 * coin balance, shows the ingot and coin counts and refills the grid. A tapped package arrives in
 * onAnchorSelect, which shows either the fail dialog when coins are short or a confirm dialog
 * whose button sends exchangeGold. A 7007 reply refreshes the counts and shows the success or fail
 * dialog. Dismissing clears the grid and unregisters.
 */
package com.quavovo.hsing.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.IngotAdapter;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.listener.AnchorSelectListener;
import com.quavovo.hsing.model.GameGold;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.SpyApiClient;
import com.quavovo.hsing.utils.http.NetworkMonitor;

import java.util.ArrayList;
import java.util.Locale;

public class IngotExchangeDialog extends BaseDialog2 implements View.OnClickListener, EventBus.EventSubscriber, AnchorSelectListener, DialogInterface.OnDismissListener {

    private Activity activity;
    private RelativeLayout closeLayout;
    private RecyclerView recyclerView;
    private IngotAdapter exchangeAdapter;
    private ArrayList<GameGold> exchangeItems = null;
    private TextView ingotNumText;
    private TextView coinNumText;
    /**
     * Coins from the last successful 7008 or 7007 reply; it stays 0 until one arrives, and
     * onAnchorSelect checks package prices against it.
     */
    private int coinBalance;

    private ConfirmDialog cancelDialog;
    private ConfirmDialog successDialog;
    private ConfirmDialog failDialog;

    public IngotExchangeDialog(Activity context){
        super(context, R.style.dialog);
        // Outside taps don't close it; closing goes through the close layout, which dismisses and
        // so reaches onDismiss.
        setCanceledOnTouchOutside(false);
        activity = context;
        setOnDismissListener(this);
    }

    /**
     * Binds the views of ingot_exchange_dialog, so it must run after setContentView. The adapter
     * shares the exchangeItems list, which onEvent refills in place before notifying.
     */
    private void initViews() {
        ((TextView)findViewById(com.facebook.R.id.title)).setText(ResourceManager.getInstance().getString(R.string.ingot_exchange));
        ((TextView)findViewById(R.id.tv_ingot_use_in_game_room)).setText(ResourceManager.getInstance().getString(R.string.ingot_use_in_game_room));
        exchangeItems = new ArrayList<>();
        closeLayout = (RelativeLayout)findViewById(R.id.close_rl);
        recyclerView = (RecyclerView)findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 2));
        exchangeAdapter = new IngotAdapter(activity, exchangeItems, this);
        recyclerView.setAdapter(exchangeAdapter);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration(){
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                          RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Rows after the first get lSpace above them, and the two columns are split by
                // rSpace on each item's inner side.
                int lSpace = ScreenUtils.dipToPx(18.67f);//非首排上间隔
                int rSpace = ScreenUtils.dipToPx(9.33f);   //左右间隔
                int position = parent.getChildAdapterPosition(view);
                // Even positions are the left column. For example, position 4 is the left column
                // of the third row and gets (0, lSpace, rSpace, 0); positions 0 and 1 form the
                // first row and get no top gap.
                if(position % 2 == 0){
                    if(position == 0){
                        outRect.set(0, 0, rSpace, 0);
                    }else{
                        outRect.set(0, lSpace, rSpace, 0);
                    }
                }else if(position == 1){
                    outRect.set(rSpace, 0, 0, 0);
                }else{
                    outRect.set(rSpace, lSpace, 0, 0);
                }
            }
        });
        ingotNumText = (TextView)findViewById(R.id.ingot_num);
        coinNumText = (TextView)findViewById(R.id.coin_num);
        // The confirmation dialogs exist only after onCreate, which is why onEvent and
        // onAnchorSelect test them for null.
        initDialogs();
        closeLayout.setOnClickListener(this);
        coinNumText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The close layout dismisses; tapping the coin count opens the wallet.
        switch (v.getId()) {
            case R.id.close_rl:
                dismiss();
                break;
            case R.id.coin_num:
                ActivityNavigator.openWallet(activity);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ingot_exchange_dialog);
        initViews();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Empties the grid so a later show starts blank until the next 7008 reply, and stops
        // receiving events while hidden.
        exchangeItems.clear();
        exchangeAdapter.notifyDataSetChanged();
        EventBus.getInstance().unregister(this);
    }

    @Override
    public void show() {
        super.show();
        // super.show runs onCreate on first display, so the views exist before any reply arrives.
        // Unregistering first drops any earlier registration before this one for the two reply
        // codes is added.
        EventBus.getInstance().unregister(this);
        EventBus.getInstance().register(this, new int[]{7008, 7007});
        // Without a network the list isn't requested; only a toast is shown, and the grid stays as
        // it is.
        if(NetworkMonitor.isNetworkConnected()){
            SpyApiClient.getInstance().requestExchangeList();
        }else{
            ToastUtils.showTextRes(HSingApplication.getInstance(),R.string.net_is_invalid_tip);
        }
    }
    /**
     * The dialogs are built once here; only the cancel dialog's confirm button is replaced per
     * item, in onAnchorSelect.
     */
    private void initDialogs(){
        // The cancel and give-up buttons only close their own dialog; the fail dialog's other
        // button opens the wallet.
        cancelDialog = new ConfirmDialog(activity);
        cancelDialog.setLeftButton(ResourceManager.getInstance().getString(R.string.cancel), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle dialog, int which) {
                dialog.dismiss();
            }
        });
        successDialog = new ConfirmDialog(activity);
        successDialog.setMessage(ResourceManager.getInstance().getString(R.string.exchange_ignot_success));
        successDialog.hideLeftButton();
        successDialog.setRightButton(ResourceManager.getInstance().getString(R.string.confirm), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle dialog, int which) {
                dialog.dismiss();
            }
        });

        failDialog = new ConfirmDialog(activity);
        failDialog.setLeftButton(ResourceManager.getInstance().getString(R.string.giveup), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle dialog, int which) {
                dialog.dismiss();
            }
        });
        failDialog.setRightButton(ResourceManager.getInstance().getString(R.string.go_forward), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle dialog, int which) {
                ActivityNavigator.openWallet(activity);
            }
        });
    }

    @Override
    public void onEvent(EventBus.EventMessage message) {
        switch (message.code) {
            case 7008:
                if(message.success){
                    // extra carries the coin balance as an Integer and payloadH the ingot count;
                    // data must be an ArrayList of GameGold.
                    coinBalance = (Integer)message.extra;
                    ingotNumText.setText(String.valueOf(message.payloadH));
                    coinNumText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.coin_d), message.extra));
                    exchangeItems.clear();
                    exchangeItems.addAll((ArrayList<GameGold>)message.data);
                    exchangeAdapter.notifyDataSetChanged();
                }
                break;
            case 7007:
                if(message.success){
                    // A successful exchange reply carries the new balances in the same fields as
                    // the list reply.
                    coinBalance = (Integer)message.extra;
                    ingotNumText.setText(String.valueOf(message.payloadH));
                    coinNumText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.coin_d), message.extra));
                    if(successDialog != null){
                        successDialog.show();
                    }
                }else{
                    if(failDialog != null){
                        failDialog.setMessage(ResourceManager.getInstance().getString(R.string.exchange_ignot_fail));
                        failDialog.show();
                    }
                }
                break;
        }
    }

    @Override
    public void onAnchorSelect(int action, int position, final Object obj) {
        switch (action) {
            case R.id.ingot_rl:
                // A negative balance blocks any exchange without showing a dialog.
                if(coinBalance < 0){
                    return;
                }
                final GameGold gold = (GameGold)obj;
                // For example, balance 50 with mCoin 100 shows the fail dialog, while a balance of
                // 100 or more asks for confirmation with the package's mGold in the message.
                if(coinBalance < gold.mCoin){
                    if(failDialog != null){
                        failDialog.setMessage(ResourceManager.getInstance().getString(R.string.exchange_ignot_fail));
                        failDialog.show();
                    }
                }else{
                    if(cancelDialog != null){
                        cancelDialog.setMessage(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.is_exchange_ingot_s), String.valueOf(((GameGold)obj).mGold)));
                        cancelDialog.setRightButton(ResourceManager.getInstance().getString(R.string.confirm), new ItemSelectListener() {
                            @Override
                            public void onItemSelected(DialogHandle dialog, int which) {
                                // Sends the chosen package's mItem; the outcome comes back as a
                                // 7007 event handled in onEvent.
                                SpyApiClient.getInstance().exchangeGold(gold.mItem);
                            }
                        });
                        cancelDialog.show();
                    }
                }
                break;
        }
    }
}
