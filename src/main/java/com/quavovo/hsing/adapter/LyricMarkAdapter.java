/*
 * A RecyclerView adapter that lists lyric lines, coloring each by its type and tinting the
 * background of selected lines. The adapter is the shared click listener for every row. It reports
 * the clicked view and its position to the LyricMarkClickListener. Rows read mType, lrc and
 * mIsSelected from the LyricObject at each bind, so callers change those fields and then notify to
 * redraw.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.listener.LyricMarkClickListener;
import com.quavovo.hsing.model.LyricObject;
import com.quavovo.hsing.utils.ApiConfig;

import java.util.List;

public class LyricMarkAdapter extends RecyclerView.Adapter<LyricMarkAdapter.LyricMarkHolder> implements View.OnClickListener {
    /**
     * May be null, in which case getItemCount reports 0 rows.
     */
    private List<LyricObject> lyrics;
    private Context context;
    private LyricMarkClickListener clickListener;

    public LyricMarkAdapter(Context context, List<LyricObject> lyrics, LyricMarkClickListener clickListener) {
        this.context = context;
        this.lyrics = lyrics;
        this.clickListener = clickListener;
    }

    @Override
    public LyricMarkHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.item_lyric_mark, parent, false);
        LyricMarkHolder holder = new LyricMarkHolder(rootView, clickListener);

        return holder;
    }

    @Override
    public void onBindViewHolder(final LyricMarkHolder holder, int position) {
        LyricObject lrc = lyrics.get(position);
        // Type 1 is red. Type 3 is green when the app name is "oksing" and purple otherwise. Every
        // other type is white.
        switch (lrc.mType) {
            case 1:
                holder.lyricText.setTextColor(HSingApplication.getResColor(R.color.red));
                break;
            case 3:
                if (ApiConfig.appName.equals("oksing")) {
                    holder.lyricText.setTextColor(HSingApplication.getResColor(R.color.green));
                } else {
                    holder.lyricText.setTextColor(HSingApplication.getResColor(R.color.purple));
                }
                break;
            default:
                holder.lyricText.setTextColor(Color.WHITE);
                break;
        }
        holder.lyricText.setText(lrc.lrc);
        holder.lyricText.setTextSize(15.33f);
        // The position tag is read in onClick, so it must be set before the shared listener is
        // attached.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(this);
        // Selected rows get the tinted background. Other rows have it removed, which matters
        // because holders are reused.
        if (lrc.mIsSelected) {
            holder.itemView.setBackgroundColor(Color.parseColor("#1AFFFFFF"));
        } else {
            holder.itemView.setBackgroundDrawable(null);
        }
    }

    @Override
    public int getItemCount() {
        if (lyrics == null)
            return 0;
        return lyrics.size();
    }

    @Override
    public void onClick(View view) {
        // Reports the position stored at bind time. clickListener must be non-null by the time a
        // row is clicked.
        clickListener.onLyricClick(view, (Integer) view.getTag());
    }

    /**
     * Keeps direct references to the row view and its lyric TextView.
     */
    public static class LyricMarkHolder extends RecyclerView.ViewHolder {
        public TextView lyricText;
        public View itemView;

        public LyricMarkHolder(View itemView, LyricMarkClickListener clickListener) {
            super(itemView);

            this.itemView = itemView;
            this.lyricText = (TextView) itemView.findViewById(R.id.item_lyric_mark_tv);
        }
    }
}
