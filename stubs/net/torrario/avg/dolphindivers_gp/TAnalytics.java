package net.torrario.avg.dolphindivers_gp;

/**
 * STAND-IN for the analytics service, which can't be had here: it records the event in the log
 * and sends nothing.
 */
public class TAnalytics {
	public static void tracking(String event, Avg avg) {
		LogUtil.log("analytics:" + event);
	}
}
