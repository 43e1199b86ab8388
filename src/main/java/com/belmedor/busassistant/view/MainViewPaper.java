/*
 * Plain ViewPager subclass; the second constructor lets it be inflated from XML, and no behaviour
 * changes.
 */
package com.belmedor.busassistant.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 主界面分页容器
 */
public class MainViewPaper extends ViewPager {
    public MainViewPaper(Context context) {
        super(context);
    }

    public MainViewPaper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
