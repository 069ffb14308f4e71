// Stand-in for the Ezviz open SDK (com.videogo), which is not served: a recording a camera keeps
// on the cloud.
package com.videogo.openapi.bean;

import java.util.Calendar;

/**
 * In this stub every field is fixed by the constructor, unlike the Ezviz SDK's bean, which also
 * has a no-argument constructor and setters.
 */
public class EZCloudRecordFile {
    private final String fileId;
    private final String deviceSerial;
    private final int cameraNo;
    private final Calendar startTime;
    private final Calendar stopTime;
    private final String coverPic;
    private final int videoType;

    public EZCloudRecordFile(String fileId, String deviceSerial, int cameraNo, Calendar startTime, Calendar stopTime,
                             String coverPic, int videoType) {
        this.fileId = fileId;
        this.deviceSerial = deviceSerial;
        this.cameraNo = cameraNo;
        this.startTime = startTime;
        this.stopTime = stopTime;
        this.coverPic = coverPic;
        this.videoType = videoType;
    }

    public String getFileId() {
        return fileId;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public int getCameraNo() {
        return cameraNo;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public Calendar getStopTime() {
        return stopTime;
    }

    public String getCoverPic() {
        return coverPic;
    }

    public int getVideoType() {
        return videoType;
    }
}
