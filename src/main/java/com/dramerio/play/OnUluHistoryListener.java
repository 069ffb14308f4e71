package com.dramerio.play;

/**
 * The recorded periods of one camera on one day; start and stop times are epoch seconds.
 */
public interface OnUluHistoryListener {
	void OnHistoryList(String deviceId, int channel, int rate, int day, int[] recordStarts, int[] recordStops);
}
