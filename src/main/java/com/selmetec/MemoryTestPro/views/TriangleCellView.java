/*
 * Draws a cell's picture onto its front image, centred horizontally. Even cell numbers place the
 * picture's centre at two thirds of the front's height and odd ones at one third. For example,
 * with a front 90 tall and a picture 30 tall, even cells use y = 60 - 15 = 45 and odd cells use y
 * = 30 - 15 = 15.
 */
package com.selmetec.MemoryTestPro.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.selmetec.MemoryTestPro.R;

public class TriangleCellView extends CellView {

	public TriangleCellView(Context context) {
		super(context);
	}
	
	public TriangleCellView(Context context, AttributeSet att) {
		super(context, att);
	}
	
	
	@Override
	protected int getLayoutId() {
		return R.layout.triangle_cell;
	}
	
	
	protected void drawImage(Bitmap originalImage, Bitmap front, Bitmap finalImage, int numCell) {
		
		Canvas canvas = new Canvas(finalImage);

		int x = front.getWidth() / 2 - originalImage.getWidth() / 2;
		int y = front.getHeight() * 2 / 3 - originalImage.getHeight() / 2;
		if(numCell % 2 == 1) {
			y = front.getHeight() * 1 / 3 - originalImage.getHeight() / 2;
		}
		canvas.drawBitmap(originalImage, x, y, null);
	}
	
	
}
