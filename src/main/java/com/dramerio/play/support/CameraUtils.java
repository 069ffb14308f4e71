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
		int rateSeparator = key.lastIndexOf('_');
		int channelSeparator = key.lastIndexOf('_', rateSeparator - 1);
		UluCamera camera = new UluCamera();
		camera.setCamera(key.substring(0, channelSeparator), Integer.parseInt(key.substring(channelSeparator + 1, rateSeparator)),
				Integer.parseInt(key.substring(rateSeparator + 1)));
		return camera;
	}
}
