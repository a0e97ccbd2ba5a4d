/*
 * Plain public-field record describing one upgrade entry, with no behavior.
 */
package com.elravo.kingdom;

public class UpgradeEntry
{
	public String name;
	public String alias;
	public int version;
	public int offset;
	public int size;
}
