/*
 * Stand-in for the maker's CollectionsUtility (a module no registry serves), written from its
 * callers in this project.
 */
package com.alrito.common.utilities;

import java.util.function.Function;

public class CollectionsUtility {

	public static <T> Function<Object, T> cast(Class<T> klass) {
		return klass::cast;
	}
}
