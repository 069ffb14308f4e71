// Stand-in for the Aliyun push SDK (com.alibaba.sdk.android.push), which is not served. A push
// service commands other machines, so none is rebuilt: this device registers under an id kept in
// its preferences, and the "cloud" is the static record below of the account and tags bound per
// device and of the vendor channels registered. Answers come on the main thread; requests of a
// device that hasn't registered, and empty accounts or tags, fail.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public class PushServiceFactory {
    /** The cloud's records: account and tags per device id, vendor channel to its keys. */
    public static final Map<String, String> accounts = new HashMap<>();
    public static final Map<String, Set<String>> tags = new HashMap<>();
    public static final Map<String, List<String>> channels = new LinkedHashMap<>();

    private static final Service service = new Service();

    public static void init(Context context) {
        service.context = context.getApplicationContext();
    }

    public static CloudPushService getCloudPushService() {
        return service;
    }

    /** A vendor channel registered with its ids and keys. */
    public static void registerChannel(String vendor, String... keys) {
        channels.put(vendor, Arrays.asList(keys));
    }

    private static class Service implements CloudPushService {
        private Context context;
        private String deviceId;
        @Override
        public void setLogLevel(int level) {
            // the stand-in writes no log of its own
        }

        @Override
        public void register(Context context, CommonCallback callback) {
            if (this.context == null) {
                answer(callback, "NOT_INITIALIZED", "PushServiceFactory.init was not called");
                return;
            }
            SharedPreferences preferences = this.context.getSharedPreferences("alipush", Context.MODE_PRIVATE);
            String id = preferences.getString("deviceId", null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "");
                preferences.edit().putString("deviceId", id).apply();
            }
            deviceId = id;
            answer(callback, null, "registered " + id);
        }

        @Override
        public String getDeviceId() {
            return deviceId;
        }

        @Override
        public void bindAccount(String account, CommonCallback callback) {
            if (refused(callback, account)) return;
            accounts.put(deviceId, account);
            answer(callback, null, account);
        }

        @Override
        public void unbindAccount(CommonCallback callback) {
            if (unregistered(callback)) return;
            accounts.remove(deviceId);
            answer(callback, null, deviceId);
        }

        @Override
        public void bindTag(int target, String[] tagList, String alias, CommonCallback callback) {
            if (refused(callback, target, tagList)) return;
            tags.computeIfAbsent(deviceId, id -> new TreeSet<>()).addAll(Arrays.asList(tagList));
            answer(callback, null, String.join(",", tagList));
        }

        @Override
        public void unbindTag(int target, String[] tagList, String alias, CommonCallback callback) {
            if (refused(callback, target, tagList)) return;
            Set<String> bound = tags.get(deviceId);
            if (bound != null) bound.removeAll(Arrays.asList(tagList));
            answer(callback, null, String.join(",", tagList));
        }

        private boolean refused(CommonCallback callback, int target, String[] tagList) {
            if (unregistered(callback)) return true;
            if (target != DEVICE_TARGET) {
                answer(callback, "UNSUPPORTED_TARGET", "only device targets are kept: " + target);
                return true;
            }
            for (String tag : tagList) {
                if (refused(callback, tag)) return true;
            }
            return false;
        }

        private boolean refused(CommonCallback callback, String value) {
            if (unregistered(callback)) return true;
            if (value == null || value.isEmpty()) {
                answer(callback, "EMPTY_VALUE", "an account or tag must not be empty");
                return true;
            }
            return false;
        }

        private boolean unregistered(CommonCallback callback) {
            if (deviceId != null) return false;
            answer(callback, "NOT_REGISTERED", "the device has not registered with the push service");
            return true;
        }

        private void answer(CommonCallback callback, String errorCode, String message) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (errorCode == null) callback.onSuccess(message);
                else callback.onFailed(errorCode, message);
            });
        }
    }
}
