/*
 * Turns each NFC tag the phone reads into an "nfc-read" event whose id is the tag's id bytes as
 * hex. Call isAvailable before init: on a phone without NFC the adapter is null, and init uses it
 * directly.
 */
package cn.raltalin.light.util;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import cn.raltalin.light.util.event.EventSender;
import com.tallevik.logger.Logger;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

/**
 * Reads NFC tags while the activity is in front, through the phone's NFC adapter.
 */
public class NFCReaderHelper {
    private static final String TAG = "nfc";
    private final Activity activity;
    private final NfcAdapter adapter;

    public NFCReaderHelper(Activity activity) {
        this.activity = activity;
        this.adapter = NfcAdapter.getDefaultAdapter(activity);
    }

    /**
     * True when the phone has NFC and it is switched on.
     */
    public boolean isAvailable() {
        return adapter != null && adapter.isEnabled();
    }

    public void init() {
        // Polls for tags of kinds A, B, F and V; each tag found is passed to onTag.
        adapter.enableReaderMode(activity, this::onTag, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
            | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V, null);
    }

    private void onTag(Tag tag) {
        StringBuilder id = new StringBuilder();
        // Two uppercase hex digits per byte, in order: bytes 0x04 and 0xA1 give "04A1".
        for (byte b : tag.getId()) id.append(String.format("%02X", b));
        Logger.i(TAG, "tag " + id);
        WritableMap body = Arguments.createMap();
        body.putString("id", id.toString());
        EventSender.emit(activity, "nfc-read", body);
    }
}
