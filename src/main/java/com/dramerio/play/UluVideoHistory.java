/*
 * Queries a camera's recorded segments and delivers the ones for one day to a caller. A query
 * reuses the session when a view is already playing the camera, and otherwise starts one with no
 * surface. mHistoryMap holds the caller's listener per camera key, so a second query for the same
 * camera is refused until the answer arrives. The answer is filtered and handed over. 100 ms later
 * the main-thread handler unregisters, stops any session no view is playing, and frees the key.
 */
package com.dramerio.play;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dramerio.play.base.JAYNetPlay;
import com.dramerio.play.base.JAYSDKParam;
import com.dramerio.play.base.UluListenerManager;
import com.dramerio.play.support.CameraUtils;
import com.dramerio.play.support.DateUtils;
import com.dramerio.play.support.L;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class UluVideoHistory implements OnUluHistoryListener {
    public static String TAG = "__UluVideoHistory";

    /**
     * The key is CameraUtils.getCameraString of the camera and the value is the caller's listener;
     * an entry means a query is still open.
     */
    private Map<String, OnUluHistoryListener> mHistoryMap = new HashMap<String, OnUluHistoryListener>();

    public boolean queryVideoHistory(UluCamera camera, Calendar startTime, Calendar endTime, OnUluHistoryListener listener) {
        // This changes the caller's camera, so the key and the session both use rate 1.
        camera.setRate(1);
        L.d(TAG, "queryVideoHistory()->mHistoryMap size " + mHistoryMap.size() + ",DC(" + camera.getDeviceId() + "," + camera.getChannel() + "," + camera.getRate() + ")" + camera.getOwner());

        // Decides whether an already playing session can carry the query.
        boolean exist = UluListenerManager.getInstance().cameraPlaying(camera);

        if (exist) {
            // An open query for this key makes the call log and return false.
            if (mHistoryMap.get(CameraUtils.getCameraString(camera)) == null) {
                UluListenerManager.getInstance().addHistoryListener(camera, this);
                mHistoryMap.put(CameraUtils.getCameraString(camera), listener);

                // Times go to the SDK as whole seconds since the epoch.
                JAYNetPlay.getInstance().queryNvrHistory(camera, (int) (startTime.getTimeInMillis() / 1000), (int) (endTime.getTimeInMillis() / 1000));
                return true;
            } else {
                L.d(TAG, "queryVideoHistory()->the last query is not over, please try again later.");
            }
        } else {
            // A copy, so the session started here does not share the caller's object.
            UluCamera historyCamera = new UluCamera(camera.getDeviceId(), camera.getChannel(), camera.getRate(), camera.getOwner(), camera.getToken());

            if (mHistoryMap.get(CameraUtils.getCameraString(historyCamera)) == null) {
                JAYNetPlay.getInstance().init();
                JAYNetPlay.getInstance().setLoginUser(historyCamera.getOwner());

                boolean result = JAYNetPlay.getInstance().startPlay(historyCamera, historyCamera.getToken(), new JAYSDKParam());

                if (result) {
                    UluListenerManager.getInstance().addHistoryListener(historyCamera, this);
                    mHistoryMap.put(CameraUtils.getCameraString(historyCamera), listener);
                    JAYNetPlay.getInstance().queryNvrHistory(historyCamera, (int) (startTime.getTimeInMillis() / 1000), (int) (endTime.getTimeInMillis() / 1000));
                }
                // Returns false if startPlay failed: no query was sent and nothing is stored, so a
                // new query is accepted.
                return result;
            } else {
                L.d(TAG, "queryVideoHistory()->the last query is not over, please try again later.");
            }
        }

        return false;
    }

    @Override
    public void OnHistoryList(String deviceId, int channel, int rate, int day, int[] recordStarts, int[] recordStops) {
        // Results for a camera with no open query are dropped.
        OnUluHistoryListener historyListener = mHistoryMap.get(CameraUtils.getCameraString(deviceId, channel, rate));

        if (historyListener != null) {
            // The first pass keeps the entries that start on day. Start days d, d+1, d give a count
            // of 2. recordStops must be at least as long as recordStarts.
            int[] start = new int[recordStarts.length];
            int[] stop = new int[recordStarts.length];

            int count = 0;
            for (int i = 0; i < recordStarts.length; i++) {
                if (DateUtils.equalSameDay(day, recordStarts[i])) {
                    start[count] = recordStarts[i];
                    stop[count] = recordStops[i];

                    count++;
                }
            }

            // The second pass trims both arrays to count entries; with no match the caller gets
            // two empty arrays.
            int[] startTime = new int[count];
            int[] stopTime = new int[count];

            for (int i = 0; i < count; i++) {
                startTime[i] = start[i];
                stopTime[i] = stop[i];
            }

            historyListener.OnHistoryList(deviceId, channel, rate, day, startTime, stopTime);

            Message message = new Message();
            message.obj = CameraUtils.getCameraString(deviceId, channel, rate);
            // Cleanup waits 100 ms and runs on the main looper, keyed by the camera string in
            // message.obj.
            stopHandler.sendMessageDelayed(message, 100);
        }
    }

    /// Single instance define.
    private final static UluVideoHistory single = new UluVideoHistory();
    //静态工厂方法
    public static UluVideoHistory getInstance() {
        // Returns the one static instance, whose map and handler every caller of getInstance
        // shares.
        return single;
    }


    private Handler stopHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // A key already removed is skipped, so a second message for the same camera does
            // nothing.
            if (mHistoryMap.get(msg.obj) != null) {
                // The camera is rebuilt from the key string.
                UluCamera camera = CameraUtils.getCamera(msg.obj + "");

                UluListenerManager.getInstance().removeHistoryListener(camera);

                // The history listener goes first; stopPlay then runs only when no view is still
                // playing the camera, so a live view keeps its stream.
                if (!UluListenerManager.getInstance().cameraPlaying(camera)) {
                    L.d(TAG, "stopHandler->stopPlay(),DC(" + camera.getDeviceId() + "," + camera.getChannel() + "," + camera.getRate() + ")" + camera.getOwner());
                    JAYNetPlay.getInstance().stopPlay(camera);
                }

                // Removing the key lets a new query for this camera through.
                mHistoryMap.remove(msg.obj);
            }
        }
    };

}
