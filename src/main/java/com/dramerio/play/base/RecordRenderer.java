package com.dramerio.play.base;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Records the microphone on the thread that calls run(). It AAC-encodes each chunk into one
 * growing buffer and reports the result to the listener through mHandler.
 */
public class RecordRenderer implements Runnable {
	private static final int ENCODER_LENGTH = 2048;
	private static final int SAMPLERATE_IN_HZ = 8000;
	private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_DEFAULT;
	private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	private static final int AUDIO_SOURCE = AudioSource.MIC;
	private OnAudioRecordListener mListener;
	private AudioRecord mAudioRecord;
	private int mBufferSize;
	private volatile boolean mIsRecord = false;
	private volatile boolean mIsCannel = false;
	private volatile boolean mIsRealExit = true;
	private volatile boolean isHardwareException = false;
	private CAACEncoder mCaacEncoder;

	private static final int RECORD_FINISH = 1;
	private static final int HANDLER_FLAG_TIMESHORT = 2;
	private static final int HANDLER_FLAG_CANCEL = 3;
	private static final int HANDLER_FLAG_onVolume = 4;

	/**
	 * Built with no Looper argument, so it binds to the constructing thread's Looper; that thread
	 * must have one, and listener callbacks run on it.
	 */
	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Drops any still-queued messages of the same kind.
			mHandler.removeMessages(msg.what);
			switch (msg.what) {
			case RECORD_FINISH:
				if (mListener != null)
					mListener.onAudioRecord((byte[]) msg.obj);
				break;
			// Fail code 1 means no audio or too little; code 2 means cancelled.
			case HANDLER_FLAG_TIMESHORT:
				if (mListener != null)
					mListener.onRecordFail(1);
				break;

			case HANDLER_FLAG_CANCEL:
				if (mListener != null)
					mListener.onRecordFail(2);
				break;

			case HANDLER_FLAG_onVolume:
				if (mListener != null)
					mListener.onVolume(msg.arg1);
				break;

			default:
				break;
			}
		}
	};

	private void create() {
		try {
			mBufferSize = AudioRecord.getMinBufferSize(SAMPLERATE_IN_HZ, CHANNEL_CONFIG, AUDIO_FORMAT);
			mAudioRecord = new AudioRecord(AUDIO_SOURCE,
					SAMPLERATE_IN_HZ,
					CHANNEL_CONFIG,
					AUDIO_FORMAT,
					ENCODER_LENGTH);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public RecordRenderer(OnAudioRecordListener listener) {
		mListener = listener;
		mCaacEncoder = new CAACEncoder();
	}

	public boolean isRealExit() {
		return mIsRealExit;
	}

	public void stopRecord() {
		if (mAudioRecord != null) {
			try {
				mAudioRecord.stop();
			} catch (Exception e) {
				isHardwareException = true;
				e.printStackTrace();
			}
		}
		mIsRecord = false;
	}

	/**
	 * Only raises a flag; the loop sees it after its current read returns.
	 */
	public void cannelRecord() {
		mIsCannel = true;
	}

	private boolean isEmpty(byte buf[]) {
		if (buf == null || buf.length == 0)
			return true;
		return false;
	}

	private void startRecord() {
		create();

		mIsRecord = true;
		mIsCannel = false;
		mIsRealExit = false;
		try {
			mAudioRecord.startRecording();
			mCaacEncoder.Init(SAMPLERATE_IN_HZ, CHANNEL_NUM);
		} catch (Exception e1) {
			e1.printStackTrace();
			// No audio: the recorder is released, the listener hears fail code 1 and the thread is done.
			if (mAudioRecord != null)
				mAudioRecord.release();
			mAudioRecord = null;
			mHandler.sendEmptyMessage(HANDLER_FLAG_TIMESHORT);
			mIsRealExit = true;
			return;
		}
		int bufferlength = ENCODER_LENGTH;
		byte[] pcm_buf = new byte[bufferlength];
		byte[] out_pcm_buf;
		byte[] aac_buf = null;

		// 2048 / 2048 gives 1 chunk per read. At 8000 Hz, 16-bit, one channel, that is 1024
		// samples, or 128 ms. Only the chunks a read filled are encoded.
		int n = pcm_buf.length / ENCODER_LENGTH;

		while (!isHardwareException) {
			int readSize = mAudioRecord.read(pcm_buf, 0, bufferlength);
			out_pcm_buf = new byte[ENCODER_LENGTH];
			for (int i = 0; i < n && (i + 1) * ENCODER_LENGTH <= readSize; i++) {
				System.arraycopy(pcm_buf, i * ENCODER_LENGTH, out_pcm_buf, 0, ENCODER_LENGTH);
				aac_buf = encoder(aac_buf, null, out_pcm_buf);
			}

			// The loop ends only on cancel, after stop() failed, or once stopRecord has cleared
			// mIsRecord and a read yields nothing.
			if (readSize <= 0 && !mIsRecord)
				break;

			if (mIsCannel)
				break;
		}

		if (mIsCannel || aac_buf == null || aac_buf.length <= 0) {
			if (!mIsCannel)
				mHandler.sendEmptyMessage(HANDLER_FLAG_TIMESHORT);
			else
				mHandler.sendEmptyMessage(HANDLER_FLAG_CANCEL);
		} else {
			// Under 500 bytes of AAC counts as too short.
			if (aac_buf.length < 500)
				mHandler.sendEmptyMessage(HANDLER_FLAG_TIMESHORT);
			else {
				Message msg = mHandler.obtainMessage();
				msg.what = RECORD_FINISH;
				msg.obj = aac_buf;
				writeSpeakFile(aac_buf);
				mHandler.sendMessage(msg);
			}
		}
		try {
			mAudioRecord.release();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs even if release() throws. mIsRealExit turns true only after this cleanup, so
			// isRealExit() signals that the thread is done.
			mCaacEncoder.Close();
			mAudioRecord = null;
		}
		mIsRealExit = true;
	}

	// The app's own cache folder (Android points java.io.tmpdir there), which other apps can't read.
	private static final String SPEAK_FILE_DIR = System.getProperty("java.io.tmpdir");

	private static void writeSpeakFile(byte[] buf) {
		try {
			FileOutputStream fos = new FileOutputStream(SPEAK_FILE_DIR + File.separator + "speak.aac");
			fos.write(buf);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		startRecord();
	}

	private static final int CHANNEL_NUM = 1;

	/**
	 * Appends this chunk's AAC output to out_aac_buf; null or empty output leaves it unchanged.
	 */
	private byte[] encoder(byte[] out_aac_buf, byte[] out_pcm_buf, byte[] pcm_bf) {
		byte[] aac_out_buf = mCaacEncoder.Encoder(pcm_bf);
		if (isEmpty(out_aac_buf)) {
			out_aac_buf = aac_out_buf;
		} else {
			if (!isEmpty(aac_out_buf)) {
				byte[] newbuf = new byte[out_aac_buf.length + aac_out_buf.length];
				System.arraycopy(out_aac_buf, 0, newbuf, 0, out_aac_buf.length);
				System.arraycopy(aac_out_buf, 0, newbuf, out_aac_buf.length, aac_out_buf.length);
				out_aac_buf = newbuf;
			}
		}
		return out_aac_buf;
	}

	public interface OnAudioRecordListener {
		public void onAudioRecord(byte[] decStr);

		public void onRecordFail(int errorCode);

		public void onVolume(int current);
	}
}
