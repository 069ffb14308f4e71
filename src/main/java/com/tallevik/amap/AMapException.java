/*
 * Wraps a location or distance failure as an unchecked exception. The constructor keeps the
 * numeric code and maps it to a string code for React Native: -1 gives GET_DISTANCE_ERROR, three
 * AMapLocation error constants and 23 get their own names, and any other value gives SYSTEM_ERROR.
 */
package com.tallevik.amap;

import com.amap.api.location.AMapLocation;

public class AMapException extends RuntimeException {
    private int code;
    private String rnCode;


    public AMapException(Integer code, String msg) {
        super(msg);
        // The code is stored and switched on in one step, so rnCode is fixed here; a null code
        // fails on unboxing.
        switch (this.code = code) {
            case -1:
                this.rnCode = "GET_DISTANCE_ERROR";
                break;
            case AMapLocation.ERROR_CODE_FAILURE_CELL:
                this.rnCode = "PSEUDO_BASE_STATION_ERROR";
                break;
            case AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION:
                this.rnCode = "POSITION_PERMISSION_ERROR";
                break;
            case AMapLocation.ERROR_CODE_FAILURE_NOENOUGHSATELLITES:
                this.rnCode = "GPS_WEAK_SIGNAL_ERROR";
                break;
            case 23:
                this.rnCode = "NETWORK_ERROR";
                break;
            default:
                this.rnCode = "SYSTEM_ERROR";
        }
    }

    public Integer getCode() {
        return code;
    }

    /**
     * Only the numeric code changes; rnCode keeps the value chosen in the constructor.
     */
    public void setCode(Integer code) {
        this.code = code;
    }

    public String getRnCode() {
        return rnCode;
    }
}
