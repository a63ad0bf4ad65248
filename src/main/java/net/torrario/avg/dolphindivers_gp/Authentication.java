package net.torrario.avg.dolphindivers_gp;

import android.content.Context;
import android.content.SharedPreferences;

// whether the game is bought, as the billing service last answered; kept in the preferences
public class Authentication {
	/**
	 * This is false until the billing service has answered at least once.
	 */
	public boolean bought;
	private SharedPreferences preferences;

	public Authentication(Context context) {
		preferences = context.getSharedPreferences("authentication", Context.MODE_PRIVATE);
		bought = preferences.getBoolean("bought", false);
	}

	public void save() {
		// apply() writes in the background, so the new value is already in memory when this
		// returns.
		preferences.edit().putBoolean("bought", bought).apply();
	}
}
