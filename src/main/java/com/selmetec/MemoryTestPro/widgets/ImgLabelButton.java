/*
 * A bold, clickable text label drawn over an optional background image, configured from the
 * ImgLabelButton styleable attributes. Pressing it starts a shake animation, where the platform
 * check allows it, and releasing or cancelling the press resets that animation. Each performed
 * click plays a chime through the shared SoundEngine before the normal click handling.
 */
package com.selmetec.MemoryTestPro.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.agilefusion.game.engine.SoundEngine;
import com.selmetec.MemoryTestPro.R;
import com.selmetec.MemoryTestPro.engine.Settings;

/**
 * An image button with a text label overlay<br>
 * The control also shakes when a touch event occurs<br>
 * 
 */

public class ImgLabelButton extends TextView {
    private Animation shakeAnim;
   
	public ImgLabelButton(Context context) {
    	this(context, null);
	}
	

    public ImgLabelButton(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	
    	this.setClickable(true);
		this.setFocusable(true);
    	
    	TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImgLabelButton);
    	
    	// The attributes are read by index: 0 is the background image, 1 the label, 2 the text
    	// colour and 3 the text size. A missing image gives -1, and the check below skips it.
    	int iconSrc = a.getResourceId(0, -1);
    	if (iconSrc > 0) {
    		this.setBackgroundResource(iconSrc);
    	}

    	setText(a.getText(1));
    	setTextColor(a.getColorStateList(2));
    	// The size is read in pixels; the default is 13sp.
    	setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(3,
    			TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, getResources().getDisplayMetrics())));
    	a.recycle();
    	setTypeface(Typeface.DEFAULT_BOLD);

    	// On platforms where this check fails, shakeAnim stays null, and onDown and onUp then do
    	// nothing.
    	if (Settings.isAtleastEclair()) {
			this.shakeAnim = AnimationUtils.loadAnimation(this.getContext(), R.anim.shake);
    	}
    	
        requestLayout();
    }

	public void setTitle(String title) {
    	setText(title);
    }
    
	public void setTitle(int id) {
    	setText(id);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	switch (event.getAction()) {
		    case MotionEvent.ACTION_DOWN:
		    	onDown();
		    	break;
		    case MotionEvent.ACTION_UP:
		    case MotionEvent.ACTION_CANCEL:
		    case MotionEvent.ACTION_OUTSIDE:
		    	// Up, cancel and outside events all fall through to the empty default, which is
		    	// harmless.
		    	onUp();
		    default:
		}
    	
    	// The event is always passed on to TextView, so the press state and click detection still
    	// work, and a click leads to performClick.
    	return super.onTouchEvent(event);
    }
    
    @Override
    public boolean performClick() {
    	// The sound plays before the listeners run, so every click path that goes through
    	// performClick makes the chime.
    	playSound();
    	return super.performClick();
    }

    private void onUp() {
    	if (this.shakeAnim != null) {
    		this.shakeAnim.reset();
    	}
    }
    
    private void onDown() {
    	if (this.shakeAnim != null) {
    		this.startAnimation(this.shakeAnim);
    	}
    }
    
    private void playSound() {
    	SoundEngine.getInstance().playSFX(R.raw.chime2);
    }
}
