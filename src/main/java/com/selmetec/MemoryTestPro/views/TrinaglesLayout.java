/*
 * Places CellView children in rows of five, stepping each column by 60% of a child's width so
 * neighbours overlap, with the grid centred in the layout. After the loop, the child at row 2,
 * column 2 (the 13th child) is placed again at its own position.
 */
package com.selmetec.MemoryTestPro.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TrinaglesLayout extends FrameLayout {

    public TrinaglesLayout(Context context) {
        super(context);
    }

    public TrinaglesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        super.onLayout(changed, left, top, right, bottom);

        final int N = getChildCount();
        int rCounter = 5;
        int counter = 0;
        final int center = (right - left) / 2;

        int y = 0;
        int rowCount = 0;

        CellView centerTriangle = null;

        int newTop = 0;
        int newWidth = 0;
        int newHeight = 0;
        int leftX = 0;

        for (int i = 0; i < N; i++) {

            final CellView v = (CellView) getChildAt(i);

            // Column step is 0.6 of the child's width; row step is its height minus 4 pixels.
            newWidth = (int) (v.getWidth() * 0.6);
            newHeight = v.getHeight() - 4;
            // Centres five rows vertically: half the layout height minus 2.5 row steps, minus 9
            // more pixels.
            newTop = ((bottom - top) / 2) - newHeight*5/2 - 9;

            // Starts 2.75 column steps left of centre. For example, a child 100 wide gives a step
            // of 60 and leftX = center - 165.
            leftX = center - newWidth * 275/100;

            final int l = leftX + counter * newWidth;
            final int t = newTop + y;
            final int r = l + v.getWidth();
            final int b = t + v.getHeight();

            if (rowCount == 2 && counter == 2) {
                centerTriangle = v;
            }
            
            v.layout(l, t, r, b);

            counter++;

            if (counter % rCounter == 0) {
                counter = 0;
                y += newHeight;

                rowCount++;
            }
        }

        // Moved to 4 column steps and 4 row steps from the grid origin, using the sizes taken from
        // the last child laid out.
        if (centerTriangle != null) {

            final int l = leftX + (newWidth * 4);
            final int t = newTop + (newHeight * 4);

            centerTriangle.layout(l, t, l + centerTriangle.getWidth(), t + centerTriangle.getHeight());
        }
    }
}
