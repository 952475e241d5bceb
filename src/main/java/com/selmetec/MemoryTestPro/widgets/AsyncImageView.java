/*
 * Shows an image fetched from a URL, with a spinning progress drawable while the download runs.
 * setImageUrl starts a DownloadFileTask, which calls downloadBitmap off the UI thread and then
 * reads the bitmap back from the BannerImagesStore under the same hashed key. While imageLoading
 * is true, both draw methods clip to a rounded-rect path built in onSizeChanged, and onDraw
 * redraws itself every 200 ms to animate the spinner. The UI-thread callback clears imageLoading
 * and sets either the downloaded bitmap or the no_avatar resource.
 */
package com.selmetec.MemoryTestPro.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.agilefusion.game.data.BannerImagesStore;
import com.selmetec.MemoryTestPro.MemoryTestPro;
import com.selmetec.MemoryTestPro.MemoryTestProApp;
import com.selmetec.MemoryTestPro.R;
import com.selmetec.MemoryTestPro.utils.IOUtils;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * An image view that has an url as subject, loaded asynchronously
 */
public class AsyncImageView extends ImageView
{
	/**
	 * Set by setImageUrl and cleared only by the task's UI-thread callback; it gates both new
	 * downloads and the clipped spinner drawing.
	 */
	private boolean imageLoading = false;
	private String imageUrl;
	private Drawable progressCircular;
	private int progressTopPadding;
	private int progressLeftPadding;
	protected Path clipPath;

	public String getImageUrl()
	{
		return imageUrl;
	}

	public AsyncImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public AsyncImageView(Context context)
	{
		super(context);
		init();
	}

	private void init()
	{
		progressCircular = getContext().getResources().getDrawable(R.drawable.progress_circle_small);
	}

	/**
	 * Public setter that also takes care of fetching the image in a background thread
	 */
	public void setImageUrl(String url)
	{
		// A null or empty URL shows the default avatar at once and leaves imageUrl and
		// imageLoading untouched.
		if(url == null || "".equals(url))
		{
			//show the default avatar
			this.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.no_avatar));
			return;
		}
		// A URL given while a download is still running is ignored, as is the same URL again, so
		// at most one task per view runs at a time.
		if(!imageLoading && (imageUrl == null || !imageUrl.equals(url)))
		{
			imageUrl = url;
			imageLoading = true;
			new DownloadFileTask().execute(imageUrl);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		if(imageLoading)
		{
			int pos = canvas.save();
			// clipPath is built in onSizeChanged, so the view must have been laid out before
			// drawing in the loading state.
			canvas.clipPath(clipPath);
			super.dispatchDraw(canvas);
			canvas.restoreToCount(pos);
		}
		else
		{
			super.dispatchDraw(canvas);
		}
	}

	int currentStep = 0;
	float maxSteps = 25;
	long lastDrawTime = -1L;

	@Override
	protected void onDraw(Canvas canvas)
	{
		if(imageLoading)
		{
			int pos = canvas.save();
			canvas.clipPath(clipPath);
			super.onDraw(canvas);
			canvas.restoreToCount(pos);
			pos = canvas.save();
			// The step runs 0 to 23 and then wraps, so each frame turns the spinner by 360/25 =
			// 14.4 degrees; for example, step 5 gives 72 degrees.
			if(currentStep == maxSteps - 1)
			{
				currentStep = 0;
			}
			float rotateDegree = 360.0f * (currentStep++ / maxSteps);
			// Rotates about the view centre, then shifts the drawable, whose bounds start at the
			// origin, by the offsets computed in onSizeChanged so that it sits centred.
			canvas.rotate(rotateDegree, getWidth() / 2, getHeight() / 2);
			canvas.translate(progressLeftPadding, progressTopPadding);
			progressCircular.draw(canvas);
			canvas.restoreToCount(pos);
			// Schedules the next frame; the loop stops by itself once imageLoading is false,
			// because that branch no longer posts.
			postInvalidateDelayed(200);
		}
		else
		{
			super.onDraw(canvas);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		clipPath = new Path();
		Rect backgroundPadding = null;
		if(getBackground() != null)
		{
			backgroundPadding = new Rect();
			getBackground().getPadding(backgroundPadding);
		}
		// The spinner keeps its intrinsic size and is centred. For example, a 100x100 view with no
		// background and a 20-pixel drawable gives offsets of (100 - 20) / 2 = 40.
		int pw = progressCircular.getIntrinsicWidth();
		int ph = progressCircular.getIntrinsicHeight();
		Rect progressBounds;
		Rect clipbounds;
		if(backgroundPadding == null)
		{
			clipbounds = new Rect(0, 0, w, h);
		}
		else
		{
			clipbounds = new Rect(backgroundPadding.left, backgroundPadding.top, w - backgroundPadding.right, h - backgroundPadding.bottom);
			w = w - (backgroundPadding.right - backgroundPadding.left);
			h = h - (backgroundPadding.bottom - backgroundPadding.top);
		}
		progressLeftPadding = (w - pw) / 2;
		progressTopPadding = (h - ph) / 2;
		progressBounds = new Rect(0, 0, pw, ph);
		progressCircular.setBounds(progressBounds);

		RectF rect = new RectF(clipbounds);
		// The rounded rectangle uses a corner radius of 10 pixels and is inset by the background's
		// padding when there is a background.
		clipPath.addRoundRect(rect, 10, 10, Path.Direction.CW);
	}

	/**
	 * The actual download code<br>
	 * If the image is found in the {@link BannerImagesStore} the download is skipped
	 */
	public static BannerImagesStore downloadBitmap(String url, MemoryTestProApp app)
	{
		BannerImagesStore store = BannerImagesStore.getInstance();
		// The cache key is the hex form of the URL's hashCode; DownloadFileTask rebuilds the same
		// key to read the image back.
		String imageKey = Integer.toHexString(url.hashCode());
		if(store.contains(imageKey))
		{
			return store;
		}
		HttpGet getRequest;
		InputStream is = null;
		HttpEntity entity = null;
		try
		{
			getRequest = new HttpGet(url);
			HttpResponse response = app.getHttpClient().execute(getRequest);
			entity = response.getEntity();
			// On any status other than 200, the body is drained so the connection can be reused,
			// and the store is returned without a new image.
			if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			{
				if(entity != null)
				{
					entity.consumeContent();
				}
				return store;
			}
			is = entity.getContent();
			// The store reads the stream itself; the finally block then closes it and drains the
			// entity on every path.
			store.saveImage(imageKey, is);
		}
		catch(Throwable e)
		{
		}
		finally
		{
			IOUtils.closeQuietly(is);
			if(entity != null)
				try
				{
					entity.consumeContent();
				}
				catch(Throwable e)
				{
				}
		}
		// Errors are swallowed, so callers learn whether the download succeeded only by looking
		// the key up in the returned store.
		return store;
	}

	/**
	 * The async task used to load the image
	 */
	private class DownloadFileTask extends AsyncTask<String, Integer, Long>
	{
		Bitmap bitmap = null;

		@Override
		protected Long doInBackground(String... sUrl)
		{
			try
			{
				if(sUrl.length > 0)
				{
					String key = sUrl[0];
					// The application context is cast to MemoryTestProApp to get its shared HTTP
					// client.
					BannerImagesStore store = downloadBitmap(key, (MemoryTestProApp)AsyncImageView.this.getContext().getApplicationContext());
					try
					{
						String imageKey = Integer.toHexString(key.hashCode());
						bitmap = store.getImage(imageKey);
					}
					catch(Exception ex)
					{
						bitmap = null;
					}
					((MemoryTestPro)getContext()).runOnUiThread(new Runnable()
					{
						public void run()
						{
							try
							{
								imageLoading = false;
								if(bitmap != null)
								{
									AsyncImageView.this.setImageBitmap(bitmap);
								}
								else
								{
									AsyncImageView.this.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.no_avatar));
								}
								AsyncImageView.this.invalidate();
							}
							catch(Exception ex)
							{
							}
						}
					});
					return 1L;
				}
				// Called with no URL, the task cancels itself and no UI callback clears
				// imageLoading.
				cancel(true);
				return 0L;
			}
			catch(Exception e)
			{
				try
				{
					AsyncImageView.this.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.no_avatar));
				}
				catch(Exception ex)
				{
				}
			}
			return 0L;
		}

		protected void onProgressUpdate(Integer... progress)
		{
		}

		@Override
		protected void onPostExecute(Long result)
		{
		}
	}
}
