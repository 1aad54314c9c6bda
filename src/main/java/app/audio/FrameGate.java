/*
 * Declares one yes-or-no check that is given a recording flag.
 */
package app.audio;

public interface FrameGate {
	public boolean allow(boolean recording);
}
