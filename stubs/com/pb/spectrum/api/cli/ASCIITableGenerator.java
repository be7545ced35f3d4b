// Stand-in for the host CLI's API: the plain ASCII table that its plug-in commands print.
package com.pb.spectrum.api.cli;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Columns come in the order their headers were added, each row holding the value under the
 * header's key. A row with no value under a key is an error.
 */
public class ASCIITableGenerator {
	private final List<String> titles = new ArrayList<>();
	private final List<String> keys = new ArrayList<>();

	public void addHeader(String title, String key) {
		titles.add(title);
		keys.add(key);
	}

	public String generateTable(JSONArray rows) throws CliException {
		List<List<String>> cells = new ArrayList<>();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			List<String> line = new ArrayList<>();
			for (String key : keys) {
				String value = row.optString(key);
				if (value.isEmpty()) {
					throw new CliException("Row " + (i + 1) + " has no value for " + key);
				}
				line.add(value);
			}
			cells.add(line);
		}
		return render(titles, cells);
	}

	public String generateTable(String title, List<String> values) {
		List<List<String>> cells = new ArrayList<>();
		for (String value : values) {
			cells.add(List.of(value));
		}
		return render(List.of(title), cells);
	}

	private static String render(List<String> titles, List<List<String>> cells) {
		int[] widths = new int[titles.size()];
		for (int c = 0; c < widths.length; c++) {
			widths[c] = titles.get(c).length();
			for (List<String> line : cells) {
				widths[c] = Math.max(widths[c], line.get(c).length());
			}
		}
		StringBuilder border = new StringBuilder("+");
		for (int width : widths) {
			border.append("-".repeat(width + 2)).append('+');
		}
		border.append(System.lineSeparator());
		StringBuilder sb = new StringBuilder(border).append(line(titles, widths)).append(border);
		for (List<String> line : cells) {
			sb.append(line(line, widths));
		}
		return sb.append(border).toString();
	}

	private static String line(List<String> values, int[] widths) {
		StringBuilder sb = new StringBuilder("|");
		for (int c = 0; c < widths.length; c++) {
			sb.append(' ').append(values.get(c)).append(" ".repeat(widths[c] - values.get(c).length())).append(" |");
		}
		return sb.append(System.lineSeparator()).toString();
	}
}
