/*
 * Plain record of one tracked file: name, checksum, size and two versions.
 */
package com.elravo.kingdom;

public class MCFriendFile
{
    public String mFilename;
    public long mCRC;
    public int mFileSize;
    public int mLocalVersion;
    public int mServerVersion;
}
