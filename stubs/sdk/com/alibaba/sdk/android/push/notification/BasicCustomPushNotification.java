// Stand-in for the Aliyun push SDK (com.alibaba.sdk.android.push), which is not served: a
// notification style the app registers with CustomNotificationBuilder.
package com.alibaba.sdk.android.push.notification;

public class BasicCustomPushNotification {
    public boolean serverOptionFirst;
    public boolean buildWhenAppInForeground;
    public int remindType;
    public int statusBarDrawable;

    public void setServerOptionFirst(boolean serverOptionFirst) {
        this.serverOptionFirst = serverOptionFirst;
    }

    public void setBuildWhenAppInForeground(boolean buildWhenAppInForeground) {
        this.buildWhenAppInForeground = buildWhenAppInForeground;
    }

    public void setRemindType(int remindType) {
        this.remindType = remindType;
    }

    public void setStatusBarDrawable(int statusBarDrawable) {
        this.statusBarDrawable = statusBarDrawable;
    }
}
