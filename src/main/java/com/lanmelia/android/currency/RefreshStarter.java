package com.lanmelia.android.currency;

/**
 * Creates and executes the refresh task on the UI thread, as AsyncTask requires.
 */
class RefreshStarter implements Runnable {

	final RefreshLoop owner;

	RefreshStarter(final RefreshLoop controller) {
		this.owner = controller;
	}

	@Override
	public void run() {
		owner.controller.refreshTask = owner.controller.new RefreshCurrencyRatesTask();
		owner.controller.refreshTask.execute();
	}
}
