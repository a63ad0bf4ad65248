package net.torrario.avg.dolphindivers_gp;

import android.content.Context;

import java.util.List;

// #map0 and #map1 (phase 71): a map whose items are read from "map<n>.csv" (index, image, x, y, label).
public class TMap extends TGeneralMap {

	public TMap(Context context) {
		super(context, 71);
	}

	public void start(int n) {
		initialize();
		List<String> rows = avg.tstorage.loadText("map" + n + ".csv");
		if (rows != null) {
			for (String row : rows) {
				if (row.trim().isEmpty() || row.startsWith("#"))
					continue;
				// The -1 keeps trailing empty fields, so "3,,10,20," still has five. Each row
				// needs at least four fields.
				String[] a = row.split(",", -1);
				String image = a[1].trim();
				String label = a.length > 4 ? a[4].trim() : "";
				// An empty image or label is passed on as null.
				setItem(TF.strToInt(a[0]), image.isEmpty() ? null : image, TF.strToInt(a[2]), TF.strToInt(a[3]),
						label.isEmpty() ? null : label);
			}
		}
		// start runs once all items are set, and also when the file is missing.
		start();
	}
}
