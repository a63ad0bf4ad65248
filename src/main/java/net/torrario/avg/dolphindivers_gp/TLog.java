package net.torrario.avg.dolphindivers_gp;

import java.util.ArrayList;
import java.util.List;

// the message log: each message with its voice
public class TLog {
	/**
	 * text and voice are parallel lists: entry i of each belongs to the same message, so both must
	 * always grow and change together.
	 */
	public final List<String> text = new ArrayList<String>();
	public final List<String> voice = new ArrayList<String>();

	public void add(String message, String voiceName) {
		text.add(message);
		voice.add(voiceName);
	}

	// appends to the last message
	public void addplus(String message, String voiceName) {
		// With an empty log there is no message to join, so a new entry is started.
		if (text.isEmpty()) {
			add(message, voiceName);
			return;
		}
		int last = text.size() - 1;
		text.set(last, text.get(last) + message);
		// The joined message takes the newest voice, which replaces the earlier one of that entry.
		voice.set(last, voiceName);
	}
}
