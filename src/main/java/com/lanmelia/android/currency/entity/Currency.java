/*
 * Defines the fixed catalogue of supported currencies, one shared instance per three-letter code,
 * built once when the class initialises. Each entry carries a flag drawable, code, display symbol
 * and English description. The static block copies the table into an ordered list and a code-keyed
 * map, both read-only. Other entity classes resolve codes through that map. Identity, hashing and
 * ordering all rest on the code alone, so two instances with the same code behave as the same
 * currency.
 */
package com.lanmelia.android.currency.entity;

import com.lanmelia.android.currency.R;
import com.lanmelia.android.currency.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the raw Comparable so that collections can sort instances by code. This leaves an
 * Object overload that must cast.
 */
public class Currency implements Comparable
{
	/**
	 * Holds every entry in table order, which is alphabetical by code. It is raw-typed, so readers
	 * cast each element to Currency.
	 */
	public final static List		ALL_CURRENCIES;
	/**
	 * Maps each code to its single shared instance. It is raw-typed, so get() returns Object and
	 * callers such as CurrencyPair.parse cast the result. A code that is not in the table returns
	 * null.
	 */
	public final static Map			CURRENCIES_BY_NAME;

	/**
	 * Must match a key of CURRENCIES_BY_NAME for a lookup by this value to succeed; nothing here
	 * checks that it does.
	 */
	public final static String		DEFAULT_BASE_CURRENCY_NAME	= "USD";
	/**
	 * Codes are stored as plain strings rather than instances. Each is resolved through
	 * CURRENCIES_BY_NAME, so every one has to be present in the table above.
	 */
	public final static String[]	DEFAULT_MY_CURRENCY_NAMES	= { "USD", "EUR", "GBP", "JPY", "AUD", "CAD", "CNY" };
	/**
	 * Like the defaults, but with CHF added. Each name is meant for lookup in CURRENCIES_BY_NAME.
	 */
	public final static String[]	FAVORITES_CURRENCY_NAMES	= { "USD", "EUR", "GBP", "JPY", "AUD", "CAD", "CNY", "CHF" };

	/**
	 * Runs once at class initialisation and fills both final statics. An empty string is used as
	 * the symbol wherever no symbol is listed, so callers get "" rather than null.
	 */
	static
	{
		//@formatter:off
		Currency[] currencies = {
				new Currency(R.drawable.png_ae, "AED", "", "United Arab Emirates, Dirhams")
				, new Currency(R.drawable.png_af, "AFN", "؋", "Afghanistan, Afghanis")
				, new Currency(R.drawable.png_al, "ALL", "Lek", "Albania, Leke")
				, new Currency(R.drawable.png_am, "AMD", "", "Armenia, Drams")
				, new Currency(R.drawable.png_an, "ANG", "ƒ", "Netherlands Antilles, Guilders (also called Florins)")
				, new Currency(R.drawable.png_ao, "AOA", "", "Angola, Kwanza")
				, new Currency(R.drawable.png_ar, "ARS", "$", "Argentina, Pesos")
				, new Currency(R.drawable.png_au, "AUD", "$", "Australia, Dollars")
				, new Currency(R.drawable.png_aw, "AWG", "ƒ", "Aruba, Guilders (also called Florins)")
				, new Currency(R.drawable.png_az, "AZN", "ман", "Azerbaijan, New Manats")
				, new Currency(R.drawable.png_ba, "BAM", "KM", "Bosnia and Herzegovina, Convertible Marka")
				, new Currency(R.drawable.png_bb, "BBD", "$", "Barbados, Dollars")
				, new Currency(R.drawable.png_bd, "BDT", "", "Bangladesh, Taka")
				, new Currency(R.drawable.png_bg, "BGN", "лв", "Bulgaria, Leva")
				, new Currency(R.drawable.png_bh, "BHD", "", "Bahrain, Dinars")
				, new Currency(R.drawable.png_bi, "BIF", "", "Burundi, Francs")
				, new Currency(R.drawable.png_bm, "BMD", "$", "Bermuda, Dollars")
				, new Currency(R.drawable.png_bn, "BND", "$", "Brunei Darussalam, Dollars")
				, new Currency(R.drawable.png_bo, "BOB", "$b", "Bolivia, Bolivianos")
				, new Currency(R.drawable.png_br, "BRL", "R$", "Brazil, Brazil Real")
				, new Currency(R.drawable.png_bs, "BSD", "$", "Bahamas, Dollars")
				, new Currency(R.drawable.png_bt, "BTN", "", "Bhutan, Ngultrum")
				, new Currency(R.drawable.png_bw, "BWP", "P", "Botswana, Pulas")
				, new Currency(R.drawable.png_by, "BYR", "p.", "Belarus, Rubles")
				, new Currency(R.drawable.png_bz, "BZD", "BZ$", "Belize, Dollars")
				, new Currency(R.drawable.png_ca, "CAD", "$", "Canada, Dollars")
				, new Currency(R.drawable.png_cd, "CDF", "", "Congo/Kinshasa, Congolese Francs")
				, new Currency(R.drawable.png_ch, "CHF", "CHF", "Switzerland, Francs")
				, new Currency(R.drawable.png_cl, "CLP", "$", "Chile, Pesos")
				, new Currency(R.drawable.png_cn, "CNY", "¥", "China, Yuan Renminbi")
				, new Currency(R.drawable.png_co, "COP", "$", "Colombia, Pesos")
				, new Currency(R.drawable.png_cr, "CRC", "₡", "Costa Rica, Colones")
				, new Currency(R.drawable.png_cu, "CUP", "₱", "Cuba, Pesos")
				, new Currency(R.drawable.png_cv, "CVE", "", "Cape Verde, Escudos")
				, new Currency(R.drawable.png_cz, "CZK", "Kč", "Czech Republic, Koruny")
				, new Currency(R.drawable.png_dj, "DJF", "", "Djibouti, Francs")
				, new Currency(R.drawable.png_dk, "DKK", "kr", "Denmark, Kroner")
				, new Currency(R.drawable.png_do, "DOP", "RD$", "Dominican Republic, Pesos")
				, new Currency(R.drawable.png_dz, "DZD", "", "Algeria, Algeria Dinars")
				, new Currency(R.drawable.png_eg, "EGP", "£", "Egypt, Pounds")
				, new Currency(R.drawable.png_er, "ERN", "", "Eritrea, Nakfa")
				, new Currency(R.drawable.png_et, "ETB", "", "Ethiopia, Birr")
				, new Currency(R.drawable.png_eu, "EUR", "€", "Euro Member Countries, Euro")
				, new Currency(R.drawable.png_fj, "FJD", "$", "Fiji, Dollars")
				, new Currency(R.drawable.png_fk, "FKP", "£", "Falkland Islands (Malvinas), Pounds")
				, new Currency(R.drawable.png_gb, "GBP", "£", "United Kingdom, Pounds")
				, new Currency(R.drawable.png_ge, "GEL", "", "Georgia, Lari")
				, new Currency(R.drawable.png_gg, "GGP", "£", "Guernsey, Pounds")
				, new Currency(R.drawable.png_gh, "GHS", "", "Ghana, Cedis")
				, new Currency(R.drawable.png_gi, "GIP", "£", "Gibraltar, Pounds")
				, new Currency(R.drawable.png_gm, "GMD", "", "Gambia, Dalasi")
				, new Currency(R.drawable.png_gn, "GNF", "", "Guinea, Francs")
				, new Currency(R.drawable.png_gt, "GTQ", "Q", "Guatemala, Quetzales")
				, new Currency(R.drawable.png_gy, "GYD", "$", "Guyana, Dollars")
				, new Currency(R.drawable.png_hk, "HKD", "$", "Hong Kong, Dollars")
				, new Currency(R.drawable.png_hn, "HNL", "L", "Honduras, Lempiras")
				, new Currency(R.drawable.png_hr, "HRK", "kn", "Croatia, Kuna")
				, new Currency(R.drawable.png_ht, "HTG", "", "Haiti, Gourdes")
				, new Currency(R.drawable.png_hu, "HUF", "Ft", "Hungary, Forint")
				, new Currency(R.drawable.png_id, "IDR", "Rp", "Indonesia, Rupiahs")
				, new Currency(R.drawable.png_il, "ILS", "₪", "Israel, New Shekels")
				, new Currency(R.drawable.png_im, "IMP", "£", "Isle of Man, Pounds")
				, new Currency(R.drawable.png_in, "INR", "", "India, Rupees")
				, new Currency(R.drawable.png_iq, "IQD", "", "Iraq, Dinars")
				, new Currency(R.drawable.png_ir, "IRR", "﷼", "Iran, Rials")
				, new Currency(R.drawable.png_is, "ISK", "kr", "Iceland, Kronur")
				, new Currency(R.drawable.png_je, "JEP", "£", "Jersey, Pounds")
				, new Currency(R.drawable.png_jm, "JMD", "J$", "Jamaica, Dollars")
				, new Currency(R.drawable.png_jo, "JOD", "", "Jordan, Dinars")
				, new Currency(R.drawable.png_jp, "JPY", "¥", "Japan, Yen")
				, new Currency(R.drawable.png_ke, "KES", "", "Kenya, Shillings")
				, new Currency(R.drawable.png_kg, "KGS", "лв", "Kyrgyzstan, Soms")
				, new Currency(R.drawable.png_kh, "KHR", "៛", "Cambodia, Riels")
				, new Currency(R.drawable.png_km, "KMF", "", "Comoros, Francs")
				, new Currency(R.drawable.png_kp, "KPW", "₩", "Korea (North), Won")
				, new Currency(R.drawable.png_kr, "KRW", "₩", "Korea (South), Won")
				, new Currency(R.drawable.png_kw, "KWD", "", "Kuwait, Dinars")
				, new Currency(R.drawable.png_ky, "KYD", "$", "Cayman Islands, Dollars")
				, new Currency(R.drawable.png_kz, "KZT", "лв", "Kazakhstan, Tenge")
				, new Currency(R.drawable.png_la, "LAK", "₭", "Laos, Kips")
				, new Currency(R.drawable.png_lb, "LBP", "£", "Lebanon, Pounds")
				, new Currency(R.drawable.png_lk, "LKR", "₨", "Sri Lanka, Rupees")
				, new Currency(R.drawable.png_lr, "LRD", "$", "Liberia, Dollars")
				, new Currency(R.drawable.png_ls, "LSL", "", "Lesotho, Maloti")
				, new Currency(R.drawable.png_lt, "LTL", "Lt", "Lithuania, Litai")
				, new Currency(R.drawable.png_lv, "LVL", "Ls", "Latvia, Lati")
				, new Currency(R.drawable.png_ly, "LYD", "", "Libya, Dinars")
				, new Currency(R.drawable.png_ma, "MAD", "", "Morocco, Dirhams")
				, new Currency(R.drawable.png_md, "MDL", "", "Moldova, Lei")
				, new Currency(R.drawable.png_mg, "MGA", "", "Madagascar, Ariary")
				, new Currency(R.drawable.png_mk, "MKD", "ден", "Macedonia, Denars")
				, new Currency(R.drawable.png_mm, "MMK", "", "Myanmar (Burma), Kyats")
				, new Currency(R.drawable.png_mn, "MNT", "₮", "Mongolia, Tugriks")
				, new Currency(R.drawable.png_mo, "MOP", "", "Macau, Patacas")
				, new Currency(R.drawable.png_mr, "MRO", "", "Mauritania, Ouguiyas")
				, new Currency(R.drawable.png_mu, "MUR", "₨", "Mauritius, Rupees")
				, new Currency(R.drawable.png_mv, "MVR", "", "Maldives (Maldive Islands), Rufiyaa")
				, new Currency(R.drawable.png_mw, "MWK", "", "Malawi, Kwachas")
				, new Currency(R.drawable.png_mx, "MXN", "$", "Mexico, Pesos")
				, new Currency(R.drawable.png_my, "MYR", "RM", "Malaysia, Ringgits")
				, new Currency(R.drawable.png_mz, "MZN", "MT", "Mozambique, Meticais")
				, new Currency(R.drawable.png_na, "NAD", "$", "Namibia, Dollars")
				, new Currency(R.drawable.png_ng, "NGN", "₦", "Nigeria, Nairas")
				, new Currency(R.drawable.png_ni, "NIO", "C$", "Nicaragua, Cordobas")
				, new Currency(R.drawable.png_no, "NOK", "kr", "Norway, Krone")
				, new Currency(R.drawable.png_np, "NPR", "₨", "Nepal, Nepal Rupees")
				, new Currency(R.drawable.png_nz, "NZD", "$", "New Zealand, Dollars")
				, new Currency(R.drawable.png_om, "OMR", "﷼", "Oman, Rials")
				, new Currency(R.drawable.png_pa, "PAB", "B/.", "Panama, Balboa")
				, new Currency(R.drawable.png_pe, "PEN", "S/.", "Peru, Nuevos Soles")
				, new Currency(R.drawable.png_pg, "PGK", "", "Papua New Guinea, Kina")
				, new Currency(R.drawable.png_ph, "PHP", "Php", "Philippines, Pesos")
				, new Currency(R.drawable.png_pk, "PKR", "₨", "Pakistan, Rupees")
				, new Currency(R.drawable.png_pl, "PLN", "zł", "Poland, Zlotych")
				, new Currency(R.drawable.png_py, "PYG", "Gs", "Paraguay, Guarani")
				, new Currency(R.drawable.png_qa, "QAR", "﷼", "Qatar, Rials")
				, new Currency(R.drawable.png_ro, "RON", "lei", "Romania, New Lei")
				, new Currency(R.drawable.png_rs, "RSD", "Дин.", "Serbia, Dinars")
				, new Currency(R.drawable.png_ru, "RUB", "руб", "Russia, Rubles")
				, new Currency(R.drawable.png_rw, "RWF", "", "Rwanda, Rwanda Francs")
				, new Currency(R.drawable.png_sa, "SAR", "﷼", "Saudi Arabia, Riyals")
				, new Currency(R.drawable.png_sb, "SBD", "$", "Solomon Islands, Dollars")
				, new Currency(R.drawable.png_sc, "SCR", "₨", "Seychelles, Rupees")
				, new Currency(R.drawable.png_sd, "SDG", "", "Sudan, Pounds")
				, new Currency(R.drawable.png_se, "SEK", "kr", "Sweden, Kronor")
				, new Currency(R.drawable.png_sg, "SGD", "$", "Singapore, Dollars")
				, new Currency(R.drawable.png_sh, "SHP", "£", "Saint Helena, Pounds")
				, new Currency(R.drawable.png_sl, "SLL", "", "Sierra Leone, Leones")
				, new Currency(R.drawable.png_so, "SOS", "S", "Somalia, Shillings")
				, new Currency(R.drawable.png_sr, "SRD", "$", "Suriname, Dollars")
				, new Currency(R.drawable.png_st, "STD", "", "São Tome and Principe, Dobras")
				, new Currency(R.drawable.png_sv, "SVC", "$", "El Salvador, Colones")
				, new Currency(R.drawable.png_sy, "SYP", "£", "Syria, Pounds")
				, new Currency(R.drawable.png_sz, "SZL", "", "Swaziland, Emalangeni")
				, new Currency(R.drawable.png_th, "THB", "฿", "Thailand, Baht")
				, new Currency(R.drawable.png_tj, "TJS", "", "Tajikistan, Somoni")
				, new Currency(R.drawable.png_tm, "TMM", "", "Turkmenistan, Manats")
				, new Currency(R.drawable.png_tn, "TND", "", "Tunisia, Dinars")
				, new Currency(R.drawable.png_to, "TOP", "", "Tonga, Pa'anga")
				, new Currency(R.drawable.png_tr, "TRY", "TL", "Turkey, New Lira")
				, new Currency(R.drawable.png_tt, "TTD", "TT$", "Trinidad and Tobago, Dollars")
				, new Currency(R.drawable.png_tw, "TWD", "NT$", "Taiwan, New Dollars")
				, new Currency(R.drawable.png_tz, "TZS", "", "Tanzania, Shillings")
				, new Currency(R.drawable.png_ua, "UAH", "₴", "Ukraine, Hryvnia")
				, new Currency(R.drawable.png_ug, "UGX", "", "Uganda, Shillings")
				, new Currency(R.drawable.png_us, "USD", "$", "United States of America, Dollars")
				, new Currency(R.drawable.png_uy, "UYU", "$U", "Uruguay, Pesos")
				, new Currency(R.drawable.png_uz, "UZS", "лв", "Uzbekistan, Sums")
				, new Currency(R.drawable.png_ve, "VEF", "Bs", "Venezuela, Bolivares Fuertes")
				, new Currency(R.drawable.png_vn, "VND", "₫", "Viet Nam, Dong")
				, new Currency(R.drawable.png_vu, "VUV", "", "Vanuatu, Vatu")
				, new Currency(R.drawable.png_ws, "WST", "", "Samoa, Tala")
				, new Currency(R.drawable.png_xaf, "XAF", "", "Communauté Financière Africaine BEAC, Francs")
				, new Currency(R.drawable.png_xag, "XAG", "", "Silver, Ounces")
				, new Currency(R.drawable.png_xau, "XAU", "", "Gold, Ounces")
				, new Currency(R.drawable.png_xcd, "XCD", "$", "East Caribbean Dollars")
				, new Currency(R.drawable.png_xdr, "XDR", "", "International Monetary Fund (IMF) Special Drawing Rights")
				, new Currency(R.drawable.png_xof, "XOF", "", "Communauté Financière Africaine BCEAO, Francs")
				, new Currency(R.drawable.png_xpd, "XPD", "", "Palladium Ounces")
				, new Currency(R.drawable.png_xpf, "XPF", "", "Comptoirs Français du Pacifique Francs")
				, new Currency(R.drawable.png_xpt, "XPT", "", "Platinum, Ounces")
				, new Currency(R.drawable.png_ye, "YER", "﷼", "Yemen, Rials")
				, new Currency(R.drawable.png_za, "ZAR", "R", "South Africa, Rand")
				, new Currency(R.drawable.png_zm, "ZMK", "", "Zambia, Kwacha")
				, new Currency(R.drawable.png_zw, "ZWD", "Z$", "Zimbabwe, Zimbabwe Dollars")
		};
		//@formatter:on

		List<Currency> currencyList = new ArrayList<Currency>();
		// Keyed by code. If the table ever held two entries with the same code, the later one
		// would win here while the list kept both.
		Map<String, Currency> currencyMap = new HashMap<String, Currency>();
		// Walks the array in declared order, so ALL_CURRENCIES keeps the table's order.
		for (Currency c : currencies)
		{
			currencyList.add(c);
			currencyMap.put(c.name, c);
		}
		// The wrappers make later add, put or remove calls throw UnsupportedOperationException.
		// The Currency objects inside them stay mutable through their localized fields.
		ALL_CURRENCIES = Collections.unmodifiableList(currencyList);
		CURRENCIES_BY_NAME = Collections.unmodifiableMap(currencyMap);
	}

	/**
	 * Built from the code's bytes in the constructor. For a three-letter code it holds those bytes
	 * followed by a zero low byte.
	 */
	public final long				id;
	/**
	 * The three-letter code. It is the sole key for equals, hashCode, compareTo and the JSON forms
	 * of the other entities.
	 */
	public final String				name;
	/**
	 * May be an empty string when the currency has no listed symbol.
	 */
	public final String				symbol;
	public final String				description;
	/**
	 * Precomputed once with the default locale, so each read avoids a fresh toLowerCase call.
	 */
	public final String				descriptionLowerCase;
	/**
	 * A drawable resource id from R, not an image.
	 */
	public final int				flag;
	
	/**
	 * Never set in this class. Each code has one shared instance, so a value assigned here is seen
	 * by every holder of that currency.
	 */
	public String localizedName;
	public String localizedDescription;

	/**
	 * Private, so the static table is the only source of instances. That makes reference sharing
	 * per code hold throughout the program.
	 */
	private Currency(int flag, String name, String symbol, String description)
	{
		super();
		this.flag = flag;
		this.name = name;
		this.symbol = symbol;
		this.description = description;
		// Computed eagerly, so a null description would throw NullPointerException here; every
		// table entry supplies one.
		this.descriptionLowerCase = description.toLowerCase();

		// Pack the bytes of the name into a numeric id
		long lId = 0;
		// Uses the platform default charset. The codes are all ASCII capitals, so each becomes one
		// byte.
		for (byte b : name.getBytes())
		{
			// A byte is sign-extended when ORed into the long, so a byte of 0x80 or above would
			// set every higher bit. ASCII letters stay below that.
			lId |= b;
			// The shift runs after each OR, the last one included. For "USD" (85, 83, 68) the
			// value goes 0x55, 0x5500, 0x5553, 0x555300, 0x555344 and ends as 0x55534400.
			lId <<= 8;
		}
		this.id = lId;
	}

	@Override
	public boolean equals(Object o)
	{
		boolean result = false;
		if (o instanceof Currency)
		{
			Currency c = (Currency) o;
			// Compares codes only, so symbol, flag and the localized fields play no part in
			// equality.
			result = StringUtils.stringEquals(name, c.name);
		}
		return result;
	}

	@Override
	public int hashCode()
	{
		// Uses the same field as equals, so equal currencies hash alike. The name is never null
		// for table entries.
		return name.hashCode();
	}

	@Override
	public String toString()
	{
		return name;
	}

	/**
	 * Compares two currencies alphabetically.
	 */
	public int compareTo(Currency another)
	{
		// String.compareTo orders by UTF-16 code units. For upper-case codes that gives
		// alphabetical order, e.g. "EUR" before "USD".
		return name.compareTo(another.name);
	}

	@Override
	public int compareTo(Object another)
	{
		// Throws ClassCastException if given anything other than a Currency.
		return compareTo((Currency) another);
	}
}
