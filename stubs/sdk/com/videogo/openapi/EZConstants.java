// Stand-in for the Ezviz open SDK (com.videogo), which is not served: the playback speeds a
// player takes, each with how many seconds of record pass in one second.
package com.videogo.openapi;

public class EZConstants {
    public enum EZPlaybackRate {
        EZ_PLAYBACK_RATE_1(1), EZ_PLAYBACK_RATE_2(2), EZ_PLAYBACK_RATE_4(4), EZ_PLAYBACK_RATE_8(8),
        EZ_PLAYBACK_RATE_16(16);

        final int speed;

        EZPlaybackRate(int speed) {
            this.speed = speed;
        }
    }

    public enum EZCloudPlaybackRate {
        EZ_CLOUD_PLAYBACK_RATE_1(1), EZ_CLOUD_PLAYBACK_RATE_4(4), EZ_CLOUD_PLAYBACK_RATE_8(8),
        EZ_CLOUD_PLAYBACK_RATE_16(16);

        final int speed;

        EZCloudPlaybackRate(int speed) {
            this.speed = speed;
        }
    }
}
