/*
 * Stand-in for the maker's UpgradeInfoProvider (a module no registry serves): what the upgrader
 * asks of the program that starts it, as Installer answers it.
 */
package com.alrito.upgrader;

import java.io.IOException;

public interface UpgradeInfoProvider {
	void errorMsg(String msg);

	boolean isForcedUpdate();

	String getWorkingDirectory();

	String getApplicationVersion();

	boolean canMakeUpgrade();

	String getCustomerName();

	String getSubRelease();

	String getTomcatServiceName();

	String JAR_NAME();

	void upgradeAboutToStart() throws IOException;

	boolean outputToFile();

	String fetchCrmAlritoUrl();
}
