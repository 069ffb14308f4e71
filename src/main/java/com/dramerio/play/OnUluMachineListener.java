package com.dramerio.play;

/**
 * Custom (OEM) data that a camera sends.
 */
public interface OnUluMachineListener {
	void OnRecvOEMData(String szDeviceId, int nChannel, int nRate, byte[] szBuffer, int len);
}
