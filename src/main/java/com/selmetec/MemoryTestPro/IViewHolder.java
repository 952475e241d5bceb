package com.selmetec.MemoryTestPro;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

/**
 * Contract for a screen hosted by MemoryTestPro. The activity caches each holder by view id,
 * initializes it once after creating it, and forwards lifecycle, result, key and back events to
 * the current holder.
 */
public interface IViewHolder {

	/**
	 * @return view holder's view
	 */
	View getView();
	
	/**
	 * perform one-time initialization/setup 
	 * @param activity
	 */
	void initialize(Activity activity);
	
	/**
	 * obtain event on shown/hidden state change for the view
	 * @param shown new shown state
	 */
	void show(boolean shown);
	
	/**
	 * handles onActivityResult in activity
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	void onActivityResult(int requestCode, int resultCode, Intent data);
	
	/**
	 * handles onPause event in the activity
	 */
	void onPause();
	
	/**
	 * handles onResume event in the activity
	 */
	void onResume();
	
	/**
	 * handles onKeyDown event in the activity
	 * @param keyCode key code
	 * @param event event object
	 * @return true if consumed
	 */
	boolean onKeyDown(int keyCode, KeyEvent event);
	
	/**
	 * Handles back event
	 */
	void onBack();

	/**
	 * Passes data into the viewHolder
	 * @param data data supplied to the viewholder
	 */
	void setData(Object data);
	
}
