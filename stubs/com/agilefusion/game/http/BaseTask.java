// Stand-in for the game engine library (com.agilefusion.game) in this project, written from its callers.
package com.agilefusion.game.http;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.agilefusion.game.AgileFusionApplication;
import com.agilefusion.game.engine.AgileFusionSettings;

import org.apache.http.client.HttpClient;

/**
 * A unit of background work, run by AgileFusionApplication.addTask. Afterwards the handler gets
 * message 5000 on success or 5001 when onRun threw.
 */
public abstract class BaseTask {

	private static final String TAG = BaseTask.class.getSimpleName();

	private static final int SUCCESS = 5000;
	private static final int FAILURE = 5001;

	/** the application running the task, set when it runs */
	protected AgileFusionApplication app;
	protected Handler handler;

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	protected abstract void onRun() throws Throwable;

	/**
	 * @return a message with that code on the handler, or null without a handler
	 */
	protected Message getMessage(int event) {
		return handler != null ? handler.obtainMessage(event) : null;
	}

	protected AgileFusionSettings getSettings() {
		return AgileFusionApplication.settings();
	}

	protected HttpClient getHttpClient() {
		return app.getHttpClient();
	}

	/**
	 * Called on the application's task thread.
	 */
	public void run(AgileFusionApplication app) {
		this.app = app;
		Message msg;
		try {
			onRun();
			msg = getMessage(SUCCESS);
		} catch (Throwable t) {
			Log.w(TAG, "task failed", t);
			msg = getMessage(FAILURE);
		}
		if (msg != null)
			msg.sendToTarget();
	}
}
