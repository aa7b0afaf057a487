/*
 * Persistent settings of the rate controller, read from a JSONObject and written back by
 * toJSONObject. Each field is read in its own try block, so a missing or malformed field logs a
 * warning and takes its default without affecting the others. The no-argument constructor reads an
 * empty object, so every field takes its default.
 */
package com.lanmelia.android.currency;

import com.lanmelia.android.currency.datastore.JSONConvertable;
import com.lanmelia.android.currency.entity.Currency;
import com.lanmelia.android.currency.entity.CurrencyPair;
import com.lanmelia.android.currency.utils.Assert;
import com.lanmelia.android.currency.utils.FormatUtils;
import com.lanmelia.android.currency.utils.Logger;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurrencyRateControllerData
  implements JSONConvertable
{
  /**
   * Fallback for refreshInterval when it is missing; the controller passes it on to RefreshLoop's
   * wait timeout.
   */
  public static final long DEFAULT_REFRESH_INTERVAL = 60L;
  public Currency baseCurrency;
  public CurrencyPair converterCurrencyPair;
  public Date lastUpdatedDate;
  /**
   * Holds a synchronized list; the controller also locks it for check-then-act steps and for
   * copies.
   */
  public List myCurrencies;
  public long refreshInterval;
  public boolean autoRefresh;

  public CurrencyRateControllerData()
  {
    // Each field of an empty JSONObject fails to read, so every fallback below applies and a
    // warning is logged per field.
    this(new JSONObject());
  }

  public CurrencyRateControllerData(JSONObject object)
  {
    try
    {
      // The fallback applies only when reading throws, for example when the key is missing or
      // names an unknown currency.
      this.baseCurrency = ((Currency)Currency.CURRENCIES_BY_NAME.get(object.get("baseCurrency")));
      Assert.argNotNull(this.baseCurrency, "object.baseCurrency");
    }
    catch (Exception e)
    {
      Logger.warn(getClass(), "Deserialization Error", e);
      this.baseCurrency = ((Currency)Currency.CURRENCIES_BY_NAME.get("USD"));
    }
    this.myCurrencies = Collections.synchronizedList(new LinkedList());
    try
    {
      JSONArray jsonArray = object.getJSONArray("myCurrencies");
      // An unknown currency is left out.
      for (int i = 0; i < jsonArray.length(); i++)
        if (Currency.CURRENCIES_BY_NAME.containsKey(jsonArray.get(i)))
          this.myCurrencies.add((Currency)Currency.CURRENCIES_BY_NAME.get(jsonArray.get(i)));
    }
    catch (Exception e)
    {
      Logger.warn(getClass(), "Deserialization Error", e);
      // Used only when the array itself cannot be read; an array whose names are all unknown gives
      // an empty list instead.
      for (String name : Currency.DEFAULT_MY_CURRENCY_NAMES)
        this.myCurrencies.add((Currency)Currency.CURRENCIES_BY_NAME.get(name));
    }
    try
    {
      this.converterCurrencyPair = new CurrencyPair((Currency)Currency.CURRENCIES_BY_NAME.get(object.get("converterCurrencyPairSource")), (Currency)Currency.CURRENCIES_BY_NAME.get(object.get("converterCurrencyPairDestination")));
    }
    catch (Exception e)
    {
      Logger.warn(getClass(), "Deserialization Error", e);
      // The fallback pairs USD with the second default my-currency name.
      this.converterCurrencyPair = new CurrencyPair((Currency)Currency.CURRENCIES_BY_NAME.get("USD"), (Currency)Currency.CURRENCIES_BY_NAME.get(Currency.DEFAULT_MY_CURRENCY_NAMES[1]));
    }
    try
    {
      this.refreshInterval = object.getLong("refreshInterval");
    }
    catch (Exception e)
    {
      Logger.warn(getClass(), "Deserialization Error", e);
      // The fallback is DEFAULT_REFRESH_INTERVAL.
      this.refreshInterval = DEFAULT_REFRESH_INTERVAL;
    }
    try
    {
      this.lastUpdatedDate = FormatUtils.parseDate(object.getString("lastUpdatedDate"));
    }
    catch (Exception e)
    {
      Logger.warn(getClass(), "Deserialization Error", e);
      // A null date makes the status line show the no-update message.
      this.lastUpdatedDate = null;
    }
    try
    {
      this.autoRefresh = object.getBoolean("autoRefresh");
    }
    catch (Exception e)
    {
      Logger.warn(getClass(), "Deserialization Error", e);
      // A missing flag turns auto refresh on.
      this.autoRefresh = true;
    }
  }

  @Override
  public JSONObject toJSONObject()
    throws JSONException
  {
    JSONObject object = new JSONObject();
    // Writes the same keys the constructor reads, with currencies stored by name, so a saved
    // object loads back into equal settings.
    object.put("baseCurrency", baseCurrency.name);
    JSONArray array = new JSONArray();
    for (Object currency : myCurrencies)
      array.put(((Currency)currency).name);
    object.put("myCurrencies", array);
    object.put("converterCurrencyPairSource", converterCurrencyPair.source.name);
    object.put("converterCurrencyPairDestination", converterCurrencyPair.destination.name);
    object.put("refreshInterval", refreshInterval);
    object.put("lastUpdatedDate", FormatUtils.formatDate(lastUpdatedDate));
    object.put("autoRefresh", autoRefresh);
    return object;
  }
}
