/*
 * Frame that shows either its XML content children or one of three generated views: a centred
 * spinner, an error text or an empty text. setViewState updates the visibility of every child.
 * addView applies the current state to content added later, such as children inflated after the
 * constructor.
 */
package com.belmedor.busassistant.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 多状态容器: XML 中的子视图为内容, 加载/空/错误视图在代码中生成
 */
public class MultiStateView extends FrameLayout {
    public enum ViewState {
        CONTENT, LOADING, ERROR, EMPTY
    }

    private final View mLoadingView, mErrorView, mEmptyView;
    private ViewState mViewState = ViewState.CONTENT;

    public MultiStateView(Context context) {
        this(context, null);
    }

    public MultiStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ProgressBar progress = new ProgressBar(context);
        // The state views are added before any XML children, so they take the first three child
        // slots.
        addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mLoadingView = progress;
        mErrorView = addText(context, "加载失败,点击重试");
        mEmptyView = addText(context, "暂无数据,点击重试");
        setViewState(ViewState.CONTENT);
    }

    private View addText(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.GRAY);
        view.setGravity(Gravity.CENTER);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return view;
    }

    public View getView(ViewState state) {
        switch (state) {
            case LOADING:
                return mLoadingView;
            case ERROR:
                return mErrorView;
            case EMPTY:
                return mEmptyView;
            default:
                // CONTENT maps to the first non-state child, or to null if there is none.
                for (int i = 0; i < getChildCount(); i++) {
                    if (!isStateView(getChildAt(i))) {
                        return getChildAt(i);
                    }
                }
                return null;
        }
    }

    public void setViewState(ViewState state) {
        mViewState = state;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // State views are shown only for their own state and content children only for
            // CONTENT, so CONTENT hides all three state views.
            boolean show = isStateView(child) ? child == getView(state) : state == ViewState.CONTENT;
            child.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // mEmptyView is still null while the constructor adds the state views, which cannot yet be
        // recognised; after that, each new content child follows the current state.
        if (mEmptyView != null && !isStateView(child)) {
            child.setVisibility(mViewState == ViewState.CONTENT ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isStateView(View view) {
        return view == mLoadingView || view == mErrorView || view == mEmptyView;
    }
}
