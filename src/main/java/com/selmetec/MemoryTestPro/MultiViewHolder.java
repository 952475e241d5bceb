package com.selmetec.MemoryTestPro;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.ArrayList;

/**
 * The stack of screens shown in the activity's frame. The frame holds the view of the top holder
 * only; the first holder pushed is the root.
 */
public class MultiViewHolder {

	private final Activity activity;
	private final ViewGroup frame;
	private final ArrayList<IViewHolder> stack = new ArrayList<IViewHolder>();

	public MultiViewHolder(Activity activity, ViewGroup frame) {
		this.activity = activity;
		this.frame = frame;
	}

	/**
	 * Shows the holder over the current one and tells it show(false). A holder already in the
	 * stack is not stacked twice: the holders above it are dropped, so back from it still leads to
	 * the screen that was under it.
	 */
	public void pushView(IViewHolder holder, boolean animate) {
		int index = stack.indexOf(holder);
		if (index >= 0) {
			while (stack.size() > index + 1)
				stack.remove(stack.size() - 1);
		} else {
			stack.add(holder);
		}
		display(holder, animate ? R.anim.my_slide_left_in : 0);
		holder.show(false);
	}

	/**
	 * Drops the top holder and shows the one under it, telling it show(true).
	 * @return false when only the root (or nothing) is there
	 */
	public boolean handleBack() {
		if (stack.size() < 2)
			return false;
		stack.remove(stack.size() - 1);
		IViewHolder holder = getCurrentView();
		display(holder, R.anim.my_slide_right_in);
		holder.show(true);
		return true;
	}

	/**
	 * Leaves only the root shown.
	 * @return false when nothing was pushed yet
	 */
	public boolean showOnlyRoot() {
		if (stack.isEmpty())
			return false;
		if (stack.size() > 1) {
			while (stack.size() > 1)
				stack.remove(stack.size() - 1);
			IViewHolder root = stack.get(0);
			display(root, 0);
			root.show(true);
		}
		return true;
	}

	/**
	 * @return the holder shown, null when nothing was pushed
	 */
	public IViewHolder getCurrentView() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	private void display(IViewHolder holder, int animId) {
		View view = holder.getView();
		frame.removeAllViews();
		frame.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		if (animId != 0) {
			Animation anim = AnimationUtils.loadAnimation(activity, animId);
			view.startAnimation(anim);
		}
	}
}
