/*
 * Keeps a static table of up to 50 downloadable files, each with a local and a server version, and
 * brings local copies up to date one file at a time. SetFilesVersions reloads the table saved in
 * friends.bin and merges a server list into it. UpdateFiles picks the first file that is behind,
 * and UpdateFile downloads it on a background thread. A finished download saves the table and
 * calls UpdateFiles(true), chaining downloads until nothing is behind; a non-2xx reply waits and
 * retries through ErrorOnDownload. InitLocalCopy separately loads the embedded file list from an
 * asset.
 */
package com.elravo.kingdom;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class MCFriendUpdater
{
    public static int DOWNLOAD_BUFFER_SIZE = 4096;
    public static String LOG_TAG = "FRIEND_UPD";
    /**
     * App-private file that SaveFiles writes the table to and LoadFiles reads it back from.
     */
    public static String mFilename = "friends.bin";
    /**
     * Fixed 50 slots where null means empty. AddFile fills the first null slot, LoadFiles swaps in
     * a fresh array, and a failed download nulls its own slot by index.
     */
    public static MCFriendFile mFilesNow[] = new MCFriendFile[50];
    /**
     * Prefix of every download link; UpdateFile appends the zero-padded server version, a slash
     * and the file name.
     */
    public static String mBaseURL = "";
    public static boolean mIsUpdaterEnabled = true;
    public static boolean mIsUseOnline = false;
    public static boolean mIsLatestVersion = false;
    public static boolean mUpdatedFromLocal = false;
    /**
     * Blocks a second download chain from starting; UpdateFiles sets it, and it is cleared when
     * all files are current or a download throws.
     */
    public static boolean mUpdateInProgress = false;
    public static MCFriendFile mEmbededFiles[];
    public static boolean isAlertPresent = false;

    /**
     * Stores a new record in the first empty slot. An empty name is ignored, and when all 50 slots
     * are taken the file is dropped without notice. Names are not checked for duplicates here, so
     * SetFilesVersions looks the name up first.
     */
    public static void AddFile(String filename, int version_local, int version_now)
    {
        if (!filename.equals(""))
        {
            for (int i = 0; i < mFilesNow.length; i++)
            {
                if (mFilesNow[i] == null)
                {
                    mFilesNow[i] = new MCFriendFile();
                    mFilesNow[i].mFilename = filename;
                    mFilesNow[i].mLocalVersion = version_local;
                    mFilesNow[i].mServerVersion = version_now;
                    return;
                }
            }
        }
    }

    /**
     * Runs on its own thread after a non-2xx reply. It waits SDLActivity.mTimeoutFriends
     * milliseconds, then forces UpdateFiles, which retries the same file because its local version
     * is still behind. An interrupt or any other exception ends the retry silently.
     */
    public static void ErrorOnDownload()
    {
        try {
            Thread.sleep(SDLActivity.mTimeoutFriends);
            UpdateFiles(true);
        } catch (Exception e) {
        }
    }
    
    /**
     * Exact, case-sensitive linear scan; returns the first match, or null when the name is not
     * tracked.
     */
    public static MCFriendFile GetFileWithName(String filename)
    {
        for (int i = 0; i < mFilesNow.length; i++)
        {
            if (mFilesNow[i] != null)
            {
                if (mFilesNow[i].mFilename.equals(filename))
                {
                    return mFilesNow[i];
                }
            }
        }
        return null;
    }

    /**
     * Left-pads with zeros to at least four characters: 7 gives 0007, 123 gives 0123, 12345 stays
     * as is.
     */
    public static String GetFullVersion(int version)
    {
        String ver = Integer.toString(version);
        while (ver.length() < 4)
        {
            ver = "0" + ver;
        }        
        return ver;
    }

    public static boolean UpdateFromLocal(MCFriendFile file)
    {
        return false;
    }

    /**
     * Reads the first line of the asset friends_def/local.txt, a semicolon-separated list of
     * name,version entries that may add a checksum and a size. Each accepted entry gets equal
     * local and server versions.
     */
    public static void InitLocalCopy()
    {
        IntLog.d(LOG_TAG,"InitLocalCopy()");
        try
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(SDLActivity.manager.open("friends_def/local.txt")));
            String local_versions = in.readLine();
            IntLog.d(LOG_TAG,"Local versions : " + local_versions);
            String files[] = local_versions.split(";");
            IntLog.d(LOG_TAG,"Count: " + files.length);
            mEmbededFiles = new MCFriendFile[files.length];
            for (int idx = 0; idx < files.length; idx++)
            {
                String filename_and_version[] = files[idx].split(",");
                // Example: a.bin,3,12345 yields name a.bin, both versions 3, checksum 12345 and
                // size 0. An entry with one field or more than four is only logged, and its slot
                // stays null.
                if (filename_and_version.length >= 2 && filename_and_version.length <= 4) // without or with CRC, and with size
                {
                    String name = filename_and_version[0];
                    int version = Integer.parseInt(filename_and_version[1]);
                    mEmbededFiles[idx] = new MCFriendFile();
                    mEmbededFiles[idx].mFilename = name;
                    mEmbededFiles[idx].mLocalVersion = version;
                    mEmbededFiles[idx].mServerVersion = version;
                    mEmbededFiles[idx].mCRC = 0;
                    mEmbededFiles[idx].mFileSize = 0;
                    if (filename_and_version.length == 3)
                    {
                        mEmbededFiles[idx].mCRC = Long.parseLong(filename_and_version[2]);
                    }
                    if (filename_and_version.length == 4)
                    {
                        mEmbededFiles[idx].mFileSize = Integer.parseInt(filename_and_version[3]);
                    }
                    IntLog.d(LOG_TAG,"Local file: ~" + mEmbededFiles[idx].mFilename + "~ " + mEmbededFiles[idx].mLocalVersion);
                }
                else
                {
                    IntLog.d(LOG_TAG,"From file count: " + filename_and_version[0]);
                }
            }
            in.close();
        }
        catch (Exception e)
        {
            // An empty or missing asset, or a non-numeric field, stops parsing here; entries
            // already parsed are kept.
            IntLog.d(LOG_TAG,"InitLocalCopy() caught exception");
        }

        IntLog.d(LOG_TAG,"Init local ok!");
        mUpdatedFromLocal = true;        
    }

    /**
     * Reads the layout SaveFiles writes: a format number that must be 0, a count, then per record
     * the local version, server version, name length and name bytes. For each name it also re-sums
     * the stored file so SetFilesVersions can compare the checksum with the server's.
     */
    public static void LoadFiles()
    {
        IntLog.d(LOG_TAG,"LoadFiles()");
        try
        {
            // openFileInput throws FileNotFoundException when the file is absent, so a first run
            // ends in the catch below with the table unchanged.
            FileInputStream fin = SDLActivity.mSingleton.openFileInput(mFilename);
            
            if (fin == null)
            {
                IntLog.d(LOG_TAG,"No such file: " + mFilename);
                return;
            }
            
            int version = AutoUpgrade.ReadInt(fin);
            if (version != 0)
            {
                IntLog.d(LOG_TAG,"LoadFiles(): Wrong version");
                fin.close();
                return;
            }
            
            int count = AutoUpgrade.ReadInt(fin);
            IntLog.d(LOG_TAG,"LoadFiles(): Got " + count + " files");
            // The table is replaced only after the format check passes. A count above 50 overruns
            // this array, and the exception keeps the records read so far.
            mFilesNow = new MCFriendFile[50];
            for (int i = 0; i < count; i++)
            {
                mFilesNow[i] = new MCFriendFile();
                mFilesNow[i].mLocalVersion = AutoUpgrade.ReadInt(fin);
                mFilesNow[i].mServerVersion = AutoUpgrade.ReadInt(fin);

                int name_size = AutoUpgrade.ReadInt(fin);
                // A zero-length name drops the record and leaves its slot null.
                if (name_size > 0)
                {
                    byte buf[] = new byte[name_size];
                    fin.read(buf, 0, name_size);
                    mFilesNow[i].mFilename = new String(buf);
                
                    IntLog.d(LOG_TAG,"LoadFiles(): Trying to find CRC for file: " + mFilesNow[i].mFilename);
                    FileInputStream inf = null;
                    // A missing or unreadable stored file leaves the checksum at what was summed,
                    // 0 if missing. SetFilesVersions then sees a mismatch against any nonzero
                    // server checksum and refetches the file.
                    long crc = 0;
                    try
                    {
                        inf = SDLActivity.mSingleton.openFileInput(mFilesNow[i].mFilename);
                        int read = 0;
                        int size = 0;

                        while (true)
                        {
                            byte data[] = new byte[4096];
                            read = inf.read(data, 0, 4096);
                            if (read <= -1)
                            {
                                break;
                            }
                            size += read;
                            // Simple checksum: sum of unsigned bytes modulo 10^9
                            for (int x = 0; x < read; x++)
                            {
                                crc += data[x] & 0xff;
                                crc %= (1000000000);
                            }
                        }
                        if (inf != null)
                        {
                            inf.close();
                        }
                    } catch(Exception e) {
                    }

                    mFilesNow[i].mCRC = crc;
                    IntLog.d(LOG_TAG,"LoadFiles(): CRC for file: " + mFilesNow[i].mFilename + " = " + mFilesNow[i].mCRC);
                }
                else
                {
                    mFilesNow[i] = null;
                }
            }
            fin.close();
        }
        catch (Exception e)
        {
            IntLog.d(LOG_TAG,"Cannot load files: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Deletes and rewrites friends.bin, counting non-null slots first so null gaps are squeezed
     * out while slot order is kept; an empty table writes format 0 and count 0.
     */
    public static void SaveFiles()
    {
        IntLog.d(LOG_TAG,"SaveFiles()");

        try {
            SDLActivity.mSingleton.deleteFile(mFilename);
        } catch (Exception e) {
        }

        try
        {
            FileOutputStream fout = SDLActivity.mSingleton.openFileOutput(mFilename, Context.MODE_PRIVATE);
            if (fout != null)
            {
                int version = 0;
                AutoUpgrade.WriteInt(fout, version);
                
                int count = 0;
                for (int i = 0; i < mFilesNow.length; i++)
                {
                    if (mFilesNow[i] != null)
                    {
                        count++;
                    }
                }
                IntLog.d(LOG_TAG,"Saving " + count + " files");
                AutoUpgrade.WriteInt(fout, count);
                for (int i = 0; i < mFilesNow.length; i++)
                {
                    if (mFilesNow[i] != null)
                    {
                        AutoUpgrade.WriteInt(fout, mFilesNow[i].mLocalVersion);
                        AutoUpgrade.WriteInt(fout, mFilesNow[i].mServerVersion);
                        byte[] buf = mFilesNow[i].mFilename.getBytes();
                        if (buf.length <= 0)
                        {
                            IntLog.d(LOG_TAG,"Got negative size after name conversion: " + mFilesNow[i].mFilename);
                        }
                        AutoUpgrade.WriteInt(fout, buf.length);
                        fout.write(buf);
                    }
                }
                fout.close();
            }
        }
        catch (Exception e)
        {
            IntLog.d(LOG_TAG,"Cannot save to file: " + e.toString());
            e.printStackTrace();
        }
    }

    public static void SetBaseURL(String url)
    {
        mBaseURL = url;
    }

    /**
     * Merges server entries of name,version, each optionally followed by a checksum and a size,
     * into the table reloaded from friends.bin. Each entry needs at least a name and a version.
     * The size is only logged.
     */
    public static void SetFilesVersions(String files)
    {
        LoadFiles();
        
        String file_ver_pairs[] = files.split(";");
        for (int i = 0; i < file_ver_pairs.length; i++)
        {
            String p[] = file_ver_pairs[i].split(",");
            if (p.length > 2)
            {
                IntLog.d(LOG_TAG,"Got new pair: " + p[0] + " version: " + p[1] + " crc: " + p[2] + " size: " + (p.length > 3 ? p[3] : "none"));
            }
            else
            {
                IntLog.d(LOG_TAG,"Got new pair: " + p[0] + " version: " + p[1] + " without CRC");
            }
            // Example: a saved a.bin at local 3 with checksum 500 meets a.bin,4,500. The checksums
            // match, so local stays 3 against server 4, and UpdateFiles fetches it. With
            // a.bin,3,600 instead, local drops to 0 and the file is refetched.
            MCFriendFile fl = GetFileWithName(p[0]);
            long crc = 0;
            if (p.length > 2)
            {
                crc = Long.parseLong(p[2]);
            }
            if (fl == null)
            {
                IntLog.d(LOG_TAG,"No such file, adding");
                // New names start at local version 0, so the next UpdateFiles call downloads them.
                AddFile(p[0], 0, Integer.parseInt(p[1]));
            }
            else
            {
                fl.mServerVersion = Integer.parseInt(p[1]);
                if (crc != 0)
                {
                    if (fl.mCRC != crc)
                    {
                        IntLog.d(LOG_TAG,"Wrong CRC: local (" + fl.mCRC + ") doesn't match server (" + crc + ")");
                        fl.mLocalVersion = 0;
                    }
                }
            }
        }

        for (int i = 0; i < mFilesNow.length; i++)
        {
            if (mFilesNow[i] != null)
            {
                IntLog.d(LOG_TAG,"File record after load: " + mFilesNow[i].mFilename + " local ver: " + mFilesNow[i].mLocalVersion + " ver: " + mFilesNow[i].mServerVersion + " crc: " + mFilesNow[i].mCRC);
            }
        }
    }

    public static void SetUpdaterEnabled(boolean is_enabled)
    {
        mIsUpdaterEnabled = is_enabled;
    }

    public static void SetUseOnline(boolean is_use)
    {
        mIsUseOnline = is_use;
    }

    /**
     * Downloads one file on a new thread into load.tmp, moves it over the file's name and marks it
     * current. For version 12 of a.bin the link is mBaseURL followed by 0012/a.bin, plus ?guid=
     * and the stored id when one exists.
     */
    public static void UpdateFile(final MCFriendFile file, final int index)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    String link = mBaseURL + GetFullVersion(file.mServerVersion) + "/" + file.mFilename;

                    try {
                        SharedPreferences prefs = SDLActivity.mSingleton.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE);
                        String guid = prefs.getString("MC_guid", null);
                        if (guid != null) {
                            link = link + "?guid=" + guid;
                        }
                    } catch (Exception e) {
                    }

                    URL url = new URL(link);
                    
                    IntLog.d(LOG_TAG,"Downloading: " + url.toString());
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    
                    // Check for http error codes, 2xx is OK
                    if (conn.getResponseCode() / 100 == 2) {
                        int file_size = 0;

                        try {
                            SDLActivity.mSingleton.deleteFile("load.tmp");
                        } catch (Exception e) {
                        }
                        
                        // Download into a temporary file first, then move it over the target
                        String dst = "load.tmp";
                        FileOutputStream fout = SDLActivity.mSingleton.openFileOutput(dst, Context.MODE_PRIVATE);
                        InputStream in = conn.getInputStream();
                        while (true)
                        {                     
                            byte data[] = new byte[DOWNLOAD_BUFFER_SIZE];
                            int size = in.read(data, 0, DOWNLOAD_BUFFER_SIZE);
                            if (size == -1)
                            {
                                break;
                            }

                            file_size += size;
                            fout.write(data, 0, size);
                        }
                        fout.close();
                        in.close();

                        IntLog.d(LOG_TAG,"Downloaded file size: " + file_size);

                        // Local is zeroed before the old file is deleted and set to the server
                        // version only after the rename. The table is then saved so a restart sees
                        // the new version.
                        file.mLocalVersion = 0;
                        try {
                            SDLActivity.mSingleton.deleteFile(file.mFilename);
                        } catch (Exception e) {
                        }
                        File fl = SDLActivity.mSingleton.getFileStreamPath("load.tmp");
                        fl.renameTo(SDLActivity.mSingleton.getFileStreamPath(file.mFilename));
                        file.mLocalVersion = file.mServerVersion;
                        SaveFiles();
                        
                        // Forced, since mUpdateInProgress is still true; this fetches the next
                        // file that is behind or ends the chain.
                        UpdateFiles(true);
                    }
                    else
                    {
                        // mUpdateInProgress stays true during the retry wait, so non-forced
                        // UpdateFiles calls return early.
                        conn.getResponseCode();
                        
                        new Thread(
                                new Runnable()
                                {

                                    @Override
                                    public void run()
                                    {
                                        ErrorOnDownload();
                                    }
                                }
                        ).start();
                    }

                }
                catch (Exception e)
                {
                    // A malformed link or I/O error ends the chain without retry. It also empties
                    // this slot, so later UpdateFiles calls skip the file until the table is
                    // reloaded.
                    IntLog.d(LOG_TAG,"Can't download: " + e.toString());
                    mUpdateInProgress = false;
                    mFilesNow[index] = null;
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Returns at once while SDLMain.g_GettingSaveInProgress is set. A non-forced call also returns
     * while a chain runs; the chain itself passes force to get past that check.
     */
    public static void UpdateFiles(boolean force)
    {
        IntLog.d(LOG_TAG,"UpdateFiles()");

        if (SDLMain.g_GettingSaveInProgress) return;
        
        IntLog.d(LOG_TAG,"UpdateFiles(): 1 and progress = " + mUpdateInProgress);
        if (mUpdateInProgress && !force)
        {
            return;
        }

        IntLog.d(LOG_TAG,"UpdateFiles(): 2");

        // Set before the enabled check, so with the updater disabled the flag stays true and later
        // non-forced calls return above.
        mUpdateInProgress = true;
        if (!mIsUpdaterEnabled)
        {
            IntLog.d(LOG_TAG,"Updater is disabled");
            return;
        }

        IntLog.d(LOG_TAG,"UpdateFiles(): checking files");

        // Starts at most one download. Example: slots a 3/3, b 0/2, c 1/5 fetch b first, then c
        // once b's download calls back here.
        for (int i = 0; i < mFilesNow.length; i++)
        {
            if (mFilesNow[i] != null)
            {
                if (mFilesNow[i].mLocalVersion < mFilesNow[i].mServerVersion)
                {
                    IntLog.d(LOG_TAG,"Found file to update: " + mFilesNow[i].mFilename + " updating from/to: " + mFilesNow[i].mLocalVersion + "/" + mFilesNow[i].mServerVersion);
                    UpdateFile(mFilesNow[i], i);
                    return;
                }
            }
        }
        IntLog.d(LOG_TAG,"All files up to date!");
        mIsLatestVersion = true;
        mUpdateInProgress = false;
    }
}
