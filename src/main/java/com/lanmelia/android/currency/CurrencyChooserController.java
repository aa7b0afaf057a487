package com.lanmelia.android.currency;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.lanmelia.android.currency.entity.Currency;
import com.lanmelia.android.currency.utils.Assert;
import com.lanmelia.android.currency.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// 货币选择控制器, 显示对话框供用户选择货币.
public class CurrencyChooserController extends Controller {
    public final static ControllerEventType currencyChose = new ControllerEventType();
    public final static ControllerEventType cancelled = new ControllerEventType();

    // UI
    public ViewGroup currencyChooserView;
    public Dialog currencyChooser;

    private RadioGroup modeGroup;
    private ListView favoritesList;
    private ViewGroup allCurrenciesContainer;
    EditText filterField;
    ListView allCurrenciesList;
    View emptyResultView;
    CurrencyChooserController$FavoritesCurrencyAdapter favoritesAdapter;
    CurrencyChooserController$AllCurrencyAdapter allCurrenciesAdapter;
    private boolean favoritesSelected;
    Object identifier;
    private boolean currenciesChanged;

    @Override
    public void handleEvent(ControllerEventType eventType,
            Controller sender, ControllerEventArgs args) {
        super.handleEvent(eventType, sender, args);

        // Only marks the favorites as stale, because they include my currencies and the base
        // currency. The reload waits until the chooser is next prepared.
        if (eventType == CurrencyRateController.myCurrenciesChanged) {
            currenciesChanged = true;
        } else if (eventType == CurrencyRateController.baseCurrencyChanged) {
            currenciesChanged = true;
        }
    }

    // 创建货币选择对话框.
    public Dialog createCurrencyChooser() {
        Assert.isTrue(currencyChooser == null, "Currency chooser already created.");

        currencyChooser = new Dialog(activity);

        // 取消对话框时广播cancelled
        currencyChooser.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        currencyChooser.setOnCancelListener(new CurrencyChooserController$1(this));

        // 关闭对话框时广播cancelled
        currencyChooser.setOnDismissListener(new CurrencyChooserController$2(this));

        LayoutInflater inflater = (LayoutInflater) activity.getLayoutInflater();
        currencyChooserView = (ViewGroup) inflater.inflate(R.layout.currency_chooser,
                null);
        // Must come after requestFeature above, because window features cannot be requested once
        // content has been set.
        currencyChooser.setContentView(currencyChooserView);
        // Set after setContentView so the dialog fills the screen instead of wrapping its content.
        currencyChooser.getWindow().setLayout(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);

        // 我的货币 <-> 所有货币 切换
        modeGroup = (RadioGroup) currencyChooserView
                .findViewById(R.id.currencyMode);
        modeGroup.setOnCheckedChangeListener(new CurrencyChooserController$3(this));

        // 我的货币
        favoritesAdapter = new CurrencyChooserController$FavoritesCurrencyAdapter(this, activity);
        // Turned off so the clear and the adds in loadFavorites do not each refresh the list.
        // loadFavorites notifies once at the end.
        favoritesAdapter.setNotifyOnChange(false);
        loadFavorites();
        favoritesList = (ListView) currencyChooserView
                .findViewById(R.id.favoritesList);
        // A zero cache hint stops the list painting a solid colour behind rows while scrolling.
        favoritesList.setCacheColorHint(0);
        favoritesList.setAdapter(favoritesAdapter);
        favoritesList.setOnItemClickListener(new CurrencyChooserController$4(this));

        // 所有货币
        allCurrenciesContainer = (ViewGroup) currencyChooserView
                .findViewById(R.id.allCurrenciesContainer);
        emptyResultView = currencyChooserView
                .findViewById(R.id.emptyResultView);
        allCurrenciesAdapter = new CurrencyChooserController$AllCurrencyAdapter(this);
        allCurrenciesList = (ListView) currencyChooserView
                .findViewById(R.id.allCurrenciesList);
        allCurrenciesList.setCacheColorHint(0);
        allCurrenciesList.setAdapter(allCurrenciesAdapter);
        allCurrenciesList
                .setOnItemClickListener(new CurrencyChooserController$5(this));

        filterField = (EditText) currencyChooserView
                .findViewById(R.id.filterField);
        filterField.addTextChangedListener(new CurrencyChooserController$6(this));

        return currencyChooser;
    }

    /**
     * Runs before every display of the dialog. It resets the filter and the tab and reloads
     * favorites when they are stale.
     */
    public void prepareCurrencyChooser(Dialog dialog) {
        if (currenciesChanged) {
            // 我的货币变化和（或)计价货币变化时,觉得要刷新一下我的货币.
            loadFavorites();
            currenciesChanged = false;
        }

        // 每次显示时清空过滤字.
        filterField.setText("");

        // 对话框可能每次显示时页不一定, 因此选择不同页.
        int selectedTab;
        // favoritesSelected only changes in showCurrencyChooser, so each show opens on the tab the
        // caller asked for, not the last tab the user picked.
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
        // The identifier stays set until a currency is chosen or the dialog is cancelled. The
        // result event hands it back so the caller can tell which request it answers.
        this.identifier = identifier;
        this.favoritesSelected = defaultFavorites;
        activity.showDialog(1);
    }

    // 根据所选页, 设置listview visibility
    void updateTabVisibility(int selectedTab) {
        favoritesList.setVisibility(selectedTab == R.id.favoritesSelector ? View.VISIBLE
                : View.GONE);
        allCurrenciesContainer
                .setVisibility(selectedTab == R.id.allCurrenciesSelector ? View.VISIBLE
                        : View.GONE);
    }

    // 加载我的货币.
    private void loadFavorites() {
        // Favorites are rebuilt from scratch each time.
        favoritesAdapter.clear();

        // The Set drops a currency that is both a default favorite and one of my currencies, or
        // also the base currency, so it is listed once.
        Set<Currency> favorites = new HashSet<Currency>();
        for (String name : Currency.FAVORITES_CURRENCY_NAMES) {
            favorites.add((Currency) Currency.CURRENCIES_BY_NAME.get(name));
        }
        favorites.addAll(activity.currencyRateController.getMyCurrencies());
        favorites.add(activity.currencyRateController.getBaseCurrency());

        List<Currency> favoritesList = new ArrayList<Currency>(favorites);
        // Sorted by Currency's natural order, so the list order does not depend on where each
        // currency came from.
        Collections.sort(favoritesList);

        for (Currency c : favoritesList) {
            favoritesAdapter.add(c);
        }

        favoritesAdapter.notifyDataSetChanged();
    }

    // 生成货币的描述文字: 本地化名称, 本地化描述, 描述.
    String describeCurrency(Currency c) {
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
}
