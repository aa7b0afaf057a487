/*
 * Supplies the rows of the currency list widget from rate data saved in DataStoreManager. The
 * provider binds each widget's list to this service, and the system then asks ListWidgetFactory
 * for rows. onDataSetChanged reloads the rates list, which getCount and getViewAt then read. Each
 * row's fill-in intent carries a base and target pair, which the provider's calculator template
 * turns into a broadcast back to ListWidgetProvider.
 */
package com.lanmelia.android.currency.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.lanmelia.android.currency.R;
import com.lanmelia.android.currency.datastore.DataStoreManager;
import com.lanmelia.android.currency.utils.FormatUtils;
import com.lanmelia.android.currency.widget.entity.WidgetCurrencyRate;
import com.lanmelia.android.currency.widget.entity.WidgetCurrencyRateData;

import java.util.ArrayList;
import java.util.List;

public class ListWidgetRemoteViewsService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Creates a new factory for each bound intent, and the provider gives each widget a
        // distinct intent.
        return new ListWidgetFactory(this.getApplicationContext());
    }

    public class ListWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
        public Context context;
        public DataStoreManager saver;
        /**
         * Stays empty until onDataSetChanged runs, so getCount returns 0 and the widget shows its
         * empty view.
         */
        public List<WidgetCurrencyRate> rates = new ArrayList<>();

        public ListWidgetFactory(Context context) {
            this.context = context;
            this.saver = new DataStoreManager(context);
        }

        @Override
        public void onCreate() {
        }

        @Override
        public int getCount() {
            return rates.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            try {
                WidgetCurrencyRate currencyRate = rates.get(position);

                RemoteViews rowView = new RemoteViews(context.getPackageName(), R.layout.list_widget_item);
                rowView.setImageViewResource(R.id.list_widget_currency_icon, currencyRate.currency.flag);
                rowView.setTextViewText(R.id.list_widget_currency_name, FormatUtils.getCurrencyName(ListWidgetRemoteViewsService.this, currencyRate.currency, false));

                String formatedCurrencyRate = FormatUtils.formatRate(currencyRate.rate, true);
                rowView.setTextViewText(R.id.list_widget_currency_rate, formatedCurrencyRate);
                // Shrink the text as the formatted rate gets longer
                rowView.setTextViewTextSize(R.id.list_widget_currency_rate, TypedValue.COMPLEX_UNIT_DIP,
                        formatedCurrencyRate.length() <= 6 ? 20 : (formatedCurrencyRate.length() <= 9 ? 16 : 14));

                // The resource flag swaps the up and down colours. The arrow points up when there
                // is no previous close or the rate is strictly above it, so an unchanged rate
                // shows the down arrow.
                if(getResources().getBoolean(R.bool.reverseUpDownColor)) {
                    rowView.setImageViewResource(R.id.list_widget_currency_rate_sign,
                            currencyRate.previousClose == null || currencyRate.rate.doubleValue() > currencyRate.previousClose.doubleValue() ?
                                    R.drawable.list_widget_up_red : R.drawable.list_widget_down_green);
                }
                else {
                    rowView.setImageViewResource(R.id.list_widget_currency_rate_sign,
                            currencyRate.previousClose == null || currencyRate.rate.doubleValue() > currencyRate.previousClose.doubleValue() ?
                                    R.drawable.list_widget_up_green : R.drawable.list_widget_down_red);
                }

                Bundle extras = new Bundle();
                extras.putString("com.lanmelia.currencypro.widget.extraitem",
                        currencyRate.baseCurrency.name + ":" + currencyRate.currency.name);
                Intent fillInIntent = new Intent();
                fillInIntent.putExtras(extras);

                // Attached to the row's root view, so a tap anywhere on the row fills these extras
                // into the list's calculator template.
                rowView.setOnClickFillInIntent(R.id.widget_list_item, fillInIntent);

                return rowView;
            }
            catch (Exception e) {
                return null;
            }
        }

        @Override
        public void onDataSetChanged() {
            // Cleared first so a missing rate record leaves an empty list rather than stale rows.
            rates.clear();

            if(saver.contains("com.lanmelia.android.currencypro.widget.currencyratedata")) {
                WidgetCurrencyRateData rateData = (WidgetCurrencyRateData) saver.getObject("com.lanmelia.android.currencypro.widget.currencyratedata", WidgetCurrencyRateData.class);
                for(WidgetCurrencyRate rate : rateData.currencyRates) {
                    rates.add(rate);
                }
            }
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the widget use its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, and hasStableIds is false, so rows are not matched across
            // reloads.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }
}
