package com.dramerio.play;

/**
 * The recorded periods of one camera on one day; start and stop times are epoch seconds.
 */
public interface OnUluHistoryListener {
	void OnHistoryList(String szDeviceId, int nChannel, int nRate, int nDay, int[] pRecListStart, int[] pRecListStop);
}
