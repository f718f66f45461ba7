package com.selsadex.adj;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.evmevio.FmodWrapper;
import com.evmevio.db.Song;

/**
 * The engine service of the two-deck screen: FmodWrapper's service and natives, plus the deck
 * state that lives in Java (scratch, pfl and fx volume, keylock, master deck).
 */
public class AudioEngine extends FmodWrapper {
	private static final int DECKS = 4;
	private static final float[] sScratchFrequency = new float[DECKS];
	private static final boolean[] sScratching = new boolean[DECKS];
	private static final float[] sPflVolume = new float[DECKS];
	private static final float[] sFxVolume = { 1, 1, 1, 1 };
	private static final boolean[] sKeylock = new boolean[DECKS];
	private static int sMasterPlayerId = Player.A;

	/**
	 * Starts this service and initialises the engine with the buffer_size preference, once; false
	 * when the engine can't be initialised.
	 */
	public static boolean init(Context context) {
		context.startService(new Intent(context, AudioEngine.class));
		if (initialized()) return true;
		int buffersize = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("buffer_size", "1024"));
		return init(buffersize, context.getApplicationContext().getFilesDir().getAbsolutePath() + "/");
	}

	public static boolean loadTrackToPlayer(Context context, Player player, Song song) {
		return FmodWrapper.loadTrackToPlayer(player, song);
	}

	public static boolean isAutoMix() {
		return isAutomix();
	}

	/** Automix is switched by its flag; deck is where it would start (-1 when stopping). */
	public static void setAutoMix(boolean automix, int deck) {
		setAutomix(automix);
	}

	/** The frequency the deck goes back to after a scratch; the current one when not scratching. */
	public static float getFrequency(int id) {
		return sScratching[id] ? sScratchFrequency[id] : getCurrentFrequency(id);
	}

	public static void startScratch(int id) {
		if (!sScratching[id]) {
			sScratchFrequency[id] = getCurrentFrequency(id);
			sScratching[id] = true;
		}
	}

	public static void endScratch(int id) {
		if (sScratching[id]) {
			sScratching[id] = false;
			setFrequency(id, sScratchFrequency[id]);
		}
	}

	/** Seeks to position (ms), then brings the deck back in tempo and phase with the other deck. */
	public static void setPositionSync(int id, int position) {
		setPosition(id, position);
		sync(id);
	}

	public static void setDsp(int id, int dsp, boolean on) {
		if (isActiveDsp(id, dsp) != on) toggleDsp(id, dsp);
	}

	/** The engine measures a deck's output as one level, so both channels read the same. */
	public static float getPlayerDecibels(int id, int channel) {
		return getPlayerDecibels(id);
	}

	public static float getPlayerRms(int id, int channel) {
		return getPlayerRms(id);
	}

	public static void setPflVolume(int id, float volume) {
		sPflVolume[id] = volume;
	}

	public static float getPflVolume(int id) {
		return sPflVolume[id];
	}

	public static void setFxVolume(int id, float volume) {
		sFxVolume[id] = volume;
	}

	public static float getFxVolume(int id) {
		return sFxVolume[id];
	}

	public static boolean isKeylock(int id) {
		return sKeylock[id];
	}

	public static void setKeylock(int id, boolean keylock) {
		sKeylock[id] = keylock;
	}

	public static int getMasterPlayerId() {
		return sMasterPlayerId;
	}

	public static void setMasterPlayerById(int id) {
		sMasterPlayerId = id;
	}

	/** Samples a beat of the master deck at its current frequency; 0 without a song or bpm. */
	public static double getMasterBeatPcm() {
		return beatPcm(Player.get(sMasterPlayerId));
	}

	/** Where the deck stands in the master's beat, 0 up to getMasterBeatPcm(), in samples. */
	public static int getBeatOffsetPcmRespectToMaster(int id) {
		Player master = Player.get(sMasterPlayerId);
		Player slave = Player.get(id);
		double masterBeat = beatPcm(master);
		double slaveBeat = beatPcm(slave);
		if (masterBeat <= 0 || slaveBeat <= 0) return 0;
		Song song = slave.getSong();
		double masterPos = master.getPositionPcm() % masterBeat;
		double slavePos = slave.getPositionPcm() % ((60 * song.getDefaultFrequency()) / song.getBpm())
				* (slave.getCurrentFrequency() / song.getDefaultFrequency());
		return (int) (((slavePos - masterPos) % masterBeat + masterBeat) % masterBeat);
	}

	private static double beatPcm(Player player) {
		Song song = player.getSong();
		if (song == null || song.getBpm() <= 0) return 0;
		return ((60 * song.getDefaultFrequency()) / song.getBpm()) * (player.getCurrentFrequency() / song.getDefaultFrequency());
	}
}
