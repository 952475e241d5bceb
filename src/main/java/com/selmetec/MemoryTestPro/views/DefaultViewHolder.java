package com.selmetec.MemoryTestPro.views;

import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;

import com.selmetec.MemoryTestPro.IViewHolder;

/**
 * Base of every screen: keeps the activity's handler and the data handed in by setData, and
 * ignores the events a screen does not handle.
 */
public abstract class DefaultViewHolder implements IViewHolder {

	/**
	 * the activity's handler
	 */
	protected Handler handler;

	/**
	 * what setData received
	 */
	protected Object data;

	public DefaultViewHolder(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void setData(Object data) {
		this.data = data;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public void onBack() {
	}
}
