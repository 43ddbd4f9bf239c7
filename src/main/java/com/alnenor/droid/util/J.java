package com.alnenor.droid.util;

import com.alnenor.droid.data.DataUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.apache.commons.io.FileUtils;

@SuppressWarnings("rawtypes")
public final class J {

	/**
	 * T is inferred from the assignment target, so callers need no type argument.
	 */
	public static <T> ArrayList<T> newArrayList() {
		return new ArrayList<T>();
	}

	public static <T> LinkedList<T> newLinkedList() {
		return new LinkedList<T>();
	}

	public static HashMap newHashMap() {
		return new HashMap();
	}

	public static LinkedHashMap newLinkedHashMap() {
		return new LinkedHashMap();
	}

	/**
	 * Joins the items with sep, each wrapped in quote, e.g. 'a','b'. With trim each item is trimmed
	 * first.
	 */
	public static String arrayToString(String[] items, String sep, String quote, boolean trim) {
		// Example: {" a", "b "} with sep ",", quote "'" and trim gives 'a','b'. A null item
		// appears as 'null'. An empty array gives "". A null array throws NullPointerException.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			String item = items[i];
			if (trim && item != null) {
				item = item.trim();
			}
			if (i > 0) {
				sb.append(sep);
			}
			sb.append(quote).append(item).append(quote);
		}
		return sb.toString();
	}

	/**
	 * The first argument that is neither null nor empty, or "" when there is none.
	 */
	public static String firstNonEmpty(String... s) {
		// With no arguments the loop does not run and the result is "".
		for (String str : s) {
			if (DataUtils.notEmpty(str)) {
				return str;
			}
		}
		return "";
	}

	/**
	 * A failed copy is only logged.
	 */
	public static void copyFile(String src, String dst) {
		try {
			// The caller cannot tell whether the copy succeeded.
			FileUtils.copyFile(new File(src), new File(dst));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
