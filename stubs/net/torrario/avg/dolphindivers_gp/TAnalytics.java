// STAND-IN for the analytics service, which can't be had here: it records the event in the log
// and sends nothing.
package net.torrario.avg.dolphindivers_gp;

public class TAnalytics {
	public static void tracking(String event, Avg avg) {
		LogUtil.log("analytics:" + event);
	}
}
