/*
 * Formatting helpers for rates, percentage changes, currency symbols and names, dates, placeholder
 * templates and XML escaping. Each is a static function. The date, percent and placeholder
 * formatters are shared static instances. Several methods map null or non-positive input to fixed
 * fallback strings.
 */
package com.lanmelia.android.currency.utils;

import android.content.Context;
import android.graphics.Color;

import com.lanmelia.android.currency.LocalizedContext;
import com.lanmelia.android.currency.R;
import com.lanmelia.android.currency.entity.Currency;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.javia.arity.Util;

public class FormatUtils {

	private static final Pattern placeholderPattern = Pattern
			.compile("\\{(\\d+)\\}");
	private static final DateFormat dateTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	private static final DecimalFormat percentFormat = new DecimalFormat(
			"0.00%");

	/**
	 * Scales by ten to the precision, rounds with Math.round and scales back: 3.14159 with
	 * precision 2 gives 314.159, then 314, then 3.14. A precision of 0 or less uses factor 1 and
	 * rounds to a whole number; null stays null.
	 */
	public static Double roundDouble(Double value, int precision) {
		if (value != null) {
			long factor = 1;
			for (int i = 0; i < precision; i++)
				factor *= 10;

			return Math.round(value * factor) / (double) factor;
		}

		return null;
	}

	/**
	 * A null rate shows as the infinity sign. Otherwise the rate is rounded to 4 places when
	 * usePrecision is set, else to 3, before arity's Util.doubleToString.
	 */
	public static String formatRate(Double rate, boolean usePrecision) {
		if (rate == null)
			return "∞";
		else
			return Util.doubleToString(
					roundDouble(rate, usePrecision ? 4 : 3), 1);
	}

	/**
	 * Change relative to the base, with a plus sign added only for an increase; a decrease already
	 * carries the minus from DecimalFormat. Base 2.0 and current 2.5 give 0.25, shown as
	 * "+25.00%". A missing or non-positive base, or a missing current value, gives "0.00%".
	 */
	public static String formatChangePercentage(Double baseValue,
			Double currentValue) {
		if (baseValue == null || baseValue <= 0 || currentValue == null)
			return "0.00%";

		StringBuilder builder = new StringBuilder();
		if (currentValue > baseValue)
			builder.append("+");

		builder.append(percentFormat.format((currentValue - baseValue)
				/ baseValue));

		return builder.toString();
	}

	/**
	 * Missing, non-positive or unchanged values get one fixed color. Otherwise the increase or
	 * decrease color comes from localized string resources, which must hold text that
	 * Color.parseColor accepts.
	 */
	public static int getChangePercentageColor(Double baseValue,
			Double currentValue, LocalizedContext context) {

		if (baseValue == null || baseValue <= 0 || currentValue == null
				|| baseValue.doubleValue() == currentValue.doubleValue())
			return Color.parseColor("#6f91b1");

		if (currentValue > baseValue)
			return Color.parseColor(context
					.getLocalizedString(R.string.currency_increase_color));
		else
			return Color.parseColor(context
					.getLocalizedString(R.string.currency_decrease_color));
	}

	/**
	 * A currency with no symbol shows its name. When it is a different object from the context
	 * currency but shares its symbol, the first two letters of the name are prefixed: USD with "$"
	 * against an AUD context that also uses "$" gives "US$".
	 */
	public static String getSymbol(Currency currency, Currency contextCurrency) {
		if (currency.symbol.length() == 0)
			return currency.name;
		if (currency != contextCurrency
				&& currency.symbol.equals(contextCurrency.symbol)) {
			return currency.name.substring(0, 2) + currency.symbol;
		}

		return currency.symbol;
	}

	/**
	 * Replaces each {n} with args[n] and copies the text between matches unchanged: "q={0}&x" with
	 * "USD" gives "q=USD&x". An index beyond args throws ArrayIndexOutOfBoundsException. A null
	 * template or no args gives an empty string, even when the template has no placeholders.
	 */
	public static String formatString(String template, String... args) {
		if (template == null || args == null || args.length == 0)
			return "";

		int current = 0;
		StringBuilder builder = new StringBuilder();
		Matcher matcher = placeholderPattern.matcher(template);
		while (matcher.find()) {
			if (current < matcher.start())
				builder.append(template.substring(current, matcher.start()));

			String value = args[Integer.parseInt(matcher.group(1))];
			builder.insert(builder.length(), value);

			current = matcher.end();
		}

		if (current < template.length())
			builder.append(template.substring(current));

		return builder.toString();
	}

	public static String formatDate(Date date) {
		if (date != null)
			return dateTimeFormat.format(date);
		else
			return "";
	}

	public static Date parseDate(String dateTime) throws ParseException {
		if (dateTime != null && dateTime.length() > 0)
			return dateTimeFormat.parse(dateTime);
		else
			return null;
	}

	/**
	 * Prefers the localized name, then the localized description, then just the code name. In
	 * short form a description longer than six characters is cut to its first five plus "...";
	 * otherwise it is shown in full and followed by the currency_symbol string resource.
	 */
	public static String getCurrencyName(Context context,
			Currency currency, boolean shortFormat) {
		if (!StringUtils.isStringNullOrEmpty(currency.localizedName))
			return currency.name + " " + currency.localizedName;
		else if (!StringUtils.isStringNullOrEmpty(currency.localizedDescription)) {
			if (shortFormat && currency.localizedDescription.length() > 6)
				return currency.name
						+ " "
						+ currency.localizedDescription.substring(0, 5)
						+ "...";
			else
				return currency.name
						+ " "
						+ currency.localizedDescription
						+ context.getString(R.string.currency_symbol);
		} else
			return currency.name;
	}

	public static String escapeXml(String value) {
		return XmlEntities.XML.escape(value);
	}

	public static String unescapeXml(String value) {
		return XmlEntities.XML.unescape(value);
	}
}
