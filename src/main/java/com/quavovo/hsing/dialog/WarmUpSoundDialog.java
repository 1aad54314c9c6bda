/*
 * A full-width popup offering seven warm-up sounds on two ViewPager pages, four on the first and
 * three on the second, with one indicator dot per page. initViews builds both grids and both dots
 * up front, and the pager adapter only attaches and detaches those prebuilt grids. getView tags
 * each grid cell with its SoundItem and routes clicks to onClick. onClick reads the tag back and
 * calls playSound, which starts the matching file through AccompanyPlayer and logs an analytics
 * event. currentPage tracks which dot is highlighted so onPageSelected can switch the highlight.
 */
package com.quavovo.hsing.dialog;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.agora.AccompanyPlayer;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.card.BasePopupWindow;

import java.util.ArrayList;

public class WarmUpSoundDialog extends BasePopupWindow implements View.OnClickListener,  ViewPager.OnPageChangeListener {

    private Context context;
    private LinearLayout pointerLayout;
    private ViewPager viewPager;
    private int currentPage = 0;
    private ArrayList<GridView> gridViews;

    public WarmUpSoundDialog(Context context) {
        super(context);
        this.context = context;
        setContentView(LayoutInflater.from(context).inflate(R.layout.pop_kroom_radio_warm_up, null));
        // -1 is the value of LayoutParams.MATCH_PARENT, so the popup spans the full width.
        setWidth(-1);
        setHeight(ScreenUtils.dipToPx(98));
        setAnimationStyle(R.style.pop_style);
        setDimBackground(false);
        initViews();
    }

    private void initViews() {
        //注解5 弹窗滑动界面的指针位置
        pointerLayout = (LinearLayout) getContentView().findViewById(R.id.pointer_layout);

        gridViews = new ArrayList<GridView>();
        ViewGroup.LayoutParams params = null;
        // The count of 2 must match the page indices createSoundList knows (0 and 1). Each pass
        // adds exactly one dot, so dot index equals page index, which onPageSelected relies on.
        for (int i = 0; i < 2; i++) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            GridView grid = null;
            //注解6 创建GridView适配器
            SoundGridAdapter adapter = new SoundGridAdapter(createSoundList(i));
            grid = new GridView(context);
            //注解7 设置透明选择器
            grid.setSelector(R.color.transparent);
            grid.setAdapter(adapter);
            //注解8 将垂直间距设置为17.33dp
            grid.setVerticalSpacing(ScreenUtils.dipToPx(17.33f));
            //注解9 设置GridView布局为4列
            grid.setNumColumns(4);
            grid.setLayoutParams(params);

            //注解11 加入GridView列表
            gridViews.add(grid);

            ImageView img = new ImageView(context);
            LinearLayout.LayoutParams pointerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            //注解12 检查当前运行的版本是否为API 17及以上
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                //注解13 设置开始和结束边际为2.67的dp
                pointerParams.setMarginStart(ScreenUtils.dipToPx(2.67f));
                pointerParams.setMarginEnd(ScreenUtils.dipToPx(2.67f));
            } else {
                //注解14 设置左右边距为2.67的dp
                pointerParams.leftMargin = ScreenUtils.dipToPx(2.67f);
                pointerParams.rightMargin = ScreenUtils.dipToPx(2.67f);
            }
            img.setLayoutParams(pointerParams);
            //注解15 第一个指示点为选中状态
            if (i == 0) {
                img.setBackgroundResource(R.drawable.voice_selected);
            } else {
                img.setBackgroundResource(R.drawable.voice_unselected);
            }
            pointerLayout.addView(img);
        }
        //注解16 获取ViewPager
        viewPager = (ViewPager) getContentView().findViewById(R.id.viewpager);
        viewPager.setAdapter(new SoundPagerAdapter());
        viewPager.setOnPageChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        // getView stores the item under this same layout id as the tag key, so it does not clash
        // with the view-holder tag.
        Object tag = v.getTag(R.layout.grid_item_kroom_radio_warm_up);
        //注解17 点击列表，开始播放
        //注解18 getTag是获得视图中的tag对象
        playSound((SoundItem) tag);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }
    @Override
    public void onPageSelected(int arg0) {
        //注解19 将原指示点设为未选中
        ((ImageView) pointerLayout.getChildAt(currentPage)).setBackgroundResource(R.drawable.voice_unselected);
        //注解20 将新页的指示点设为选中
        ((ImageView) pointerLayout.getChildAt(arg0)).setBackgroundResource(R.drawable.voice_selected);
        //注解12 记录当前页
        currentPage = arg0;
    }

    /**
     * Index 0 gives sound ids 0 to 3 and index 1 gives ids 4 to 6; any other index returns an
     * empty list. These ids are the cases handled by playSound.
     */
    private ArrayList<SoundItem> createSoundList(int index) {
        ArrayList<SoundItem> list = new ArrayList<>();
        //注解13 添加弹窗滑动的第一页数据
        if (index == 0) {
            list.add(new SoundItem( 0, R.drawable.sound_0,R.string.sound_0));
            list.add(new SoundItem( 1, R.drawable.sound_1,R.string.sound_1));
            list.add(new SoundItem( 2, R.drawable.sound_2,R.string.sound_2));
            list.add(new SoundItem( 3, R.drawable.sound_3,R.string.sound_3));
        } else if (index == 1) {
            list.add(new SoundItem( 4, R.drawable.sound_4,R.string.sound_4));
            list.add(new SoundItem( 5, R.drawable.sound_5,R.string.sound_5));
            list.add(new SoundItem( 6, R.drawable.sound_6,R.string.sound_6));
        }
        return list;
    }

    private final class SoundPagerAdapter
            extends
            PagerAdapter {
        @Override
        public void destroyItem(ViewGroup container, int position,
                                    Object object) {
            //注解14 移除当前页视图
            container.removeView(gridViews.get(position));
        }

        //注解15 获取页数
        @Override
        public int getCount() {
            return gridViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            //注解16 添加新view
            container.addView(gridViews.get(position));
            //注解17 返回新view
            return gridViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            //注解18 保证view是同一对象
            return arg0 == arg1;
        }
    }

    /**
     * title is resolved to text once, at construction, and is used as the analytics value. nameRes
     * is what the grid label shows.
     */
    public static final class SoundItem {
        public  int     soundId;
        public  int     iconRes;
        public int nameRes;
        public String title;

        public SoundItem(int id,  int icon, int name) {
            soundId = id;
            this.iconRes = icon;
            //注解1 nameRes初始化为name
            this.nameRes = name;
            //注解2 获取名称文本
            this.title= ResourceManager.getInstance().getString(name);
        }
    }

    private final class SoundGridAdapter extends BaseAdapter {
        private ArrayList<SoundItem> sounds;

        public SoundGridAdapter(ArrayList<SoundItem> pSongs) {
            sounds = pSongs;
        }

        @Override
        public int getCount() {
            return sounds.size();
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SoundItemViewHolder holder;
            // A new cell is inflated only when there is no recycled view; recycled cells get their
            // holder back from the plain tag.
            if (convertView == null) {
                //注解8 实例化holder
                holder = new SoundItemViewHolder();
                //注解11 获取grid_item_kroom_radio_warm_up.xml布局
                convertView = LayoutInflater.from(HSingApplication.getInstance()).inflate(R.layout.grid_item_kroom_radio_warm_up, parent, false);

                //注解12 获取图标
                holder.iconView = (ImageView) convertView.findViewById(R.id.grid_item_kroom_radio_warm_up_iv);
                //注解13 获取文本框
                holder.labelView = (TextView) convertView.findViewById(R.id.grid_item_kroom_radio_warm_up_tv);
                //注解14 同一个图标控件
                holder.iconCopyView=(ImageView) convertView.findViewById(R.id.grid_item_kroom_radio_warm_up_iv);
                //注解15 获取加载布局
                holder.loadingLayout = convertView.findViewById(R.id.grid_item_kroom_radio_warm_up_loading_layout);
                //注解16 加载布局不可见
                holder.loadingLayout.setVisibility(View.GONE);
                //注解17 加载图标
                holder.loadingIcon = (ImageView) convertView.findViewById(R.id.grid_item_kroom_radio_warm_up_loading_iv);
                //注解18 下载图标不可见
                convertView.findViewById(R.id.grid_item_kroom_radio_warm_up_download_iv).setVisibility(View.GONE);
                //注解19 设置view的tag，实际上的SoundItemViewHolder对象
                convertView.setTag(holder);
                //获取布局参数
                ViewGroup.LayoutParams params = convertView.getLayoutParams();
                //注解11 每项宽度为(屏宽-两侧边距)/4
                params.width = (ScreenUtils.getScreenWidth() - ScreenUtils.dipToPx(11.33f) * 2) / 4;
                convertView.setLayoutParams(params);
            } else {
                //注解12 复用已有视图
                holder = (SoundItemViewHolder) convertView.getTag();
            }

            //注解13 获取数据项
            SoundItem item = getItem(position);
            if (item != null) {
                //注解14 设置图标
                holder.iconView.setBackgroundResource(item.iconRes);
                //注解15 设置名称
                holder.labelView.setText(item.nameRes);
                // The listener and the item tag are set on every bind, so a recycled cell always
                // points at the item it currently shows.
                convertView.setOnClickListener(WarmUpSoundDialog.this);
                convertView.setTag(R.layout.grid_item_kroom_radio_warm_up, item);
            }
            return convertView;
        }

        @Override
        public SoundItem getItem(int position) {
            return sounds.get(position);
        }

        @Override
        public long getItemId(int arg0) {
            // The position doubles as the id because the list is fixed once it has been built.
            return arg0;
        }

        private final class SoundItemViewHolder {
            private ImageView  iconView;
            private TextView    labelView;
            private ImageView iconCopyView;
            private View loadingLayout;
            private ImageView loadingIcon;
        }
    }



    public void playSound(SoundItem item) {
        //注解11 不可播放时直接返回
        if (!AccompanyPlayer.getInstance().getEnabled()) {
            return;
        }
        AccompanyPlayer.getInstance().setEnabled(false);
        // Sound id n plays "sound_n.mp3". An id outside 0 to 6 plays nothing, yet the player has
        // already been disabled and the event is still logged.
        switch (item.soundId) {
            case 0:
                AccompanyPlayer.getInstance().warmUp("sound_0.mp3");
                break;
            case 1:
                AccompanyPlayer.getInstance().warmUp("sound_1.mp3");
                break;
            case 2:
                AccompanyPlayer.getInstance().warmUp("sound_2.mp3");
                break;
            case 3:
                AccompanyPlayer.getInstance().warmUp("sound_3.mp3");
                break;
            case 4:
                AccompanyPlayer.getInstance().warmUp("sound_4.mp3");
                break;
            case 5:
                AccompanyPlayer.getInstance().warmUp("sound_5.mp3");
                break;
            case 6:
                AccompanyPlayer.getInstance().warmUp("sound_6.mp3");
                break;
        }
        //注解12 上报统计事件
        Analytics.logEvent("radio_update_warm_up", item.title);
    }

}
