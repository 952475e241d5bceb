package com.selmetec.MemoryTestPro.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selmetec.MemoryTestPro.R;
import com.selmetec.MemoryTestPro.animation.Rotate3dAnimation;
import com.selmetec.MemoryTestPro.engine.ContactExtractor;

/**
 *
 * Class that displays an image
 * The image displays on top of a back image
 * When the cell is tapped the back image rotates, revealing the image underneath.
 * The image is provided by setting the resource ID.
 * Layout: @layout/card_cell
 */
public class CellView extends LinearLayout
{
    /**
     * Message "what" sent to the handler on a tap. Its obj is the cell's view id, so cells need
     * distinct ids.
     */
    public static final int ON_CLICK = 500;
	protected ImageView image, back;
	private Handler handler;
	/** indicates if the first image is currently displayed*/
	protected boolean isFirstImage = true;
	protected int imageResId;
	/**
	 * 0 means no frame: the image is shown as is, with no compositing.
	 */
	protected int frontResId = 0;

	public void setBackImage(int resid)
	{
		if (this.back != null) this.back.setImageResource(resid);
	}
	/**
	 * Important!!! should be called before setContact or setImage
	 * @param resid
	 */
	public void setFrontImage(int resid)
	{
		this.frontResId = resid;
	}

	public ImageView getImage()
	{
		return this.image;
	}

	public void setImage(int resid, int numCell)
	{
		if (this.frontResId == 0)
		{//just set the image.
			this.image.setImageResource(resid);
		}else
		{
			Bitmap originalImage = BitmapFactory.decodeResource(getContext().getResources(), resid);
			setImage(originalImage, numCell);
			// Safe to recycle here because drawImage has already copied its pixels into
			// finalImage.
			originalImage.recycle();
		}
		// Set after the bitmap overload, so this replaces the hashCode id with the resource id.
		this.imageResId = resid;
	}

	public void setContact(int contactNum, int numCell)
	{
		// Needs a nonzero frontResId, because the bitmap overload decodes it as the frame.
		setImage(ContactExtractor.getContactPhotos()[contactNum], numCell);
		// The id becomes the contact index, replacing the bitmap hashCode.
		this.imageResId = contactNum;
	}
	public void setImage(Bitmap originalImage, int numCell)
	{
		this.imageResId = originalImage.hashCode();
		//Get the bitmaps (front and back)
		Bitmap front = BitmapFactory.decodeResource(getContext().getResources(), this.frontResId);
		// Canvas needs a mutable bitmap, so the frame is copied rather than drawn on directly.
		Bitmap finalImage = front.copy(Bitmap.Config.ARGB_8888, true);
		//Draw the image in front of the back
		drawImage(originalImage, front, finalImage, numCell); //Override to provide other kinds of drawing, like pinch
		//Release front
		front.recycle();
		this.image.setImageBitmap(finalImage);
		// If the card is face-up when the image changes, it flips to its back.
		if (!this.isFirstImage) displayBack();
	}

	/**
	 * Draws the image in front of the back, centered. Override to provide other kinds of drawing, like pinch
	 * @param originalImage - the original image, to be drawn in front of back
	 * @param front - the back image, allows to extract sizes
	 * @param finalImage - the final image (usually back image to draw on)
	 */
	protected void drawImage(Bitmap originalImage, Bitmap front, Bitmap finalImage, int numCell)
	{
		Canvas canvas = new Canvas(finalImage);
		//Find the center
		int x = (front.getWidth() / 2) - (originalImage.getWidth() / 2);
		int y = (front.getHeight() / 2) - (originalImage.getHeight() / 2);
		//Draw the image
		canvas.drawBitmap(originalImage, x, y, null);
	}

	/**
	 * Sets state at once without animating and does not clear any running flip.
	 */
	public void resetState()
	{
		this.image.setVisibility(View.GONE);
		this.back.setVisibility(View.VISIBLE);
		this.isFirstImage = true;
	}

	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}

	public int getImageId()
	{
		return this.imageResId;
	}
	
	@Override
	public void setClickable(boolean clickable)
	{
		super.setClickable(clickable);
		// The listener sits on the back view, so clickability must reach it too.
		back.setClickable(clickable);
	}
	
	/**
	 * Return the layout to inflate
	 * @return
	 */
	protected int getLayoutId()
	{
		return R.layout.card_cell;
	}

	public CellView(Context context)
	{
		super(context);
		init(null);
	}

	public CellView(Context context, AttributeSet att)
	{
		super(context, att);
		init(att);
	}
	
	private void init(AttributeSet a)
	{
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout from getLayoutId must contain back_image and image.
		li.inflate(getLayoutId(), this, true);

		this.back = (ImageView) findViewById(R.id.back_image);
		this.image = (ImageView) findViewById(R.id.image);
		this.image.setVisibility(View.GONE);
		this.back.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// Only the back responds. The state flips before the animation ends, so further
				// taps during the flip are ignored.
				if (CellView.this.isFirstImage)
				{
					applyRotation(0, 90);
					CellView.this.isFirstImage = !CellView.this.isFirstImage;
					// send the handler a message indicating that the image has been tapped
					if (CellView.this.handler != null)
					{
						Message msg = CellView.this.handler.obtainMessage(ON_CLICK, CellView.this.getId());
						CellView.this.handler.sendMessage(msg);
					}
				}
			}
		});
	}

	public void showImage()
	{
  		this.image.setVisibility(View.VISIBLE);
		this.back.setVisibility(View.INVISIBLE);
		this.isFirstImage = false;
	}
	public void showBack()
	{
  		this.image.setVisibility(View.INVISIBLE);
		this.back.setVisibility(View.VISIBLE);
		this.isFirstImage = true;
	}

	public void cancelAllAnimations()
	{
		this.image.clearAnimation();
		this.back.clearAnimation();
	}

	public void displayBack()
    {
		// Turns the image edge-on (0 to -90), then SwapViews brings the back in from 90 to 0. The
		// toggle comes after the call because applyRotation reads isFirstImage.
		applyRotation(0, -90);
		this.isFirstImage = !this.isFirstImage;
    }
	/**
	 * Setup a new 3D rotation on the container view.
	 *
	 * @param start the start angle at which the rotation must begin
	 * @param end the end angle of the rotation
	 */
	private void applyRotation(float start, float end) {
		// Find the center of the container
		final float centerX = this.back.getWidth() / 2.0f;
		final float centerY = this.back.getHeight() / 2.0f;

		// Create a new 3D rotation with the supplied parameter
		// The animation listener is used to trigger the next animation
		final Rotate3dAnimation rotation =
			new Rotate3dAnimation(start, end, centerX, centerY, 0.0f, false);
		// First half: 150 ms, accelerating. fillAfter holds the view edge-on until the swap. The
		// second half adds another 150 ms, 300 ms in all.
		rotation.setDuration(150);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new DisplayNextView(this.isFirstImage, this.back, this.image));

		if (this.isFirstImage)
		{
			this.back.startAnimation(rotation);
		} else {
			this.image.startAnimation(rotation);
		}
	}

	/**
	 * This class listens for the end of the first half of the animation.
	 * It then posts a new action that effectively swaps the views when the container
	 * is rotated 90 degrees and thus invisible.
	 *
	 */
	public final class DisplayNextView implements Animation.AnimationListener {
		private boolean mCurrentView;
		ImageView image1, image2;

		/**
		 * Constructor
		 *
		 * @param currentView true if the currently visible view is the first one (before the animation), false otherwise
		 */
		public DisplayNextView(boolean currentView, ImageView image1, ImageView image2) {
			mCurrentView = currentView;
			this.image1 = image1;
			this.image2 = image2;
		}

		public void onAnimationStart(Animation animation) {
		}
		public void onAnimationEnd(Animation animation) {
			// Posted so that the swap and the next animation start after this callback returns.
			image1.post(new SwapViews(this.mCurrentView, image1, image2));
		}
		public void onAnimationRepeat(Animation animation) {
		}
	}

	/**
	 * This class is responsible for swapping the views and start the second
	 * half of the animation.
	 *
	 */
	public final class SwapViews implements Runnable {
		private boolean mIsFirstView;
		ImageView image1, image2;

		/**
		 * Constructor
		 *
		 * @param isFirstView true if the first view is the current visible one
		 */
		public SwapViews(boolean isFirstView, ImageView image1, ImageView image2) {
			mIsFirstView = isFirstView;
			this.image1 = image1;
			this.image2 = image2;
		}

		public void run()
		{
			try
			{
				final float centerX = image1.getWidth() / 2.0f;
				final float centerY = image1.getHeight() / 2.0f;
				Rotate3dAnimation rotation;

				if (mIsFirstView)
				{
					image1.setVisibility(View.GONE);
					image2.setVisibility(View.VISIBLE);
					image2.requestFocus();

					// 0 to 90 followed by -90 to 0 keeps the turn in one direction. The reverse
					// flip uses 0 to -90, then 90 to 0.
					rotation = new Rotate3dAnimation(-90, 0, centerX, centerY, 0.0f, false);
				} else {
					image2.setVisibility(View.GONE);
					image1.setVisibility(View.VISIBLE);
					image1.requestFocus();

					rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 0.0f, false);
				}

				rotation.setDuration(150);
				rotation.setFillAfter(true);
				rotation.setInterpolator(new LinearInterpolator());

				if (mIsFirstView) {
					image2.startAnimation(rotation);
				} else {
					image1.startAnimation(rotation);
				}
			} catch(Throwable t) { }
		}
	}
}
