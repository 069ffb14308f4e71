package com.dramerio.play;

/**
 * Receives OEM data callbacks and discards them, since the handler body is empty.
 */
public class UluMachineTransfer implements OnUluMachineListener {

    @Override
    public void OnRecvOEMData(String szDeviceId, int nChannel, int nRate, byte[] szBuffer, int len) {
    }

}
