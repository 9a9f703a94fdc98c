/*
 * Stand-in for Samsung's phone API com.samsung.util.AudioClip, which no registry serves. It holds
 * only the members the game calls. It keeps the clip's type and bytes and, once played, its loop
 * count, volume and playing state; on this machine it makes no sound.
 */
package com.samsung.util;

public class AudioClip {

	public static final int TYPE_MMF = 1;
	public static final int TYPE_MP3 = 2;
	public static final int TYPE_MIDI = 3;

	private final int type;
	private final byte[] data;
	private int loop;
	private int volume;
	private boolean playing;

	public AudioClip(int type, byte[] audioData, int audioOffset, int audioLength) {
		this.type = type;
		this.data = new byte[audioLength];
		System.arraycopy(audioData, audioOffset, data, 0, audioLength);
	}

	public void play(int loop, int volume) {
		if (loop < 0 || loop > 255 || volume < 0 || volume > 5) {
			throw new IllegalArgumentException();
		}
		this.loop = loop;
		this.volume = volume;
		playing = true;
	}

	public void stop() {
		playing = false;
	}

	public int getType() {
		return type;
	}

	public byte[] getData() {
		return data;
	}

	public int getLoop() {
		return loop;
	}

	public int getVolume() {
		return volume;
	}

	public boolean isPlaying() {
		return playing;
	}
}
