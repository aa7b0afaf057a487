package com.lanmelia.android.currency;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmelia.android.currency.entity.Currency;

// 我的货币适配器
class CurrencyChooserController$FavoritesCurrencyAdapter extends
        ArrayAdapter<Currency> {

    public CurrencyChooserController$FavoritesCurrencyAdapter(
            CurrencyChooserController controller, Context context) {
        // Resource 0 is passed because getView inflates its own rows, so ArrayAdapter's default
        // view creation is not used.
        super(context, 0);
        this.controller = controller;
    }

    /**
     * Builds the same row as the all-currencies adapter. Every field is reset, so recycled rows
     * show the current item.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) controller.activity
                    .getLayoutInflater();
            view = inflater.inflate(2130903044, null);
        } else {
            view = convertView;
        }
        Currency c = (Currency) getItem(position);
        ImageView flag = (ImageView) view.findViewById(2131361834);
        flag.setImageResource(c.flag);
        TextView mnemonic = (TextView) view.findViewById(2131361835);
        mnemonic.setText(c.name);
        TextView description = (TextView) view.findViewById(2131361836);
        description.setText(controller.describeCurrency(c));
        return view;
    }

    private final CurrencyChooserController controller;
}
