/*
 * Receives the friends response, a success flag and the stored fbid.
 */
package com.elravo.kingdom;

public interface FFFListener {
	
	public void FriendsLoaded(String result, boolean ok, String fbid);

}
