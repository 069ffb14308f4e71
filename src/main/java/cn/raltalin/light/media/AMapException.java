/*
 * Runtime exception carrying a numeric error code and a string name that the constructor derives
 * once from that code.
 */
package cn.raltalin.light.media;

public class AMapException extends RuntimeException {
  private int code;
  private String rnCode;

  public AMapException(Integer code, String msg) {
    super(msg);
    this.code = code;

    // Unlisted codes such as 0 or 99 become SYSTEM_ERROR. setCode later changes only code, not
    // this name, and a null code throws NullPointerException when it is unboxed into the int
    // field.
    if (code == -2) {
      rnCode = "GET_ADDRESS_ERROR";
    } else if (code == -1) {
      rnCode = "GET_DISTANCE_ERROR";
    } else if (code == 2) {
      rnCode = "NETWORK_INSTABILITY_ERROR";
    } else if (code == 23) {
      rnCode = "NETWORK_ERROR";
    } else if (code == 14) {
      rnCode = "GPS_WEAK_SIGNAL_ERROR";
    } else if (code == 12) {
      rnCode = "POSITION_PERMISSION_ERROR";
    } else if (code == 11) {
      rnCode = "PSEUDO_BASE_STATION_ERROR";
    } else {
      rnCode = "SYSTEM_ERROR";
    }
  }

  public Integer getCode() {
    return code;
  }

  public void setCode(Integer code) {
    this.code = code;
  }

  public String getRnCode() {
    return rnCode;
  }
}
