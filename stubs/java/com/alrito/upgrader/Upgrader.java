/*
 * Stand-in for the maker's Upgrader (a module no registry serves): only the members this project
 * calls.
 */
package com.alrito.upgrader;

import com.alrito.common.utils.GeneralSettings;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class Upgrader {

	public static Document loadXmlFile(File file) throws ParserConfigurationException, SAXException, IOException {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
	}

	/**
	 * The Tomcat service executable, bin/<service name>.exe.
	 */
	public static File calcTomcatExeFile(String tomcatPath) {
		return new File(tomcatPath, "bin/" + GeneralSettings.calcTomcatServiceNameFromPath(tomcatPath) + ".exe");
	}
}
