/*
 * Shows a chart image for the converter's selected currency pair and time range, first from a
 * cache file and then from a fresh download once the chart is older than that range's refresh
 * interval. UI events call updateChart, which picks or creates a CurrencyChart in the persisted
 * data, pauses background refresh and runs a LoadChartAsyncTask. That task shows the cached bitmap
 * or a loading image and then resumes refresh. A refresh thread waits on refreshLock for up to a
 * minute at a time. When refresh is not paused, no refresh task is live and the current chart is
 * stale, it starts a RefreshChartAsyncTask that downloads, shows, caches and date-stamps the image
 * and saves the data.
 */
package com.lanmelia.android.currency;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lanmelia.android.currency.chart.ChartRetriever;
import com.lanmelia.android.currency.chart.YahooLineChartRetriever;
import com.lanmelia.android.currency.entity.CurrencyChart;
import com.lanmelia.android.currency.entity.CurrencyPair;
import com.lanmelia.android.currency.utils.Assert;
import com.lanmelia.android.currency.utils.DateTimeUtils;
import com.lanmelia.android.currency.utils.Logger;
import com.lanmelia.android.currency.utils.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Controller to manage currency chart functions.
 */
public class ChartController extends Controller {
  /**
   * Key for the whole ChartControllerData, with chart dates and refresh intervals; it is read in
   * initialize and rewritten after each cached download or interval change.
   */
  static final String dataStoreKey = ChartController.class.getName() + ".data";
  /**
   * Downloads the single chart argument when it is stale and routes every view change through
   * publishProgress, so views are touched only in onProgressUpdate on the UI thread.
   */
  static class RefreshChartAsyncTask
      extends
      AsyncTask<CurrencyChart, BitmapAndVisibility, Void> {

    final ChartController controller;

    RefreshChartAsyncTask(ChartController controller) {
      this.controller = controller;
    }

    @Override
    protected Void doInBackground(CurrencyChart... chartArgs) {
      CurrencyChart chart = chartArgs[0];
      // A task cancelled before it starts, or a chart that is no longer stale, does nothing and
      // leaves the views as they are.
      if (!isCancelled() && controller.isStale(chart)) {
        // Update UI to show loading.
        publishProgress(new BitmapAndVisibility(controller, null, true, false));
        boolean displayed = false;
        InputStream imageStream = null;
        OutputStream fileStream = null;
        try {
          imageStream = controller.retriever
              .retrieveChart(chart.getPair(), chart.type);
          if (imageStream != null) {
            // The whole body is buffered so the same bytes can be decoded and then written
            // unchanged to the cache file.
            ByteArrayOutputStream memoryStream = new ByteArrayOutputStream();
            StreamUtils.copyStream(imageStream, memoryStream, false);
            imageStream.close();
            byte[] imageBytes = memoryStream.toByteArray();
            Bitmap bitmap =
                BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length,
                    controller.createDecodeOptions());
            // A body that is no image, such as an error page, fails like a failed download.
            Assert.isTrue(bitmap != null, "Not an image.");
            // Update UI to show new chart.
            publishProgress(new BitmapAndVisibility(controller, bitmap, true, false, false));
            // Set only after the bitmap is published, so a later failure while caching does not
            // show the error message over a good chart.
            displayed = true;

            String cacheFileName = controller.getCacheFileName(chart);
            fileStream =
                controller.activity.dataStoreManager
                    .writeCacheFile(cacheFileName);
            // With no writable cache file the date is left as it was, so isStale keeps reporting
            // the chart and it is downloaded again on a later check.
            if (fileStream != null) {
              fileStream.write(imageBytes);
              fileStream.close();
              // The date is stamped only after the file is written, so a non-null date tells
              // LoadChartAsyncTask that a cache file should exist.
              chart.date = new Date();
              // Locks data so the save does not overlap getOrCreateChart or setRefreshInterval
              // changing it on the UI thread.
              synchronized (controller.data) {
                controller.activity.dataStoreManager.setObject(
                    dataStoreKey, controller.data);
              }
            }
          }
        }
        catch (Exception ex) {
          Logger.error(getClass(), ex);
        }
        finally {
          // Covers the paths that threw before the streams were closed inside the try block.
          StreamUtils.safeCloseStream(imageStream);
          StreamUtils.safeCloseStream(fileStream);
        }
        // Any failure before decoding, including a null stream from the retriever or a body that
        // is no image, ends here.
        if (!displayed) {
          // Update UI to show error and hide loading.
          publishProgress(new BitmapAndVisibility(controller, null, false, true));
        }
      }
      return null;
    }

    @Override
    protected void onProgressUpdate(BitmapAndVisibility... values) {
      super.onProgressUpdate(values);
      // Values published before a cancel can still arrive afterwards; this check drops them so a
      // cancelled task stops changing views.
      if (!isCancelled()) {
        BitmapAndVisibility data = values[0];
        if (data.bitmapSet) {
          controller.chartView.setImageBitmap(data.bitmap);
          // Kept for the chart click listener, which builds the full-screen copy from it.
          controller.chartBitmap = data.bitmap;
        }
        controller.updateVisibility(data.chartVisible, data.loadingVisible, data.errorVisible);
      }
    }
  }

  /**
   * Shows a chart from its cache file instead of downloading it, then hands over to the refresh
   * thread in onPostExecute.
   */
  static class LoadChartAsyncTask extends RefreshChartAsyncTask {

    LoadChartAsyncTask(ChartController controller) {
      super(controller);
    }

    @Override
    protected Void doInBackground(CurrencyChart... chartArgs) {
      CurrencyChart chart = chartArgs[0];
      if (!isCancelled()) {
        boolean displayed = false;
        // A null date means the chart was never downloaded and cached, so no file is read.
        if (chart.date != null) {
          // A cache file may exist for this chart.
          InputStream imageStream = null;
          try {
            String cacheFileName = controller.getCacheFileName(chart);
            Logger.debugFormat(
                ChartController.class,
                "Read file start: %s %s %s",
                chart.source.name,
                chart.destination.name,
                chart.type);
            imageStream =
                controller.activity.dataStoreManager
                    .readCacheFile(cacheFileName);
            Logger.debugFormat(
                ChartController.class,
                "Read file end: %s %s %s",
                chart.source.name,
                chart.destination.name,
                chart.type);
            if (imageStream != null) {
              Bitmap bitmap =
                  BitmapFactory.decodeStream(imageStream,
                      null, controller.createDecodeOptions());
              // An unreadable cache file counts as no cache, so the chart is downloaded again.
              Assert.isTrue(bitmap != null, "Not an image.");
              // Update UI to show new chart.
              publishProgress(new BitmapAndVisibility(controller, bitmap, true, false, false));
              displayed = true;
            }
          }
          catch (Exception ex) {
            Logger.error(getClass(), ex);
          }
          finally {
            StreamUtils.safeCloseStream(imageStream);
          }
        }
        if (!displayed) {
          if (chart.date != null) {
            // The cache was missing or unreadable; an epoch date makes isStale true at once, so
            // the refresh thread downloads it on its next check. A null date is already stale.
            chart.date = new Date(0);
          }
          // Update UI to show the loading image.
          publishProgress(
              new BitmapAndVisibility(controller, controller.loadingBitmap, true, false, false));
        }
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void res) {
      super.onPostExecute(res);
      if (!isCancelled()) {
        // Skipped when cancelled, because AsyncTask then calls onCancelled instead; only the
        // newest load task resumes refresh.
        controller.resumeRefresh();
      }
    }
  }

  /**
   * Progress value: bitmapSet tells whether bitmap replaces the shown image, and each Boolean flag
   * that is null leaves its view unchanged.
   */
  static class BitmapAndVisibility {
    final ChartController controller;
    public final Bitmap bitmap;
    public final boolean bitmapSet;
    public final Boolean chartVisible;
    public final Boolean errorVisible;
    public final Boolean loadingVisible;

    public BitmapAndVisibility(ChartController controller,
        Bitmap bitmap, Boolean chartVisible, Boolean loadingVisible, Boolean errorVisible) {
      this.controller = controller;
      this.bitmap = bitmap;
      bitmapSet = true;
      this.chartVisible = chartVisible;
      this.loadingVisible = loadingVisible;
      this.errorVisible = errorVisible;
    }

    public BitmapAndVisibility(ChartController controller,
        Boolean chartVisible, Boolean loadingVisible, Boolean errorVisible) {
      this.controller = controller;
      bitmap = null;
      bitmapSet = false;
      this.chartVisible = chartVisible;
      this.loadingVisible = loadingVisible;
      this.errorVisible = errorVisible;
    }
  }

  /**
   * Charts keyed by pair and range, plus refresh intervals keyed by range; changes and saves lock
   * on this object because both UI and background threads touch it.
   */
  ChartControllerData data;
  ChartRetriever retriever;

  ImageView chartView;
  Bitmap loadingBitmap;
  Bitmap chartBitmap;
  private RadioGroup rangeGroup;
  private ProgressBar loadingView;
  private TextView errorView;
  private ImageView fullScreenView;
  private Thread refreshThread;

  private LoadChartAsyncTask loadTask;
  RefreshChartAsyncTask refreshTask;
  /**
   * Monitor shared by the refresh thread and UI-thread calls; it guards the refreshTask checks and
   * ends the thread's timed wait. It is assigned in doAfterInitialized.
   */
  Object refreshLock;
  CurrencyChart currentChart;
  Dialog fullScreenDialog;
  Bitmap fullScreenBitmap;
  /**
   * Volatile because the refresh thread reads both flags in its loop conditions without holding a
   * lock on the writer's side.
   */
  volatile boolean running;
  volatile boolean paused;

  public Dialog createFullScreenChart() {
    // The dialog may be created only once; later showings go through prepareFullScreenChart.
    Assert.isTrue(fullScreenDialog == null, "Full screen chart already created.");
    fullScreenDialog = new Dialog(activity, R.style.fullScreenDialog);
    fullScreenDialog.setContentView(R.layout.full_screen_chart_layout);
    fullScreenView = (ImageView) fullScreenDialog.findViewById(R.id.fullScreen);
    fullScreenView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        fullScreenDialog.dismiss();
      }
    });
    return fullScreenDialog;
  }

  public void prepareFullScreenChart(Dialog dialog) {
    // Hands the rotated copy made by the chart click listener to the dialog and drops the
    // controller's reference to it.
    fullScreenView.setImageBitmap(fullScreenBitmap);
    fullScreenBitmap = null;
  }

  @Override
  public void handleEvent(ControllerEventType eventType, Controller sender,
      ControllerEventArgs args) {
    super.handleEvent(eventType, sender, args);
    if (eventType == ConverterController.currencyPairChanged) {
      // Not forced, so nothing reloads when the pair maps to the chart already shown.
      updateChart(false, false);
    }
    else if (eventType == ConverterController.calculatorVisibleChanged ||
        eventType == MainController.tabChanged) {
      if (isConverterVisible()) {
        // Forced so the chart shown before the converter was hidden is loaded again.
        updateChart(true, false);
      }
      else {
        if (loadTask != null) {
          // Hidden converter: the load is cancelled and refresh paused, so no load task resumes
          // refresh while the view is hidden.
          loadTask.cancel(false);
        }
        pauseRefresh();
      }
    }
  }

  public void prepareOptionMenu(Menu menu) {
    if (isConverterVisible()) {
      MenuItem item = menu.findItem(R.id.refreshChartMenu);
      item.setVisible(true);
    }
  }

  public boolean handleOptionsItemSelected(MenuItem item) {
    if (isConverterVisible() && item.getItemId() == R.id.refreshChartMenu) {
      // Reset sets a cached chart's date to the epoch: the load task still shows the cached image,
      // then the refresh thread sees it as stale and downloads it.
      updateChart(true, true);
      return true;
    }
    return false;
  }

  @Override
  public void initialize(CurrencyActivity activity) {
    super.initialize(activity);
    // Restores saved dates and intervals, or starts empty on first run.
    if (activity.dataStoreManager.contains(dataStoreKey)) {
      data =
          (ChartControllerData) activity.dataStoreManager
          .getObject(dataStoreKey, ChartControllerData.class);
    }
    else {
      data = new ChartControllerData();
    }

    retriever = new YahooLineChartRetriever(activity);

    rangeGroup = (RadioGroup) activity.mainView.findViewById(R.id.chartTimeRangeRadioGroup);
    chartView = (ImageView) activity.mainView.findViewById(R.id.charts);
    loadingView = (ProgressBar) activity.mainView.findViewById(R.id.loadingCharts);
    errorView = (TextView) activity.mainView.findViewById(R.id.errorMessage);
    rangeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        updateChart(false, false);
      }
    });
    chartView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        if (chartBitmap != null) {
          Matrix matrix = new Matrix();
          // Rotates the copy a quarter turn for the full-screen dialog.
          matrix.postRotate(90);
          fullScreenBitmap =
              Bitmap.createBitmap(chartBitmap, 0, 0, chartBitmap.getWidth(),
                  chartBitmap.getHeight(), matrix, true);
          activity.showDialog(2);
        }
      }
    });
    // Decoded once and reused as the placeholder for charts with no readable cache.
    InputStream loadingStream = activity.getResources().openRawResource(R.drawable.loading);
    try {
      loadingBitmap =
          BitmapFactory.decodeStream(loadingStream,
              null, createDecodeOptions());
    }
    finally {
      StreamUtils.safeCloseStream(loadingStream);
    }
  }

  @Override
  public void dispose() {
    super.dispose();
    stopRefresh(false);
  }

  public void setRefreshInterval(String type, long interval) {
    Assert.argNotNull(type, "type");
    Assert.argIsTrue(interval > 0, "refreshInterval");
    // Unboxing fails with NullPointerException for a range with no stored interval; an unchanged
    // value skips the save.
    if (data.refreshIntervals.get(type).longValue() != interval) {
      synchronized (data) {
        data.refreshIntervals.put(type, interval);
        activity.dataStoreManager.setObject(dataStoreKey, data);
      }
    }
  }

  public long getRefreshInterval(String type) {
    Assert.argNotNull(type, "type");
    return data.refreshIntervals.get(type).longValue();
  }

  /**
   * Wakes the refresh thread to check now instead of after its wait; with cancel true the running
   * download is also interrupted, and a cancelled task no longer blocks a new one.
   */
  public void refreshChart(boolean cancel) {
    synchronized (refreshLock) {
      // Cancels the running refresh task.
      if (cancel && refreshTask != null) {
        refreshTask.cancel(true);
      }
      refreshLock.notify();
    }
  }

  @Override
  protected void doAfterInitialized() {
    super.doAfterInitialized();

    // The lock must exist before updateChart, whose pauseRefresh locks it, and before the thread
    // starts waiting on it.
    refreshLock = new Object();
    running = true;
    paused = false;
    updateChart(false, false);
    startRefreshThread();

    // The placeholder shows until the load task publishes the cached or loading image.
    chartView.setImageBitmap(loadingBitmap);
    updateVisibility(true, false, false);
  }

  // Run on UI thread.
  final void updateChart(boolean force, boolean reset) {
    CurrencyPair pair = activity.converterController.getCurrencyPair();
    String type = getSelectedRange();

    CurrencyChart chart = getOrCreateChart(new ChartControllerData.ChartKey(pair, type));
    // If the chart equals currentChart and force is false, nothing happens.
    if (!chart.equals(currentChart) || force) {
      currentChart = chart;
      if (reset && chart.date != null) {
        // Force the controller to download and refresh chart.
        chart.date = new Date(0);
      }
      if (isConverterVisible()) {
        if (loadTask != null) {
          Logger.debugFormat(
              ChartController.class,
              "Cancel load task: %s %s %s",
              pair.source.name,
              pair.destination.name,
              type);
          // Cancelled without interrupt; its onPostExecute will not run, so it cannot resume
          // refresh for the old chart.
          loadTask.cancel(false);
        }
        Logger.debugFormat(
            ChartController.class,
            "Pause refresh thread: %s %s %s",
            pair.source.name,
            pair.destination.name,
            type);
        // Pausing before the load stops the refresh thread from starting a download for the new
        // chart before its cache is shown.
        pauseRefresh();
        Logger.debugFormat(
            ChartController.class,
            "Execute load task: %s %s %s",
            pair.source.name,
            pair.destination.name,
            type);
        loadTask = new LoadChartAsyncTask(this);
        loadTask.execute(chart);
      }
    }
  }

  // Run on UI thread.
  private CurrencyChart getOrCreateChart(ChartControllerData.ChartKey key) {
    synchronized (data) {
      // A new chart has a null date, which makes it stale and skips the cache read.
      CurrencyChart chart = data.charts.get(key);
      if (chart == null) {
        chart = new CurrencyChart(key.getPair(), key.type, null);
        data.charts.put(key, chart);
      }
      return chart;
    }
  }

  // Run on UI thread.
  final void updateVisibility(Boolean chartVisible, Boolean loadingVisible,
      Boolean errorVisible) {
    if (chartVisible != null) {
      // INVISIBLE rather than GONE keeps each view's layout space, so the layout does not shift.
      chartView.setVisibility(chartVisible ? View.VISIBLE : View.INVISIBLE);
    }
    if (loadingVisible != null) {
      loadingView.setVisibility(loadingVisible ? View.VISIBLE : View.INVISIBLE);
      updateTransparency(loadingView);
    }
    if (errorVisible != null) {
      errorView.setVisibility(errorVisible ? View.VISIBLE : View.INVISIBLE);
    }
  }

  private String getSelectedRange() {
    String type;
    // No checked button or an unknown id falls back to "1d".
    switch (rangeGroup.getCheckedRadioButtonId()) {
      case R.id.chartTimeRange1D:
        type = "1d";
        break;
      case R.id.chartTimeRange5D:
        type = "5d";
        break;
      case R.id.chartTimeRange3M:
        type = "3m";
        break;
      case R.id.chartTimeRange1Y:
        type = "1y";
        break;
      case R.id.chartTimeRange2Y:
        type = "2y";
        break;
      case R.id.chartTimeRange5Y:
        type = "5y";
        break;
      default:
        type = "1d";
        break;
    }
    return type;
  }

  // Run on background threads.
  private boolean isStale(CurrencyChart chart) {
    // Stale when never downloaded, or when date plus the interval is before now; an epoch date is
    // stale for any interval shorter than the time since 1970.
    return chart.date == null ||
        (chart.date.getTime() + DateTimeUtils.getMillisecond(0, 0,
            data.refreshIntervals.get(chart.type).longValue())) < System.currentTimeMillis();
  }

  private boolean isConverterVisible() {
    return activity.mainController.getSelectedTab() == MainController.Tab.Converter &&
        !activity.converterController.isCalculatorVisible();
  }

  private void startRefreshThread() {
    refreshThread = new Thread(new Runnable() {

      @Override
      public void run() {
        // Ends once stopRefresh clears running and wakes the thread.
        while (running) {
          synchronized (refreshLock) {
            // Starts a download only when refresh is not paused, no refresh task is active and the
            // shown chart is stale.
            if (!paused && (refreshTask == null || refreshTask.isCancelled() ||
                refreshTask.getStatus() == AsyncTask.Status.FINISHED) &&
                isStale(currentChart)) {
              // AsyncTask must be created and executed on the UI thread, so the start is posted
              // there and refreshTask is assigned when that runnable runs.
              activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  refreshTask = new RefreshChartAsyncTask(ChartController.this);
                  refreshTask.execute(currentChart);
                }
              });
            }

            // While paused the thread keeps waiting; a notify from resumeRefresh or refreshChart
            // ends the wait, and the loop exits once paused is false. wait releases refreshLock,
            // so UI-thread calls can take it meanwhile.
            do {
              try {
                // Check refresh requirement per one minute.
                refreshLock
                    .wait(DateTimeUtils.getMillisecond(0, 0, 60));
              }
              catch (InterruptedException ex) {
              }
            } while (running && paused);
          }
        }
      }
    });
    refreshThread.start();
  }

  private void stopRefresh(boolean wait) {
    // Clearing paused as well lets the inner wait loop exit, so the thread ends after the notify.
    paused = false;
    running = false;
    synchronized (refreshLock) {
      if (refreshTask != null) {
        refreshTask.cancel(true);
      }
      refreshLock.notify();
    }
    // dispose passes false, so it returns without waiting for the thread to finish.
    if (wait && refreshThread != null) {
      try {
        refreshThread.join();
      }
      catch (InterruptedException ex) {
        ex.printStackTrace();
      }
    }
  }

  // Run on UI thread.
  final void resumeRefresh() {
    paused = false;
    synchronized (refreshLock) {
      refreshLock.notify();
    }
  }

  // Run on UI thread.
  private void pauseRefresh() {
    // cancel(false) lets a running download finish and cache its image; onProgressUpdate drops
    // that task's view updates.
    paused = true;
    synchronized (refreshLock) {
      if (refreshTask != null) {
        refreshTask.cancel(false);
      }
    }
  }

  final String getCacheFileName(CurrencyChart chart) {
    // One file per pair and range, overwritten on each download; for example "USD", "JPY" and "5d"
    // give "USD_JPY_5d.png".
    return chart.source.name + "_" +
        chart.destination.name + "_" +
        chart.type + ".png";
  }

  final BitmapFactory.Options createDecodeOptions() {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Used for every decode here: cached files, downloads and the loading image.
    options.inDither = true;
    return options;
  }

}
