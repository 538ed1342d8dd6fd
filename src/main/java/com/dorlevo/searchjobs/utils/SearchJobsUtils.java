package com.dorlevo.searchjobs.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class SearchJobsUtils {

	/**
	 * Joins the values with the separator between them, e.g. [a, b] and "^" give "a^b".
	 */
	public static String strJoin(List<String> values, String separator) {
		StringBuilder sb = new StringBuilder();
		for (String value : values) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(value);
		}
		return sb.toString();
	}

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 */
	public static String convertStreamToString(InputStream inputStream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try {
			int read;
			while ((read = inputStream.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			inputStream.close();
		}
		return out.toString("UTF-8");
	}

	/**
	 * "company - location", or whichever of the two is not empty.
	 */
	public static String textForCompanyAndLocation(String company, String location) {
		return joinNotEmpty(company, location);
	}

	/**
	 * "what - where", or whichever of the two is not empty.
	 */
	public static String formatWhatAndWhere(String what, String where) {
		return joinNotEmpty(what, where);
	}

	private static String joinNotEmpty(String first, String second) {
		boolean hasFirst = first != null && !first.trim().isEmpty();
		boolean hasSecond = second != null && !second.trim().isEmpty();
		if (hasFirst && hasSecond) {
			return first + " - " + second;
		}
		return hasFirst ? first : (hasSecond ? second : "");
	}
}
