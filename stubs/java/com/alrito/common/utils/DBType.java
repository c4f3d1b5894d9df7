/*
 * Stand-in for the maker's DBType (a module no registry serves): the database types this project
 * names.
 */
package com.alrito.common.utils;

public enum DBType {
	SQLSERVER
}
