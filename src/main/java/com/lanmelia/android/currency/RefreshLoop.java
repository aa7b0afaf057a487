package com.lanmelia.android.currency;

import android.os.AsyncTask;

import com.lanmelia.android.currency.utils.DateTimeUtils;

/**
 * Wakes every refresh interval or on notify. It starts a refresh on the first run, on request, or
 * when auto refresh is on. It never starts one while a task is still running.
 */
class RefreshLoop implements Runnable {

	final CurrencyRateController controller;

	private boolean firstRun;

	RefreshLoop(final CurrencyRateController controller) {
		this.controller = controller;
		firstRun = true;
	}

	@Override
	public void run() {

		while (controller.running) {

			synchronized (controller.refreshLock) {
				if (firstRun || controller.refreshRequested || controller.data.autoRefresh) {
					if (controller.refreshTask == null || controller.refreshTask.isCancelled() || controller.refreshTask.getStatus() == AsyncTask.Status.FINISHED) {
						firstRun = false;
						controller.refreshRequested = false;
						// The task is created here, so a wake before the UI thread executes it finds it
						// pending; it is executed on the UI thread.
						controller.refreshTask = controller.new RefreshCurrencyRatesTask();
						controller.activity.runOnUiThread(new RefreshStarter(this));
					}
				}

				try {
					controller.refreshLock.wait(DateTimeUtils.getMillisecond(0, 0, controller.data.refreshInterval));
				} catch (InterruptedException e) {
				}
			}
		}

	}
}
