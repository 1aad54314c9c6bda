/*
 * Full-screen loading cover shown while entering a room. It has two modes: a plain loading text,
 * or a card with the room's cover, name and user count plus its own loading text. show picks the
 * mode by whether the room is null, and hide turns off the whole layout and both loading texts.
 * setBg sets the layout background from a bitmap found in the image loader's disk cache, or else
 * from a drawable resource named by the same string, which is then saved to the cache.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.utils.BitmapUtils;
import com.quavovo.hsing.utils.KRoomHandler;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class KRoomLoadingLayout extends RelativeLayout implements
        View.OnClickListener {

    /**
     * Generic loading text, used when show gets no room.
     */
    private LoadingTextView loadingText;
    private LoadingTextView kroomLoadingText;
    private View kroomLayout;
    private RoundImageView1 coverView;
    private TextView nameView;
    private TextView numView;
    private KRoom           room;
    /**
     * Bitmap currently behind the layout; hide, setBg and clearBackground each drop it.
     */
    private Bitmap background;

    /**
     * Unlike the XML constructor, this one inflates the children (layout_kroom_loading) itself and
     * calls initViews at once rather than from onFinishInflate.
     */
    public KRoomLoadingLayout(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_kroom_loading, this);
        initViews();
    }

    public KRoomLoadingLayout(Context context, AttributeSet attrs) {
        // Children come from the XML, so initViews runs later, in onFinishInflate.
        super(context, attrs);
    }

    private void initViews() {
        loadingText = (LoadingTextView) findViewById(R.id.loading_text);
        loadingText.setImageSrc(R.drawable.loading2);
        loadingText.setTextColor(getResources().getColor(R.color.bg_white));
        loadingText.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        (loadingText.getTextView()).setGravity(Gravity.CENTER);

        kroomLoadingText = (LoadingTextView) findViewById(R.id.loading_text_kroom);
        kroomLoadingText.setImageSrc(R.drawable.loading2);

        kroomLayout = findViewById(R.id.loading_kroom_layout);

        ((ImageView)kroomLayout.findViewById(R.id.loading_kroom_close_iv)).setOnClickListener(this);

        coverView = (RoundImageView1) kroomLayout.findViewById(R.id.loading_kroom_cover_iv);
        nameView = (TextView) kroomLayout.findViewById(R.id.loading_kroom_name_tv);
        numView = (TextView) kroomLayout.findViewById(R.id.loading_kroom_num_tv);

        TextView loadingTip = (TextView) kroomLayout.findViewById(R.id.loading_kroom_loading_tv);
        loadingTip.setGravity(Gravity.CENTER);
        loadingTip.setText(HSingApplication.getResString(R.string.kroom_loading_tip));
    }


    /**
     * A null room leaves the previous name, count and cover in place; show then hides the card in
     * that case.
     */
    private void setKRoom(KRoom info) {
        this.room = info;
        if (room != null) {
            nameView.setText(room.getRname());
            numView.setText(String.format(Locale.US, HSingApplication.getResString(R.string.kroom_party_num), room.getUsers()));
            ImageLoader.getInstance().displayImage(room.getPic_url(), coverView, HSingApplication.optionsListBg);
        }
    }

    /**
     * Drops only the field reference; the drawable already set on the view stays until hide or
     * setBg replaces it.
     */
    public void clearBackground(){
        background = null;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.loading_kroom_close_iv){
            // Closing the card exits the room through KRoomHandler rather than just hiding this
            // layout.
            KRoomHandler.getInstance().exitRoom(true);
        }

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    public void setBg(String url) {
        background = null;
        // The url is the disk cache key, and a cached file is decoded first.
        File cache = ImageLoader.getInstance().getDiskCache().get(url);
        if (cache != null && cache.exists()) {
            background = BitmapUtils.decodeFileSafely(cache.getPath(), (BitmapFactory.Options) null);
        }
        if (background == null) {
            // The fallback treats the same string as the name of a drawable resource in this
            // package.
            int resId = getResources().getIdentifier(url, "drawable", getContext().getPackageName());
            background = BitmapUtils.decodeSampledBitmap(getResources(), resId, null);
            // If nothing decodes, returns without touching the view's current background.
            if (background == null) {
                return;
            }
            try {
                // Saved under the url key so the next call finds it in the disk cache; a write
                // failure is only logged.
                ImageLoader.getInstance().getDiskCache().save(url, background);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setBackground(new BitmapDrawable(getResources(), background));
    }

    public void setText(String text) {
        loadingText.setText(text);
    }

    /**
     * Also clears the background bitmap and drawable so the next show starts without them.
     */
    public void hide(boolean animated) {
        setVisibility(View.GONE);
        loadingText.hide();
        kroomLoadingText.hide();
        background = null;
        setBackground(null);
    }

    public void show(KRoom info) {
        setKRoom(info);
        setVisibility(View.VISIBLE);
        // With no room, only the generic loading text shows; otherwise the room card and its own
        // loading text show.
        if(room == null){
            kroomLayout.setVisibility(View.GONE);
            loadingText.show();
        }else{
            kroomLoadingText.show();
            kroomLayout.setVisibility(View.VISIBLE);
        }
    }
}
