/*
 * A mutable pair of float coordinates with public fields.
 */
package net.torrario.avg.dolphindivers_gp;

public class TFPoint {
	public float x;
	public float y;
}
