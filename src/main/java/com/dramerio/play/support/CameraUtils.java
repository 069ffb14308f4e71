package com.dramerio.play.support;

import com.dramerio.play.UluCamera;

/**
 * The key of a camera stream in the listener maps: "deviceId_channel_rate".
 */
public class CameraUtils {
	public static String getCameraString(UluCamera camera) {
		return getCameraString(camera.getDeviceId(), camera.getChannel(), camera.getRate());
	}

	public static String getCameraString(String deviceId, int channel, int rate) {
		return deviceId + "_" + channel + "_" + rate;
	}

	/**
	 * The camera of a key; the device id may itself hold "_", so channel and rate are read from
	 * the end. Owner and token are not part of the key and stay empty.
	 */
	public static UluCamera getCamera(String key) {
		int rate = key.lastIndexOf('_');
		int channel = key.lastIndexOf('_', rate - 1);
		UluCamera camera = new UluCamera();
		camera.setCamera(key.substring(0, channel), Integer.parseInt(key.substring(channel + 1, rate)),
				Integer.parseInt(key.substring(rate + 1)));
		return camera;
	}
}
