/*
 * Gives each deck a handle, a `Player` identified by an id from 0 to 3, and forwards almost every
 * call to the static `AudioEngine` with that id. A static four-slot array caches one `Player` per
 * id: `get` creates them lazily, and the constructor registers itself. A static selected id is
 * shared by all players. `setSong` loads through the engine and only on success rebinds the song,
 * resets the cached waveform streams and starts a `SongEventHandler` for each song listener.
 * `play` and `pause` call the engine first and then notify the play listeners.
 */
package com.selsadex.adj;

import android.content.Context;

import com.evmevio.WaveformStream;
import com.evmevio.db.Song;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;

public class Player {
	
	/**
	 * The deck ids double as indexes into `instances` and `LABELS`, so any id used must stay
	 * within 0..3.
	 */
	public static final int A = 0;
	public static final int B = 1;
	public static final int C = 2;
	public static final int D = 3;
	public final static String[] LABELS = {"A","B","C","D" };
	
	
	/**
	 * The engine-side player id, passed as the first argument to every `AudioEngine` call.
	 */
	private int mId = 0;
	/**
	 * One slot per deck id; an id outside 0..3 throws `ArrayIndexOutOfBoundsException` in `get`
	 * and in the constructor.
	 */
	private static Player[] instances = new Player[4];
	/**
	 * Static, so across all players only one deck is selected at a time; it starts as A.
	 */
	private static int mSelected = A;
	private Song mSong;
	
	public int getId(){
		return mId;
	}
	
	public String getLabel(){
		return LABELS[mId];
	}
	
	/**
	 * Stores itself in `instances`, replacing any earlier `Player` with the same id, so `get`
	 * returns the most recently constructed one.
	 */
	public Player(int id){
		mId = id;
		instances[id] = this;
		}
		
	/**
	 * The constructor registers the new object itself, which is why the result of `new` can be
	 * ignored here.
	 */
	public static Player get(int id){
		if(instances[id] == null) new Player(id);
		return instances[id];
	}
	/**
	 * Pairs only A and B: A maps to B, while B, C and D all map to A; e.g. `get(C).getOpposite()`
	 * is player A.
	 */
	public Player getOpposite(){
		if(mId == A) return Player.get(Player.B);
		return Player.get(Player.A);
	}
	public boolean isMaster(){
		 
		return AudioEngine.getMasterPlayerId() == mId ;
	}
	public void setMaster(){
		AudioEngine.setMasterPlayerById(mId);
	}

	/**
	 * Song listeners each get `set(song)` and their own `SongEventHandler` on every successful
	 * `setSong`; play listeners are told of `play` and `pause`.
	 */
	ArrayList<SongEventHandler.EventHandler> mSongListeners = new ArrayList<SongEventHandler.EventHandler>();
	ArrayList<PlayListener> mPlayListeners = new ArrayList<PlayListener>();
	/**
	 * Returns the list position at which the listener was stored, which is the index
	 * `removeSongListener` expects.
	 */
	public int addSongListener(SongEventHandler.EventHandler listener){
		int nextindex = mSongListeners.size();
		mSongListeners.add(listener);
		return nextindex;
	}
	
	public void removeSongListener(int index){
		mSongListeners.remove(index);
	}
	
	public void clearSongListener(){
		mSongListeners.clear();
	}
	
	public boolean setSong(Context context, Song song){
		
		
		// If the engine load fails, nothing below runs: the previous song, streams and listeners
		// stay as they were and false is returned.
		boolean result = AudioEngine.loadTrackToPlayer(context, this, song);

		if(result){
			// Sets the back reference from song to deck, then points every cached waveform stream
			// at the new song, so views that got a stream from `getWaveStream(id)` follow the
			// track change.
			song.setPlayer(this);
			mSong = song;
			Iterator<Map.Entry<Integer, WaveformStream>> it = mWaveStreamInstances.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<Integer, WaveformStream> e = it.next();
				WaveformStream ws = e.getValue();
				ws.clear();
				ws.setSong(song);
			}
			// A new `SongEventHandler` is created and started per listener on every successful
			// call, with the value 100 passed through unchanged.
			ListIterator<SongEventHandler.EventHandler> litr = mSongListeners.listIterator();
			while(litr.hasNext()){
				SongEventHandler.EventHandler l = litr.next();
				l.set(song);
				SongEventHandler h = new SongEventHandler(song, l, 100);
				h.start();
			}

			return true;
		}
		return false;
	}
	
	public boolean isSongSet(){
		return mSong != null;
	}
	
	public Song getSong(){
		return mSong;
	}
	
	public void play(){
		// The engine call comes first; listeners then get the current song, which is null if none
		// was set.
		AudioEngine.play(mId);
		ListIterator<PlayListener> litr = mPlayListeners.listIterator();
		while(litr.hasNext()){
			PlayListener l = litr.next();
			l.play(mSong);
		}
	}
	
	public void pause(){
		AudioEngine.pause(mId);
		ListIterator<PlayListener> litr = mPlayListeners.listIterator();
		while(litr.hasNext()){
			PlayListener l = litr.next();
			l.pause();
		}
	}
	
	public int getPosition(){
		return AudioEngine.getPosition(mId);
	}
	
	public void setPosition(int position){

		AudioEngine.setPosition(mId, position);

	}
	
	public void setPositionSync(int position) {
		AudioEngine.setPositionSync(mId, position);
	}
	
	public int getPositionPcm(){
		return AudioEngine.getPositionPcm(mId);
	}
	
	public void setPositionPcm(int pcm){
		AudioEngine.setPositionPcm(mId, pcm);
	}
	
	/** start and end in ms */
	public void setLoop(int start, int end){
		AudioEngine.setLoop(mId, start, end);
	}
	
	public void setFrequency(float freq){
		AudioEngine.setFrequency(mId, freq);
	}
	
	public float getCurrentFrequency(){
		return AudioEngine.getCurrentFrequency(mId);
	}
	
	public float getFrequency(){
		return AudioEngine.getFrequency(mId);
	}
	
	public void startScratch(){
		AudioEngine.startScratch(mId);
	}
	
	public void endScratch(){
		AudioEngine.endScratch(mId);
	}

	public void setVolume(float volume){
		AudioEngine.setVolume(mId, volume);
	}
	
	public float getVolume(){ 
		return AudioEngine.getVolume(mId);
	}
	
	public boolean isPlaying(){
		return AudioEngine.isPlaying(mId);
	}
	
	public boolean isPaused(){
		return AudioEngine.isPaused(mId);
	}
	
	/**
	 * True only when the engine reports playing, not paused, and a song is set; the scratch
	 * handler uses this to decide whether to pause again afterwards.
	 */
	public boolean isListening() {
		return isPlaying() && !isPaused() && mSong != null;
	}
	
	/**
	 * Dsps
	 */
	
	public void toggleDsp(int dsp){
		AudioEngine.toggleDsp(mId, dsp);
	}

	public void setDsp(int dsp, boolean b) {
		AudioEngine.setDsp(mId, dsp, b);
	}
	
	public boolean isActiveDsp(int dsp){
		return AudioEngine.isActiveDsp(mId, dsp);
	}
	
	public void setDspParam(int dsp, int param, float value){
		AudioEngine.setDspParam(mId, dsp, param, value);
	}
	
	public float getDspParam(int dsp, int param){
		return AudioEngine.getDspParam(mId, dsp, param);
	}
	
	/**
	 * Shortcuts
	 */
	
	public static Player getA(){
		return Player.get(A);
	}
	
	public static Player getB(){
		return Player.get(B);
	}
	
	public static Player getC(){
		return Player.get(C);
	}
	
	public static Player getD(){
		return Player.get(D);
	}
	
	/**
	 * RMS
	 */
	public float getDecibels(int channel){
		// `channel` is passed to the engine unchanged.
		return AudioEngine.getPlayerDecibels(mId, channel);
	}
	
	public float getRms(int channel){
		return AudioEngine.getPlayerRms(mId, channel);
	}
	
	/**
	 * freeze
	 */
	public void toogleFreeze(){
		AudioEngine.playerToogleFreeze(mId);
	}
	
	public static interface SongListener {
		public void set(Song song);
	}
	
	interface PlayListener {
		public void play(Song song);
		public void pause();
	}
	
	/**
	 * Package-private, and no method removes play listeners, so they accumulate for the life of
	 * the `Player`.
	 */
	void addPlayListener(PlayListener listener){
		mPlayListeners.add(listener);
	}

	/**
	 * Select
	 */
	public void select() {
		// Only records the id in the shared static field; the engine is not told.
		mSelected = mId;
		
	}
	public boolean isSelected(){
		return mId == mSelected;
	}
	public static Player getSelected() {
		return Player.get(mSelected);
	}
	
	/**
	 * Builds a `Song` from the media id and fills it from `MediaStore`; the result reflects only
	 * that fill, not the value `setSong` returns.
	 */
	public boolean loadTrack(int id, Context context) {
		Song track = new Song(id);
		boolean result = false;
		if(track.fillFromMediaStore(context)) {
			setSong(context, track);
			result = true;
		}
		return result;
		
	}
	
	/**
	 * MIXER
	 */
	public void setPflVolume(double volume) {
		// The double is narrowed to float for the engine; `getPflVolume` widens the engine value
		// back to double.
		AudioEngine.setPflVolume(mId, (float)volume);
	}
	
	public double getPflVolume() {
		return AudioEngine.getPflVolume(mId);
	}
	
	/**
	 * Fx
	 */
	
	public void setFxVolume(float volume){
		AudioEngine.setFxVolume(mId, volume);
	}
	
	public float getFxVolume(){
		return AudioEngine.getFxVolume(mId);
	}

	public boolean isKeylock() {
		return AudioEngine.isKeylock(mId);
	}

	public void setKeylock(boolean bool) {
		AudioEngine.setKeylock(mId, bool);
		
	}
	
	/**
	 * Slave sync
	 */
	public int getBeatOffsetPcmRespectToMaster(){
		return AudioEngine.getBeatOffsetPcmRespectToMaster(mId);
	}
	
	/**
	 * Wave stream
	 * 
	 */
	
	private HashMap<Integer, WaveformStream> mWaveStreamInstances = new HashMap<Integer, WaveformStream>();
	
	/**
	 * Cached per id: the first call creates a stream bound to the current song if any, later calls
	 * return that same instance, and `setSong` keeps it in step.
	 */
	public WaveformStream getWaveStream(int id) {
		WaveformStream ws;
		if (mWaveStreamInstances.containsKey(id)) {
			ws = mWaveStreamInstances.get(id);
		} else {
			ws = new WaveformStream();
			/**
			 * set song if not null
			 */
			if (mSong != null)
				ws.setSong(mSong);
			mWaveStreamInstances.put(id, ws);
		}
		return ws;
	}
	public WaveformStream getWaveStream() {
		// Not cached: each call returns a fresh stream bound to the song at call time, so a later
		// `setSong` does not update it.
		WaveformStream ws = new WaveformStream();
		if(mSong != null) ws.setSong(mSong);
		return ws;
	}

	public void clearWaveStream() {
		// Drops the cached streams; the next `getWaveStream(id)` builds a new one for the current
		// song.
		mWaveStreamInstances.clear();
	}


}
