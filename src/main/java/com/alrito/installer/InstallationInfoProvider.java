/*
 * Gives Installer the key, the database settings, the archive and server paths and the upgrade
 * choices, and takes back its ok, error and info messages. The default methods derive the customer
 * name, sub-server and service name from the key and the server path, so an implementation only
 * has to supply the raw inputs.
 */
package com.alrito.installer;

import com.alrito.common.utils.GeneralSettings;
import com.alrito.upgrader.UpgLcMngr;

import javax.swing.JOptionPane;

public interface InstallationInfoProvider {
	String pwd();

	String dataBaseType();

	String dataBaseServer();

	String databasePort();

	String databaseName();

	String databaseUserName();

	String erpWarsPath();

	String tomcatPath();

	String databasePassword();

	void ok();

	void error(String msg);

	void info(String msg);

	String serverAddress();

	String guiServerURL();

    default String customerName() {
        return UpgLcMngr.customerName(pwd());
    }

    default String subServer() {
        return UpgLcMngr.subServer(pwd());
    }

	boolean shouldStartUpgrader();

	String subRelease();

    default String tomcatServiceName() {
        return GeneralSettings.calcTomcatServiceNameFromPath(tomcatPath());
    }

    default String dbConnectionString() {
        return "jdbc:sqlserver://" + dataBaseServer() + ":" + databasePort() + ";database=" + databaseName()
                + ";encrypt=true;trustServerCertificate=true;";
    }

    default boolean updateServerAddress(String server) {
        return false;
    }

    boolean shouldValidateDBVersion();

    default void setDatabasePassword(String password) {
    }

    default String promptForMaxMemory() {
        return JOptionPane.showInputDialog("Please input Max Memory (if left blank will be 20000)");
    }


}
