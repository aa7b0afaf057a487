/*
 * Runs the main screen's three tabs and its Settings menu item. initialize builds tabInfos in the
 * order News, Currencies, Converter, hooks each header click to selectTab and shows Currencies at
 * once. Later switches slide the old pane out and the new one in, and only when the outgoing slide
 * ends is selectedTabIndex committed and tabChanged broadcast, so the first, immediate selection
 * sends no event. Settings passes the currency rate controller's auto-refresh flag to
 * CurrencyPreferenceActivity and applies the value it returns. initialize must run before
 * switchToTab or getSelectedTab, since both read tabInfos.
 */
package com.lanmelia.android.currency;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;

import com.lanmelia.android.currency.entity.Currency;
import com.lanmelia.android.currency.utils.Assert;

import java.util.List;

public class MainController extends Controller {

    /**
     * Declared in the same order as tabInfos, so a later tab has a higher index and slides in from
     * the right.
     */
    public static enum Tab {
        News, Currencies, Converter
    }

    private ViewGroup tabContainer;
    TabInfo[] tabInfos;
    /**
     * Index of the shown tab; -1 only until initialize selects the first tab, and it keeps the old
     * index for the whole length of a slide.
     */
    int selectedTabIndex;
    /**
     * Non-null only while a slide runs: set in selectTab before the animations start, cleared in
     * onAnimationEnd; while set, further switches are dropped.
     */
    Integer pendingTabIndex;
    /**
     * The listener and the four animations are created together on the first animated switch and
     * then reused, so their distances use the container width at that moment.
     */
    private AnimationListener tabAnimationListener;
    private Animation slideOutLeftAnimation;
    private Animation slideInFromRightAnimation;
    private Animation slideOutRightAnimation;
    private Animation slideInFromLeftAnimation;
    public static final ControllerEventType tabChanged = new ControllerEventType();

    /**
     * Carries the tab that became selected once its slide finished.
     */
    public static class TabChangedEventArgs extends ControllerEventArgs {

        TabChangedEventArgs(Tab selectedTab) {
            this.selectedTab = selectedTab;
        }

        public final Tab selectedTab;
    }

    /**
     * header is the clickable tab view that gets marked selected; content is the pane shown or
     * hidden.
     */
    static class TabInfo {
        public TabInfo(Tab tab, View header, View content) {
            this.tab = tab;
            this.header = header;
            this.content = content;
        }

        public final Tab tab;
        public final View header;
        public final View content;
    }

    /**
     * Animated switch by tab value; asking for the current tab, or switching mid-slide, does
     * nothing, as selectTab decides.
     */
    public void switchToTab(Tab tab) {
        Assert.argNotNull(tab, "tab");
        for (int i = 0; i < tabInfos.length; i++) {
            if (tabInfos[i].tab == tab) {
                this.selectTab(i, false);
            }
        }
    }

    public void prepareOptionMenu(Menu menu) {
        menu.findItem(R.id.itemSettings).setVisible(true);
    }

    /**
     * Returns false for any item other than Settings.
     */
    public boolean handleOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == R.id.itemSettings) {
            handled = true;
            // The current auto-refresh flag travels as a Serializable extra under
            // SETTINGS_INTENT_KEY.
            Settings settings = new Settings();
            settings.autoRefresh = activity.currencyRateController.getAutoRefresh();
            Intent intent = new Intent(activity, CurrencyPreferenceActivity.class);
            intent.putExtra(Constants.SETTINGS_INTENT_KEY, settings);
            // The request code must match the check in handleActivityResult.
            activity.startActivityForResult(intent, Constants.SETTINGS_REQUEST_AND_RESULT_CODE);
        }

        return handled;
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Both codes must be SETTINGS_REQUEST_AND_RESULT_CODE. A result without the extra falls
        // back to a fresh Settings, so auto-refresh is turned on.
        if (requestCode == Constants.SETTINGS_REQUEST_AND_RESULT_CODE
                && resultCode == Constants.SETTINGS_REQUEST_AND_RESULT_CODE) {
            Settings settings = data.hasExtra(Constants.SETTINGS_INTENT_KEY)
                    ? (Settings) data.getSerializableExtra(Constants.SETTINGS_INTENT_KEY)
                    : new Settings();
            activity.currencyRateController.setAutoRefresh(settings.autoRefresh);
        }
    }

    /**
     * During a slide this still returns the old tab, since selectedTabIndex changes only in
     * onAnimationEnd.
     */
    public Tab getSelectedTab() {
        return this.tabInfos[this.selectedTabIndex].tab;
    }

    /**
     * super.initialize runs first; everything below reads activity.
     */
    @Override
    public void initialize(CurrencyActivity activity) {
        super.initialize(activity);
        localizeCurrencies();
        this.tabContainer = (ViewGroup) activity.mainView.findViewById(R.id.tabsContainers);
        this.tabInfos = new TabInfo[] {
                new TabInfo(Tab.News, activity.mainView.findViewById(R.id.tabNews),
                        activity.mainView.findViewById(R.id.newsContainer)),
                new TabInfo(Tab.Currencies, activity.mainView.findViewById(R.id.tabCurrencyRates),
                        activity.mainView.findViewById(R.id.currenciesContainer)),
                new TabInfo(Tab.Converter, activity.mainView.findViewById(R.id.tabConverter),
                        activity.mainView.findViewById(R.id.converterContainer))
        };

        for (TabInfo ti : tabInfos) {
            // Each listener finds its tab by comparing the clicked view with every header by
            // identity, then switches with animation.
            ti.header.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View viewSender) {
                    for (int i = 0; i < tabInfos.length; i++) {
                        if (tabInfos[i].header == viewSender) {
                            selectTab(i, false);
                        }
                    }
                }
            });
        }
        // -1 differs from 1, so selectTab does not return early; the immediate path never indexes
        // with it.
        this.selectedTabIndex = -1;
        this.selectTab(1, true);
    }

    /**
     * Sets the display name and description on each shared Currency from string keys built from
     * its lowercased name, e.g. USD gives usd_name and usd_desc.
     */
    private void localizeCurrencies() {
        for (Currency c : (List<Currency>) Currency.ALL_CURRENCIES) {
            c.localizedName = getLocalizedString(c.name.toLowerCase() + "_name");
            c.localizedDescription = getLocalizedString(c.name.toLowerCase() + "_desc");
        }
    }

    /**
     * Switches either at once, with all views updated in this call and no event, or by a 300 ms
     * slide whose listener commits the change. Does nothing if tabIndex is already selected or a
     * slide is pending.
     */
    final void selectTab(int tabIndex, boolean immediately) {
        if (this.selectedTabIndex != tabIndex) {
            // Ignore tab switches while a slide animation is still running
            if (this.pendingTabIndex == null) {
                if (immediately) {
                    this.selectedTabIndex = tabIndex;
                    for (int i = 0; i < tabInfos.length; i++) {
                        if (i == tabIndex) {
                            this.tabInfos[i].header.setSelected(true);
                            this.tabInfos[i].content.setVisibility(View.VISIBLE);
                        } else {
                            this.tabInfos[i].header.setSelected(false);
                            this.tabInfos[i].content.setVisibility(View.INVISIBLE);
                        }
                    }
                } else {
                    if (this.tabAnimationListener == null) {
                        // Reads selectedTabIndex and pendingTabIndex when called, so they must
                        // hold the old and new index while the slide runs.
                        this.tabAnimationListener = new AnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Committed before broadcasting so handlers calling getSelectedTab
                                // see the new tab.
                                selectedTabIndex = pendingTabIndex;
                                pendingTabIndex = null;
                                broadcastEvent(tabChanged, new TabChangedEventArgs(getSelectedTab()));
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationStart(Animation animation) {
                                // Selection and visibility swap as the slide starts;
                                // selectedTabIndex still names the old tab here.
                                tabInfos[selectedTabIndex].header.setSelected(false);
                                tabInfos[selectedTabIndex].content.setVisibility(View.INVISIBLE);
                                tabInfos[pendingTabIndex].header.setSelected(true);
                                tabInfos[pendingTabIndex].content.setVisibility(View.VISIBLE);
                            }
                        };
                        // Offsets are pixel deltas along X; with a 480 px container,
                        // slide-out-left moves 0 to -480 and slide-in-from-right moves 480 to 0.
                        slideOutLeftAnimation = new TranslateAnimation(0, -tabContainer.getWidth(), 0, 0);
                        slideInFromRightAnimation = new TranslateAnimation(tabContainer.getWidth(), 0, 0, 0);
                        slideOutRightAnimation = new TranslateAnimation(0, tabContainer.getWidth(), 0, 0);
                        slideInFromLeftAnimation = new TranslateAnimation(-tabContainer.getWidth(), 0, 0, 0);
                        // Only the outgoing animations drive the tab state change
                        slideOutLeftAnimation.setAnimationListener(tabAnimationListener);
                        slideOutRightAnimation.setAnimationListener(tabAnimationListener);
                        slideOutLeftAnimation.setDuration(300);
                        slideInFromRightAnimation.setDuration(300);
                        slideOutRightAnimation.setDuration(300);
                        slideInFromLeftAnimation.setDuration(300);
                    }

                    // Set before startAnimation because onAnimationStart indexes tabInfos with it.
                    this.pendingTabIndex = tabIndex;
                    // Higher index: the old pane leaves left and the new enters from the right,
                    // e.g. Currencies (1) to Converter (2); a lower index mirrors this.
                    if (tabIndex > this.selectedTabIndex) {
                        this.tabInfos[this.selectedTabIndex].content.startAnimation(slideOutLeftAnimation);
                        this.tabInfos[this.pendingTabIndex].content.startAnimation(slideInFromRightAnimation);
                    } else {
                        this.tabInfos[this.selectedTabIndex].content.startAnimation(slideOutRightAnimation);
                        this.tabInfos[this.pendingTabIndex].content.startAnimation(slideInFromLeftAnimation);
                    }
                }
            }
        }
    }
}
