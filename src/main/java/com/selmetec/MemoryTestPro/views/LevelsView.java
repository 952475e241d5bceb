/*
 * Shows the layout and set stored in Settings, with a name, a credit number and an icon for each,
 * and routes taps to the two picker screens or back. initialize inflates and wires the views and
 * must run before show. show rereads Settings on every call, whatever back is, so a choice made in
 * a picker appears when this screen returns.
 */
package com.selmetec.MemoryTestPro.views;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetec.MemoryTestPro.Constants;
import com.selmetec.MemoryTestPro.MemoryTestPro;
import com.selmetec.MemoryTestPro.MemoryTestProApp;
import com.selmetec.MemoryTestPro.R;
import com.selmetec.MemoryTestPro.ResourceCache;
import com.selmetec.MemoryTestPro.engine.Settings;
import com.selmetec.MemoryTestPro.widgets.ImgLabelButton;

public class LevelsView extends DefaultViewHolder implements View.OnClickListener {
    private View view;
    private TextView setName;
    private TextView layoutName;
    private ImageView setIcon;
    private ImageView layoutIcon;
    private TextView setCredit;
    private TextView layoutCredit;
    private ImgLabelButton changeLayout;
    private ImgLabelButton changeSet;

    public LevelsView(Handler handler) {
        super(handler);
    }

    @Override
    public View getView() {
        return view;
    }

    /**
     * ctx is used only to inflate the layout and is not stored.
     */
    @Override
    public void initialize(Activity ctx) {
        this.view = LayoutInflater.from(ctx).inflate(R.layout.levels_view, null);
        changeLayout = (ImgLabelButton) view.findViewById(R.id.changeLayout);
        changeSet = (ImgLabelButton) view.findViewById(R.id.changeSet);
        changeLayout.setOnClickListener(this);
        changeSet.setOnClickListener(this);
        // The whole rows are clickable too, and they share the button cases in onClick.
        view.findViewById(R.id.sets).setOnClickListener(this);
        view.findViewById(R.id.layouts).setOnClickListener(this);
        setName = (TextView) view.findViewById(R.id.set_name);
        layoutName = (TextView) view.findViewById(R.id.layout_name);
        setIcon = (ImageView) view.findViewById(R.id.set_icon);
        layoutIcon = (ImageView) view.findViewById(R.id.layout_icon);
        setCredit = (TextView) view.findViewById(R.id.set_credits);
        layoutCredit = (TextView) view.findViewById(R.id.layout_credits);
        // The done control posts GO_BACK_CMD, as handled in onClick.
        view.findViewById(R.id.levels_done).setOnClickListener(this);
    }

    @Override
    public void show(boolean back) {
        Settings settings = (Settings) MemoryTestProApp.settings();
        ResourceCache res = ResourceCache.getInstance();
        int selLayout = settings.getSelectedLayout();
        // An index outside the names array falls back to 1, not 0. With three names, for example,
        // a stored 3 or -1 becomes 1. Only the names array is checked, so the credit and icon
        // arrays must be at least as long.
        if (selLayout < 0 || selLayout > Constants.layouts_names.length - 1) {
            selLayout = 1;
        }
        int selSet = settings.getSelectedSet();
        if (selSet < 0 || selSet > Constants.sets_names.length - 1) {
            selSet = 1;
        }
        // The names arrays hold resource ids, which the ResourceCache turns into display text.
        layoutName.setText(res.get(Constants.layouts_names[selLayout]));
        setName.setText(res.get(Constants.sets_names[selSet]));
        // Credits are shown as plain decimal numbers.
        layoutCredit.setText(Integer.toString(Constants.layouts_credit[selLayout]));
        setCredit.setText(Integer.toString(Constants.sets_credit[selSet]));
        // The icons are set as view backgrounds rather than image content.
        layoutIcon.setBackgroundResource(Constants.layouts[selLayout]);
        setIcon.setBackgroundResource(Constants.sets[selSet]);
    }

    @Override
    public void onClick(View view) {

        // Tapping a whole row or its button does the same thing, so each pair of ids shares a case
        // and selects its own picker.
        switch (view.getId()) {
            case R.id.layouts:
            case R.id.changeLayout:
                Message msg = handler.obtainMessage(MemoryTestPro.SELECT_VIEW_BY_ID_CMD, MemoryTestPro.CHANGE_LAYOUT_VIEW);
                handler.sendMessage(msg);
                break;

            case R.id.sets:
            case R.id.changeSet:
                msg = handler.obtainMessage(MemoryTestPro.SELECT_VIEW_BY_ID_CMD, MemoryTestPro.CHANGE_SET_VIEW);
                handler.sendMessage(msg);
                break;

            // The done control goes back, with no argument.
            case R.id.levels_done:
                handler.sendEmptyMessage(MemoryTestPro.GO_BACK_CMD);
                break;
        }
    }
}
