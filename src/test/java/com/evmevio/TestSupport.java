/*
 * Gives the Robolectric tests a known starting point. Engine and deck statics are reset by
 * construction and reflection, audio is written to a deterministic WAV file, and the host's
 * MediaStore authority is answered by an in-memory SQLite table whose rows point at those files.
 * Tests call resetEngine first, then mediaStore with the paths wav returned, before any activity
 * queries the store.
 */
package com.evmevio;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import com.selsadex.adj.Player;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Test files and the host's MediaStore. */
public class TestSupport {

	/** A fresh engine, decks and media-button receiver: they outlive a test in one JVM. */
	public static void resetEngine() {
		FmodWrapper.end();
		for (int i = 0; i < 4; i++) new Player(i);
		// Clearing the static by reflection means no receiver from an earlier test is carried into
		// the next one.
		ReflectionHelpers.setStaticField(com.selsadex.adj.RemoteControlUtils.class, "sReceiver", null);
	}

	/** The preferences FmodWrapper read when it was first loaded in this JVM. */
	public static SharedPreferences enginePrefs() {
		// Reflection reads a private static field by name; if the name differs from the field in
		// FmodWrapper, this throws.
		return ReflectionHelpers.getStaticField(FmodWrapper.class, "mPref");
	}

	/** The preferences AdjActivity read when it was first loaded in this JVM. */
	public static SharedPreferences adjPrefs() {
		return ReflectionHelpers.getStaticField(AdjActivity.class, "mPref");
	}

	/** A 16-bit mono WAV: a short 1 kHz blip on every beat at bpm, over quiet noise. */
	public static File wav(File dir, String name, int rate, double seconds, double bpm) throws IOException {
		int frames = (int) (rate * seconds);
		File f = new File(dir, name);
		DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
		out.writeBytes("RIFF");
		// DataOutputStream writes big-endian but WAV fields are little-endian, hence each
		// reverseBytes. The RIFF size counts the 36 header bytes after it plus 2 bytes per 16-bit
		// mono frame.
		out.writeInt(Integer.reverseBytes(36 + frames * 2));
		out.writeBytes("WAVEfmt ");
		// The fmt chunk holds a size of 16, PCM format 1, 1 channel, the sample rate, a byte rate
		// of rate × 2, a block align of 2, and 16 bits per sample.
		out.writeInt(Integer.reverseBytes(16));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeInt(Integer.reverseBytes(rate));
		out.writeInt(Integer.reverseBytes(rate * 2));
		out.writeShort(Short.reverseBytes((short) 2));
		out.writeShort(Short.reverseBytes((short) 16));
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes(frames * 2));
		// A fixed seed makes every generated file identical, so analysis results repeat between
		// runs.
		java.util.Random noise = new java.util.Random(1);
		// Frames per beat: 8000 Hz at 120 bpm gives 4000, so t restarts at 0 every half second.
		double beat = rate * 60.0 / bpm;
		for (int i = 0; i < frames; i++) {
			double t = (i % beat) / rate;
			double s = noise.nextGaussian() * 200;
			// For the first 30 ms of each beat, a 1 kHz sine of peak 20000 fades linearly to zero;
			// the rest is only noise with a standard deviation of 200.
			if (t < 0.03) s += 20000 * Math.sin(2 * Math.PI * 1000 * t) * (1 - t / 0.03);
			out.writeShort(Short.reverseBytes((short) s));
		}
		out.close();
		return f;
	}

	/** Registers the host's MediaStore with these tracks: {title, path} pairs, ids from 1. */
	public static void mediaStore(String... titlesAndPaths) {
		// setupContentProvider creates the provider, runs onCreate and registers it under the
		// MediaStore authority, so each call starts from an empty table.
		Media media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		// Arguments come in title and path pairs; an odd count throws on the missing path.
		for (int i = 0; i < titlesAndPaths.length; i += 2) {
			ContentValues v = new ContentValues();
			v.put(MediaStore.Audio.Media.TITLE, titlesAndPaths[i]);
			v.put(MediaStore.Audio.Media.DATA, titlesAndPaths[i + 1]);
			v.put(MediaStore.Audio.Media.IS_MUSIC, 1);
			media.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
		}
	}

	public static class Media extends ContentProvider {
		private SQLiteDatabase mDb;

		@Override
		public boolean onCreate() {
			// A null path gives an in-memory database that lives only as long as the provider.
			mDb = SQLiteDatabase.create(null);
			// The column names match MediaStore's title, _data and is_music, so the app's
			// projections and selections run against this table unchanged.
			mDb.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, _data TEXT, is_music INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The uri is ignored, so every MediaStore uri reads this one table.
			return mDb.query("audio", projection, selection, args, null, null, sort);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The appended id is the new rowid, which starts at 1 in a fresh table.
			return ContentUris.withAppendedId(uri, mDb.insert("audio", null, values));
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
