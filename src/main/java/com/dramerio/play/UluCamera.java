/*
 * Holds one camera's stream identity (device id, channel and rate) plus the owner and token used
 * to start it, and tests callbacks against that identity.
 */
package com.dramerio.play;

public class UluCamera {
	private String mDeviceId;							// 设备Id
	private int mChannel;									// 通道号
	private int mRate;										// 码流

	private String mToken;
	private String mOwner;

	/**
	 * Defaults: channel 1, rate 700 and empty strings.
	 */
	public UluCamera() {
		super();

		mDeviceId = "";
		mChannel = 1;
		mRate = 700;
		mToken = "";
		mOwner = "";
	}

	/**
	 * Owner comes before token here, and the token is kept as given, unlike in setToken.
	 */
	public UluCamera(String mDeviceId, int mChannel, int mRate, String mOwner, String mToken) {
		this.mDeviceId = mDeviceId;
		this.mChannel = mChannel;
		this.mRate = mRate;
		this.mToken = mToken;
		this.mOwner = mOwner;
	}

	public String getDeviceId() {
		return mDeviceId;
	}

	public int getChannel() {
		return mChannel;
	}

	public int getRate() {
		return mRate;
	}

	public String getOwner() {
		return mOwner;
	}

	public String getToken() {
		return mToken;
	}

	public void setDeviceId(String did) {
		this.mDeviceId = did;
	}

	public void setChannel(int channel) {
		this.mChannel = channel;
	}

	public void setRate(int rate) {
		this.mRate = rate;
	}

	public void setToken(String token) {
		// Each space becomes '+'; a null token throws NullPointerException.
		this.mToken = token.replace(" ", "+");
	}

	public void setOwner(String owner) {
		this.mOwner = owner;
	}

	public void setCamera(String did, int channel, int rate) {
		setDeviceId(did);
		setChannel(channel);
		setRate(rate);
	}

	public void setPlayInfo(String owner, String token) {
		setOwner(owner);
		setToken(token.replace(" ", "+"));
	}

	/**
	 * Owner and token are not compared, and a null did gives false.
	 */
	public boolean equalsCameraInfo(String did, int channel, int rate) {
		return getDeviceId().equals(did)
				&& getChannel() == channel
				&& getRate() == rate;
	}
}
