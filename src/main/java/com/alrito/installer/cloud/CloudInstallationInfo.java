package com.alrito.installer.cloud;

import com.alrito.installer.InstallationInfoProvider;

/**
 * Holds installation answers set in code rather than read from a console; each interface method
 * just returns its field.
 */
public class CloudInstallationInfo implements InstallationInfoProvider {
	private String tomcatDownloadURL;
	/**
	 * A fresh writer is created per instance, so Tomcat settings start from that class's own
	 * defaults.
	 */
	private TomcatConfigWriter tomcatConfig = new TomcatConfigWriter();
	private String key;
	private String dataBaseType;
	private String dataBaseServer;
	private String databasePort;
	private String databaseName;
	private String databaseUserName;
	private String erpWarsPath;
	private String tomcatPath;
	private String databasePassword;
	private String serverAddress;
	private String guiServerURL;
	private String customerName;
	private String subServer;
	private boolean shouldStartUpgrader;
	private String subRelease;
	private String tomcatServiceName;
	/**
	 * Stored as text and defaults to 30000 unless a caller sets another value.
	 */
	private String maxMemory="30000";

	@Override
	public String pwd() {
		// The key field backs pwd, so setKey is what supplies the value this method returns.
		return key;

	}

	@Override
	public String dataBaseType() {
		return dataBaseType;

	}

	@Override
	public String dataBaseServer() {
		return dataBaseServer;
	}

	@Override
	public String databasePort() {
		return databasePort;
	}

	@Override
	public String databaseName() {
		return databaseName;
	}

	@Override
	public String databaseUserName() {
		return databaseUserName;
	}

	@Override
	public String erpWarsPath() {
		return erpWarsPath;
	}

	@Override
	public String tomcatPath() {
		return tomcatPath;
	}

	@Override
	public String databasePassword() {
		return databasePassword;
	}

	/**
	 * Does nothing here, so finishing leaves no resources to release and no output is printed.
	 */
	@Override
	public void ok() {
	}

	/**
	 * Errors are ignored: unlike the console provider, the process is not stopped and nothing is
	 * reported.
	 */
	@Override
	public void error(String message) {
	}

	/**
	 * Informational messages are discarded.
	 */
	@Override
	public void info(String msg) {
	}


	@Override
	public String serverAddress() {
		return serverAddress;
	}

	@Override
	public String guiServerURL() {
		return guiServerURL;
	}

	@Override
	public boolean shouldStartUpgrader() {
		return shouldStartUpgrader;
	}


	@Override
	public String subRelease() {
		return subRelease;
	}

	@Override
	public String tomcatServiceName() {
		return tomcatServiceName;
	}

	@Override
	public String customerName() {
		return customerName;
	}

	@Override
	public String subServer() {
		return subServer;
	}
	@Override
	public String dbConnectionString() {
		// Delegates to the interface default, which builds the string from this object's database
		// getters.
		return InstallationInfoProvider.super.dbConnectionString();
	}

	@Override
	public boolean updateServerAddress(String serverAddress) {
		// Always accepted and stored, so later serverAddress calls return the new value.
		this.serverAddress = serverAddress;
		return true;
	}

	@Override
	public boolean shouldValidateDBVersion() {
		return true;
	}

	/**
	 * Marked as an override, so the interface also declares this setter and callers through it
	 * reach this field.
	 */
	@Override
	public void setDatabasePassword(String databasePassword) {
		this.databasePassword = databasePassword;
	}

	/**
	 * @return the customerName
	 */
	public String getCustomerName() {
		return customerName;
	}

	/**
	 * @param customerName
	 *            the customerName to set
	 */
	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	/**
	 * @return the databaseName
	 */
	public String getDatabaseName() {
		return databaseName;
	}

	/**
	 * @param databaseName
	 *            the databaseName to set
	 */
	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	/**
	 * @return the databasePassword
	 */
	public String getDatabasePassword() {
		return databasePassword;
	}

	/**
	 * @return the databasePort
	 */
	public String getDatabasePort() {
		return databasePort;
	}

	/**
	 * @param databasePort
	 *            the databasePort to set
	 */
	public void setDatabasePort(String databasePort) {
		this.databasePort = databasePort;
	}

	/**
	 * @return the dataBaseServer
	 */
	public String getDataBaseServer() {
		return dataBaseServer;
	}

	/**
	 * @param dataBaseServer
	 *            the dataBaseServer to set
	 */
	public void setDataBaseServer(String dataBaseServer) {
		this.dataBaseServer = dataBaseServer;
	}

	/**
	 * @return the dataBaseType
	 */
	public String getDataBaseType() {
		return dataBaseType;
	}

	/**
	 * @param dataBaseType
	 *            the dataBaseType to set
	 */
	public void setDataBaseType(String dataBaseType) {
		this.dataBaseType = dataBaseType;
	}

	/**
	 * @return the databaseUserName
	 */
	public String getDatabaseUserName() {
		return databaseUserName;
	}

	/**
	 * @param databaseUserName
	 *            the databaseUserName to set
	 */
	public void setDatabaseUserName(String databaseUserName) {
		this.databaseUserName = databaseUserName;
	}

	/**
	 * @return the erpWarsPath
	 */
	public String getErpWarsPath() {
		return erpWarsPath;
	}

	/**
	 * @param erpWarsPath
	 *            the erpWarsPath to set
	 */
	public void setErpWarsPath(String erpWarsPath) {
		this.erpWarsPath = erpWarsPath;
	}

	/**
	 * @return the guiServerURL
	 */
	public String getGuiServerURL() {
		return guiServerURL;
	}

	/**
	 * @param guiServerURL
	 *            the guiServerURL to set
	 */
	public void setGuiServerURL(String guiServerURL) {
		this.guiServerURL = guiServerURL;
	}

	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @param key
	 *            the key to set
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * @return the serverAddress
	 */
	public String getServerAddress() {
		return serverAddress;
	}

	/**
	 * @param serverAddress
	 *            the serverAddress to set
	 */
	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	/**
	 * @return the shouldStartUpgrader
	 */
	public boolean isShouldStartUpgrader() {
		return shouldStartUpgrader;
	}

	/**
	 * @param shouldStartUpgrader
	 *            the shouldStartUpgrader to set
	 */
	public void setShouldStartUpgrader(boolean shouldStartUpgrader) {
		this.shouldStartUpgrader = shouldStartUpgrader;
	}

	/**
	 * @return the subRelease
	 */
	public String getSubRelease() {
		return subRelease;
	}

	/**
	 * @param subRelease
	 *            the subRelease to set
	 */
	public void setSubRelease(String subRelease) {
		this.subRelease = subRelease;
	}

	/**
	 * @return the subServer
	 */
	public String getSubServer() {
		return subServer;
	}

	/**
	 * @param subServer the subServer to set
	 */
	public void setSubServer(String subServer) {
		this.subServer = subServer;
	}

	/**
	 * @return the tomcatDownloadURL
	 */
	public String getTomcatDownloadURL() {
		return tomcatDownloadURL;
	}

	/**
	 * @param tomcatDownloadURL the tomcatDownloadURL to set
	 */
	public void setTomcatDownloadURL(String tomcatDownloadURL) {
		this.tomcatDownloadURL = tomcatDownloadURL;
	}

	/**
	 * @return the tomcatPath
	 */
	public String getTomcatPath() {
		return tomcatPath;
	}

	/**
	 * @param tomcatPath the tomcatPath to set
	 */
	public void setTomcatPath(String tomcatPath) {
		this.tomcatPath = tomcatPath;
	}

	/**
	 * @return the tomcatServiceName
	 */
	public String getTomcatServiceName() {
		return tomcatServiceName;
	}

	/**
	 * @param tomcatServiceName the tomcatServiceName to set
	 */
	public void setTomcatServiceName(String tomcatServiceName) {
		this.tomcatServiceName = tomcatServiceName;
	}

	/**
	 * @return the tomcatConfig
	 */
	public TomcatConfigWriter getTomcatConfig() {
		return tomcatConfig;
		
	}

	/**
	 * @param tomcatConfig the tomcatConfig to set
	 */
	public void setTomcatConfig(TomcatConfigWriter tomcatConfig) {
		this.tomcatConfig = tomcatConfig;
	}

	/**
	 * @return the maxMemory
	 */
	public String getMaxMemory() {
		return maxMemory;
	}

	/**
	 * @param maxMemory the maxMemory to set
	 */
	public void setMaxMemory(String maxMemory) {
		this.maxMemory = maxMemory;
	}

}
