/*
 * Base adapter for a paged list whose last row is a footer showing load state, while subclasses
 * supply the content rows plus load and loadMore. loadStatus is the shared state: handFooter picks
 * the footer text from it, and the scroll listener calls loadMore only while it equals 1. That
 * listener works only once the caller attaches the object from getOnScrollListener to the
 * RecyclerView. Subclasses set loadStatus around their requests, and a separate dialog can be
 * shown and hidden for blocking loads.
 */
package store.youming.supply.ui;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import store.youming.supply.R;
import store.youming.supply.ui.views.CircularLoading;

/**
 * 加载更多
 */
public abstract class BaseRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * 正常列表
     */
    protected static final int TYPE_CONTENT = 0;

    /**
     * 底部加载布局
     */
    protected static final int TYPE_FOOTER = 1;

    /**
     * 0 加载中, 1 可以加载更多, 其他 没有更多
     */
    protected int loadStatus = 0;

    protected Context context;
    protected OnRecyclerScrollListener onScrollListener;

    private Dialog loadingDialog;

    public BaseRecyclerViewAdapter(Context context) {
        this.context = context;
        onScrollListener = new OnRecyclerScrollListener();
    }

    protected Context getContext() {
        return context;
    }

    public OnRecyclerScrollListener getOnScrollListener() {
        return onScrollListener;
    }

    /**
     * Assumes holder was created as a FooterViewHolder, that is, its position reported
     * TYPE_FOOTER.
     */
    protected void handFooter(RecyclerView.ViewHolder holder, int position) {
        FooterViewHolder footerVh = (FooterViewHolder) holder;
        if (loadStatus == 0) {
            footerVh.tvLoadMore.setText(R.string.loading);
        } else if (loadStatus == 1) {
            footerVh.tvLoadMore.setText(R.string.load_more);
        } else {
            footerVh.tvLoadMore.setText(R.string.nomore);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The footer is counted in getItemCount, so with a count of 5, position 4 is the footer
        // and positions 0 to 3 are content.
        if (position + 1 == getItemCount()) {
            return TYPE_FOOTER;
        } else {
            return TYPE_CONTENT;
        }
    }

    public void showLoadDialog() {
        // The dialog is built once and reshown afterwards, so later calls keep the first text.
        if (loadingDialog == null) {
            loadingDialog = CircularLoading.showLoadDialog(context, context.getString(R.string.loading), true);
        } else {
            loadingDialog.show();
        }
    }

    public void hideLoadDialog() {
        CircularLoading.closeDialog(loadingDialog);
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        public TextView tvLoadMore;

        public FooterViewHolder(View view) {
            super(view);
            tvLoadMore = view.findViewById(R.id.tv_item_footer_load_more);
        }
    }

    private class OnRecyclerScrollListener extends RecyclerView.OnScrollListener {

        boolean loading;
        private int lastPosition;
        private int itemCount;

        private LinearLayoutManager layoutManager;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Checks only when scrolling stops and only with a LinearLayoutManager, so other
            // layout managers never trigger loadMore.
            if (newState == RecyclerView.SCROLL_STATE_IDLE
                    && recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                itemCount = layoutManager.getItemCount();
                lastPosition = layoutManager.findLastVisibleItemPosition();
                Log.i("onScrollStateChanged", "itemCount: " + itemCount + ", lastPosition: " + lastPosition);
                // Fires when the last visible row is the footer or the row before it: with
                // itemCount 10, a lastPosition of 8 or 9 loads more.
                if (loadStatus == 1 && lastPosition >= itemCount - 2) {
                    loadMore();
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }
    }

    public abstract void load();


    public abstract void loadMore();

}
