/*
 * An immutable holder for one friend's name, set when the object is built.
 */
package com.dalderel.app.entity;

/**
 * A Snapchat user the video can be sent to.
 */
public class SnapchatFriend {

	private final String name;

	public SnapchatFriend(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
