/*
 * Performs the same widget rate refresh as the JobIntentService version, but as an IntentService
 * that handles each start intent on one worker thread, one at a time. It reads the stored widget
 * config, fetches current rates and previous closes for each base-to-currency pair, and saves the
 * results with a timestamp. If anything throws, the last stored rates stay and only the success
 * flag is cleared. The refresh-end broadcast to ListWidgetProvider is sent in every case.
 */
package com.lanmelia.android.currency.widget;

import android.app.IntentService;
import android.content.Intent;

import com.appkit.android.common.LogUtils;
import com.lanmelia.android.currency.converter.CurrencyConverter;
import com.lanmelia.android.currency.converter.RequestThresholdCurrencyConverter;
import com.lanmelia.android.currency.converter.SafeCurrencyConverter;
import com.lanmelia.android.currency.converter.YahooCurrencyConverter;
import com.lanmelia.android.currency.converter.YahooPreviousCloseBackupCurrencyConverter;
import com.lanmelia.android.currency.converter.YahooPreviousCloseCurrencyConverter;
import com.lanmelia.android.currency.datastore.DataStoreManager;
import com.lanmelia.android.currency.entity.Currency;
import com.lanmelia.android.currency.entity.CurrencyPair;
import com.lanmelia.android.currency.widget.entity.WidgetCurrencyData;
import com.lanmelia.android.currency.widget.entity.WidgetCurrencyRate;
import com.lanmelia.android.currency.widget.entity.WidgetCurrencyRateData;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class CurrencyRefreshService extends IntentService {
    public CurrencyRefreshService() {
        // The name labels the service's worker thread.
        super("CurrencyRefreshService");
    }

    public static final LogUtils.Logger logger = new LogUtils.Logger(CurrencyRefreshService.class.getSimpleName());

    @Override
    public void onHandleIntent(Intent intent) {
        logger.debug("ENTER onHandleIntent()");

        DataStoreManager dataStore = new DataStoreManager(this);
        try {
            WidgetCurrencyData currencyData = null;
            // Without a stored config the method writes nothing and only sends the end broadcast.
            if (dataStore.contains("com.lanmelia.android.currencypro.widget.currencydata"))
                currencyData = (WidgetCurrencyData) dataStore.getObject("com.lanmelia.android.currencypro.widget.currencydata", WidgetCurrencyData.class);

            if (currencyData != null) {
                CurrencyConverter rateSource = new RequestThresholdCurrencyConverter(new YahooCurrencyConverter());
                // The backup converter is paired with the threshold-wrapped Yahoo previous-close
                // source, and SafeCurrencyConverter holds both.
                CurrencyConverter closeSource = new SafeCurrencyConverter(new RequestThresholdCurrencyConverter(new YahooPreviousCloseCurrencyConverter()), new YahooPreviousCloseBackupCurrencyConverter());

                // Pairs follow the order of myCurrencies; an empty list gives an empty array and
                // stores an empty rate list.
                CurrencyPair[] pairs = new CurrencyPair[currencyData.myCurrencies.size()];
                for (int i = 0; i < currencyData.myCurrencies.size(); i++)
                    pairs[i] = new CurrencyPair(currencyData.baseCurrency, currencyData.myCurrencies.get(i));

                // A failure in either fetch skips the whole write and falls through to the catch
                // block.
                Map<CurrencyPair, Double> rates = rateSource.convert(pairs);
                Map<CurrencyPair, Double> closes = closeSource.convert(pairs);

                WidgetCurrencyRateData rateData = new WidgetCurrencyRateData();
                rateData.lastUpdatedDate = new Date();
                rateData.baseCurrency = currencyData.baseCurrency;
                rateData.currencyRates = new ArrayList<WidgetCurrencyRate>();

                for (Currency currency : currencyData.myCurrencies) {
                    // The lookup pair is a new instance, so finding it in the maps needs
                    // CurrencyPair equality by value; an absent pair gives null.
                    CurrencyPair pair = new CurrencyPair(currencyData.baseCurrency, currency);

                    WidgetCurrencyRate currencyRate = new WidgetCurrencyRate();
                    currencyRate.baseCurrency = currencyData.baseCurrency;
                    currencyRate.currency = pair.destination;
                    currencyRate.rate = rates.get(pair);
                    currencyRate.previousClose = closes.get(pair);
                    rateData.currencyRates.add(currencyRate);
                }

                rateData.lastUpdateSucceeded = true;
                // Saved only once every currency is filled in, so readers never see a partial
                // list.
                dataStore.setObject("com.lanmelia.android.currencypro.widget.currencyratedata", rateData);
            }
        } catch (Exception e) {
            logger.error("Error refreshing currency rates", e);
            // keep the last stored rates and only mark the update as failed
            WidgetCurrencyRateData rateData = new WidgetCurrencyRateData();
            // The old rates are loaded so the widget can keep showing them; with none stored, a
            // new empty object is saved.
            if (dataStore.contains("com.lanmelia.android.currencypro.widget.currencyratedata"))
                rateData = (WidgetCurrencyRateData) dataStore.getObject("com.lanmelia.android.currencypro.widget.currencyratedata", WidgetCurrencyRateData.class);
            rateData.lastUpdateSucceeded = false;
            dataStore.setObject("com.lanmelia.android.currencypro.widget.currencyratedata", rateData);
        } finally {
            // Sent from finally so the widget learns that the refresh ended, whatever the outcome.
            Intent endIntent = new Intent(this, ListWidgetProvider.class);
            endIntent.setAction("com.lanmelia.currencypro.intent.filter.refreshwidget.end");
            this.sendBroadcast(endIntent);
            logger.debug("EXIT onHandleIntent()");
        }
    }
}
