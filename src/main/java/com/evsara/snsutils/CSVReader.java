/*
 * Parses separator-delimited text into JSON, treating the first non-blank line as the header that
 * names each column. readLines splits every line, and makeRow pairs header names with fields by
 * position. The public methods return the rows either as an array or as an object keyed by each
 * row's first field. Empty input yields an empty result.
 */
package com.evsara.snsutils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CSVReader {

	// rows of the file as objects keyed by the header line
	public static JSONArray readCSVFileIntoArray(Reader reader, char separator) throws IOException, JSONException {
		ArrayList<String[]> lines = readLines(reader, separator);
		JSONArray rows = new JSONArray();
		for (int i = 1; i < lines.size(); i++) {
			rows.put(makeRow(lines.get(0), lines.get(i)));
		}
		return rows;
	}

	// rows of the file keyed by their first column
	public static JSONObject readCSVFileIntoDictionary(Reader reader, char separator) throws IOException, JSONException {
		ArrayList<String[]> lines = readLines(reader, separator);
		JSONObject dict = new JSONObject();
		for (int i = 1; i < lines.size(); i++) {
			String[] fields = lines.get(i);
			// A later row with the same first field replaces an earlier one.
			dict.put(fields[0], makeRow(lines.get(0), fields));
		}
		return dict;
	}

	private static ArrayList<String[]> readLines(Reader reader, char separator) throws IOException {
		ArrayList<String[]> lines = new ArrayList<String[]>();
		BufferedReader in = new BufferedReader(reader);
		// Quoting makes characters such as '|' or '.' split literally rather than as regex, and
		// the -1 limit keeps trailing empty fields, so "a,b," gives three fields.
		String sep = Pattern.quote(String.valueOf(separator));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().length() == 0)
				continue;
			lines.add(line.split(sep, -1));
		}
		return lines;
	}

	private static JSONObject makeRow(String[] header, String[] fields) throws JSONException {
		JSONObject row = new JSONObject();
		// Fields past the header's length are dropped, and columns missing from a short row are
		// left out of its object.
		for (int i = 0; i < header.length && i < fields.length; i++) {
			row.put(header[i], fields[i]);
		}
		return row;
	}
}
