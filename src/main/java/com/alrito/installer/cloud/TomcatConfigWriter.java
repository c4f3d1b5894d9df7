package com.alrito.installer.cloud;

import com.alrito.common.utilities.ObjectChecker;

import java.lang.reflect.Field;

/**
 * Collects Tomcat installer settings and renders them as name=value lines; field names are
 * capitalized because they are written out as the keys themselves.
 */
public class TomcatConfigWriter {
	private String JavaHome = "";
	private String TomcatPortShutdown;
	private String TomcatPortHttp;
	private String TomcatMenuEntriesEnable = "0";
	private String TomcatShortcutAllUsers = "0";
	private String TomcatServiceDefaultName;
	private String TomcatServiceName;
	private String TomcatServiceFileName;
	private String TomcatServiceManagerFileName;
	private String TomcatAdminEnable = "0";
	private String TomcatAdminUsername;
	private String TomcatAdminPassword;
	private String TomcatAdminRoles;

	/**
	 * Fills derived fields in place before writing, so calling this changes the object's state.
	 */
	public String asString() {
        // The default name and the service name each fill in from the other when empty, so setting
        // either one is enough.
        TomcatServiceDefaultName = ObjectChecker.getFirstNotEmptyObj(TomcatServiceDefaultName,TomcatServiceName);
        TomcatServiceName = ObjectChecker.getFirstNotEmptyObj(TomcatServiceName,TomcatServiceDefaultName);
        // Example: with service name "tomcat" and no file names set, they become "tomcat.exe" and
        // "tomcatw.exe". Without any service name they stay as set.
        if (ObjectChecker.isNotEmptyOrNull(TomcatServiceName)) {
            TomcatServiceFileName = ObjectChecker.getFirstNotEmptyObj(TomcatServiceFileName,TomcatServiceName+".exe");
            TomcatServiceManagerFileName = ObjectChecker.getFirstNotEmptyObj(TomcatServiceManagerFileName,TomcatServiceName+"w.exe");
        }
		// every String field is written as a "name=value" line, using the field name as the key
		StringBuilder content = new StringBuilder();
		// Every declared String field is written, so adding, renaming or reordering one changes
		// the output keys, and values never set come out empty.
		for (Field field : getClass().getDeclaredFields()) {
			if(field.getType() == String.class) {
				field.setAccessible(true);
				String value = null;
				try {
					// A null value is written as an empty string rather than the word null.
					value = ObjectChecker.toStringOrEmpty(field.get(this));
				} catch (IllegalAccessException e) {
					// Reflection access failure is rethrown unchecked since the field was just
					// made accessible.
					throw new RuntimeException(e);
				}
				content.append(field.getName()).append("=").append(ObjectChecker.toStringOrEmpty(value)).append("\n");
			}
		}
		return content.toString();
	}

	/**
	 * @return the javaHome
	 */
	public String getJavaHome() {
		return JavaHome;
	}

	/**
	 * @param javaHome
	 *            the javaHome to set
	 */
	public void setJavaHome(String javaHome) {
		JavaHome = javaHome;
	}

	/**
	 * @return the tomcatAdminEnable
	 */
	public String getTomcatAdminEnable() {
		return TomcatAdminEnable;
	}

	/**
	 * @param tomcatAdminEnable
	 *            the tomcatAdminEnable to set
	 */
	public void setTomcatAdminEnable(String tomcatAdminEnable) {
		TomcatAdminEnable = tomcatAdminEnable;
	}

	/**
	 * @return the tomcatAdminPassword
	 */
	public String getTomcatAdminPassword() {
		return TomcatAdminPassword;
	}

	/**
	 * @param tomcatAdminPassword
	 *            the tomcatAdminPassword to set
	 */
	public void setTomcatAdminPassword(String tomcatAdminPassword) {
		TomcatAdminPassword = tomcatAdminPassword;
	}

	/**
	 * @return the tomcatAdminUsername
	 */
	public String getTomcatAdminUsername() {
		return TomcatAdminUsername;
	}

	/**
	 * @param tomcatAdminUsername
	 *            the tomcatAdminUsername to set
	 */
	public void setTomcatAdminUsername(String tomcatAdminUsername) {
		TomcatAdminUsername = tomcatAdminUsername;
	}

	/**
	 * @return the tomcatMenuEntriesEnable
	 */
	public String getTomcatMenuEntriesEnable() {
		return TomcatMenuEntriesEnable;
	}

	/**
	 * @param tomcatMenuEntriesEnable
	 *            the tomcatMenuEntriesEnable to set
	 */
	public void setTomcatMenuEntriesEnable(String tomcatMenuEntriesEnable) {
		TomcatMenuEntriesEnable = tomcatMenuEntriesEnable;
	}

	/**
	 * @return the tomcatPortHttp
	 */
	public String getTomcatPortHttp() {
		return TomcatPortHttp;
	}

	/**
	 * @param tomcatPortHttp
	 *            the tomcatPortHttp to set
	 */
	public void setTomcatPortHttp(String tomcatPortHttp) {
		TomcatPortHttp = tomcatPortHttp;
	}

	/**
	 * @return the tomcatPortShutdown
	 */
	public String getTomcatPortShutdown() {
		return TomcatPortShutdown;
	}

	/**
	 * @param tomcatPortShutdown
	 *            the tomcatPortShutdown to set
	 */
	public void setTomcatPortShutdown(String tomcatPortShutdown) {
		TomcatPortShutdown = tomcatPortShutdown;
	}

	/**
	 * @return the tomcatServiceDefaultName
	 */
	public String getTomcatServiceDefaultName() {
		return TomcatServiceDefaultName;
	}

	/**
	 * @param tomcatServiceDefaultName
	 *            the tomcatServiceDefaultName to set
	 */
	public void setTomcatServiceDefaultName(String tomcatServiceDefaultName) {
		TomcatServiceDefaultName = tomcatServiceDefaultName;
	}

	/**
	 * @return the tomcatServiceFileName
	 */
	public String getTomcatServiceFileName() {
		return TomcatServiceFileName;
	}

	/**
	 * @param tomcatServiceFileName
	 *            the tomcatServiceFileName to set
	 */
	public void setTomcatServiceFileName(String tomcatServiceFileName) {
		TomcatServiceFileName = tomcatServiceFileName;
	}

	/**
	 * @return the tomcatServiceManagerFileName
	 */
	public String getTomcatServiceManagerFileName() {
		return TomcatServiceManagerFileName;
	}

	/**
	 * @param tomcatServiceManagerFileName
	 *            the tomcatServiceManagerFileName to set
	 */
	public void setTomcatServiceManagerFileName(String tomcatServiceManagerFileName) {
		TomcatServiceManagerFileName = tomcatServiceManagerFileName;
	}

	/**
	 * @return the tomcatServiceName
	 */
	public String getTomcatServiceName() {
		return TomcatServiceName;
	}

	/**
	 * @param tomcatServiceName
	 *            the tomcatServiceName to set
	 */
	public void setTomcatServiceName(String tomcatServiceName) {
		TomcatServiceName = tomcatServiceName;
	}

	/**
	 * @return the tomcatShortcutAllUsers
	 */
	public String getTomcatShortcutAllUsers() {
		return TomcatShortcutAllUsers;
	}

	/**
	 * @param tomcatShortcutAllUsers
	 *            the tomcatShortcutAllUsers to set
	 */
	public void setTomcatShortcutAllUsers(String tomcatShortcutAllUsers) {
		TomcatShortcutAllUsers = tomcatShortcutAllUsers;
	}

	/**
	 * @return the tomcatAdminRoles
	 */
	public String getTomcatAdminRoles() {
		return TomcatAdminRoles;
	}

	/**
	 * @param tomcatAdminRoles the tomcatAdminRoles to set
	 */
	public void setTomcatAdminRoles(String tomcatAdminRoles) {
		TomcatAdminRoles = tomcatAdminRoles;
	}
}
