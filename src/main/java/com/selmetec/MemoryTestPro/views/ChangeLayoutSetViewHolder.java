/*
 * Base for screens that pick one entry from a list, where subclasses supply the adapter, title and
 * header image and decide what show, cancel and done do with the choice. selItem holds the value
 * read on entry and curItem holds the row last tapped. show calls onShow first so the subclass can
 * set selItem, then copies it into curItem. Both buttons run their subclass hook and then send
 * GO_BACK_CMD.
 */
package com.selmetec.MemoryTestPro.views;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.agilefusion.game.engine.SoundEngine;
import com.selmetec.MemoryTestPro.MemoryTestPro;
import com.selmetec.MemoryTestPro.R;
import com.selmetec.MemoryTestPro.widgets.ImgLabelButton;

abstract class ChangeLayoutSetViewHolder extends DefaultViewHolder implements AdapterView.OnItemClickListener
{
	protected ImgLabelButton cancel, done;
	protected ListView values;
	protected TextView title;
	protected BaseAdapter adapter;
    protected ImageView topHeader;
	protected View view;
	/**
	 * -1 means no row until show runs. Adapters compare each row with curItem to mark the current
	 * choice.
	 */
	protected int selItem = -1, curItem = -1;

	/**
	 * Constructor that sets up the view handler
	 * @param handler
	 */
	public ChangeLayoutSetViewHolder(Handler handler)
	{
		super(handler);
	}

	@Override
	public View getView() { return this.view; }

	@Override
	public void initialize(Activity ctx)
	{
		this.view = LayoutInflater.from(ctx).inflate(R.layout.change_layoutset_view, null);
		this.cancel = (ImgLabelButton) this.view.findViewById(R.id.cancel);
		this.done = (ImgLabelButton) this.view.findViewById(R.id.done);

		this.cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				onCancel();
				ChangeLayoutSetViewHolder.this.handler.sendEmptyMessage(MemoryTestPro.GO_BACK_CMD);
			}
		});
		this.done.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				onDone();
				ChangeLayoutSetViewHolder.this.handler.sendEmptyMessage(MemoryTestPro.GO_BACK_CMD);
			}
		});

		this.values = (ListView) this.view.findViewById(R.id.values);
		this.adapter = getAdapter(ctx);
		this.values.setScrollingCacheEnabled(false);
		this.values.setAdapter(adapter);
		this.values.setOnItemClickListener(this);

	    this.title = (TextView) this.view.findViewById(R.id.header);
	    this.title.setText(getTitle());

	    this.topHeader = (ImageView) this.view.findViewById(R.id.top_header);
	    this.topHeader.setImageResource(getTopHeader());
	}

	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
	{
		// Only curItem changes here. notifyDataSetChanged makes the adapter redraw its rows so the
		// marker moves to the tapped row.
		this.curItem = position;
		this.adapter.notifyDataSetChanged();
        SoundEngine.getInstance().playSFX(R.raw.swoosh4hit);
	}

	protected abstract void onCancel();
	protected abstract void onDone();
	protected abstract void onShow();
	protected abstract Integer getTopHeader();
	protected abstract BaseAdapter getAdapter(Activity ctx);
	protected abstract String getTitle();

	@Override
	public void show(boolean back)
	{
	    onShow();
		// Must follow onShow, which is where subclasses load selItem, or curItem would take a
		// stale value.
		this.curItem = this.selItem;
	}
}
