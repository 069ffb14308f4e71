// Stand-in for the Ezviz open SDK (com.videogo), which is not served: a recording a camera keeps
// on its own storage card.
package com.videogo.openapi.bean;

import java.util.Calendar;

public class EZDeviceRecordFile {
    private final Calendar startTime;
    private final Calendar stopTime;
    private final int type;

    public EZDeviceRecordFile(Calendar startTime, Calendar stopTime, int type) {
        this.startTime = startTime;
        this.stopTime = stopTime;
        this.type = type;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public Calendar getStopTime() {
        return stopTime;
    }

    public int getType() {
        return type;
    }
}
