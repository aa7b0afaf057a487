/*
 * Drives a home-screen currency list widget: it draws each widget's header, refresh controls and
 * list binding, and handles the widget's own broadcasts. A shared WidgetStateManager state moves
 * Idle → Refreshing when a refresh starts and ApplyingResults → Idle when the end broadcast
 * arrives, and each branch checks it so only one refresh runs at a time. startRefresh always runs
 * before updateAllWidgets, so onUpdate sees Refreshing and shows the progress indicator. onUpdate
 * saves the base and target currencies for the refresh. It binds each list to
 * ListWidgetRemoteViewsService and wires the header, refresh button and row clicks back to this
 * receiver as broadcasts.
 */
package com.lanmelia.android.currency.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import common.app.base.util.AppLog;
import common.app.base.util.EventTracker;
import common.app.base.data.widget.WidgetState;
import common.app.base.data.widget.WidgetStateManager;
import common.analytics.tracking.hit.builder.AnalyticsEvent;

import com.lanmelia.android.currency.CurrencyActivity;
import com.lanmelia.android.currency.CurrencyRateControllerData;
import com.lanmelia.android.currency.R;
import com.lanmelia.android.currency.datastore.DataStoreManager;
import com.lanmelia.android.currency.utils.FormatUtils;
import com.lanmelia.android.currency.widget.entity.WidgetCurrencyData;
import com.lanmelia.android.currency.widget.entity.WidgetCurrencyRateData;

import java.text.SimpleDateFormat;
import java.util.Collections;

public class ListWidgetProvider extends AppWidgetProvider {
    public static final AppLog.Logger logger = new AppLog.Logger(ListWidgetProvider.class.getSimpleName());

    /**
     * Marks the shared state as Refreshing before the work starts, so later broadcasts and
     * onUpdate calls see a refresh in progress and do not start another.
     */
    public final void startRefresh(Context context) {
        logger.debug("START refreshing currencies");
        WidgetStateManager.getInstance().setState(WidgetState.Refreshing);
        // Android 8.0 and later restrict starting background services, so those versions go
        // through the job service and older ones start the plain service directly.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CurrencyRefreshJobService.start(context, new Intent());
        }
        else {
            context.startService(new Intent(context, CurrencyRefreshService.class));
        }
    }

    /**
     * Redraws every placed instance of this widget by looking up all of its ids and passing them
     * to onUpdate.
     */
    public final void updateAllWidgets(Context context) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        ComponentName widgetComponent = new ComponentName(context, ListWidgetProvider.class);
        int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
        onUpdate(context, widgetManager, widgetIds);
    }

    public final int getWidgetCount(Context context) {
        ComponentName name = new ComponentName(context, ListWidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        int [] appWidgetIds = appWidgetManager.getAppWidgetIds(name);
        return appWidgetIds.length;
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        AnalyticsEvent event = new AnalyticsEvent();
        event.setCategory("User Actions");
        event.setAction("Delete widget");
        EventTracker.send(event);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        AnalyticsEvent event = new AnalyticsEvent();
        event.setCategory("User Actions");
        event.setAction("Enable widget");
        EventTracker.send(event);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.debug("Widget State: " + WidgetStateManager.getInstance().getState());
        // Counted on each broadcast so an unlock does not start a refresh when no widget is
        // placed.
        int widgetCount = getWidgetCount(context);

        DataStoreManager saver = new DataStoreManager(context);

        // Auto-refresh is off when the controller data has never been saved, and it matters only
        // for the unlock branch below.
        boolean useCurrencyRateController = false;
        if(saver.contains("com.lanmelia.android.currency.CurrencyRateController.data")) {
            CurrencyRateControllerData rateControllerData = (CurrencyRateControllerData) saver.getObject("com.lanmelia.android.currency.CurrencyRateController.data", CurrencyRateControllerData.class);
            useCurrencyRateController = rateControllerData.autoRefresh;
        }

        if(intent.getAction().equals("com.lanmelia.currencypro.intent.filter.openapp")) {
            logger.debug("Open Main App");

            AnalyticsEvent event = new AnalyticsEvent();
            event.setCategory("User Actions");
            event.setAction("Open app from widget");
            event.setLabel("lists");
            EventTracker.send(event);

            Intent activityIntent = new Intent(context, CurrencyActivity.class);
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Sends the label "lists" under the same extra key that the calculator branch uses for
            // a currency pair.
            activityIntent.putExtra("com.lanmelia.currencypro.widget.extraitem", "lists");
            context.startActivity(activityIntent);
        }
        else if(intent.getAction().equals(Intent.ACTION_USER_PRESENT) && useCurrencyRateController && widgetCount > 0
            && WidgetStateManager.getInstance().getState() == WidgetState.Idle) {
            logger.debug("Received start refreshing action intent");
            startRefresh(context);
            updateAllWidgets(context);
        }
        else if(intent.getAction().equals("com.lanmelia.currencypro.intent.filter.refreshwidget.start") &&
                WidgetStateManager.getInstance().getState() == WidgetState.Idle) {
            logger.debug("Received start refreshing action intent");

            AnalyticsEvent event = new AnalyticsEvent();
            event.setCategory("User Actions");
            event.setAction("Refresh in widget");
            EventTracker.send(event);

            startRefresh(context);
            updateAllWidgets(context);
        }
        else if(intent.getAction().equals("com.lanmelia.currencypro.intent.filter.refreshwidget.end")) {
            logger.debug("END refreshing currencies");
            // ApplyingResults is held while redrawing so onUpdate neither starts another refresh
            // (it needs Idle) nor shows the spinner (it needs Refreshing). Idle is restored only
            // after the redraw.
            WidgetStateManager.getInstance().setState(WidgetState.ApplyingResults);
            updateAllWidgets(context);
            WidgetStateManager.getInstance().setState(WidgetState.Idle);
        }
        else if(intent.getAction().equals("com.lanmelia.currencypro.intent.filter.showcalculator")) {
            // The value comes from the tapped row's fill-in intent, merged into the template set
            // in onUpdate. Rows set it as the base name, a colon, then the target name.
            String currencyPair = intent.getStringExtra("com.lanmelia.currencypro.widget.extraitem");
            Intent activityIntent = new Intent(context, CurrencyActivity.class);
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activityIntent.putExtra("com.lanmelia.currencypro.widget.extraitem", currencyPair);
            logger.debug("intent parameters sent: " + currencyPair);

            // A missing pair only skips the analytics event; the activity still starts, with a
            // null extra.
            if(currencyPair != null) {
                AnalyticsEvent event = new AnalyticsEvent();
                event.setCategory("User Actions");
                event.setAction("Open app from widget");
                event.setLabel(currencyPair);
                EventTracker.send(event);
            }

            context.startActivity(activityIntent);
        }

        // Passes every broadcast on so the base class can still dispatch the standard widget
        // broadcasts, such as update and delete, to onUpdate and onDeleted.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        logger.debug("onUpdate starts");
        ComponentName thisWidget = new ComponentName(context, ListWidgetProvider.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        DataStoreManager saver = new DataStoreManager(context);
        WidgetCurrencyData currencyData = new WidgetCurrencyData();
        if(saver.contains("com.lanmelia.android.currency.CurrencyRateController.data")) {
            CurrencyRateControllerData rateControllerData = (CurrencyRateControllerData) saver.getObject("com.lanmelia.android.currency.CurrencyRateController.data", CurrencyRateControllerData.class);
            currencyData.baseCurrency = rateControllerData.baseCurrency;
            // The wrapper is backed by the stored list, so the remove below changes that same
            // list.
            currencyData.myCurrencies = Collections.synchronizedList(rateControllerData.myCurrencies);
        }

        // Takes the base currency out of the target list before saving, so the list does not rate
        // the base against itself.
        currencyData.myCurrencies.remove(currencyData.baseCurrency);
        saver.setObject("com.lanmelia.android.currencypro.widget.currencydata", currencyData);

        WidgetCurrencyRateData currencyRateData = null;
        if(saver.contains("com.lanmelia.android.currencypro.widget.currencyratedata")) {
            currencyRateData = (WidgetCurrencyRateData) saver.getObject("com.lanmelia.android.currencypro.widget.currencyratedata", WidgetCurrencyRateData.class);
        }

        // A system-driven update that finds no refresh running starts one. The state then becomes
        // Refreshing, so the loop below draws the progress indicator for this pass.
        if(WidgetStateManager.getInstance().getState() == WidgetState.Idle) {
            logger.debug("Refreshing initiated by onUpdate() method");
            startRefresh(context);
        }

        for(int i = 0; i < allWidgetIds.length; ++i) {
            int appWidgetId = allWidgetIds[i];

            Intent svcIntent = new Intent(context, ListWidgetRemoteViewsService.class);
            svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Intent equality ignores extras, so the widget id is also encoded into the data URI;
            // without it every widget would share one bound list factory.
            svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));

            RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.list_widget_layout);
            widget.setRemoteAdapter(R.id.list_widget_list, svcIntent);
            // The empty-text view shows while the factory reports zero rows.
            widget.setEmptyView(R.id.list_widget_list, R.id.list_widget_empty_text);

            widget.setImageViewResource(R.id.list_widget_base_currency_image, currencyData.baseCurrency.flag);
            widget.setTextViewText(R.id.list_widget_base_currency_text, "1 " + FormatUtils.getCurrencyName(context, currencyData.baseCurrency, false) + " = ?");

            if(WidgetStateManager.getInstance().getState() == WidgetState.Refreshing) {
                widget.setViewVisibility(R.id.list_widget_refresh_button, View.INVISIBLE);
                widget.setViewVisibility(R.id.list_widget_refreshing_indicator, View.VISIBLE);
                widget.setViewVisibility(R.id.list_widget_currency_update_error_sign, View.GONE);
            }
            else {
                String lastUpdateTime = "";
                if(currencyRateData != null && currencyRateData.lastUpdatedDate != null) {
                    // Formats the stored time with this fixed pattern in the device's default time
                    // zone.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    lastUpdateTime = dateFormat.format(currencyRateData.lastUpdatedDate);
                    widget.setTextViewText(R.id.list_widget_last_updatedate_text, lastUpdateTime);
                }
                else {
                    widget.setTextViewText(R.id.list_widget_last_updatedate_text, "");
                }

                widget.setViewVisibility(R.id.list_widget_refreshing_indicator, View.INVISIBLE);
                widget.setViewVisibility(R.id.list_widget_refresh_button, View.VISIBLE);

                // The error sign is shown only when rate data exists and its last update failed.
                if(currencyRateData != null && !currencyRateData.lastUpdateSucceeded) {
                    widget.setViewVisibility(R.id.list_widget_currency_update_error_sign, View.VISIBLE);
                }
            }

            int pendingIntentFlags = 0;
            // Android 12 and later require an explicit mutability flag, so these click intents are
            // marked immutable there.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                pendingIntentFlags = pendingIntentFlags | PendingIntent.FLAG_IMMUTABLE;
            }

            Intent startAppIntent = new Intent(context, ListWidgetProvider.class);
            startAppIntent.setAction("com.lanmelia.currencypro.intent.filter.openapp");
            // All three broadcast PendingIntents use request code 0; they stay separate because
            // their actions differ. FLAG_UPDATE_CURRENT replaces the extras of an existing one.
            PendingIntent startAppPIntent = PendingIntent.getBroadcast(context, 0, startAppIntent,
                    pendingIntentFlags | PendingIntent.FLAG_UPDATE_CURRENT);
            widget.setOnClickPendingIntent(R.id.list_widget_base_currency_image, startAppPIntent);
            widget.setOnClickPendingIntent(R.id.list_widget_base_currency_text, startAppPIntent);
            widget.setOnClickPendingIntent(R.id.list_widget_last_updatedate_text, startAppPIntent);

            Intent refreshButtonclickIntent = new Intent(context, ListWidgetProvider.class);
            refreshButtonclickIntent.setAction("com.lanmelia.currencypro.intent.filter.refreshwidget.start");
            PendingIntent refreshListWidgetPIntent = PendingIntent.getBroadcast(context, 0, refreshButtonclickIntent,
                    pendingIntentFlags | PendingIntent.FLAG_UPDATE_CURRENT);
            widget.setOnClickPendingIntent(R.id.list_widget_refresh_button, refreshListWidgetPIntent);

            Intent startCalculatorIntent = new Intent(context, ListWidgetProvider.class);
            startCalculatorIntent.setAction("com.lanmelia.currencypro.intent.filter.showcalculator");
            startCalculatorIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
            // The template stays mutable: an immutable one drops the rows' fill-in extras.
            PendingIntent startCalculatorPIntent = PendingIntent.getBroadcast(context, 0, startCalculatorIntent,
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT);
            widget.setPendingIntentTemplate(R.id.list_widget_list, startCalculatorPIntent);

            appWidgetManager.updateAppWidget(appWidgetId, widget);
            // Makes the list's factory run onDataSetChanged and reload the stored rates, so rows
            // refresh along with the header.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_widget_list);
        }
        logger.debug("onUpdate ends");
    }
}
