package com.lanmelia.android.currency;

import android.os.AsyncTask;

/**
 * Executes the refresh task on the UI thread, as AsyncTask requires; a task that an earlier
 * starter already executed is left alone.
 */
class RefreshStarter implements Runnable {

	final RefreshLoop owner;

	RefreshStarter(final RefreshLoop owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		if (owner.controller.refreshTask.getStatus() == AsyncTask.Status.PENDING)
			owner.controller.refreshTask.execute();
	}
}
