/*
 * Shows news for one currency and language, backed by NewsControllerData that is loaded in
 * initialize and saved through dataStoreManager after each change. LoadNewsAsyncTask fetches news
 * when the News tab is reached (skipped while the cache is younger than the refresh interval),
 * from the Refresh menu item, or forced by a new currency or language. The task runs the retriever
 * on a background thread, hands the list to the UI thread to show, and stores it under the lock on
 * data that saveData also takes. initialize binds views and handlers; doAfterInitialized then
 * fills them from the cached data without fetching.
 */
package com.lanmelia.android.currency;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmelia.android.currency.entity.Currency;
import com.lanmelia.android.currency.entity.News;
import com.lanmelia.android.currency.news.GoogleNewsRetriever;
import com.lanmelia.android.currency.news.Language;
import com.lanmelia.android.currency.news.NewsRetriever;
import com.lanmelia.android.currency.utils.Assert;
import com.lanmelia.android.currency.utils.DateTimeUtils;
import com.lanmelia.android.currency.utils.FormatUtils;
import com.lanmelia.android.currency.utils.Logger;

import android.content.Context;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NewsController extends Controller {

    /**
     * Store key is this class's full name plus .data.
     */
    private static final String dataStoreKey = NewsController.class.getName() + ".data";
    /**
     * Shared with the background task; the currency and language handlers change it on the UI
     * thread.
     */
    NewsControllerData data;
    NewsRetriever newsRetriever;
    private ListView newsList;
    NewsAdapter newsAdapter;
    private TextView emptyView;
    private ProgressBar progressBar;
    private Button currencyButton;
    private Button languageButton;
    /**
     * The most recent task; older ones are cancelled, and their UI callbacks compare themselves
     * with this field and do nothing when replaced.
     */
    LoadNewsAsyncTask loadNewsTask;
    // Identifies currency chooser requests made by this controller
    final Object chooserIdentifier = new Object();

    @Override
    public void handleEvent(ControllerEventType type, Controller sender, ControllerEventArgs e) {
        super.handleEvent(type, sender, e);
        if (type == CurrencyChooserController.currencyChose) {
            CurrencyChooserController.CurrencyChooserEventArgs args = (CurrencyChooserController.CurrencyChooserEventArgs) e;
            // Identity check, so only chooser requests made with this controller's chooserIdentifier
            // change the news currency.
            if (args.identifier == this.chooserIdentifier) {
                setCurrency(args.choosenCurrency, true);
            }
        } else if (type == MainController.tabChanged) {
            // tabChanged arrives only after an animated switch ends; this refresh is not forced,
            // so a fresh cache is kept.
            if (activity.mainController.getSelectedTab() == MainController.Tab.News) {
                refreshNews(false);
            }
        }
    }

    /**
     * The Refresh item is made visible only while News is the selected tab.
     */
    public void prepareOptionMenu(Menu menu) {
        if (activity.mainController.getSelectedTab() == MainController.Tab.News) {
            menu.findItem(R.id.itemRefresh).setVisible(true);
        }
    }

    public boolean handleOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (activity.mainController.getSelectedTab() == MainController.Tab.News) {
            if (item.getItemId() == R.id.itemRefresh) {
                handled = true;
                // The menu refresh also refreshes currency rates, then forces a news fetch
                // whatever the cache age.
                activity.currencyRateController.refreshCurrencyRates(false, false);
                refreshNews(true);
            }
        }

        return handled;
    }

    /**
     * Currencies are compared by identity. A new one updates the button, forces a fetch and saves;
     * picking the current one shows a toast naming it when refresh is true, and otherwise nothing
     * happens.
     */
    public void setCurrency(Currency currency, boolean refresh) {
        Assert.argNotNull(currency, "currency");
        if (data.currency != currency) {
            data.currency = currency;
            this.updateCurrencyButton(currency);
            refreshNews(true);
            saveData();
        } else if (refresh) {
            Toast.makeText(activity, FormatUtils.formatString(getLocalizedString(R.string.currency_already_choosen), currency.name),
                    1000).show();
        }
    }

    @Override
    public void initialize(CurrencyActivity activity) {
        super.initialize(activity);
        // Without stored data, the defaults of NewsControllerData's no-argument constructor apply.
        if (activity.dataStoreManager.contains(NewsController.dataStoreKey)) {
            this.data = (NewsControllerData) activity.dataStoreManager.getObject(NewsController.dataStoreKey, NewsControllerData.class);
        } else {
            this.data = new NewsControllerData();
        }

        newsRetriever = new GoogleNewsRetriever();
        this.newsList = (ListView) activity.mainView.findViewById(R.id.newsList);
        this.newsList.setCacheColorHint(Color.TRANSPARENT);
        // Opens the tapped item's link with ACTION_VIEW; any failure, such as no app able to open
        // it, is only logged.
        newsList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                News news = (News) newsAdapter.getItem(position);
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(news.link));
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Logger.error(getClass(), e);
                }
            }
        });
        this.newsAdapter = new NewsAdapter(activity);
        // Off so the add loop in showNews does not redraw per item; showNews notifies once at the
        // end.
        this.newsAdapter.setNotifyOnChange(false);
        this.emptyView = (TextView) activity.mainView.findViewById(R.id.txtNoNewsText);
        this.progressBar = (ProgressBar) activity.mainView.findViewById(R.id.progressNews);
        this.currencyButton = (Button) activity.mainView.findViewById(R.id.btnNewsCurrency);
        this.currencyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tagging the request with chooserIdentifier routes the result back through
                // handleEvent to this controller only.
                activity.currencyChooserController.showCurrencyChooser(chooserIdentifier, true);
            }
        });
        this.languageButton = (Button) activity.mainView.findViewById(R.id.btnNewsLanguage);
        this.languageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Language[] allLanguages = Language.getAll();
                // With one language or none, the button only shows a toast.
                if (allLanguages.length <= 1) {
                    Toast.makeText(activity, getLocalizedString(R.string.news_language), 1000).show();
                } else {
                    // Toggles between the first two languages: if the current one is first, the
                    // second is picked, otherwise the first, e.g. with [A, B, C] and current C the
                    // pick is A.
                    Language language = allLanguages[0] != data.language ? allLanguages[0] : allLanguages[1];
                    data.language = language;
                    updateLanguageButton(language);
                    refreshNews(true);
                    saveData();
                }
            }
        });
    }

    /**
     * Shows the cached news and hides the progress bar without fetching.
     */
    @Override
    protected void doAfterInitialized() {
        super.doAfterInitialized();
        // With a single language the language button is hidden and the currency button gets its
        // own background and 13 dp side padding. This must come before updateCurrencyButton, which
        // adds the down arrow only when the language button is not visible.
        if (Language.getAll().length <= 1) {
            this.currencyButton.setBackgroundResource(R.drawable.btn_default);
            // 13 dp in pixels for this screen, e.g. 26 px at density 2.0.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, this.activity.getResources().getDisplayMetrics());
            this.currencyButton.setPadding(padding, 0, padding, 0);
            this.languageButton.setVisibility(View.GONE);
        }

        updateCurrencyButton(data.currency);
        updateLanguageButton(data.language);
        this.newsList.setAdapter(this.newsAdapter);
        showNews(data.newsPieces);
        setLoadingState(false, true);
    }

    /**
     * Replaces the adapter contents with pieces and shows the empty text only when pieces is
     * empty; pieces must not be null.
     */
    private void showNews(List pieces) {
        this.newsAdapter.clear();
        for (Object newsItem : pieces) {
            newsAdapter.add(newsItem);
        }
        this.newsAdapter.notifyDataSetChanged();

        this.emptyView.setVisibility(pieces.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Without forceUpdate, returns when a last update exists and that time plus refreshInterval,
     * converted by DateTimeUtils.getMillisecond, has not yet passed; a null date always fetches.
     */
    private void refreshNews(boolean forceUpdate) {
        if (!forceUpdate) {
            if (data.lastUpdatedDate != null) {
                long lastUpdated = data.lastUpdatedDate.getTime();
                if (lastUpdated + DateTimeUtils.getMillisecond(0, 0, data.refreshInterval) >= System.currentTimeMillis()) {
                    return;
                }
            }
        }

        if (this.loadNewsTask != null) {
            // cancel(false) does not interrupt the running fetch; it sets the flag the task checks
            // before storing and before touching the UI.
            this.loadNewsTask.cancel(false);
        }

        this.loadNewsTask = new LoadNewsAsyncTask();
        // Currency and language are captured now, so the background thread never reads them from
        // data.
        this.loadNewsTask.execute(new CurrencyAndLanguage(data.currency, data.language));
    }

    static class CurrencyAndLanguage {
        public CurrencyAndLanguage(Currency currency, Language language) {
            super();
            this.currency = currency;
            this.language = language;
        }

        public final Currency currency;
        public final Language language;
    }

    /**
     * Result is TRUE when the retriever returned a list, FALSE when it returned null, and null
     * when cancelled before finishing.
     */
    class LoadNewsAsyncTask extends AsyncTask<CurrencyAndLanguage, List, Boolean> {

        LoadNewsAsyncTask() {
            super();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // success is true, so starting shows the progress bar without the error toast.
            setLoadingState(true, true);
        }

        @Override
        protected Boolean doInBackground(CurrencyAndLanguage... params) {
            CurrencyAndLanguage currencyAndLanguage = params[0];
            Boolean result = null;
            if (!isCancelled()) {
                List newsPieces = newsRetriever.getNews(currencyAndLanguage.currency, currencyAndLanguage.language);
                // Checked again because cancel may arrive during the fetch.
                if (isCancelled()) {
                    result = null;
                } else {
                    // A null list from the retriever is treated as failure. An empty list is shown
                    // and the error toast appears; the cached news stays and the update time is
                    // cleared, so the next refresh fetches again.
                    boolean retrieved = newsPieces != null;
                    if (newsPieces == null) {
                        newsPieces = new ArrayList();
                    }
                    // The list is shown on the UI thread through onProgressUpdate before it is
                    // stored.
                    this.publishProgress(newsPieces);
                    try {
                        // Runs on the background thread. Locked, like saveData, so a task cancelled
                        // by a new choice stores nothing.
                        synchronized (data) {
                            if (!isCancelled()) {
                                if (retrieved) {
                                    data.newsPieces = newsPieces;
                                }
                                data.lastUpdatedDate = retrieved ? new Date() : null;
                                saveData();
                            }
                        }
                    } catch (Exception ex) {
                        // A failed save is only logged; the result still reports whether retrieval
                        // worked.
                        Logger.error(getClass(), ex);
                    }
                    result = retrieved;
                }
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(List... values) {
            super.onProgressUpdate(values);
            // A replaced task may still deliver; the identity check keeps it from overwriting the
            // newer task's list.
            if (!isCancelled() && loadNewsTask == this) {
                showNews(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Hides the progress bar, and a FALSE result also shows the load error toast.
            // AsyncTask does not call onPostExecute for a cancelled task, so a replaced task
            // leaves the bar to its successor.
            if (!isCancelled() && loadNewsTask == this) {
                setLoadingState(false, result);
            }
        }
    }

    /**
     * Resource id 0 is passed because getView inflates list_item_news itself; a recycled
     * convertView is reused and only its four text fields are rewritten.
     */
    class NewsAdapter extends ArrayAdapter {
        public NewsAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView == null ? activity.getLayoutInflater().inflate(R.layout.list_item_news, null)
                    : convertView;
            News news = (News) this.getItem(position);
            ((TextView) itemView.findViewById(R.id.txtTitle)).setText(news.title);
            ((TextView) itemView.findViewById(R.id.txtDescription)).setText(news.description);
            ((TextView) itemView.findViewById(R.id.txtBy)).setText(news.by);
            ((TextView) itemView.findViewById(R.id.txtDate)).setText(FormatUtils.formatDate(news.date));

            return itemView;
        }

    }

    /**
     * A null loading leaves the progress bar as it is; a false success shows the load error toast
     * whatever loading is.
     */
    final void setLoadingState(Boolean loading, boolean success) {
        if (loading != null) {
            this.progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
            updateTransparency(this.progressBar);
        }

        if (!success) {
            Toast.makeText(activity, getLocalizedString(R.string.news_load_error), 1000).show();
        }
    }

    private void updateCurrencyButton(Currency currency) {
        this.currencyButton.setText(getLocalizedString(R.string.news_currency,
                new String[] { FormatUtils.getCurrencyName(activity, currency, true) }));
        // Flag on the left; the down arrow on the right appears only when the language button is
        // not visible, which doAfterInitialized decides.
        this.currencyButton.setCompoundDrawablesWithIntrinsicBounds(
                currency.flag, 0,
                this.languageButton.getVisibility() == View.VISIBLE ? 0
                        : R.drawable.arrow_down, 0);
    }

    private void updateLanguageButton(Language language) {
        this.languageButton.setText(language.getDisplayText());
        // The selected state marks any language other than the default.
        this.languageButton.setSelected(language != Language.getDefault());
    }

    final void saveData() {
        // Locked on data, like the task's store step, so saves from the UI thread and from a task
        // do not overlap.
        synchronized (data) {
            activity.dataStoreManager.setObject(NewsController.dataStoreKey, data);
        }
    }
}
