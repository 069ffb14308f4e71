package com.dramerio.play.base;

import android.view.Surface;

/**
 * Parameters of a play session: the surface the video is drawn on (none for a history query).
 */
public class JAYSDKParam {
	public Surface surface;
}
