/*
 * Shows a given or inflated view in a full-width popup, at the bottom of the activity's content by
 * default or at the top. setTopIfNecessary and setAnimation are read only inside showBottomView,
 * so they must be called before it. With dimming on, the whole activity window is set to half
 * opacity and restored when the popup closes. dismissBottomView and setOnDismissListener reach
 * only the popup from the latest show.
 */
package com.belmedor.busassistant.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class BottomView {
	private Activity context;
	private View convertView;
	private PopupWindow popupWindow;
	/**
	 * Only ever set to true here, so once set, every later show opens at the top.
	 */
	private boolean isTop = false;
	/**
	 * Zero means no style was set, and the popup keeps its default animation.
	 */
	private int animationStyle;
	public BottomView (Activity context, int layoutId) {
		this.context = context;
		convertView = View.inflate(context, layoutId, null);
	}
	public BottomView (Activity context, View view) {
		this.context = context;
		convertView = view;
	}
	
	/**
	 * The popup is built on the activity given to the constructor, not on this context argument.
	 */
	public void showBottomView(Context context, boolean isAlpha) {
		// Each call makes a new popup and drops the reference to the previous one.
		popupWindow = new PopupWindow(this.context);
		// The same flag also decides whether the popup takes focus.
		popupWindow.setFocusable(isAlpha);
		popupWindow.setContentView(convertView);
		popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		if (isAlpha) {
			backgroundAlpha(0.5f);
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				
				@Override
				public void onDismiss() {
					backgroundAlpha(1f);
				}
			});
		}
		ColorDrawable cd = new ColorDrawable(this.context.getResources().getColor(android.R.color.transparent));
		popupWindow.setBackgroundDrawable(cd);
		if (animationStyle != 0)
			popupWindow.setAnimationStyle(animationStyle);
		if (isTop)
			popupWindow.showAtLocation(getRootView(this.context), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
		else
			popupWindow.showAtLocation(getRootView(this.context), Gravity.BOTTOM | Gravity.CENTER, 0, 0);
	}
	
	/**
	 * Works on the activity window, so everything behind the popup fades; 0.5 gives half opacity,
	 * and 1 restores it.
	 */
	private void backgroundAlpha(float bgAlpha)
	{
		WindowManager.LayoutParams lp = this.context.getWindow().getAttributes();
		lp.alpha = bgAlpha;
		context.getWindow().setAttributes(lp);

	}
	
	
	public void setTopIfNecessary() {
		this.isTop = true;
	}
	public void setAnimation(int styleId) {
		this.animationStyle = styleId;
	}
	
	public View getView() {
		return convertView;
	}
	
	public void dismissBottomView() {
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
	}
	
	/**
	 * Reaches only the popup from the latest show, so before any show it does nothing. The window
	 * gets its full opacity back first, as after a dimmed show.
	 */
	public void setOnDismissListener(final PopupWindow.OnDismissListener listener) {
		if (popupWindow != null) { 
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					backgroundAlpha(1f);
					listener.onDismiss();
				}
			});
		}
	}
	
	/**
	 * Precondition: the activity has content set, or the anchor is null; the view serves only as
	 * the anchor for showAtLocation.
	 */
	private static View getRootView(Activity context){
		ViewGroup parent = (ViewGroup)context.findViewById(android.R.id.content);
		return parent.getChildAt(0);
	}
}
