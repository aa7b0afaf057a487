/*
 * Feed languages, each showing its own name in its own script. getDefault maps the device locale
 * to a constant, and getAll lists the choices with that default first.
 */
package com.lanmelia.android.currency.news;

import java.util.Locale;

public enum Language {

	ENGLISH {

		@Override
		public String getDisplayText() {
			return "English";
		}
	},
	SIMPLIFIED_CHINESE {
		@Override
		public String getDisplayText() {
			return "简体中文";
		}
	},
	TRADITIONAL_CHINESE {
		@Override
		public String getDisplayText() {
			return "繁體中文";
		}
	};

	public abstract String getDisplayText();

	/**
	 * Only Chinese with region TW or HK maps to traditional and CN to simplified. Every other case
	 * falls back to English, including Chinese with no region.
	 */
	public static Language getDefault() {
		Locale locale = Locale.getDefault();
		if (locale.getLanguage().equalsIgnoreCase("zh"))
			if (locale.getCountry().equalsIgnoreCase("tw")
					|| locale.getCountry().equalsIgnoreCase("hk"))
				return TRADITIONAL_CHINESE;
			else if (locale.getCountry().equalsIgnoreCase("cn"))
				return SIMPLIFIED_CHINESE;

		return ENGLISH;
	}

	public static Language[] getAll() {
		Language defaultLanguage = getDefault();
		// English follows a non-English default, so it is always offered exactly once.
		if (defaultLanguage == ENGLISH)
			return new Language[] { defaultLanguage };
		else
			return new Language[] { defaultLanguage, ENGLISH };
	}
}
