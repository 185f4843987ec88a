/*
 * Keeps one static friend list for the whole process. setFriends stores the caller's list object
 * itself, so later changes to that list show here.
 */
package com.dalderel.app.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The friends of the signed-in Snapchat user, kept while the app runs.
 */
public class SnapchatFriendManager {

	private static List<SnapchatFriend> friends = new ArrayList<>();

	public static List<SnapchatFriend> getFriends() {
		return friends;
	}

	public static void setFriends(List<SnapchatFriend> list) {
		friends = list;
	}
}
