package cn.raltalin.light.record;

import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.tallevik.logger.Logger;
import com.tallevik.util.I18n;
import com.tallevik.util.PermissionUtil;

import java.util.Locale;

import kotlin.Unit;

/**
 * The recording bar of a form: the recorded time, a button that starts, pauses and resumes a WAV
 * recording (RecordingUtil), and a button that asks JS for the list of recordings. JS ends the
 * recording through RecordingManager.stop(); onFileSaved then carries the file's path.
 */
public class RecordingView extends LinearLayout {
    private static final String TAG = "recording";

    private final ThemedReactContext context;
    private final RecordingUtil recorder = new RecordingUtil();
    private final TextView time;
    private final Button record;
    private String storeId = "";
    private String formId = "";

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long seconds = recorder.currentTime() / 1000;
            time.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
            if (recorder.isRecording()) {
                postDelayed(this, 500);
            }
        }
    };

    public RecordingView(ThemedReactContext context) {
        super(context);
        this.context = context;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        time = new TextView(context);
        time.setText("00:00");
        addView(time, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        record = new Button(context);
        record.setText(I18n.share().t("record_start"));
        record.setOnClickListener(v -> toggle());
        addView(record);
        Button list = new Button(context);
        list.setText(I18n.share().t("record_list"));
        list.setOnClickListener(v -> send("onListPress", Arguments.createMap()));
        addView(list);
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /**
     * Ends the recording; the recorder's "stopped" then sends onFileSaved.
     */
    public void stop() {
        recorder.stop();
    }

    /**
     * Not recording: starts a recording named after the store and the form, if the app may use
     * the microphone. Recording: pauses it, or resumes it when paused.
     */
    private void toggle() {
        if (!recorder.isRecording()) {
            if (!new PermissionUtil().check(context, new String[]{"AUDIO"})) {
                send("onPermissionError", Arguments.createMap());
                return;
            }
            recorder.record(context, storeId + "_" + formId + "_" + System.currentTimeMillis(), (status, e) -> {
                Logger.d(TAG, "recorder " + status);
                if ("stopped".equals(status)) {
                    WritableMap saved = Arguments.createMap();
                    saved.putString("path", recorder.getWavFile().getAbsolutePath());
                    send("onFileSaved", saved);
                }
                UiThreadUtil.runOnUiThread(this::showState);
                return Unit.INSTANCE;
            });
            post(tick);
        } else if (recorder.isPaused()) {
            recorder.resume();
        } else {
            recorder.pause();
        }
        showState();
    }

    private void showState() {
        String label = !recorder.isRecording() ? "record_start" : recorder.isPaused() ? "record_resume" : "record_pause";
        record.setText(I18n.share().t(label));
    }

    private void send(String event, WritableMap body) {
        context.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), event, body);
    }
}
