package com.dramerio.play.base;

import com.dramerio.play.UluCamera;
import com.dramerio.play.support.L;

/**
 * Process-wide singleton over the native client library; each camera operation is a native call
 * that takes the UluCamera it acts on.
 */
public class JAYNetPlay {
	public static String TAG = "__JAYNetPlay";

	private static final JAYNetPlay single;

	public static JAYNetPlay getInstance() {
		return single;
	}

	private JAYNetPlay() {
	}

	static {
		// The libraries load in this order. If one load fails, the rest are skipped but the
		// instance is still created, and its native methods then throw UnsatisfiedLinkError when
		// called.
		try {
			System.loadLibrary("yuv");
			System.loadLibrary("ijkffmpeg");
			
			System.loadLibrary("webrtc_apms");
			
			System.loadLibrary("AYClient_SDK_Android");
		} catch (UnsatisfiedLinkError e) {
			L.i(TAG, "Can not load library");
			e.printStackTrace();
		}
		single = new JAYNetPlay();
	}

	private boolean mIsFirst = true;

	public void init() {
		// Registers the listener manager as the native callback on the first call only; later
		// calls just log. The manager's constructor also registers itself.
		L.i(TAG, "init()->is first=" + mIsFirst);
		if (mIsFirst)
			setCallBack(UluListenerManager.getInstance());
		mIsFirst = false;
	}


	public native boolean startDeviceDiscovery();

	public native void stopDeviceDiscovery();
	
	public native void setCallBack(AYClientSDKCallBack callback);

	public native void setLoginUser(String user);

	public native void setLocalPath(String path);

	public native void notifyNetworkChanged();

	public native String getVersion();

	public native boolean active(UluCamera camera, JAYSDKParam param);

	public native boolean disActive(UluCamera camera);

	public native boolean queryNvrHistory(UluCamera camera, int bt, int et);

	public native boolean playLive(UluCamera camera);

	public native boolean transferUserData(UluCamera camera, byte[] buf, int sz);

	public native boolean flush(UluCamera camera);

	public native boolean seekTo(UluCamera camera, int h, int m, int s);

	public native boolean rotateScreen(UluCamera camera, int angle);


	public native boolean getScreenShot(UluCamera camera, String fpath);

	public native boolean startRecord(UluCamera camera, String fpath);

	public native boolean stopRecord(UluCamera camera);


	public native boolean startPlay(UluCamera camera, String path, JAYSDKParam param);

	public native boolean stopPlay(UluCamera camera);

	public native boolean resume(UluCamera camera);
	
	public native boolean pause(UluCamera camera);


	public native boolean disableAudio(UluCamera camera);

	public native boolean enableAudio(UluCamera camera);

	public native boolean setAudioVolume(UluCamera camera, int volume);

	public native boolean speak(UluCamera camera, byte[] voice, int count);

	public native boolean controlPtz(UluCamera camera, int type, int speed);

	public native boolean setWindowScale(UluCamera camera, int WithScale, int HeightScale, float ratio);

	public native boolean setResolution(UluCamera camera, int width, int higth, boolean iskeplive);

}
