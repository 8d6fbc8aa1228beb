// Stand-in for the framework's kairo.android.ui.SoundMixer, a device stand-in: it plays nothing, but keeps the volumes
// (0 to 255) and mutes it was given for its two channels, what apply() made of them, and the last sound asked for.
package kairo.android.ui;

public final class SoundMixer {

	private static final SoundMixer instance = new SoundMixer();

	public final int[] volume = new int[2];
	public final boolean[] muted = new boolean[2];
	/** The volume each channel plays at since the last apply(): 0 while muted. */
	public final int[] output = new int[2];
	public int played = -1;

	public static SoundMixer getInstance() {
		return instance;
	}

	public void setVolume(int channel, int volume) {
		this.volume[channel] = volume;
	}

	public void setMuted(int channel, boolean muted) {
		this.muted[channel] = muted;
	}

	public void apply() {
		for (int i = 0; i < output.length; i++) {
			output[i] = muted[i] ? 0 : volume[i];
		}
	}

	public void play(int id) {
		played = id;
	}
}
