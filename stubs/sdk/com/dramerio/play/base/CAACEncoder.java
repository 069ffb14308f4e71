// Stand-in for the camera SDK's AAC encoder (a native library of the phone, which can't load on a
// JVM). No codec runs here: after Init it hands each PCM chunk back unchanged, so the talk-back
// buffer grows with the time spoken as an encoded one would.
package com.dramerio.play.base;

import java.util.Arrays;

public class CAACEncoder {
	private boolean open;

	public void Init(int sampleRate, int channels) {
		open = true;
	}

	public byte[] Encoder(byte[] pcm) {
		return open ? Arrays.copyOf(pcm, pcm.length) : null;
	}

	public void Close() {
		open = false;
	}
}
