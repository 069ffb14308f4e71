// Stand-in for the Ezviz open SDK (com.videogo), which is not served and reaches Ezviz's cloud and
// cameras over the network. Here the cameras are plain stand-ins in this process: a run registers
// the recordings a camera keeps on the cloud or on its card (addCloudRecordFile,
// addDeviceRecordFile), the searches answer from them, and a camera's video level sets the size of
// the plain frame its players show.
package com.videogo.openapi;

import android.app.Application;

import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZCloudRecordFile;
import com.videogo.openapi.bean.EZDeviceRecordFile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EZOpenSDK {
    /** Frame size (width, height) of video levels 0 (smooth), 1 (balanced, the default) and 2 (HD). */
    private static final int[][] LEVEL_SIZES = {{640, 360}, {1280, 720}, {1920, 1080}};
    private static final Map<String, List<EZCloudRecordFile>> cloudRecords = new HashMap<>();
    private static final Map<String, List<EZDeviceRecordFile>> deviceRecords = new HashMap<>();
    private static final Map<String, Integer> videoLevels = new HashMap<>();
    private static EZOpenSDK instance;
    private String accessToken;

    public EZOpenSDK(String accessToken) {
        this.accessToken = accessToken;
    }

    public static void showSDKLog(boolean show) {
        // the stand-in logs nothing either way
    }

    public static void enableP2P(boolean enable) {
        // the stand-in cameras are reached in this process either way
    }

    public static void initLib(Application application, String appKey) {
        instance = new EZOpenSDK(null);
    }

    /** The SDK initLib made; null before. */
    public static EZOpenSDK getInstance() {
        return instance;
    }

    /** Stand-in only: the record's camera keeps it on the cloud. */
    public static void addCloudRecordFile(EZCloudRecordFile file) {
        cloudRecords.computeIfAbsent(camera(file.getDeviceSerial(), file.getCameraNo()), k -> new ArrayList<>()).add(file);
    }

    /** Stand-in only: the camera keeps the record on its card. */
    public static void addDeviceRecordFile(String deviceSerial, int cameraNo, EZDeviceRecordFile file) {
        deviceRecords.computeIfAbsent(camera(deviceSerial, cameraNo), k -> new ArrayList<>()).add(file);
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public EZPlayer createPlayer(String deviceSerial, int cameraNo) {
        return new EZPlayer(camera(deviceSerial, cameraNo));
    }

    public void setVideoLevel(String deviceSerial, int cameraNo, int level) throws BaseException {
        checkToken();
        if (level < 0 || level >= LEVEL_SIZES.length) {
            throw new BaseException("unsupported video level " + level);
        }
        videoLevels.put(camera(deviceSerial, cameraNo), level);
    }

    /** The cloud records of the camera that overlap [begin, end]. */
    public List<EZCloudRecordFile> searchRecordFileFromCloud(String deviceSerial, int cameraNo, Calendar begin,
                                                             Calendar end) throws BaseException {
        checkToken();
        List<EZCloudRecordFile> found = new ArrayList<>();
        for (EZCloudRecordFile file : cloudRecords.getOrDefault(camera(deviceSerial, cameraNo), new ArrayList<>())) {
            if (!file.getStopTime().before(begin) && !file.getStartTime().after(end)) found.add(file);
        }
        return found;
    }

    /** The card records of the camera that overlap [begin, end]. */
    public List<EZDeviceRecordFile> searchRecordFileFromDevice(String deviceSerial, int cameraNo, Calendar begin,
                                                               Calendar end) throws BaseException {
        checkToken();
        List<EZDeviceRecordFile> found = new ArrayList<>();
        for (EZDeviceRecordFile file : deviceRecords.getOrDefault(camera(deviceSerial, cameraNo), new ArrayList<>())) {
            if (!file.getStopTime().before(begin) && !file.getStartTime().after(end)) found.add(file);
        }
        return found;
    }

    static int[] frameSize(String camera) {
        return LEVEL_SIZES[videoLevels.getOrDefault(camera, 1)];
    }

    private void checkToken() throws BaseException {
        if (accessToken == null || accessToken.isEmpty()) {
            throw new BaseException("no access token");
        }
    }

    private static String camera(String deviceSerial, int cameraNo) {
        return deviceSerial + "/" + cameraNo;
    }
}
