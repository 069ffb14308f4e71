package com.dramerio.play.base;

import com.dramerio.play.OnUluHistoryListener;
import com.dramerio.play.OnUluMachineListener;
import com.dramerio.play.OnUluPlayListener;
import com.dramerio.play.UluCamera;
import com.dramerio.play.support.CameraUtils;
import com.dramerio.play.support.DateUtils;
import com.dramerio.play.support.FUtils;
import com.dramerio.play.support.L;

import java.util.HashMap;
import java.util.Map;

/**
 * Routes native callbacks to per-camera listeners. Each map holds one listener per camera key, and
 * adding again replaces it.
 */
public class UluListenerManager implements AYClientSDKCallBack {

	private static String TAG = "__UluListenerManager";

	/**
	 * Created eagerly, so first use of this class loads the native libraries and registers this
	 * instance as the callback.
	 */
	private static final UluListenerManager mCallbackManager = new UluListenerManager();

	private Map<String, OnUluPlayListener> mPlayMap;
	private Map<String, OnUluHistoryListener> mHistoryMap;
	private Map<String, OnUluMachineListener> mMachineMap;

	public UluListenerManager() {
		JAYNetPlay.getInstance().setCallBack(this);
		mPlayMap = new HashMap<String, OnUluPlayListener>();
		mHistoryMap = new HashMap<String, OnUluHistoryListener>();
		mMachineMap = new HashMap<String, OnUluMachineListener>();
	}

	public void init(String dirPath) {
		// Creates the folder before passing its path to the native side.
		FUtils.createFloder(dirPath);
		JAYNetPlay.getInstance().setLocalPath(dirPath);
	}

	public void addPlayListener(UluCamera camera, OnUluPlayListener listener) {
		mPlayMap.put(CameraUtils.getCameraString(camera), listener);
	}

	public void removePlayListener(UluCamera camera) {
		mPlayMap.remove(CameraUtils.getCameraString(camera));
	}

	/**
	 * True only while a non-null play listener is registered.
	 */
	public boolean cameraPlaying(UluCamera camera) {
		return mPlayMap.get(CameraUtils.getCameraString(camera)) != null;
	}

	public void addHistoryListener(UluCamera camera, OnUluHistoryListener listener) {
		mHistoryMap.put(CameraUtils.getCameraString(camera), listener);
	}

	public void removeHistoryListener(UluCamera camera) {
		mHistoryMap.remove(CameraUtils.getCameraString(camera));
	}

	public void addMachineListener(UluCamera camera, OnUluMachineListener listener) {
		mMachineMap.put(CameraUtils.getCameraString(camera), listener);
	}

	public void removeMachineListener(UluCamera camera) {
		mMachineMap.remove(CameraUtils.getCameraString(camera));
	}

	@Override
	public void OnStatusMsg(int StatusCode, String Msg) {
		L.v(TAG, "OnStatusMsg >>" + StatusCode + "," + Msg);
	}

	@Override
	public void OnPlaystateChange(String DevCode, int CamIndex, int Reason, int Result, String Msg) {
		L.v(TAG, "OnPlaystateChange >>" + DevCode + "," + CamIndex + "," + Reason + "," + Msg);
		// Reason is the key's third part. A listener is found only if the key equals the one built
		// from the camera at registration; otherwise the callback is only logged.
		OnUluPlayListener listener = mPlayMap.get(CameraUtils.getCameraString(DevCode, CamIndex, Reason));
		if (listener != null) {
			listener.OnPlayState(DevCode, CamIndex, Reason, Result, Msg);
		}
	}

	@Override
	public void OnNvrHistoryList(String DevCode, int CamIndex, int ChnIndex, int BlockSize, int[] StartTimes, int[] EndTimes) {
		L.v(TAG, "OnNvrHistoryList >>" + DevCode + "," + CamIndex + "," + ChnIndex + "," + BlockSize + "," + DateUtils.UTC2TimeString(BlockSize) + ", length=" + StartTimes.length);
		// EndTimes is indexed up to StartTimes.length, so it must be at least as long; null arrays
		// throw before the listener is reached.
		for (int i = 0; i < StartTimes.length; i++) {
			L.i(TAG, "video history " + i + ":" + DateUtils.UTC2TimeString(StartTimes[i]) + " to " + DateUtils.UTC2TimeString(EndTimes[i]));
		}
		OnUluHistoryListener listener = mHistoryMap.get(CameraUtils.getCameraString(DevCode, CamIndex, ChnIndex));
		if (listener != null) {
			listener.OnHistoryList(DevCode, CamIndex, ChnIndex, BlockSize, StartTimes, EndTimes);
		}
	}

	@Override
	public void OnRecvOEMData(String DevCode, int CamIndex, int StreamID, byte[] data, int iDataLen) {
		L.v(TAG, "OnRecvOEMData >>" + iDataLen);
		// StreamID is the key's third part here.
		OnUluMachineListener listener = mMachineMap.get(CameraUtils.getCameraString(DevCode, CamIndex, StreamID));
		if (listener != null) {
			listener.OnRecvOEMData(DevCode, CamIndex, StreamID, data, iDataLen);
		}
	}


	public static UluListenerManager getInstance() {
		return mCallbackManager;
	}
}
