/*
 * Listens for OEM data from a device and ignores every call.
 */
package com.dramerio.play;

public class UluMachineTransfer implements OnUluMachineListener {

    @Override
    public void OnRecvOEMData(String deviceId, int channel, int rate, byte[] data, int len) {
    }

}
