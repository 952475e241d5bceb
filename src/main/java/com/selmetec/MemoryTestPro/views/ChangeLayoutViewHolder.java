/*
 * Fills the list-picker base with the board layouts from Constants, and each row shows a name, a
 * credits value, an icon and an indicator on the current choice. onShow reads the selected layout
 * into selItem and scrolls to it. done stores and saves the tapped layout, while cancel writes
 * back the value read on entry without saving.
 */
package com.selmetec.MemoryTestPro.views;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.agilefusion.game.AgileFusionApplication;
import com.selmetec.MemoryTestPro.Constants;
import com.selmetec.MemoryTestPro.R;
import com.selmetec.MemoryTestPro.ResourceCache;
import com.selmetec.MemoryTestPro.engine.Settings;

/**
 * Lets the player pick a board layout
 */
public class ChangeLayoutViewHolder extends ChangeLayoutSetViewHolder
{
	public ChangeLayoutViewHolder(Handler handler)
	{
		super(handler);
	}

	@Override
	protected String getTitle()
	{
		return ResourceCache.getInstance().get(R.string.select_layout);
	}

	@Override
	protected BaseAdapter getAdapter(Activity ctx)
	{
		return new LayoutsAdapter(ctx);
	}

	/**
	 * Restores the layout read in onShow, and settings are not saved here.
	 */
	@Override
	protected void onCancel()
	{
		((Settings)AgileFusionApplication.settings()).setSelectedLayout(this.selItem);
	}

	@Override
	protected void onDone()
	{
		((Settings)AgileFusionApplication.settings()).setSelectedLayout(this.curItem);
		// Persists the choice. curItem is the last tapped row, or selItem when no row was tapped
		// since show.
		AgileFusionApplication.settings().saveSettings();
	}

	@Override
	protected void onShow()
	{
		this.selItem = ((Settings)AgileFusionApplication.settings()).getSelectedLayout();
		// Scrolls the list to the stored layout so it is visible when the screen opens.
		this.values.setSelection(this.selItem);
	}

	@Override
	protected Integer getTopHeader() { return R.drawable.header_layout; }

	private static class ViewHolder
	{
		TextView title;
		ImageView icon;
		TextView credits;
		ImageView indicator;
	}

	private class LayoutsAdapter extends BaseAdapter {
		private Context ctx;
		public LayoutsAdapter(Context ctx)
		{
			this.ctx = ctx;
		}

		/**
		 * Constants.layouts_names and layouts_credit are read at the same positions as
		 * Constants.layouts, so each needs at least this many entries.
		 */
		public int getCount() {     return Constants.layouts.length;}
		public Object getItem(int position) {
			return position;
		}
		public long getItemId(int position) { return position; }

		public View getView(int position, View convertView, ViewGroup parent) {
	        ViewHolder holder;
	        View item = convertView;
	        if (item == null)
	        {
	        	// New rows cache their child views in a ViewHolder tag, and recycled rows reuse
	        	// that tag.
	        	item = LayoutInflater.from(this.ctx).inflate(R.layout.change_layoutset_item_view, parent, false);
  	        	holder = new ViewHolder();
	        	holder.title = (TextView) item.findViewById(R.id.title);
	        	holder.icon = (ImageView) item.findViewById(R.id.icon);
	        	holder.indicator = (ImageView) item.findViewById(R.id.indicator);
	        	holder.credits = (TextView) item.findViewById(R.id.credits);

	        	item.setTag(holder);
	        }else
	        {
	        	holder = (ViewHolder) item.getTag();
	        }
			holder.indicator = (ImageView) item.findViewById(R.id.indicator);
			holder.title.setText(ResourceCache.getInstance().get(Constants.layouts_names[position]));
			holder.credits.setText(Integer.toString(Constants.layouts_credit[position]));
			holder.icon.setImageResource(Constants.layouts[position]);
			// Reads the outer curItem, so the refresh that onItemClick triggers moves the marker.
			holder.indicator.setVisibility(position == curItem ? View.VISIBLE : View.INVISIBLE);

			return item;
		}
	}
}
