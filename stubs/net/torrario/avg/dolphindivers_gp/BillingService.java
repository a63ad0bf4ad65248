// STAND-IN for the app store's billing service, which can't be had here: it answers unpaid;
// only a test's own call to setPaidForTest makes it answer paid.
package net.torrario.avg.dolphindivers_gp;

public class BillingService {
	private static boolean paid;

	static void setPaidForTest(boolean paid) {
		BillingService.paid = paid;
	}

	// whether the item is bought
	public static boolean isPurchased(String item) {
		return paid;
	}

	// the purchase flow: whether the item is bought when it ends
	public static boolean purchase(String item) {
		return paid;
	}
}
