package org.fmod;

/**
 * Stand-in for FMOD's audio output thread (a device, not rebuilt here): the engine stand-in
 * (stubs/native/player.c) plays nothing out loud, so start and stop only mark the device running.
 */
public class FMODAudioDevice {
	private boolean mRunning;

	public synchronized void start() {
		mRunning = true;
	}

	public synchronized void stop() {
		mRunning = false;
	}
}
