/*
 * Stand-in for the maker's Pair (a module no registry serves): two mutable values.
 */
package com.alrito.common;

public class Pair<X, Y> {
	private X x;
	private Y y;

	public Pair(X x, Y y) {
		this.x = x;
		this.y = y;
	}

	public X getX() {
		return x;
	}

	public void setX(X x) {
		this.x = x;
	}

	public void setY(Y y) {
		this.y = y;
	}
}
