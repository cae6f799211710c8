/*
 * Extends ListView with its own touch handling. At the top, a pull grows a zero-height refresh row
 * inside the header, and a release past refreshHeight calls onRefresh. A tap on the footer, or
 * coming to rest on the last row after an upward drag, calls onLoadMore. The refreshing and
 * loading flags block repeat calls until the owner calls stopRefresh or stopLoadMore. A Scroller,
 * stepped from computeScroll, animates the refresh row to 0 or to refreshHeight. The banner pager
 * sits below the refresh row in the same header.
 */
package com.milavio.cgwl.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * ListView with pull-to-refresh, a load-more footer and an optional banner.
 * The refresh row and the banner share ONE header view, so data row n sits at list position n+1
 * and header rows are not clickable (getItemAtPosition returns null for them).
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

    public interface IXListViewListener {
        void onRefresh();
        void onLoadMore();
    }

    /**
     * Pull resistance: the row grows by the finger's movement divided by this, so a 180 px drag
     * opens 100 px.
     */
    private static final float OFFSET_RADIO = 1.8f;
    private IXListViewListener listener;
    private Scroller scroller;
    /**
     * -1 means no move has been tracked since the last gesture ended; onTouchEvent resets it on
     * up, cancel and every other non-move action.
     */
    private float lastY = -1;
    private float downY;
    /**
     * Set once the finger has moved up by more than the touch slop since down; only such a gesture
     * triggers load more on reaching the end.
     */
    private boolean dragUp;
    private int touchSlop;

    private LinearLayout headerView;
    private LinearLayout refreshView;
    private TextView refreshLabel;
    private TextView refreshTime;
    /**
     * 60 dp: a release above it starts a refresh, and the row is held at this height while
     * refreshing.
     */
    private int refreshHeight;
    private ViewPager bannerPager;
    private int bannerHeight = 0;

    private TextView footerLabel;

    private boolean pullRefreshEnable = true;
    private boolean pullLoadEnable = false;
    private boolean refreshing = false;
    private boolean loading = false;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context, new DecelerateInterpolator());
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        float d = getResources().getDisplayMetrics().density;
        refreshHeight = (int) (60 * d);
        // The list is its own scroll listener, registered through super; a later
        // setOnScrollListener call from outside replaces it and ends the automatic load more.
        super.setOnScrollListener(this);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setHeaderDividersEnabled(false);

        headerView = new LinearLayout(context);
        headerView.setOrientation(LinearLayout.VERTICAL);
        refreshView = new LinearLayout(context);
        refreshView.setOrientation(LinearLayout.VERTICAL);
        refreshView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        LinearLayout refreshContent = new LinearLayout(context);
        refreshContent.setOrientation(LinearLayout.VERTICAL);
        refreshContent.setGravity(Gravity.CENTER);
        refreshLabel = new TextView(context);
        refreshLabel.setText("下拉刷新");
        refreshLabel.setTextColor(Color.parseColor("#666666"));
        refreshLabel.setTextSize(14);
        refreshTime = new TextView(context);
        refreshTime.setTextColor(Color.parseColor("#999999"));
        refreshTime.setTextSize(12);
        refreshTime.setVisibility(View.GONE);
        refreshContent.addView(refreshLabel);
        refreshContent.addView(refreshTime);
        // The content keeps its full 60 dp while its parent clips it; BOTTOM gravity makes it rise
        // into view from the bottom as the row opens.
        refreshView.addView(refreshContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, refreshHeight));
        // Starts at height 0; only the layout height that setVisibleHeight changes reveals the
        // row.
        headerView.addView(refreshView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        // Null data and not selectable, so the header takes one list position ahead of the data.
        addHeaderView(headerView, null, false);

        LinearLayout footerView = new LinearLayout(context);
        footerView.setOrientation(LinearLayout.VERTICAL);
        footerLabel = new TextView(context);
        footerLabel.setText("查看更多");
        footerLabel.setTextColor(Color.parseColor("#666666"));
        footerLabel.setTextSize(14);
        footerLabel.setGravity(Gravity.CENTER);
        int p = (int) (12 * d);
        footerLabel.setPadding(p, p, p, p);
        // The footer row is always in the list, but its label is hidden until
        // setPullLoadEnable(true).
        footerLabel.setVisibility(View.GONE);
        footerView.addView(footerLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        addFooterView(footerView, null, false);
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
        if (!enable) {
            // Disabling collapses the row at once, with no animation; the refreshing flag is left
            // as it is.
            setVisibleHeight(0);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        footerLabel.setVisibility(enable ? View.VISIBLE : View.GONE);
        if (!enable) {
            // Disabling also drops a running load, so the idle text comes back; while enabled and
            // loading, the loading text stays.
            loading = false;
        }
        if (!loading) {
            footerLabel.setText("查看更多");
        }
    }

    public void stopRefresh() {
        // The row is only animated back for a refresh this view started, but the label is reset
        // either way.
        if (refreshing) {
            refreshing = false;
            resetHeaderHeight();
        }
        refreshLabel.setText("下拉刷新");
    }

    public void stopLoadMore() {
        if (loading) {
            loading = false;
            footerLabel.setText("查看更多");
        }
    }

    public void setRefreshTime(String time) {
        refreshTime.setText("上次更新: " + time);
        refreshTime.setVisibility(View.VISIBLE);
    }

    public void setBannerHeight(int px) {
        bannerHeight = px;
        applyBanner();
    }

    /**
     * Creates the pager on the first call and keeps it; later calls only swap the adapter. The
     * placeholders set the page count, so urls needs at least as many entries.
     */
    public void setBannerRes(int[] placeholders, String[] urls) {
        if (bannerPager == null) {
            bannerPager = new ViewPager(getContext());
            headerView.addView(bannerPager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        }
        bannerPager.setAdapter(new BannerAdapter(placeholders, urls));
        applyBanner();
    }

    private void applyBanner() {
        if (bannerPager == null) {
            return;
        }
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) bannerPager.getLayoutParams();
        // A height of 0 or less hides the pager, so calling setBannerRes before setBannerHeight
        // leaves it hidden.
        lp.height = Math.max(bannerHeight, 0);
        bannerPager.setLayoutParams(lp);
        bannerPager.setVisibility(bannerHeight > 0 ? View.VISIBLE : View.GONE);
    }

    private int getVisibleHeight() {
        // The row's layout height is also the pull state; it is 0 or more, since the constructor
        // sets 0 and setVisibleHeight clamps at 0.
        return refreshView.getLayoutParams().height;
    }

    private void setVisibleHeight(int height) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) refreshView.getLayoutParams();
        lp.height = Math.max(height, 0);
        refreshView.setLayoutParams(lp);
    }

    private void resetHeaderHeight() {
        int height = getVisibleHeight();
        // Nothing to animate when the row is closed, or when it is refreshing at or below full
        // height; otherwise a refreshing row springs back to refreshHeight and any other row
        // closes to 0.
        if (height == 0 || (refreshing && height <= refreshHeight)) {
            return;
        }
        int finalHeight = refreshing ? refreshHeight : 0;
        // Animates from the current height to the target over 300 ms. Example: released at 150 px
        // while refreshing with refreshHeight 120, it scrolls by -30.
        scroller.startScroll(0, height, 0, finalHeight - height, 300);
        invalidate();
    }

    private void startLoadMore() {
        // Stops a second load from the footer click or the scroll-end trigger while one is
        // running.
        if (!pullLoadEnable || loading) {
            return;
        }
        loading = true;
        footerLabel.setText("正在加载");
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Tracked in dispatchTouchEvent, which sees every event of the gesture, even ones a row
        // consumes.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downY = ev.getRawY();
            dragUp = false;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && downY - ev.getRawY() > touchSlop) {
            dragUp = true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The first event seen after a reset sets the reference point, even if no down arrived
        // here.
        if (lastY == -1) {
            lastY = ev.getRawY();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // The pull only applies with the first position at the top; a downward move opens
                // the row, and once open an upward move also shrinks it.
                if (pullRefreshEnable && getFirstVisiblePosition() == 0 && headerView.getTop() >= 0
                        && (getVisibleHeight() > 0 || deltaY > 0)) {
                    // Example: a 30 px move on a closed row gives (int) (30 / 1.8) = 16 px.
                    setVisibleHeight((int) (getVisibleHeight() + deltaY / OFFSET_RADIO));
                    if (!refreshing) {
                        refreshLabel.setText(getVisibleHeight() > refreshHeight ? "松开刷新" : "下拉刷新");
                    }
                    // Keeps the list pinned at its first position while the header changes size.
                    setSelection(0);
                }
                break;
            // Any other action, up, cancel and secondary-pointer ones included, ends the pull:
            // over refreshHeight it starts a refresh, then the row animates to its resting height.
            default:
                lastY = -1;
                if (getFirstVisiblePosition() == 0) {
                    if (pullRefreshEnable && !refreshing && getVisibleHeight() > refreshHeight) {
                        refreshing = true;
                        refreshLabel.setText("正在刷新");
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    }
                    resetHeaderHeight();
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        // Each frame sets the row height and asks for another draw until the Scroller is done.
        if (scroller.computeScrollOffset()) {
            setVisibleHeight(scroller.getCurrY());
            postInvalidate();
        }
        super.computeScroll();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Fires when the list comes to rest with its last position visible after an upward drag,
        // and only with at least one data row; clearing dragUp stops the same gesture from firing
        // twice.
        if (scrollState == SCROLL_STATE_IDLE && dragUp
                && getCount() > getHeaderViewsCount() + getFooterViewsCount()
                && getLastVisiblePosition() >= getCount() - 1) {
            dragUp = false;
            startLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    private class BannerAdapter extends PagerAdapter {

        private int[] banner;
        private String[] urls;

        public BannerAdapter(int[] banner, String[] urls) {
            this.banner = banner;
            this.urls = urls;
        }

        /**
         * The placeholder array sets the number of pages.
         */
        public int getCount() {
            return banner.length;
        }

        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        public Object instantiateItem(ViewGroup container, final int position) {
            final ImageView iv = new ImageView(getContext());
            // The placeholder shows until the picture is loaded; on failure it stays.
            iv.setBackgroundResource(banner[position]);
            // The loaded picture is set as the background, not the image, so it is stretched over
            // the page just like the placeholder.
            ImageLoader.getInstance().loadImage(urls[position], new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    iv.setBackground(new BitmapDrawable(getResources(), loadedImage));
                }
            });
            container.addView(iv);
            return iv;
        }
    }
}
