/*
 * Builds an account screen where the player edits name and city, picks a country from a spinner
 * and picks an avatar, all kept on the player held by the application Settings. initialize must
 * run first: it inflates the layout, creates the three option rows and the sync handler that the
 * other methods use. show reloads the fields from Settings, and the done button or a returned
 * avatar writes changes back and queues a SyncPlayerInfoTask. Messages from that task dismiss the
 * wait dialog and retitle the done button by registration state, while leaving the screen goes
 * through the shared handler with GO_BACK_CMD.
 */
package com.selmetec.MemoryTestPro.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.agilefusion.game.AgileFusionApplication;
import com.selmetec.MemoryTestPro.Constants;
import com.selmetec.MemoryTestPro.MemoryTestPro;
import com.selmetec.MemoryTestPro.MemoryTestProApp;
import com.selmetec.MemoryTestPro.R;
import com.selmetec.MemoryTestPro.engine.Settings;
import com.selmetec.MemoryTestPro.http.SyncPlayerInfoTask;
import com.selmetec.MemoryTestPro.http.UploadMyScoreTask;
import com.selmetec.MemoryTestPro.widgets.AsyncImageView;
import com.selmetec.MemoryTestPro.widgets.ImgLabelButton;

public class AccountSettingsView extends DefaultViewHolder
{
	/**
	 * Set by createNameItem and createCityItem during initialize and null before that, which is
	 * why show and onDone check them.
	 */
	EditText nameEdit, cityEdit;
	protected ImgLabelButton cancel, done;
	private View view;
	private AsyncImageView avatar;
	static final int NAME_OPTION = 0;
	static final int CITY_OPTION = 0;
	static final int COUNTRY_OPTION = 0;
	/**
	 * Activity from initialize, used to build the wait dialog and to reach the application that
	 * queues tasks.
	 */
	Activity ctx;
	/**
	 * Passed to every SyncPlayerInfoTask queued here so that its messages come back to this
	 * screen.
	 */
	Handler syncHandler;
	/**
	 * Created lazily by showWaitDialog and reused, so it stays null until the first done by an
	 * unregistered player.
	 */
	protected Dialog progress;

	public AccountSettingsView(Handler handler)
	{
		super(handler);
	}

	@Override
	public View getView()
	{
		return this.view;
	}

	@Override
	public void initialize(Activity ctx)
	{
		this.ctx = ctx;
		this.view = LayoutInflater.from(ctx).inflate(R.layout.account_settings_view, null);
		this.cancel = (ImgLabelButton) this.view.findViewById(R.id.cancel);
		this.done = (ImgLabelButton) this.view.findViewById(R.id.done);

		final InputMethodManager imm = (InputMethodManager)ctx.getSystemService( Context.INPUT_METHOD_SERVICE);

		this.cancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				// Hides the keyboard for both fields because either may hold focus. Nothing is
				// saved, and the next show reloads the fields from Settings.
				imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(cityEdit.getWindowToken(), 0);
				handler.sendEmptyMessage(MemoryTestPro.GO_BACK_CMD);
			}
		});
		this.done.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				onDone();
				// Registration is read right after onDone queues the sync, so an unregistered
				// player stays on this screen behind the wait dialog until the handler reports
				// back.
				if (((Settings)AgileFusionApplication.settings()).isRegistered()) AccountSettingsView.this.handler.sendEmptyMessage(MemoryTestPro.GO_BACK_CMD);
			}
		});

		this.avatar = (AsyncImageView) this.view.findViewById(R.id.avatar);
		this.avatar.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				launchAvatarPick(v.getContext());
			}
		});
		// Starts with the stored player image, which a newly picked bitmap replaces in
		// onActivityResult.
		this.avatar.setImageUrl(((Settings)AgileFusionApplication.settings()).getPlayer().getImageUrl());

		ViewGroup innerView = (ViewGroup) this.view.findViewById(R.id.inner_options);

		// The order of these calls sets the on-screen order of the rows, and each create method
		// also stores its edit field on this object.
		innerView.addView(createNameItem());
		innerView.addView(createCityItem());
		innerView.addView(createCountryItem());

		// Updates the button title once the player info sync finishes
		this.syncHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				// Only codes 5000 and 5001 are handled, and any other message is ignored.
				switch (msg.what)
				{
				case 5000:
				case 5001:
					// Either code ends the wait, so the dialog is dismissed before the button
					// title is set from the current registration state.
					stopWaitDialog();
					if (!((Settings)AgileFusionApplication.settings()).isRegistered())
					{
						AccountSettingsView.this.done.setTitle(R.string.register);
					}else
					{
						AccountSettingsView.this.done.setTitle(R.string.done);
					}
					break;
				}
			}
		};

	}

	protected void launchAvatarPick(Context context)
	{
		// Asks a picker for an image cropped to a 1:1 square of 36 by 36 pixels, returned as a
		// bitmap in the result data because return-data is set. Request code 330 ties the reply to
		// onActivityResult.
		Intent pick = new Intent(Intent.ACTION_PICK);
		pick.setType("image/*");
        pick.putExtra("crop", "true");
        pick.putExtra("outputX", 36);
        pick.putExtra("outputY", 36);
        pick.putExtra("scale", true);
        pick.putExtra("scaleUpIfNeeded", true);
 	    pick.putExtra("aspectX", 1);
        pick.putExtra("aspectY", 1);
		pick.putExtra("return-data", true);
		// The context is cast to Activity, and if the cast or the launch throws, the tap does
		// nothing.
		try
		{
			((Activity)context).startActivityForResult(pick, 330);
		} catch (Throwable t)
		{
		}
	}

	protected void stopWaitDialog()
	{
		// Does nothing when the dialog was never created.
		if (this.progress != null)
		{
			this.progress.dismiss();
		}
	}
	protected void showWaitDialog()
	{
		// Built only once. The no-title feature is requested before setContentView because Android
		// requires window features to be set before content is added.
		if (this.progress == null)
		{
			this.progress = new Dialog(this.ctx);
			this.progress.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			this.progress.setContentView(R.layout.progress_dialog);
		}
		try
		{
			// Skips show when the dialog is already visible, so repeated done taps keep a single
			// dialog.
			if (!this.progress.isShowing())
			{
				this.progress.show();
			}
		} catch (Throwable t)
		{
		}
	}

	@Override
	public void show(boolean back)
	{
		// Runs on each display: it retitles the done button and overwrites the fields with the
		// saved values, dropping edits left from an earlier cancelled visit.
		Settings sett = (Settings)AgileFusionApplication.settings();
		if (!sett.isRegistered())
		{
			this.done.setTitle(R.string.register);
		}else
		{
			this.done.setTitle(R.string.done);
		}
		// load settings from saved
		if (this.nameEdit != null)
		{
			this.nameEdit.setText(sett.getPlayer().getName());
		}
		if (this.cityEdit != null)
		{
			this.cityEdit.setText(sett.getPlayer().getLocation());
		}
	}

	@Override
	public void onBack()
	{
		super.onBack();
		// Dismisses any wait dialog so it does not outlive the screen when the user leaves before
		// the sync answers.
		stopWaitDialog();
	}

	protected void onDone()
	{
		Settings sett = (Settings)AgileFusionApplication.settings();
		//copy the values from fields into settings
		if (this.nameEdit != null)
		{
			sett.getPlayer().setName(this.nameEdit.getText().toString());
		}
		if (this.cityEdit != null)
		{
			sett.getPlayer().setLocation(this.cityEdit.getText().toString());
		}
		// Country needs no copy here, because the spinner listener already wrote it to the player
		// and it is included in this save.
		sett.saveSettings();
		// Only an unregistered player gets the wait dialog, since a registered one leaves at once
		// through the done listener.
		if (!sett.isRegistered()) showWaitDialog();

		// The sync task reports to syncHandler, and the score upload is queued after it with no
		// handler.
		final SyncPlayerInfoTask task = new SyncPlayerInfoTask();
        task.setHandler(this.syncHandler);
        ((MemoryTestProApp) this.ctx.getApplication()).addTask(task);

        ((MemoryTestProApp) this.ctx.getApplication()).addTask(new UploadMyScoreTask());
	}

	/** Each item of list */
	private View createNameItem()
	{
		View item = LayoutInflater.from(this.ctx).inflate(R.layout.account_settings_list_item, null);
		final EditText value = (EditText) item.findViewById(R.id.value);
		Settings sett = (Settings)AgileFusionApplication.settings();
		value.setText(sett.getPlayer().getName());
		// NEXT sends the keyboard action on to the city field, whose DONE action ends input.
		value.setImeOptions(EditorInfo.IME_ACTION_NEXT);

		this.nameEdit = value;

		TextView title = (TextView) item.findViewById(R.id.title);
		title.setText(R.string.name);
		return item;
	}
	private View createCityItem()
	{
		View item = LayoutInflater.from(this.ctx).inflate(R.layout.account_settings_list_item, null);
		final EditText value = (EditText) item.findViewById(R.id.value);
		value.setImeOptions(EditorInfo.IME_ACTION_DONE);

		this.cityEdit = value;
		value.setText(((Settings)AgileFusionApplication.settings()).getPlayer().getLocation());
		TextView title = (TextView) item.findViewById(R.id.title);
		title.setText(R.string.city);
		return item;
	}
	private View createCountryItem()
	{
		View item = LayoutInflater.from(this.ctx).inflate(R.layout.country_selection, null);
		Spinner country = (Spinner) item.findViewById(R.id.value);

		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this.ctx, R.layout.simple_spinner_item, Constants.countries );
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		country.setAdapter(spinnerArrayAdapter);

		// The player's country is stored as an index into Constants.countries, so it maps directly
		// to a spinner position.
		country.setSelection(((Settings)AgileFusionApplication.settings()).getPlayer().getCountry());
		// Writes the chosen index straight to the in-memory player on each selection, before done
		// is pressed.
		country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3)
			{
				((Settings)AgileFusionApplication.settings()).getPlayer().setCountry(position);
			}
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});
		TextView title = (TextView) item.findViewById(R.id.title);
		title.setText(R.string.country);
		return item;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the avatar pick request (330) that returns RESULT_OK is handled.
		if (requestCode == 330 && resultCode == Activity.RESULT_OK)
		{
			 Bitmap b = data.getParcelableExtra("data");
			 // A null bitmap leaves the avatar and the stored icon unchanged.
			 if (b != null && this.avatar != null)
			 {
				this.avatar.setImageBitmap(b);
				((Settings)AgileFusionApplication.settings()).setPlayerIcon(b);

				// Syncs the new icon without showing the wait dialog, and the handler still
				// retitles the done button when the task reports.
				final SyncPlayerInfoTask task = new SyncPlayerInfoTask();
		        task.setHandler(this.syncHandler);
		        ((MemoryTestProApp) this.ctx.getApplication()).addTask(task);
			 }
		}
	}

}
