package com.dramerio.play;

/**
 * Play state and status messages of one camera (device id, channel, rate).
 */
public interface OnUluPlayListener {
	void OnPlayState(String did, int channel, int rate, int state, String msg);

	void OnStatusMsg(int error, String msg);
}
