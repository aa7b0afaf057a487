/*
 * Builds a full-window dialog that lets the user pick a currency from one of two tabs and reports
 * the pick, or a cancel, as a controller event. The favorites tab shows a fixed set of names
 * merged with the user's currencies and base currency, sorted. The all-currencies tab shows every
 * currency, narrowed by a text filter and indexed by first letter for fast scrolling.
 * showCurrencyChooser stores a caller identifier that the click, cancel and dismiss listeners
 * share. Whichever of them fires first reads it, clears it and broadcasts, so one showing yields
 * one event. createCurrencyChooser must run once before prepareCurrencyChooser, which reuses its
 * views.
 */
package com.lanmelia.android.currency;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lanmelia.android.currency.entity.Currency;
import com.lanmelia.android.currency.utils.Assert;
import com.lanmelia.android.currency.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// 货币选择控制器, 显示对话框供用户选择货币.
public class CurrencyChooserController extends Controller {
    /**
     * Broadcast when a row is tapped; the args carry the picked currency and the identifier passed
     * to showCurrencyChooser.
     */
    public final static ControllerEventType currencyChose = new ControllerEventType();
    /**
     * Broadcast when the dialog closes without a pick; the args carry a null currency and the
     * identifier.
     */
    public final static ControllerEventType cancelled = new ControllerEventType();

    // UI
    public ViewGroup currencyChooserView;
    /**
     * Created once by createCurrencyChooser and kept for later showings; a second create call
     * trips the assertion.
     */
    public Dialog currencyChooser;

    private RadioGroup modeGroup;
    private ListView favoritesList;
    private ViewGroup allCurrenciesContainer;
    EditText filterField;
    ListView allCurrenciesList;
    View emptyResultView;
    FavoritesCurrencyAdapter favoritesAdapter;
    AllCurrencyAdapter allCurrenciesAdapter;
    /**
     * Which tab prepareCurrencyChooser selects next; set by each showCurrencyChooser call.
     */
    private boolean favoritesSelected;
    /**
     * Non-null only while a showing has not yet reported its result; the listeners null it as soon
     * as they broadcast.
     */
    Object identifier;
    /**
     * Marks the favorites list as stale so it is rebuilt on the next prepare rather than on every
     * event.
     */
    private boolean currenciesChanged;

    /**
     * Either rate-controller event can change the favorites set, because it includes the user's
     * currencies and the base currency, so both only set the stale flag.
     */
    @Override
    public void handleEvent(ControllerEventType eventType,
            Controller sender, ControllerEventArgs args) {
        super.handleEvent(eventType, sender, args);

        if (eventType == CurrencyRateController.myCurrenciesChanged) {
            currenciesChanged = true;
        } else if (eventType == CurrencyRateController.baseCurrencyChanged) {
            currenciesChanged = true;
        }
    }

    // 创建货币选择对话框.
    public Dialog createCurrencyChooser() {
        // Fails if called twice, because the views, adapters and listeners below are wired to the
        // single dialog held in currencyChooser.
        Assert.isTrue(currencyChooser == null, "Currency chooser already created.");

        // Android requires requestFeature before any content is set, so the no-title request comes
        // ahead of setContentView.
        currencyChooser = new Dialog(activity);

        // 取消对话框时广播cancelled
        currencyChooser.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The cancel listener always broadcasts cancelled and clears identifier. The dismiss that
        // follows a cancel then sees null and stays silent.
        currencyChooser.setOnCancelListener(new ChooserCancelListener(this));

        // 关闭对话框时广播cancelled
        currencyChooser.setOnDismissListener(new ChooserDismissListener(this));

        // The layout is inflated without a parent and then set as the dialog content.
        LayoutInflater inflater = activity.getLayoutInflater();
        currencyChooserView = (ViewGroup) inflater.inflate(R.layout.currency_chooser,
                null);
        currencyChooser.setContentView(currencyChooserView);
        // setLayout is applied after setContentView so the dialog window spans the whole screen
        // instead of wrapping its content.
        currencyChooser.getWindow().setLayout(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);

        // 我的货币 <-> 所有货币 切换
        modeGroup = (RadioGroup) currencyChooserView
                .findViewById(R.id.currencyMode);
        // Switching tabs hides the soft keyboard and toggles which list is visible.
        modeGroup.setOnCheckedChangeListener(new ModeChangeListener(this));

        // 我的货币
        favoritesAdapter = new FavoritesCurrencyAdapter(this, activity);
        // Automatic notification is turned off so each add in loadFavorites does not refresh the
        // list; loadFavorites sends a single notifyDataSetChanged at the end.
        favoritesAdapter.setNotifyOnChange(false);
        // Fills the adapter before it is attached to the list view.
        loadFavorites();
        favoritesList = (ListView) currencyChooserView
                .findViewById(R.id.favoritesList);
        // A transparent cache hint stops the list painting a solid colour behind rows while scrolling.
        favoritesList.setCacheColorHint(Color.TRANSPARENT);
        favoritesList.setAdapter(favoritesAdapter);
        favoritesList.setOnItemClickListener(new FavoritesClickListener(this));

        // 所有货币
        allCurrenciesContainer = (ViewGroup) currencyChooserView
                .findViewById(R.id.allCurrenciesContainer);
        emptyResultView = currencyChooserView
                .findViewById(R.id.emptyResultView);
        // The constructor already loads the unfiltered list and builds the letter index, so the
        // list has content before any filter text is typed.
        allCurrenciesAdapter = new AllCurrencyAdapter(this);
        allCurrenciesList = (ListView) currencyChooserView
                .findViewById(R.id.allCurrenciesList);
        allCurrenciesList.setCacheColorHint(Color.TRANSPARENT);
        allCurrenciesList.setAdapter(allCurrenciesAdapter);
        allCurrenciesList
                .setOnItemClickListener(new AllCurrenciesClickListener(this));

        filterField = (EditText) currencyChooserView
                .findViewById(R.id.filterField);
        // Every edit of the filter text re-filters the all-currencies list, as described at
        // FilterWatcher.
        filterField.addTextChangedListener(new FilterWatcher(this));

        return currencyChooser;
    }

    /**
     * Reloads the favorites only if a rate-controller event marked them stale. Clearing the filter
     * field fires FilterWatcher, which resets the all list to every currency and turns fast scroll
     * back on. The tab chosen in showCurrencyChooser is then selected.
     */
    public void prepareCurrencyChooser(Dialog dialog) {
        // Reloading only on a flagged change spares a rebuild each time the dialog is shown.
        if (currenciesChanged) {
            // 我的货币变化和（或)计价货币变化时,觉得要刷新一下我的货币.
            loadFavorites();
            currenciesChanged = false;
        }

        // 每次显示时清空过滤字.
        filterField.setText("");

        // 对话框可能每次显示时页不一定, 因此选择不同页.
        int selectedTab;
        // favoritesSelected comes from the last showCurrencyChooser call, so each caller can open
        // on a different tab.
        if (favoritesSelected) {
            selectedTab = R.id.favoritesSelector;
        } else {
            selectedTab = R.id.allCurrenciesSelector;
        }
        modeGroup.check(selectedTab);

        // check并不一定触发onCheckedChanged, 必须手动更新visibility.
        updateTabVisibility(selectedTab);
    }

    // 显示货币选择对话框, 选择结果使用identifier来标识对话框发起者.
    public void showCurrencyChooser(Object identifier, boolean defaultFavorites) {
        // Stored before the dialog is shown so that whichever listener ends this showing can echo
        // it back to the caller.
        this.identifier = identifier;
        this.favoritesSelected = defaultFavorites;
        // Dialog id 1 asks the hosting activity to create or prepare this chooser.
        activity.showDialog(1);
    }

    // 根据所选页, 设置listview visibility
    void updateTabVisibility(int selectedTab) {
        // For the two selector ids, exactly one of the favorites list and the all-currencies
        // container is visible. Any other id hides both.
        favoritesList.setVisibility(selectedTab == R.id.favoritesSelector ? View.VISIBLE
                : View.GONE);
        allCurrenciesContainer
                .setVisibility(selectedTab == R.id.allCurrenciesSelector ? View.VISIBLE
                        : View.GONE);
    }

    // 加载我的货币.
    private void loadFavorites() {
        // The list is rebuilt from scratch, so a currency that left the user's set disappears.
        favoritesAdapter.clear();

        // The set removes duplicates, by Currency equality, when a default favorite is also one of
        // the user's currencies or the base currency.
        Set<Currency> favorites = new HashSet<Currency>();
        for (String name : Currency.FAVORITES_CURRENCY_NAMES) {
            favorites.add((Currency) Currency.CURRENCIES_BY_NAME.get(name));
        }
        favorites.addAll(activity.currencyRateController.getMyCurrencies());
        favorites.add(activity.currencyRateController.getBaseCurrency());

        List<Currency> favoritesList = new ArrayList<Currency>(favorites);
        // A hash set has no useful order, so the merged list is sorted by Currency's natural
        // ordering to keep rows stable between loads.
        Collections.sort(favoritesList);

        for (Currency c : favoritesList) {
            favoritesAdapter.add(c);
        }

        // This is the only notification for the whole rebuild, because auto-notify was turned off
        // in createCurrencyChooser.
        favoritesAdapter.notifyDataSetChanged();
    }

    // 生成货币的描述文字: 本地化名称, 本地化描述, 描述.
    String describeCurrency(Currency c) {
        // Joins the non-empty parts with ", " and always ends with the plain description. For
        // example, a localized name "美元", an empty localized description and the description "US
        // Dollar" give "美元, US Dollar". With both localized parts empty, only the description is
        // returned.
        if (StringUtils.isStringNullOrEmpty(c.localizedName)
                && StringUtils.isStringNullOrEmpty(c.localizedDescription)) {
            return c.description;
        } else {
            StringBuilder builder = new StringBuilder();
            if (!StringUtils.isStringNullOrEmpty(c.localizedName)) {
                builder.append(c.localizedName).append(", ");
            }

            if (!StringUtils.isStringNullOrEmpty(c.localizedDescription)) {
                builder.append(c.localizedDescription).append(", ");
            }

            builder.append(c.description);
            return builder.toString();
        }
    }

    /**
     * Back-press or outside-touch path: reports cancelled even if identifier is already null.
     */
    static class ChooserCancelListener
            implements DialogInterface.OnCancelListener {

        public void onCancel(DialogInterface dialog) {
            // The identifier is read before it is cleared so that the event still carries it.
            Object identifier = controller.identifier;
            controller.identifier = null;
            controller.broadcastEvent(CurrencyChooserController.cancelled,
                    new CurrencyChooserEventArgs(null, identifier));
        }

        final CurrencyChooserController controller;

        ChooserCancelListener(
                CurrencyChooserController controller) {
            this.controller = controller;
        }
    }

    static class ChooserDismissListener
            implements DialogInterface.OnDismissListener {

        /**
         * Covers closes that are neither a pick nor a cancel. After either of those has cleared
         * the identifier, the dismiss adds no second event.
         */
        public void onDismiss(DialogInterface dialog) {
            // identifier为null表示已选择或已取消, 不再广播
            if (controller.identifier != null) {
                Object identifier = controller.identifier;
                controller.identifier = null;
                controller.broadcastEvent(CurrencyChooserController.cancelled,
                        new CurrencyChooserEventArgs(null, identifier));
            }
        }

        final CurrencyChooserController controller;

        ChooserDismissListener(
                CurrencyChooserController controller) {
            this.controller = controller;
        }
    }

    static class ModeChangeListener
            implements RadioGroup.OnCheckedChangeListener {

        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // The filter field may still hold focus and the keyboard when switching to favorites,
            // so the keyboard is hidden on every tab change.
            InputMethodManager mgr = (InputMethodManager) controller.activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(controller.filterField.getWindowToken(), 0);
            controller.updateTabVisibility(checkedId);
        }

        final CurrencyChooserController controller;

        ModeChangeListener(
                CurrencyChooserController controller) {
            this.controller = controller;
        }
    }

    static class FavoritesClickListener
            implements AdapterView.OnItemClickListener {

        /**
         * The broadcast reads identifier first; it is cleared only after that and before dismiss,
         * so the dismiss listener does not also report cancelled.
         */
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // 选择成功, 广播消息并关闭对话框
            controller.broadcastEvent(CurrencyChooserController.currencyChose,
                    new CurrencyChooserEventArgs(
                            controller.favoritesAdapter.getItem(position),
                            controller.identifier));
            controller.identifier = null;
            controller.currencyChooser.dismiss();
        }

        final CurrencyChooserController controller;

        FavoritesClickListener(
                CurrencyChooserController controller) {
            this.controller = controller;
        }
    }

    static class AllCurrenciesClickListener
            implements AdapterView.OnItemClickListener {

        /**
         * position indexes the currently filtered list, so getItem returns the row the user
         * actually saw.
         */
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // 选择成功, 广播消息并关闭对话框
            controller.broadcastEvent(CurrencyChooserController.currencyChose,
                    new CurrencyChooserEventArgs(
                            controller.allCurrenciesAdapter.getItem(position),
                            controller.identifier));
            // Cleared before dismiss for the same reason as in the favorites click listener.
            controller.identifier = null;
            controller.currencyChooser.dismiss();
        }

        final CurrencyChooserController controller;

        AllCurrenciesClickListener(
                CurrencyChooserController controller) {
            this.controller = controller;
        }
    }

    static class FilterWatcher
            implements TextWatcher {

        /**
         * Trimmed text drives the filter, so leading or trailing spaces never change the result.
         */
        public void afterTextChanged(Editable s) {
            String filter = s.toString().trim();
            controller.allCurrenciesAdapter.setFilter(filter);
            // The empty-result view shows only when nothing matches.
            controller.emptyResultView
                    .setVisibility(controller.allCurrenciesAdapter.isEmpty() ? View.VISIBLE
                            : View.INVISIBLE);
            // The section index maps positions in the full list, so fast scroll is enabled only
            // while the filter is empty and the positions line up.
            controller.allCurrenciesList.setFastScrollEnabled(filter.length() == 0);
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        final CurrencyChooserController controller;

        FilterWatcher(
                CurrencyChooserController controller) {
            this.controller = controller;
        }
    }

    /**
     * One payload type serves both events; choosenCurrency is null for cancelled.
     */
    public static class CurrencyChooserEventArgs extends
            ControllerEventArgs {

        public CurrencyChooserEventArgs(Currency choosenCurrency,
                Object identifier) {
            this.choosenCurrency = choosenCurrency;
            this.identifier = identifier;
        }

        public final Currency choosenCurrency;
        public final Object identifier;
    }

    // 我的货币适配器
    static class FavoritesCurrencyAdapter extends
            ArrayAdapter<Currency> {

        public FavoritesCurrencyAdapter(
                CurrencyChooserController controller, Context context) {
            // Resource id 0 is never inflated by the base class, because getView below builds each
            // row itself.
            super(context, 0);
            this.controller = controller;
        }

        /**
         * Reuses a recycled row when the list provides one and inflates a new row only otherwise.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                LayoutInflater inflater = controller.activity
                        .getLayoutInflater();
                view = inflater.inflate(R.layout.currency_chooser_item, null);
            } else {
                view = convertView;
            }
            Currency c = getItem(position);
            ImageView flag = (ImageView) view.findViewById(R.id.currency_item_icon);
            flag.setImageResource(c.flag);
            TextView mnemonic = (TextView) view.findViewById(R.id.currency_item_text1);
            mnemonic.setText(c.name);
            TextView description = (TextView) view.findViewById(R.id.currency_item_text2);
            description.setText(controller.describeCurrency(c));
            return view;
        }

        private final CurrencyChooserController controller;
    }

    // 所有货币适配器
    static class AllCurrencyAdapter extends BaseAdapter
            implements SectionIndexer {

        /**
         * The collections are created before refreshFilter and buildSectionIndex, which write into
         * them. A null filter starts the list with every currency.
         */
        public AllCurrencyAdapter(
                CurrencyChooserController controller) {
            super();

            visibleCurrencies = new ArrayList<Currency>();
            filterText = null;
            sectionStartPositions = new HashMap<Integer, Integer>();
            positionToSection = new HashMap<Integer, Integer>();
            this.controller = controller;
            refreshFilter();
            buildSectionIndex();
        }

        /**
         * Re-filters only when the text actually differs, so repeated identical edits cost
         * nothing.
         */
        public void setFilter(String filter) {
            if (!StringUtils.stringEquals(filterText, filter)) {
                filterText = filter;
                refreshFilter();
            }
        }

        /**
         * Name matches come first, then description matches, each in ALL_CURRENCIES order. For
         * example, a currency whose code contains "EU" is listed before one whose description
         * alone contains "eu". Because of the else, a currency is never added twice.
         */
        private void refreshFilter() {
            visibleCurrencies.clear();
            // Blank or whitespace-only text counts as no filter and shows every currency.
            if (filterText == null || filterText.trim().length() == 0) {
                visibleCurrencies.addAll(Currency.ALL_CURRENCIES);
            } else {
                // 优先匹配助记码, 其次匹配描述
                String upperCaseFilter = filterText.toUpperCase();
                String lowerCaseFilter = filterText.toLowerCase();
                List descriptionMatches = new ArrayList();
                for (Object o : Currency.ALL_CURRENCIES) {
                    Currency c = (Currency) o;
                    if (c.name.contains(upperCaseFilter)
                            || c.localizedName != null
                            && c.localizedName.contains(filterText))
                        visibleCurrencies.add(c);
                    else
                    if (c.descriptionLowerCase.contains(lowerCaseFilter)
                            || c.localizedDescription != null
                            && c.localizedDescription.contains(filterText))
                        descriptionMatches.add(c);
                }
                visibleCurrencies.addAll(descriptionMatches);
            }
            notifyDataSetChanged();
        }

        /**
         * Starts a new section each time the first letter of the name differs from the previous
         * entry's. For example, the names AUD, AED, BRL give sections [A, B], section starts {0→0,
         * 1→2} and position sections {0→0, 1→0, 2→1}. It runs once over the full list and needs
         * every name to be non-empty.
         */
        private void buildSectionIndex() {
            List sectionList = new ArrayList();
            String lastSection = null;
            for (int i = 0; i < Currency.ALL_CURRENCIES.size(); i++) {
                Currency c = (Currency) Currency.ALL_CURRENCIES.get(i);
                String section = c.name.substring(0, 1);
                if (!StringUtils.stringEquals(lastSection, section)) {
                    sectionList.add(section);
                    sectionStartPositions.put(Integer.valueOf(sectionList.size() - 1),
                            Integer.valueOf(i));
                }
                positionToSection.put(Integer.valueOf(i), Integer.valueOf(sectionList
                        .size() - 1));
                lastSection = section;
            }

            sections = sectionList.toArray();
        }

        /**
         * Same row binding as the favorites adapter, but rows are read from the filtered list.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                LayoutInflater inflater = controller.activity
                        .getLayoutInflater();
                view = inflater.inflate(R.layout.currency_chooser_item, null);
            } else {
                view = convertView;
            }
            Currency c = (Currency) visibleCurrencies.get(position);
            ImageView flag = (ImageView) view.findViewById(R.id.currency_item_icon);
            flag.setImageResource(c.flag);
            TextView mnemonic = (TextView) view.findViewById(R.id.currency_item_text1);
            mnemonic.setText(c.name);
            TextView description = (TextView) view.findViewById(R.id.currency_item_text2);
            description.setText(controller.describeCurrency(c));
            return view;
        }

        public int getCount() {
            return visibleCurrencies.size();
        }

        public Currency getItem(int position) {
            return (Currency) visibleCurrencies.get(position);
        }

        public long getItemId(int position) {
            // Row ids come from Currency.id, not from the position, so an id stays the same while
            // the filter moves rows.
            return ((Currency) visibleCurrencies.get(position)).id;
        }

        /**
         * Valid for section indexes 0 through sections.length-1; the result is a position in the
         * unfiltered list.
         */
        public int getPositionForSection(int section) {
            return ((Integer) sectionStartPositions.get(Integer.valueOf(section)))
                    .intValue();
        }

        /**
         * Expects a position in the unfiltered list, which matches the visible list only when no
         * filter is applied.
         */
        public int getSectionForPosition(int position) {
            return ((Integer) positionToSection.get(Integer.valueOf(position)))
                    .intValue();
        }

        public Object[] getSections() {
            return sections;
        }

        private final CurrencyChooserController controller;
        private List visibleCurrencies;
        private String filterText;
        private Map sectionStartPositions;
        private Map positionToSection;
        /**
         * Holds the first-letter strings in index order; the list's fast-scroll overlay reads them
         * through getSections.
         */
        private Object sections[];
    }
}
