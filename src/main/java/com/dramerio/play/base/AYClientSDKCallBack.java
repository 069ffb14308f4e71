/*
 * One handler receives every kind of native report; each call except OnStatusMsg names the device
 * by DevCode and the camera by CamIndex.
 */
package com.dramerio.play.base;

/**
 * What the native client reports (JAYNetPlay.setCallBack).
 */
public interface AYClientSDKCallBack {
	void OnStatusMsg(int StatusCode, String Msg);

	void OnPlaystateChange(String DevCode, int CamIndex, int Reason, int Result, String Msg);

	void OnNvrHistoryList(String DevCode, int CamIndex, int ChnIndex, int BlockSize, int[] StartTimes, int[] EndTimes);

	void OnRecvOEMData(String DevCode, int CamIndex, int StreamID, byte[] data, int iDataLen);
}
