package com.elravo.kingdom;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * A quiet update downloads new data files while the game runs: FileDownloader writes each as
 * "qu_" + name, starting with the int 999. The engine keeps the files it has loaded, so the
 * downloads are put in place at the next start, before the game loads: one newer than the data
 * built in becomes the up_ file SDLMain.loadFile prefers; any other (cut short) is dropped.
 */
public class QueitUpdate
{
	public static void FlushFilesFromLastUpdate()
	{
		for (String name : SDLActivity.mSingleton.fileList())
		{
			if (!name.startsWith("qu_"))
				continue;
			File file = SDLActivity.mSingleton.getFileStreamPath(name);
			int version = 0;
			try
			{
				InputStream in = new FileInputStream(file);
				version = AutoUpgrade.ReadInt(in);
				in.close();
			}
			catch (Exception e)
			{
			}
			if (version > AutoUpgrade.SYSTEM_VERSION && file.renameTo(SDLActivity.mSingleton.getFileStreamPath("up_" + name.substring(3))))
			{
				IntLog.d("MC_dev", "Queit: put in place " + name);
			}
			else
			{
				IntLog.d("MC_dev", "Queit: dropped " + name);
				file.delete();
			}
		}
	}
}
