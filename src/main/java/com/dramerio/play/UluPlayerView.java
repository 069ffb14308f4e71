/*
 * A surface view that shows and controls one camera's stream through the shared JAYNetPlay
 * instance. initPlayer copies the camera, registers this view for surface events and starts the
 * session, and play or seekToDate then run only if that start succeeded. Surface creation and
 * destruction switch the session between active and inactive. stop undoes initPlayer and clears
 * the camera and listener. Talking runs a RecordRenderer on its own thread, and its audio buffers
 * come back through onAudioRecord and go to the camera.
 */
package com.dramerio.play;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.dramerio.play.base.JAYNetPlay;
import com.dramerio.play.base.JAYSDKParam;
import com.dramerio.play.base.RecordRenderer;
import com.dramerio.play.base.ScaleSurfaceView;
import com.dramerio.play.base.UluListenerManager;
import com.dramerio.play.support.DateUtils;
import com.dramerio.play.support.L;
import com.tallevik.R;

import java.util.Calendar;

public class UluPlayerView extends ScaleSurfaceView implements OnUluPlayListener, SurfaceHolder.Callback, RecordRenderer.OnAudioRecordListener  {
	private static String TAG = "__UluPlayerView";

	/**
	 * Values for mPlayState, which starts at Stop: stop, a successful play, a successful
	 * seekToDate, pause and disActive set Stop, Live, Seek, Pause and DisActive; resume and active
	 * leave it unchanged.
	 */
	public class PlayState {
		public static final int Stop = 0;
		public static final int Live = 1;
		public static final int Seek = 2;
		public static final int Pause = 3;
		public static final int DisActive = 4;
	}

	/**
	 * These codes are not the ones the PTZ methods below send to the SDK.
	 */
	public class PTZControl {
		public static final int Left = 0;
		public static final int Right = 1;
		public static final int Up = 2;
		public static final int Bottom = 3;
		public static final int ZoomIn = 4;
		public static final int ZoomOut = 5;
		public static final int Stop = 6;
	}
// 当前使用对象
	private UluCamera mCamera;
// 播放状态
	private int mPlayState = PlayState.Stop;
// 回调接口
	private OnUluPlayListener mPlayListener;

	/**
	 * Target of the last seek, in whole seconds since the epoch.
	 */
	private int mSeekTime = 0;

	/**
	 * Result of startPlay in initPlayer; while false, play and seekToDate return false at once.
	 */
	private boolean mStartSuccess = false;

	/**
	 * Null until the first startSpeak, so cancelSpeak and stopSpeak need that call first; each
	 * startSpeak replaces it.
	 */
	private RecordRenderer mRecordRenderer;


// 构造函数
	public UluPlayerView(Context context) {
		// No constructor adds the surface callback; only initPlayer does that.
		super(context);
	}

	public UluPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UluPlayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/// OnUluPlayListener define.
	@Override
	public void OnStatusMsg(int error, String msg) {
		// Forwards every status message, whatever camera it concerns; mPlayListener must be set.
		mPlayListener.OnStatusMsg(error, msg);
	}

	@Override
	public void OnPlayState(String did, int channel, int rate, int state, String msg) {
		// Drops states for other streams, matched by device id, channel and rate.
		if (mCamera.equalsCameraInfo(did, channel, rate)) {
			mPlayListener.OnPlayState(did, channel, rate, state, msg);
		}
	}

	private void init() {
		// Makes surfaceCreated and surfaceDestroyed call active and disActive.
		getHolder().addCallback(this);
	}

	public void setOnUluPlayListener(OnUluPlayListener mPlayListener) {
		this.mPlayListener = mPlayListener;

		// Registered under mCamera, so initPlayer must run before this. The view passes on what
		// belongs to its camera.
		UluListenerManager.getInstance().addPlayListener(mCamera, this);
	}

	/// Method define.

	public void initPlayer(UluCamera camera) {
		L.d(TAG, "initPlayer()->DC(" + camera.getDeviceId() + "," + camera.getChannel() + "," + camera.getRate() + ")" + camera.getOwner());
		JAYNetPlay.getInstance().init();

		init();

		// A new copy, so later setters on the caller's camera do not change the identity this view
		// registers and matches on.
		mCamera = new UluCamera(camera.getDeviceId(), camera.getChannel(), camera.getRate(), camera.getOwner(), camera.getToken());

		// The login user is set from the owner before startPlay sends the token.
		JAYNetPlay.getInstance().setLoginUser(mCamera.getOwner());

		JAYSDKParam param = new JAYSDKParam();
		param.surface = getHolder().getSurface();
		mStartSuccess = JAYNetPlay.getInstance().startPlay(mCamera, mCamera.getToken(), param);
		L.i(TAG, "initPlayer()->start state=" + mStartSuccess);
	}

	public int getPlayState() {
		return mPlayState;
	}
// 开始直播
	public boolean play() {
		L.d(TAG, "play()");

		if (!mStartSuccess) {
			L.w(TAG, "player start false");
			return false;
		}

		// On failure mPlayState keeps its previous value.
		if (JAYNetPlay.getInstance().playLive(mCamera)) {
			L.d(TAG, "play()->success");
			mPlayState = PlayState.Live;
			return true;
		}
		L.d(TAG, "play()->false");
		return false;
	}

	public boolean seekToDate(Calendar seekTime) {
		L.i(TAG, "seekToDate()->seekTime " + DateUtils.UTC2TimeString(seekTime));

		if (!mStartSuccess) {
			L.w(TAG, "player start false");
			return false;
		}

		// Milliseconds are cut to seconds, e.g. 1,700,000,000,999 ms gives 1,700,000,000; the int
		// cast limits this to 2,147,483,647 seconds.
		mSeekTime = (int) (seekTime.getTimeInMillis() / 1000);
		if (JAYNetPlay.getInstance().seekTo(mCamera, mSeekTime, 1, 1)) {
			mPlayState = PlayState.Seek;
			return true;
		}
		return false;
	}

	public void pause() {
		JAYNetPlay.getInstance().pause(mCamera);
		// The state becomes Pause whatever the SDK did, since pause returns nothing.
		mPlayState = PlayState.Pause;
	}

	public void resume() {
		JAYNetPlay.getInstance().resume(mCamera);
	}

	public void active() {
		// Builds a fresh param so the SDK gets the holder's current surface; surfaceCreated calls
		// this for each new surface.
		JAYSDKParam param = new JAYSDKParam();
		param.surface = getHolder().getSurface();
		JAYNetPlay.getInstance().active(mCamera, param);
	}

	public void disActive() {
		JAYNetPlay.getInstance().disActive(mCamera);
		mPlayState = PlayState.DisActive;
	}

	public void flush() {
		JAYNetPlay.getInstance().flush(mCamera);
	}

	public void stop() {
		// Order matters: the listener is removed while mCamera still names it, and the callback is
		// removed last, so later surface events no longer reach active or disActive.
		JAYNetPlay.getInstance().stopPlay(mCamera);
		// A talk still running ends with the stream it speaks into, and frees the microphone.
		if (mRecordRenderer != null) {
			mRecordRenderer.cannelRecord();
		}

		UluListenerManager.getInstance().removePlayListener(mCamera);

		mPlayState = PlayState.Stop;
		mCamera = null;

		mPlayListener = null;
		getHolder().removeCallback(this);
	}

	public boolean enableAudio() {
		// The audio, record and screenshot methods return the SDK's result unchanged.
		if (JAYNetPlay.getInstance().enableAudio(mCamera)) {
			return true;
		}
		return false;
	}

	public boolean setAudioVolume(int volume) {
		if (JAYNetPlay.getInstance().setAudioVolume(mCamera, volume)) {
			return true;
		}
		return false;
	}
 
	public boolean disableAudio() {
		if (JAYNetPlay.getInstance().disableAudio(mCamera)) {
			return true;
		}
		return false;
	}

	public boolean startRecord(String filePath) {
		if (JAYNetPlay.getInstance().startRecord(mCamera, filePath)) {
			return true;
		}
		return false;
	}

	public boolean stopRecord() {
		if (JAYNetPlay.getInstance().stopRecord(mCamera)) {
			return true;
		}
		return false;
	}

	public boolean getScreenShot(String filePath) {
		if (JAYNetPlay.getInstance().getScreenShot(mCamera, filePath)) {
			return true;
		}
		return false;
	}

	// PTZ command codes passed to the SDK: 1 up, 2 down, 3 left, 4 right, 5 zoom in, 6 zoom out, 7 stop
	public void up(int speed) {
		JAYNetPlay.getInstance().controlPtz(mCamera, 1, speed);
	}

	public void down(int speed) {
		JAYNetPlay.getInstance().controlPtz(mCamera, 2, speed);
	}

	public void left(int speed) {
		JAYNetPlay.getInstance().controlPtz(mCamera, 3, speed);
	}

	public void right(int speed) {
		JAYNetPlay.getInstance().controlPtz(mCamera, 4, speed);
	}

	public void zoomIn(int speed) {
		JAYNetPlay.getInstance().controlPtz(mCamera, 5, speed);
	}

	public void zoomOut(int speed) {
		JAYNetPlay.getInstance().controlPtz(mCamera, 6, speed);
	}

	public void stopPTZ() {
		JAYNetPlay.getInstance().controlPtz(mCamera, 7, 0);
	}

	public void startSpeak() {
		// Each call creates a new renderer that reports to this view, and starts its thread only
		// when isRealExit() is true; any earlier renderer is no longer referenced here.
		mRecordRenderer = new RecordRenderer(this);
		if (mRecordRenderer.isRealExit()) {
			new Thread(mRecordRenderer).start();
		}
	}

	public void cancelSpeak() {
		mRecordRenderer.cannelRecord();
	}

	public void stopSpeak() {
		mRecordRenderer.stopRecord();
	}
	
	// 透传接口，发送自定义信息
	public void sendUserData(byte[] data) {
		// Null data is ignored; otherwise the whole array is sent.
		if (data == null) {
			return;
		}

		JAYNetPlay.getInstance().transferUserData(mCamera, data, data.length);
	}

	public boolean setRotation(UluPlayerConfiguration.Rotation rotation) {
		return JAYNetPlay.getInstance().rotateScreen(mCamera, rotation.getValue());
	}

	public void updateResolution(Context context, int videoWidth, int videoHeight, boolean keepScreenSize) {
		// Passes the video size to the inherited update.
		update(context, videoWidth, videoHeight);
	}

	public boolean setWindowScale(Context context, int ratioX, int ratioY, float scale) {
		return JAYNetPlay.getInstance().setWindowScale(mCamera, ratioX, ratioY, scale);
	}

	/// Callback define.
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Each new surface reactivates the session with that surface.
		active();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format,
								int width, int height) {}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// A destroyed surface leaves the session inactive until the next surfaceCreated.
		disActive();
	}

	/// OnAudioRecordListener define.
	@Override
	public void onAudioRecord(byte[] buffer) {
		// Each buffer is sent whole to this view's camera; the send result is only logged.
		if (buffer != null) {
			boolean hasSend = JAYNetPlay.getInstance().speak(mCamera, buffer, buffer.length);

			if (hasSend) {
				L.i(TAG, "speak send true");
			} else {
				L.w(TAG, "speak send fail");
			}
		} else {
			L.w(TAG,  "speak send fail, data is null");
		}
	}

	@Override
	public void onVolume(int volume) {
	}

	@Override
	public void onRecordFail(int reasonID) {
		// Reason 1 maps to status 8001 and reason 2 to 8002. Any other reason is dropped, and so
		// is any reason once stop() has cleared the listener.
		if (mPlayListener == null) {
			return;
		}
		if (reasonID == 1) {
			mPlayListener.OnStatusMsg(8001, getResources().getString(R.string.speak_too_short));
		} else if (reasonID == 2) {
			mPlayListener.OnStatusMsg(8002, getResources().getString(R.string.speak_cancelled));
		}
	}
}
