package com.dramerio.play;

public class UluPlayerConfiguration {
	/**
	 * Screen rotations; the value is the angle in degrees handed to the SDK.
	 */
	public enum Rotation {
		Rotation0(0), Rotation90(90), Rotation180(180), Rotation270(270);

		private final int value;

		Rotation(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
}
