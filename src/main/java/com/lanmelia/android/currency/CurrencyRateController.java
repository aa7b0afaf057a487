/*
 * Holds the user's currency settings and a cache of currency rates, and keeps those rates current.
 * initialize loads the persisted settings and rates from activity.dataStoreManager and builds the
 * converters. doAfterInitialized then starts a RefreshLoop thread that waits on refreshLock and
 * schedules RefreshCurrencyRatesTask. That task converts every base-to-my-currency pair plus the
 * converter pair, updates ratesByPair in place, persists the results, fetches previous closes and
 * broadcasts events on the UI thread. refreshCurrencyRate runs a separate single-pair task, while
 * the setters persist data only on change; refreshLock is created in doAfterInitialized, so
 * refreshCurrencyRates and dispose need it to have run first.
 */
package com.lanmelia.android.currency;

import android.os.AsyncTask;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanmelia.android.currency.converter.CurrencyConverter;
import com.lanmelia.android.currency.converter.RequestThresholdCurrencyConverter;
import com.lanmelia.android.currency.converter.SafeCurrencyConverter;
import com.lanmelia.android.currency.converter.YahooCurrencyConverter;
import com.lanmelia.android.currency.converter.YahooPreviousCloseBackupCurrencyConverter;
import com.lanmelia.android.currency.converter.YahooPreviousCloseCurrencyConverter;
import com.lanmelia.android.currency.entity.Currency;
import com.lanmelia.android.currency.entity.CurrencyPair;
import com.lanmelia.android.currency.entity.CurrencyRate;
import com.lanmelia.android.currency.utils.Assert;
import com.lanmelia.android.currency.utils.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CurrencyRateController extends Controller {
	/**
	 * An event type broadcasted when a currency rate has been updated.
	 * <p/>
	 * The broadcasted <code>ControllerEventArgs</code> will be a
	 * <code>CurrencyRateEventArgs</code>.
	 */
	public static final ControllerEventType currencyRateUpdated = new ControllerEventType();

	/**
	 * Broadcast once per full refresh, after every refreshed pair has been broadcast as
	 * currencyRateUpdated and before the rates are persisted.
	 */
	public static final ControllerEventType currencyRateRefreshed = new ControllerEventType();

	/**
	 * An event type broadcasted when the previous closes of the refreshed
	 * currency rates have been updated.
	 */
	public static final ControllerEventType currencyPreviousCloseRefreshed = new ControllerEventType();

	/**
	 * Broadcast from onPostExecute when a full refresh ends uncancelled with a non-null result,
	 * whether it succeeded or failed.
	 */
	public static final ControllerEventType currencyRateRefreshCompleted = new ControllerEventType();

	/**
	 * An event type boradcasted when the base currency has been changed.
	 */
	public static final ControllerEventType baseCurrencyChanged = new ControllerEventType();

	/**
	 * An event type boradcasted when my currencies have been changed.
	 */
	public static final ControllerEventType myCurrenciesChanged = new ControllerEventType();

	/**
	 * The identifier lets listeners tell which request caused the update: full refreshes use
	 * GLOBAL_REFRESH_IDENTIFIER, and single-pair refreshes pass the caller's own object.
	 */
	public static class CurrencyRateEventArgs extends ControllerEventArgs {

		public final CurrencyRate currencyRate;

		public final Object identifier;

		public CurrencyRateEventArgs(CurrencyRate currencyRate, Object identifier) {
			this.currencyRate = currencyRate;
			this.identifier = identifier;
		}

	}

	/**
	 * Listeners should compare against this object by reference, since it has no other value.
	 */
	public static final Object GLOBAL_REFRESH_IDENTIFIER = new Object();

	/**
	 * Store key for the serialized CurrencyRateControllerData; currencyRatesKey below holds the
	 * list of cached rates.
	 */
	static final String dataKey = CurrencyRateController.class.getName() + ".data";

	static final String currencyRatesKey = CurrencyRateController.class.getName() + ".currencyRates";

	CurrencyRateControllerData data;

	/**
	 * Every CurrencyRate handed out comes from this map and is later updated in place, so callers
	 * holding a reference see later refreshes; access is guarded by locking the map itself.
	 */
	private Map ratesByPair;

	/**
	 * Maps a pair to its single-pair refresh task while it is in flight; onPostExecute removes the
	 * entry.
	 */
	Map pendingRefreshes;

	CurrencyConverter primaryConverter;

	/**
	 * Previous-close lookups fall back to a backup converter, and only the primary side is wrapped
	 * with the request threshold.
	 */
	CurrencyConverter previousCloseConverter;

	/**
	 * Set by any thread, read and cleared by RefreshLoop under refreshLock, hence volatile.
	 */
	volatile boolean refreshRequested;

	/**
	 * Forces the next full refresh to fetch previous closes for all refreshed pairs; it is cleared
	 * once the previous-close converter returns.
	 */
	volatile boolean previousCloseRequested;

	/**
	 * Monitor for notifying the refresh thread when a refresh is requested.
	 */
	Object refreshLock;

	/**
	 * Cleared by stopRefresh; RefreshLoop exits its loop when it next checks this flag.
	 */
	volatile boolean running;

	private Thread refreshThread; // valid after doAfterInitialized until the
									// refresh thread stoped

	RefreshCurrencyRatesTask refreshTask; // null until the refresh thread
											// started

	private TextView statusText;

	private ProgressBar progressBar;

	private DateFormat dateFormat;

	/**
	 * Rates are keyed by their own getPair(), so if two stored rates share a pair, the later one
	 * in the list wins.
	 */
	@Override
	public void initialize(CurrencyActivity activity) {
		super.initialize(activity);

		if (activity.dataStoreManager.contains(dataKey)) {
			data = (CurrencyRateControllerData) activity.dataStoreManager.getObject(dataKey, CurrencyRateControllerData.class);
		} else {
			data = new CurrencyRateControllerData();
		}

		ratesByPair = new HashMap();
		if (activity.dataStoreManager.contains(currencyRatesKey)) {
			for (Object o : activity.dataStoreManager.getObjectList(currencyRatesKey, CurrencyRate.class)) {
				CurrencyRate rate = (CurrencyRate) o;
				ratesByPair.put(rate.getPair(), rate);
			}
		}

		pendingRefreshes = Collections.synchronizedMap(new HashMap());

		primaryConverter = new RequestThresholdCurrencyConverter(new YahooCurrencyConverter());
		previousCloseConverter = new SafeCurrencyConverter(new RequestThresholdCurrencyConverter(new YahooPreviousCloseCurrencyConverter()), new YahooPreviousCloseBackupCurrencyConverter());

		statusText = (TextView) activity.mainView.findViewById(R.id.status_text);
		progressBar = (ProgressBar) activity.mainView.findViewById(R.id.progress_bar);
		// The date pattern comes from a localized string, so the status line follows the locale's
		// format.
		dateFormat = new SimpleDateFormat(getLocalizedString(R.string.format_date_time_short));
	}

	@Override
	public void dispose() {
		super.dispose();
		// Passes false, so dispose does not wait for the refresh thread to finish.
		stopRefresh(false);
	}

	/**
	 * Persists only when the value changes and broadcasts no event; RefreshLoop reads the flag on
	 * its next wake.
	 */
	public void setAutoRefresh(boolean autoRefresh) {
		if (data.autoRefresh != autoRefresh) {
			data.autoRefresh = autoRefresh;
			activity.dataStoreManager.setObject(dataKey, data);
		}
	}

	public boolean getAutoRefresh() {
		return data.autoRefresh;
	}

	/**
	 * Zero or a negative value is rejected, since RefreshLoop uses this value to compute its wait
	 * timeout.
	 */
	public void setRefreshInterval(long refreshInterval) {
		Assert.argIsTrue(refreshInterval > 0, "refreshInterval");

		if (data.refreshInterval != refreshInterval) {
			data.refreshInterval = refreshInterval;
			activity.dataStoreManager.setObject(dataKey, data);
		}
	}

	public long getRefreshInterval() {
		return data.refreshInterval;
	}

	public void setBaseCurrency(Currency c) {
		Assert.argNotNull(c, "c");

		// The comparison is by reference, so only a different Currency instance triggers the save
		// and the baseCurrencyChanged event.
		if (data.baseCurrency != c) {
			data.baseCurrency = c;
			activity.dataStoreManager.setObject(dataKey, data);
			broadcastEvent(baseCurrencyChanged, ControllerEventArgs.EMPTY);
		}
	}

	public Currency getBaseCurrency() {
		return data.baseCurrency;
	}

	/**
	 * Adds a currency to my currencies.
	 * 
	 * @param c
	 * @return true if adds successfully, otherwise false
	 */
	public boolean addMyCurrency(Currency c) {
		Assert.argNotNull(c, "c");

		boolean result = false;
		// The check and the add happen under the list's lock, so two concurrent callers cannot
		// both add the same currency.
		synchronized (data.myCurrencies) {
			if (!data.myCurrencies.contains(c)) {
				data.myCurrencies.add(c);
				result = true;
			}
		}

		if (result) {
			activity.dataStoreManager.setObject(dataKey, data);
			broadcastEvent(myCurrenciesChanged, ControllerEventArgs.EMPTY);
		}

		return result;
	}

	public boolean removeMyCurrency(Currency c) {
		Assert.argNotNull(c, "c");

		// Returns false when the currency is absent, and then nothing is saved or broadcast.
		boolean result = data.myCurrencies.remove(c);

		if (result) {
			activity.dataStoreManager.setObject(dataKey, data);
			broadcastEvent(myCurrenciesChanged, ControllerEventArgs.EMPTY);
		}

		return result;
	}

	/**
	 * The index is checked against the size before removal, so it counts the positions with c
	 * still in the list: moving A to 2 in [A,B,C] removes A to give [B,C], then adds it at 2 to
	 * give [B,C,A]. The list is persisted, but no event is broadcast.
	 */
	public boolean moveMyCurrency(Currency c, int index) {
		Assert.argNotNull(c, "c");

		boolean result = false;
		synchronized (data.myCurrencies) {
			if (index >= 0 && index < data.myCurrencies.size() && data.myCurrencies.remove(c)) {
				data.myCurrencies.add(index, c);
				result = true;
			}
		}

		if (result) {
			activity.dataStoreManager.setObject(dataKey, data);
		}

		return result;
	}

	/**
	 * Returns a copy, so callers can iterate it without holding the lock.
	 */
	public List getMyCurrencies() {
		synchronized (data.myCurrencies) {
			return new ArrayList(data.myCurrencies);
		}
	}

	public CurrencyPair getConverterCurrencyPair() {
		return data.converterCurrencyPair;
	}

	public void setConverterCurrencyPair(CurrencyPair pair) {
		Assert.argNotNull(pair, "pair");
		// Compared with equals, unlike setBaseCurrency, so an equal pair built anew does not cause
		// a save.
		if (!data.converterCurrencyPair.equals(pair)) {
			data.converterCurrencyPair = pair;
			activity.dataStoreManager.setObject(CurrencyRateController.dataKey, data);
		}
	}

	/**
	 * Each currency yields one entry in list order, and missing pairs are created in the cache
	 * through getCurrencyRate.
	 */
	public List getMyCurrencyRates() {
		List result = new ArrayList();

		List myCurrencies = getMyCurrencies();
		for (Iterator it = myCurrencies.iterator(); it.hasNext();) {
			Currency mc = (Currency) it.next();
			CurrencyPair mcp = new CurrencyPair(data.baseCurrency, mc);
			CurrencyRate r = getCurrencyRate(mcp);
			result.add(r);
		}

		return result;
	}

	/**
	 * Never returns null. A missing pair is added with empty values and seeded from its reverse
	 * pair with the rates swapped: if EUR/USD holds rate 1.1 and reverseRate 0.91, a new USD/EUR
	 * gets rate 0.91, reverseRate 1.1 and the same date.
	 */
	public CurrencyRate getCurrencyRate(CurrencyPair pair) {
		Assert.argNotNull(pair, "pair");

		CurrencyRate result;
		synchronized (ratesByPair) {
			result = (CurrencyRate) ratesByPair.get(pair);
			if (result == null) {
				result = new CurrencyRate(pair, null, null, null);
				ratesByPair.put(pair, result);

				CurrencyRate rpr = (CurrencyRate) ratesByPair.get(pair.reverse());
				if (rpr != null) {
					result.rate = rpr.reverseRate;
					result.reverseRate = rpr.rate;
					result.date = rpr.date;
				}
			}
		}
		return result;
	}

	public void refreshCurrencyRate(CurrencyPair pair, Object identifier) {
		Assert.argNotNull(pair, "pair");

		// check if one request per pair in progress
		// fastly checked
		if (!pendingRefreshes.containsKey(pair)) {
			RefreshCurrencyRateTask task = new RefreshCurrencyRateTask(pair, identifier);

			pendingRefreshes.put(pair, task);

			// The task's onPostExecute broadcasts the result and clears the pending entry, which
			// allows the next refresh of this pair.
			task.execute();
		}
	}

	/**
	 * Flags are set before the lock is taken, so RefreshLoop sees them once notify wakes it. If a
	 * task is still running and not cancelled, refreshRequested stays set and is acted on at a
	 * later wake.
	 */
	public void refreshCurrencyRates(boolean cancelTask, boolean refreshPreviousClose) {
		refreshRequested = true;
		if (refreshPreviousClose) {
			previousCloseRequested = true;
		}
		synchronized (refreshLock) {
			if (cancelTask && refreshTask != null) {
				refreshTask.cancel(true);
			}
			refreshLock.notify();
		}
	}

	/**
	 * Starts the refresh thread.
	 */
	@Override
	protected void doAfterInitialized() {
		super.doAfterInitialized();

		// The refresh thread relies on running being true and refreshLock existing before it
		// starts.
		refreshLock = new Object();
		running = true;

		updateStatus(false, false);

		startRefreshThread();
	}

	/**
	 * With error true and a last update date, the message reads "<cause error> <updated at>:
	 * <date>"; the progress bar is shown only while downloading.
	 */
	private void updateStatus(boolean downloading, boolean error) {
		String message;
		if (downloading) {
			message = getLocalizedString(R.string.currency_rate_controller_downloading);
		} else {
			String statusPrefix = "";
			if (error) {
				statusPrefix = getLocalizedString(R.string.currency_rate_controller_cause_error) + " ";
			}
			if (data.lastUpdatedDate != null) {
				message = statusPrefix + getLocalizedString(R.string.currency_rate_controller_updated_at) + ": " + dateFormat.format(data.lastUpdatedDate);
			} else {
				message = statusPrefix + getLocalizedString(R.string.currency_rate_controller_no_update);
			}
		}
		statusText.setText(message);

		progressBar.setVisibility(downloading ? ProgressBar.VISIBLE : ProgressBar.GONE);
	}

	private void startRefreshThread() {
		refreshThread = new Thread(new RefreshLoop(this));
		refreshThread.start();
	}

	private void stopRefresh(boolean joinRefreshThread) {
		// Cleared before notify, so the woken loop sees false and exits instead of scheduling
		// another task.
		running = false;

		synchronized (refreshLock) {
			if (refreshTask != null) {
				refreshTask.cancel(true); // break the refresh task
			}
			refreshLock.notify(); // break the refresh thread from the wait
		}

		if (joinRefreshThread && refreshThread != null) {
			try {
				refreshThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes into the cached entries of both directions, and each value is applied when present.
	 * The date is stamped only when both directions came back: if rates has USD/EUR 0.9 but no
	 * EUR/USD, then USD/EUR.rate and EUR/USD.reverseRate become 0.9 and both dates stay as they
	 * were. Returns the entry for pair.
	 */
	private CurrencyRate storeConvertedRates(CurrencyPair pair, Map rates) {
		CurrencyPair reversePair = pair.reverse();

		Double rate = (Double) rates.get(pair);
		Double reverseRate = (Double) rates.get(reversePair);

		boolean succeeded = rate != null && reverseRate != null;

		CurrencyRate currencyRate = getCurrencyRate(pair);
		CurrencyRate reverseCurrencyRate = getCurrencyRate(reversePair);

		// update currency rate
		if (rate != null) {
			currencyRate.rate = rate;
		}
		if (reverseRate != null) {
			currencyRate.reverseRate = reverseRate;
		}
		if (succeeded) {
			currencyRate.date = new Date();
		}

		// update reverse currency rate
		if (reverseRate != null) {
			reverseCurrencyRate.rate = reverseRate;
		}
		if (rate != null) {
			reverseCurrencyRate.reverseRate = rate;
		}
		if (succeeded) {
			reverseCurrencyRate.date = new Date();
		}

		return currencyRate;
	}

	/**
	 * Refreshes the rate of a single currency pair and broadcasts the updated
	 * rate with the given identifier.
	 */
	class RefreshCurrencyRateTask extends AsyncTask<Void, Void, CurrencyRateEventArgs> {

		private final CurrencyPair pair;

		private final Object identifier;

		public RefreshCurrencyRateTask(CurrencyPair pair, Object identifier) {
			this.pair = pair;
			this.identifier = identifier;
		}

		@Override
		protected CurrencyRateEventArgs doInBackground(Void... params) {
			// Both directions are requested so storeConvertedRates can fill both cache entries; a
			// null map means the request failed.
			Map rates = primaryConverter.convert(pair, pair.reverse());

			CurrencyRate rate = null;
			if (rates != null) {
				rate = storeConvertedRates(pair, rates);
			}

			// currencyRate stays null on failure, so onPostExecute skips the broadcast.
			return new CurrencyRateEventArgs(rate, identifier);
		}

		@Override
		protected void onPostExecute(CurrencyRateEventArgs result) {
			super.onPostExecute(result);

			if (result.currencyRate != null) {
				broadcastEvent(currencyRateUpdated, result);
			}

			pendingRefreshes.remove(pair);
		}
	}

	/**
	 * Carries an event type and its args from doInBackground to onProgressUpdate, which broadcasts
	 * them on the UI thread.
	 */
	static class TypeAndEvent {
		public ControllerEventType type;
		public ControllerEventArgs event;

		public TypeAndEvent(ControllerEventType type, ControllerEventArgs event) {
			this.type = type;
			this.event = event;
		}
	}

	/**
	 * Refreshes the rates of my currencies and the converter pair, stores them
	 * and then refreshes their previous closes.
	 */
	class RefreshCurrencyRatesTask extends AsyncTask<Void, TypeAndEvent, Boolean> {

		RefreshCurrencyRatesTask() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			List myCurrencies;
			synchronized (data.myCurrencies) {
				myCurrencies = new ArrayList(data.myCurrencies); // copy for
																	// thread
																	// safe
			}

			Currency base = data.baseCurrency;

			Set pairsToBeCovert = new HashSet();
			for (Iterator it = myCurrencies.iterator(); it.hasNext();) {
				Currency currency = (Currency) it.next();
				pairsToBeCovert.add(new CurrencyPair(base, currency));
			}
			// The pairs are collected in a set, so a converter pair that equals a
			// base-to-my-currency pair is converted only once.
			if (data.converterCurrencyPair != null) {
				pairsToBeCovert.add(data.converterCurrencyPair);
			}

			// add reverse currencies to update more convert rates
			Set expandedPairs = new HashSet();
			// For example, base USD with my currencies [EUR, JPY] requests USD/EUR, EUR/USD,
			// USD/JPY and JPY/USD.
			for (Iterator it = pairsToBeCovert.iterator(); it.hasNext();) {
				CurrencyPair e = (CurrencyPair) it.next();
				expandedPairs.add(e);
				expandedPairs.add(e.reverse());
			}

			Map rates = primaryConverter.convert((CurrencyPair[]) expandedPairs.toArray(new CurrencyPair[expandedPairs.size()]));
			if (rates == null) {
				// A false result makes onPostExecute show the error prefix next to the previous
				// update time.
				return false;
			}

			// update rates
			List currencyRates = new ArrayList();
			for (Iterator it = pairsToBeCovert.iterator(); it.hasNext();) {
				if (isCancelled()) {
					// A null result makes onPostExecute do nothing, so a cancelled run neither
					// updates the status nor broadcasts completion.
					return null;
				}

				CurrencyPair pair = (CurrencyPair) it.next();
				CurrencyRate rate = storeConvertedRates(pair, rates);
				currencyRates.add(rate);

				// Each pair is published as soon as it is stored, so listeners can update row by
				// row.
				publishProgress(new TypeAndEvent(currencyRateUpdated, new CurrencyRateEventArgs(rate, GLOBAL_REFRESH_IDENTIFIER)));
			}
			if (isCancelled()) {
				return null;
			}

			publishProgress(new TypeAndEvent(currencyRateRefreshed, ControllerEventArgs.EMPTY));
			if (isCancelled()) {
				return null;
			}

			// store rates
			activity.dataStoreManager.setObjectList(currencyRatesKey, currencyRates);
			data.lastUpdatedDate = new Date();
			activity.dataStoreManager.setObject(dataKey, data);

			if (isCancelled()) {
				return null;
			}

			// get previous close
			Map pairsForPreviousClose = new HashMap();
			for (Iterator i = currencyRates.iterator(); i.hasNext();) {
				CurrencyRate cr = (CurrencyRate) i.next();
				// A null previousCloseDate means the close was never fetched; a pending
				// previousCloseRequested forces every pair.
				if (cr.previousCloseDate == null || previousCloseRequested) {
					pairsForPreviousClose.put(cr.getPair(), cr);
				}
			}

			if (!pairsForPreviousClose.isEmpty()) {
				Logger.debugFormat(CurrencyRateController.class, "Get currencies previous close");

				Map previousCloses = previousCloseConverter.convert((CurrencyPair[]) pairsForPreviousClose.keySet().toArray(new CurrencyPair[pairsForPreviousClose.size()]));
				if (isCancelled()) {
					return null;
				}

				previousCloseRequested = false;

				if (previousCloses == null) {
					return false;
				}

				Date previousCloseDate = new Date();
				for (Iterator i = pairsForPreviousClose.keySet().iterator(); i.hasNext();) {
					CurrencyPair cp = (CurrencyPair) i.next();
					CurrencyRate cr = (CurrencyRate) pairsForPreviousClose.get(cp);
					// A pair missing from the result gets a null close but is still stamped, so it
					// is not refetched unless a refresh asks for previous closes.
					Double pc = (Double) previousCloses.get(cp);
					cr.previousClose = pc;
					cr.previousCloseDate = previousCloseDate;
				}
				publishProgress(new TypeAndEvent(currencyPreviousCloseRefreshed, ControllerEventArgs.EMPTY));
			}

			return true;
		}

		@Override
		protected void onProgressUpdate(TypeAndEvent... values) {
			super.onProgressUpdate(values);

			if (!isCancelled()) {
				for (int i = 0; i < values.length; i++) {
					TypeAndEvent e = values[i];
					if (e.type == currencyRateUpdated) {
						broadcastEvent(currencyRateUpdated, e.event);
					} else if (e.type == currencyRateRefreshed) {
						broadcastEvent(currencyRateRefreshed, e.event);
					} else if (e.type == currencyPreviousCloseRefreshed) {
						broadcastEvent(currencyPreviousCloseRefreshed, e.event);
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground and shows the downloading status and
			// progress bar.
			updateStatus(true, false);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Only an uncancelled run with a non-null result ends the downloading status and
			// broadcasts completion.
			if (!isCancelled() && result != null) {
				updateStatus(false, !result);
				broadcastEvent(currencyRateRefreshCompleted, ControllerEventArgs.EMPTY);
			}
		}

	}

}
