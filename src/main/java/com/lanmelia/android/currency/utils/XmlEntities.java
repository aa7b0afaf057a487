package com.lanmelia.android.currency.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Escapes and unescapes the entities of XML: the five named ones and numeric character
 * references. An unknown or broken entity is left as it is.
 */
public class XmlEntities {
	public static final XmlEntities XML = new XmlEntities(new String[][] { { "amp", "&" }, { "lt", "<" },
			{ "gt", ">" }, { "quot", "\"" }, { "apos", "'" } });

	private final Map<String, String> charsByName = new HashMap<String, String>();
	private final Map<Character, String> namesByChar = new HashMap<Character, String>();

	private XmlEntities(String[][] entities) {
		for (String[] entity : entities) {
			charsByName.put(entity[0], entity[1]);
			namesByChar.put(entity[1].charAt(0), entity[0]);
		}
	}

	public String escape(String value) {
		if (value == null)
			return null;

		StringBuilder result = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			String name = namesByChar.get(c);
			if (name != null)
				result.append('&').append(name).append(';');
			else
				result.append(c);
		}
		return result.toString();
	}

	public String unescape(String value) {
		if (value == null)
			return null;

		StringBuilder result = new StringBuilder(value.length());
		int i = 0;
		while (i < value.length()) {
			char c = value.charAt(i);
			int end = c == '&' ? value.indexOf(';', i) : -1;
			String decoded = end > i + 1 ? decode(value.substring(i + 1, end)) : null;
			if (decoded != null) {
				result.append(decoded);
				i = end + 1;
			} else {
				result.append(c);
				i++;
			}
		}
		return result.toString();
	}

	private String decode(String entity) {
		if (entity.charAt(0) != '#')
			return charsByName.get(entity);

		try {
			boolean hex = entity.length() > 1 && (entity.charAt(1) == 'x' || entity.charAt(1) == 'X');
			int codePoint = Integer.parseInt(entity.substring(hex ? 2 : 1), hex ? 16 : 10);
			return new String(Character.toChars(codePoint));
		} catch (IllegalArgumentException ex) {
			return null;
		}
	}
}
