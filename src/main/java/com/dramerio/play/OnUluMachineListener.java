package com.dramerio.play;

/**
 * Custom (OEM) data that a camera sends.
 */
public interface OnUluMachineListener {
	void OnRecvOEMData(String deviceId, int channel, int rate, byte[] data, int len);
}
