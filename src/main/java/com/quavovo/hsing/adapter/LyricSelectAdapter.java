/*
 * A ListView adapter for choosing a span of lyric lines. selectRange marks lines start to end as
 * selected and refreshes the list. getView then colors selected lines by app name and grays the
 * rest. It also aligns each line's text vertically according to the mIsPart flag of that line and
 * of the next line. Selection state lives in each LyricObject's mIsSelected, so it is shared with
 * anything else holding the same list.
 */
package com.quavovo.hsing.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.LyricObject;
import com.quavovo.hsing.utils.ApiConfig;

import java.util.ArrayList;

public class LyricSelectAdapter extends BaseAdapter {
    LayoutInflater inflater;
    ArrayList<LyricObject> lyrics;
    /**
     * The end index from the latest selectRange call. It starts at 1 before any selection.
     */
    private int selectedEnd = 1;

    public LyricSelectAdapter(ArrayList<LyricObject> lyrics) {
        inflater = LayoutInflater.from(HSingApplication.getInstance());
        this.lyrics = lyrics;
    }

    /**
     * Both indexes must be valid for the list, or the get calls throw. An empty list returns early
     * without change.
     */
    public void selectRange(int start, int end) {
        int lrcCount = lyrics.size();
        if (lrcCount == 0) {
            return;
        }
        long beginMillis = lyrics.get(start).begintime;
        LyricObject lyric = lyrics.get(end);
        long endMillis = lyric.begintime;
        lyric.getTimeLine();

        selectedEnd = end;
        for (LyricObject l : lyrics) {
            l.mIsSelected = false;
        }
        for (int i = 0; i < lrcCount; i++) {
            if (i >= start && i <= selectedEnd) {
                lyrics.get(i).mIsSelected = true;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return lyrics.size();
    }

    /**
     * Returns the position itself, not the LyricObject.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LyricObject lrc = lyrics.get(position);
        View rootView = convertView;
        LyricItemHolder holder = null;
        // A new row inflates the layout and stores its holder as the tag. A reused row gets its
        // holder back from the tag.
        if (rootView == null) {
            holder = new LyricItemHolder();
            rootView = inflater.inflate(R.layout.list_item_select_lyric, parent, false);
            holder.content = (TextView) rootView.findViewById(R.id.item_content_tv);
            TextView mStartTextView = (TextView) rootView.findViewById(R.id.item_limit_tv);
            mStartTextView = (TextView) rootView.findViewById(R.id.item_limit_tv);
            rootView.setTag(holder);
        } else {
            holder = (LyricItemHolder) rootView.getTag();
        }

        // Each rule is set or cleared explicitly because a reused row keeps its old params. The
        // block for the line's own flag runs last and decides CENTER_VERTICAL. For example, a line
        // that is not a part start, followed by one that is, ends with both CENTER_VERTICAL and
        // ALIGN_PARENT_BOTTOM.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.content.getLayoutParams();
        int nextPosition = position + 1;
        if (nextPosition < lyrics.size()) {
            if (lyrics.get(nextPosition).mIsPart) {
                params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            } else {
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            }
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        }
        if (lrc.mIsPart) {
            params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        } else {
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        }
        holder.content.setLayoutParams(params);
        // Selected text is orange for "oksing", orange_yellow0 for "gosing", and orange_yellow for
        // any other app name. Unselected text is gray.
        if (lrc.mIsSelected) {
            if (ApiConfig.appName.equals("oksing")) {
                holder.content.setTextColor(HSingApplication.getInstance().getResources().getColor(R.color.orange));
            } else if (ApiConfig.appName.equals("gosing")) {
                holder.content.setTextColor(HSingApplication.getInstance().getResources().getColor(R.color.orange_yellow0));
            } else {
                holder.content.setTextColor(HSingApplication.getInstance().getResources().getColor(R.color.orange_yellow));
            }
        } else {
            holder.content.setTextColor(HSingApplication.getInstance().getResources().getColor(R.color.gray));
        }
        holder.content.setText(lrc.lrc);

        return rootView;
    }

    /**
     * Stored as the row's tag so a reused row skips findViewById.
     */
    static class LyricItemHolder {
        TextView content;
    }
}
