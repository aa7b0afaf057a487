package com.lanmelia.android.currency;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lanmelia.android.currency.entity.Currency;
import com.lanmelia.android.currency.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// 所有货币适配器
class CurrencyChooserController$AllCurrencyAdapter extends BaseAdapter
        implements SectionIndexer {

    /**
     * Starts with no filter, so every currency is visible. The section index is built once from
     * ALL_CURRENCIES.
     */
    public CurrencyChooserController$AllCurrencyAdapter(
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
     * Re-filters only when the text actually changes.
     */
    public void setFilter(String filter) {
        if (!StringUtils.stringEquals(filterText, filter)) {
            filterText = filter;
            refreshFilter();
        }
    }

    /**
     * Rebuilds visibleCurrencies and notifies the list. A null or blank filter keeps
     * ALL_CURRENCIES in its own order.
     */
    private void refreshFilter() {
        visibleCurrencies.clear();
        if (filterText == null || filterText.trim().length() == 0) {
            Currency c;
            for (Iterator iterator = Currency.ALL_CURRENCIES.iterator(); iterator
                    .hasNext(); visibleCurrencies.add(c))
                c = (Currency) iterator.next();

        } else {
            // 优先匹配助记码, 其次匹配描述
            String upperCaseFilter = filterText.toUpperCase();
            String lowerCaseFilter = filterText.toLowerCase();
            List descriptionMatches = new ArrayList();
            Iterator iterator1 = Currency.ALL_CURRENCIES.iterator();
            do {
                if (!iterator1.hasNext())
                    break;
                Currency c = (Currency) iterator1.next();
                // Name matches use the upper-cased filter, and localizedName uses the filter as
                // typed. The else keeps a currency from appearing in both groups.
                if (c.name.contains(upperCaseFilter)
                        || c.localizedName != null
                        && c.localizedName.contains(filterText))
                    visibleCurrencies.add(c);
                else
                if (c.descriptionLowerCase.contains(lowerCaseFilter)
                        || c.localizedDescription != null
                        && c.localizedDescription.contains(filterText))
                    descriptionMatches.add(c);
            } while (true);
            // Name matches come first and description matches after, each group in ALL_CURRENCIES
            // order. For example, filter "eu" lists names containing "EU" before descriptions
            // containing "eu".
            visibleCurrencies.addAll(descriptionMatches);
        }
        notifyDataSetChanged();
    }

    /**
     * Maps section index to first position and position to section, over ALL_CURRENCIES.
     */
    private void buildSectionIndex() {
        List sectionList = new ArrayList();
        String lastSection = null;
        for (int i = 0; i < Currency.ALL_CURRENCIES.size(); i++) {
            Currency c = (Currency) Currency.ALL_CURRENCIES.get(i);
            String section = c.name.substring(0, 1);
            // A new section starts whenever the first letter differs from the previous currency's.
            // A letter forms a single section only if same-letter names are adjacent.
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

    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // A recycled row gets its flag and texts set again below, so it never keeps another
        // currency's values.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) controller.activity
                    .getLayoutInflater();
            view = inflater.inflate(2130903044, null);
        } else {
            view = convertView;
        }
        Currency c = (Currency) visibleCurrencies.get(position);
        ImageView flag = (ImageView) view.findViewById(2131361834);
        flag.setImageResource(c.flag);
        TextView mnemonic = (TextView) view.findViewById(2131361835);
        mnemonic.setText(c.name);
        TextView description = (TextView) view.findViewById(2131361836);
        description.setText(controller.describeCurrency(c));
        return view;
    }

    public int getCount() {
        return visibleCurrencies.size();
    }

    public Currency getItem(int position) {
        return (Currency) visibleCurrencies.get(position);
    }

    /**
     * The currency's own id is returned, so ids follow the currency rather than its position.
     */
    public long getItemId(int position) {
        return ((Currency) visibleCurrencies.get(position)).id;
    }

    /**
     * Positions refer to the unfiltered list, matching the index built in buildSectionIndex.
     */
    public int getPositionForSection(int section) {
        return ((Integer) sectionStartPositions.get(Integer.valueOf(section)))
                .intValue();
    }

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
    private Object sections[];
}
