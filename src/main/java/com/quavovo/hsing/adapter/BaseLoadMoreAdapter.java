/*
 * Base RecyclerView adapter that shows a subclass's rows followed by a load-more footer, which
 * asks a LoadMoreListener for the next page. getItemCount adds the footer and any header or footer
 * counts to the list size. getItemViewType gives the footer the reserved type -100 at position
 * items.size() plus those extras, so subclasses supply only their own types, holders and binds.
 * onBindViewHolder tags each row with its adapter position for the shared click and long-click
 * handlers, while a footer bind picks one of three states from hasMore and loadMoreFailed.
 * setItems must be called before the adapter is laid out, because the type lookup reads the list
 * directly.
 */
package com.quavovo.hsing.adapter;

import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.listener.LoadMoreListener;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;

import java.util.HashMap;
import java.util.List;

public abstract class BaseLoadMoreAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /** 数据集合 */
    private List<T> items;
    /** 载入更多监听 */
    private LoadMoreListener loadMoreListener;

    /** Item点击监听 */
    private OnItemClickListener itemClickListener;
    /** Item长按监听 */
    private OnItemLongClickListener itemLongClickListener;

    private class InternalClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(BaseLoadMoreAdapter.this, (Integer) view.getTag(R.id.basic_item_view));
            }
        }
    }

    private class InternalLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View view) {
            if (itemLongClickListener != null) {
                return itemLongClickListener.onItemLongClick(BaseLoadMoreAdapter.this, (Integer) view.getTag(R.id.basic_item_view));
            }
            return false;
        }
    }

    /** 统一响应item点击事件 */
    private View.OnClickListener onClickHandler = new InternalClickListener();

    /** 统一响应item长按事件 */
    private View.OnLongClickListener onLongClickHandler = new InternalLongClickListener();
    /**是否绘制底部加载*/
    private boolean footerEnabled = true;
    /** 是否有更多数据 */
    private boolean hasMore = true;
    /** 标记是否载入更多失败，如果载入更多失败，显示“重试”图标 */
    private boolean loadMoreFailed = false;
    /**
     * The footer holder bound most recently; onViewDetachedFromWindow stops its animation.
     */
    private LoadMoreViewHolder footerHolder;
    /**
     * Subtracted from the free screen height in adjustFooterHeight, together with the recorded
     * item heights.
     */
    private int extraHeight;
    
    /** item的高度记录*/
    private HashMap<Integer,Integer> itemHeights = new HashMap<Integer,Integer>();
    
    /** 是否绘制头部 */
    private boolean headerShown = false;
    
    /**
     * Drops the listeners, the footer reference and the height map. It also empties the list
     * passed to setItems itself rather than a copy, so the caller's list is cleared too.
     * Afterwards getItemCount returns 0.
     */
    public void clear() {
        loadMoreListener = null;
        itemClickListener = null;
        itemLongClickListener = null;
        if(footerHolder!=null) {
        	footerHolder = null;
        }
        if(items!=null) {
        	items.clear();
        	items = null;
        }
        if(itemHeights!=null) {
        	itemHeights.clear();
        	itemHeights = null;
        }
    }
    
    /**
     * @return 返回当前列表数据的个数
     */
    public int getDataCount(){
    	// Counts only data rows, without the header or footer.
    	return (items==null || items.isEmpty()) ? 0 : items.size();
    }

    /**
     * 获取头部item个数
     */
    public int getHeaderCount() {
        return headerShown ? 1 : 0;
    }

    /**
     * 获取底部item个数
     */
    public int getFooterCount() {
        return 0;
    }

    /**
     * 设置是否显示头部
     */
    public void setHeaderShown(boolean headerShown) {
        // Does not notify the RecyclerView, so the change appears on the next refresh.
        this.headerShown = headerShown;
    }

    /**
     * 获取某个位置的Item对象
     */
    protected T getItem(int position) {
        // Indexes the data list directly, so a caller with a header shown must subtract it first.
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        if (items == null || items.isEmpty()) {
            return 0;
        } else {
            // A null or empty list returns 0, so no footer shows either. For example, 10 items
            // with the footer on and a header shown give 10 + 1 + 1 = 12 rows.
            return items.size() + ((footerEnabled) ? 1 : 0) + getExtraItemCount();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // 最后一项设为footer
        if (footerEnabled && position == items.size() + getExtraItemCount()) {
            // The footer sits right after the data and extra rows; in the 12-row example it is
            // position 11, the last one. Subclass types are only asked for earlier positions.
            return -100;
        }
        return getItemType(position);
    }

    /**
     * 处理Header和Footer带来的偏移
     */
    protected int getExtraItemCount() {
        return getHeaderCount() + getFooterCount();
    }

    /**
     * 如遇刷新错误，调用此方法，让用户可以重试
     */
    public void resetLoadMore(){
    	// Marks the last load as failed while more data is still expected. The footer's next bind
    	// then shows the retry text and waits for a tap instead of loading on its own.
    	hasMore = true;
        loadMoreFailed = true;
    }
    
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LoadMoreViewHolder) {
            // The footer holder is remembered for the detach handler before it is bound and sized.
            footerHolder = (LoadMoreViewHolder) holder;
            bindLoadMoreFooter((LoadMoreViewHolder) holder);
            adjustFooterHeight(footerHolder);
        } else {
            // The tag holds the adapter position, header included, and the shared click handlers
            // pass it to the item listeners.
            holder.itemView.setTag(R.id.basic_item_view, position);
            bindItemViewHolder(holder, position);
        }  
    }
    
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    	 if (viewType == -100) {
             View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_load_more, parent, false);
             TextView hintText = (TextView) view.findViewById(R.id.footer_load_more_tip);
             hintText.setText(ResourceManager.getInstance().getString(R.string.load_more));
             return new LoadMoreViewHolder(view);
         } else {
             RecyclerView.ViewHolder holder = createItemViewHolder(parent, viewType);
             // A subclass holder whose item view already has its own click listener keeps it and
             // gets neither shared handler.
             if (!holder.itemView.hasOnClickListeners()) {
                 holder.itemView.setOnClickListener(onClickHandler);
                 holder.itemView.setOnLongClickListener(onLongClickHandler);
             }
             return holder;
         }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Stops the animation of the most recently bound footer holder whenever a footer leaves
        // the window, so it does not keep running off screen.
        if (holder instanceof LoadMoreViewHolder && footerHolder != null) {
            // 如果Item不在窗体中，停止动画播放
            footerHolder.loadAnimation.stop();
        }
    }

    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Footer holders never reach onRecycleItem, so subclasses see only their own rows.
        if (holder instanceof LoadMoreViewHolder) {
            // 加载更多的情况，无需任何处理
            return;
        }
        onRecycleItem(holder);
    }

    public void setHasMore(boolean hasMore) {
        // The value is only stored here; the footer reads it on its next bind.
        this.hasMore = hasMore;
    }

    /**
     * The name the list screens use for setHasMore: false once the last page is in.
     */
    public void setLoadMoreEnabled(boolean enabled) {
        setHasMore(enabled);
    }

    public static class LoadMoreViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public final ImageView loadIcon;
        public final TextView loadText;
        // 获取动画对象
        public final AnimationDrawable loadAnimation;

        public LoadMoreViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            loadIcon = (ImageView) itemView.findViewById(R.id.footer_load_more_iv);
            loadText = (TextView) itemView.findViewById(R.id.footer_load_more_tip);
            // The icon in footer_load_more must have an AnimationDrawable background, or this cast
            // throws.
            loadAnimation = (AnimationDrawable) loadIcon.getBackground();
        }
    }

    /**
     * 绘制Footer View
     */
    public void bindLoadMoreFooter(final LoadMoreViewHolder holder) {
        // 如果是并列两列的情况，需要特殊处理，将其设为独占一行
        ViewGroup.LayoutParams layoutParams = holder.rootView.getLayoutParams();
        if (layoutParams instanceof StaggeredGridLayoutManager.LayoutParams) {
            StaggeredGridLayoutManager.LayoutParams sGLayoutParams = (StaggeredGridLayoutManager.LayoutParams) layoutParams;
            sGLayoutParams.setFullSpan(true);
        }
        // There are three states. More data after a failed load shows a tap-to-retry footer. More
        // data otherwise loads automatically. No more data shows the end text with the icon
        // hidden.
        if (hasMore) {
            if (loadMoreFailed) {
                holder.loadAnimation.stop();
                holder.loadIcon.setVisibility(View.VISIBLE);
                holder.loadText.setText(ResourceManager.getInstance().getString(R.string.load_more_reload));
                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The failed flag is cleared even when no listener is set, so the next
                        // bind goes back to automatic loading.
                        loadMoreFailed = false;
                        if (loadMoreListener != null) {
                            loadMoreListener.onLoadMore();
                            holder.loadAnimation.start();
                            holder.loadText.setText(ResourceManager.getInstance().getString(R.string.load_more));
                        }
                    }
                });
            } else {
                holder.loadAnimation.start();
                holder.loadIcon.setVisibility(View.VISIBLE);
                // Clears any retry handler left on this reused holder from an earlier failed
                // state.
                holder.rootView.setOnClickListener(null);
                holder.loadText.setText(ResourceManager.getInstance().getString(R.string.load_more));
                // 给个延时，让这个View显示一会儿后，再去加载更多
                holder.loadText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (loadMoreListener != null) {
                            loadMoreListener.onLoadMore();
                        }
                    }
                }, 1000);
            }
        } else {
            holder.loadAnimation.stop();
            holder.loadIcon.setVisibility(View.GONE);
            holder.rootView.setOnClickListener(null);
            holder.loadText.setText(ResourceManager.getInstance().getString(R.string.load_no_more));
        }
    }

    public void adjustFooterHeight(LoadMoreViewHolder holder){
    	  ViewGroup.LayoutParams params = holder.rootView.getLayoutParams();
    	  // Sizing happens only when item heights have been recorded; with an empty map the footer
    	  // keeps its layout height.
    	  if (itemHeights.size()!= 0){
    		
        	  /// 实际显示区域高度  = 显示区域高度-状态栏高度-标题高度
        	  int actionBarHeight = ScreenUtils.dipToPx(HSingApplication.getInstance(),60);
        	  int itemsHeight = 0;
        	  for (Integer value : itemHeights.values()) {
        		  itemsHeight += value;
			  }
        	  // This is the free height below the recorded rows. For example, screen 1920, status
        	  // bar 60, action bar 144, rows 1200 and extraHeight 0 leave 516 pixels.
        	  int surplusHeight = ScreenUtils.getScreenHeight(HSingApplication.getInstance()) - ScreenUtils.getStatusBarHeight(HSingApplication.getInstance()) -
        			  ScreenUtils.getActionBarHeight(HSingApplication.getInstance()) -itemsHeight-extraHeight;
        	  // Suppose dipToPx gives 180 px for the 60 dp minimum. With 516 px free, the footer
        	  // takes all 516 px, and a bottom padding of 336 px keeps its content in the top 180
        	  // px. Otherwise the footer is exactly 60 dp tall with no padding.
        	  if (surplusHeight >actionBarHeight){
        		  params.height = surplusHeight;
        		  holder.rootView.setPadding(0,0,0,surplusHeight-actionBarHeight);
        	  } else {
        		  params.height = actionBarHeight;
        		  holder.rootView.setPadding(0,0,0,0);
        	  }
    	  } 		  
    }
    
    
    /**
     * 获取数据集合的大小，集合为Null时返回0
     */
    protected int getListSize() {
        // Guards against null, so a subclass can call it before setItems; header and footer rows
        // are not included.
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    /**
     * 是否有更多数据
     */
    public boolean hasMore() {
        return hasMore;
    }

    /**
     * 获取Item的类型
     *
     * <pre>
     * <b>注意：</b>定义返回值时，要注意避免和底部加载项的类型值-100相冲突
     * </pre>
     *
     * @param position Item序列
     */
    protected abstract int getItemType(int position);

    /**
     * 初始化Item ViewHolder
     */
    protected abstract RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType);

    /**
     * 回收Item
     */
    protected void onRecycleItem(RecyclerView.ViewHolder holder) {
    }

    /**
     * 绘制Item View
     */
    protected abstract void bindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    /**
     * 设置数据集合
     */
    protected void setItems(List<T> list) {
        // Keeps the caller's list reference without notifying. Later changes to that list are seen
        // directly, and clear empties it.
        items = list;
    }

    /**
     * 设置载入更多监听
     */
    public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    /**
     * 设置Item监听
     */
    public void setItemListeners(OnItemClickListener listener, OnItemLongClickListener longClickListener) {
        itemClickListener = listener;
        itemLongClickListener = longClickListener;
    }

    /**
     * 设置是否隐藏Footer
     *
     * @param enable 为true时不绘制底部加载
     */
    public void setFooterEnabled(boolean enable) {
        // The footer is drawn by default, and the flag takes effect through getItemCount and
        // getItemViewType on the next refresh.
        this.footerEnabled = !enable;
    }
    
    /**
     * 点击监听
     */
    public interface OnItemClickListener {
        /**
         * position is the adapter position tagged in onBindViewHolder, header row included.
         */
        void onItemClick(BaseLoadMoreAdapter adapter, int position);
    }

    /**
     * 长按监听
     */
    public interface OnItemLongClickListener {
        /**
         * The returned value becomes onLongClick's result; with no listener set, the long press is
         * not consumed.
         */
        boolean onItemLongClick(BaseLoadMoreAdapter adapter, int position);
    }
}
