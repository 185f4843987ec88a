/*
 * Pairs an int id with a name, and both are fixed at construction.
 */
package com.dalderel.app.entity;

/**
 * A channel a vine is posted to.
 */
public class VineCategory {

	private final int id;
	private final String name;

	public VineCategory(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
