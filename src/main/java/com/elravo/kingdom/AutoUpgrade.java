package com.elravo.kingdom;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The data version built into the app, the ints of the update files, and the game's state as the
 * engine tells it.
 */
public class AutoUpgrade
{
	// An up_ file starts with its version (FileDownloader writes 999); SDLMain.loadFile takes it
	// instead of the asset when that version is higher than this one.
	public static final int SYSTEM_VERSION = 1;

	public static int mGameState = 0;

	// Big-endian, as SDLMain.ReadInt reads; the end of the stream throws EOFException.
	public static int ReadInt(InputStream s) throws IOException
	{
		return new DataInputStream(s).readInt();
	}

	public static void WriteInt(OutputStream s, int value) throws IOException
	{
		new DataOutputStream(s).writeInt(value);
	}

	/**
	 * The engine tells the game's state (Upgr_SetGameState) once it has loaded, so the loading step
	 * CrashStats keeps is dropped: the next start does not take this one for a crash while loading.
	 */
	public static void SetGameState(int state)
	{
		IntLog.d("MC_dev", "Upgr: game state " + state);
		mGameState = state;
		CrashStats.LoadStepNow(0);
	}
}
