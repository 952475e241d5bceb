/*
 * A CellView whose only difference from its parent is the layout it supplies, circle_cell, which
 * both constructors rely on.
 */
package com.selmetec.MemoryTestPro.views;

import android.content.Context;
import android.util.AttributeSet;

import com.selmetec.MemoryTestPro.R;

public class CircleCellView extends CellView {

    public CircleCellView(Context context, AttributeSet att) {
	super(context, att);
    }

    public CircleCellView(Context context) {
	super(context);
    }

    @Override
    protected int getLayoutId() {
	return R.layout.circle_cell;
    }

}
