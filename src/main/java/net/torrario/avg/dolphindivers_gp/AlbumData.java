package net.torrario.avg.dolphindivers_gp;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

// The album's entries, one name a line in "album.txt"; an entry's index is its position.
public class AlbumData {
	/**
	 * Holds the trimmed names in file order, so an entry's index counts only the lines that were
	 * kept.
	 */
	private final List<String> names = new ArrayList<String>();

	public AlbumData(Context context) {
		List<String> lines = ((Avg) context).tstorage.loadText("album.txt");
		if (lines != null) {
			for (String line : lines) {
				// Comment lines starting with "#" and blank lines take no index. A missing file
				// leaves the album empty.
				if (!line.startsWith("#") && !line.trim().isEmpty())
					names.add(line.trim());
			}
		}
	}

	// the index of the name, -1 when it is not in the album
	public int getAlbumGlobalIndex(String name) {
		for (int i = 0; i < names.size(); i++) {
			// The match ignores case, and when a name appears twice the first one wins.
			if (names.get(i).equalsIgnoreCase(name))
				return i;
		}
		return -1;
	}
}
