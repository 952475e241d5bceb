/*
 * Lets the player pick a set from Constants.sets in a list held by the parent picker class, which
 * also owns the inherited values, selItem and curItem fields. onShow reads the stored set from
 * Settings into selItem and scrolls the list to it. onDone writes the highlighted curItem back and
 * saves the settings, while onCancel puts selItem back without saving. Each row shows the set's
 * name, icon and credit number, and an indicator on the row equal to curItem.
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

import com.selmetec.MemoryTestPro.Constants;
import com.selmetec.MemoryTestPro.MemoryTestProApp;
import com.selmetec.MemoryTestPro.R;
import com.selmetec.MemoryTestPro.ResourceCache;
import com.selmetec.MemoryTestPro.engine.Settings;

public class ChangeSetViewHolder extends ChangeLayoutSetViewHolder {

    public ChangeSetViewHolder(Handler responsehandler) {
	super(responsehandler);
    }

    @Override
    protected String getTitle() {
	return ResourceCache.getInstance().get(R.string.select_set);
    }

    @Override
    protected BaseAdapter getAdapter(Activity ctx) {
	return new SetsAdapter(ctx);
    }

    /**
     * Puts back the set that onShow read, and unlike onDone it does not call saveSettings.
     */
    @Override
    protected void onCancel() {
	((Settings) MemoryTestProApp.settings())
		.setSelectedSet(selItem);
    }

    @Override
    protected void onDone() {
	((Settings) MemoryTestProApp.settings())
		.setSelectedSet(curItem);
	MemoryTestProApp.settings().saveSettings();
    }

    @Override
    protected void onShow() {
	// The stored set is used as a list position, so it must be an index into Constants.sets.
	selItem = ((Settings) MemoryTestProApp.settings()).getSelectedSet();
	values.setSelection(selItem);
    }

    @Override
    protected Integer getTopHeader() {
	return R.drawable.header_sets;
    }

    private class SetsAdapter extends BaseAdapter {

	private Context ctx;

	public SetsAdapter(Context ctx) {
	    this.ctx = ctx;
	}

	@Override
	public int getCount() {
	    // There is one row per entry of Constants.sets, and sets_names and sets_credit are read at
	    // the same position, so they must be at least as long.
	    return Constants.sets.length;
	}

	@Override
	public Object getItem(int position) {
	    // Items and ids are just positions, which match the value stored in Settings.
	    return position;
	}

	@Override
	public long getItemId(int position) {
	    return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View item = convertView;
	    ViewHolder tag;
	    // Only a new row is inflated and has its child views looked up, while a recycled row
	    // reuses the ViewHolder kept in its tag.
	    if (item == null) {
		item = LayoutInflater.from(ctx).inflate(
			R.layout.change_layoutset_item_view, parent, false);
		tag = new ViewHolder();
		tag.title = (TextView) item.findViewById(R.id.title);
		tag.indicator = (ImageView) item.findViewById(R.id.indicator);
		tag.icon = (ImageView) item.findViewById(R.id.icon);
		tag.credits = (TextView) item.findViewById(R.id.credits);
		item.setTag(tag);
	    } else {
		tag = (ViewHolder) item.getTag();
	    }
	    tag.title.setText(ResourceCache.getInstance().get(
		    Constants.sets_names[position]));
	    // Only the row equal to curItem shows the indicator, and INVISIBLE keeps its space so the
	    // rows line up.
	    tag.indicator.setVisibility(position == curItem ? View.VISIBLE
		    : View.INVISIBLE);

	    tag.icon.setImageResource(Constants.sets[position]);
	    tag.credits.setText(Integer.toString(Constants.sets_credit[position]));
	    return item;
	}

    }

    private static final class ViewHolder {
	TextView title;
	ImageView indicator;
	ImageView icon;
	TextView credits;
    }

}
