/*
 * Plain stand-in for the vendor's upgrader program: it and its release server cannot be had here,
 * so it changes nothing and reports that the release could not be fetched.
 */
package com.alrito.upgrader;

public class AutoUpgrader {

	public static void upgrade(UpgradeInfoProvider provider) {
		provider.errorMsg("Could not fetch the latest release from " + provider.fetchCrmAlritoUrl()
				+ ": the release server is not available to this installer");
	}
}
