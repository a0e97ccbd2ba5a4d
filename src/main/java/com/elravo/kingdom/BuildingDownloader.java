package com.elravo.kingdom;

import android.provider.Settings;

import java.net.URLEncoder;
import java.util.Arrays;

/**
 * Building info and images from the game server, for the engine (mcRequestBuildingInfo/Image).
 * The answer arrives in memory, tagged with the building id (info) or the image name; the engine
 * gets its bytes through fetchFile, then mcLoadedDataOrImage with the building id, or 0 for an
 * image.
 */
public class BuildingDownloader
{
	public static void GetBuildingInfo(int buildingID)
	{
		Request("&building=" + buildingID + "&action=building_info", Integer.valueOf(buildingID));
	}

	public static void GetBuildingImage(String name)
	{
		Request("&image=" + name + "&action=building_image", name);
	}

	// As the other game server requests: guid and sid, encoded with the XOR key and encode64.
	private static void Request(String values, Object tag)
	{
		String sid = Settings.Secure.getString(SDLActivity.mSingleton.getContentResolver(), Settings.Secure.ANDROID_ID);
		String requestLine = "guid=" + SDLActivity.mSingleton.getGUID() + "&sid=" + sid + values + "&sanity=1";
		byte[] result = SDLMain.encrypt(requestLine, "XOR_KEY_PLACEHOLDER");
		new FileDownloader("http://game-server.example/building.php?a=" + URLEncoder.encode(SDLMain.encode64(result)), "output_buffer", tag);
	}

	public static void ByteArrayLoaded(byte[] dataLoaded, Object tag)
	{
		IntLog.d("MC_dev", "Building data loaded: " + tag);
		// The int 999 FileDownloader puts first is not the engine's.
		SDLMain.fetchFile(Arrays.copyOfRange(dataLoaded, 4, dataLoaded.length));
		SDLMain.mcLoadedDataOrImage(tag instanceof Integer ? (Integer) tag : 0);
	}
}
