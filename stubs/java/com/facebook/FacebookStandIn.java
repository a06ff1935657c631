// Stands in for the Facebook sign-in and social service: a local user, and everything sent kept for a run to read.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FacebookStandIn {
	private static final String LOCAL_USER_ID = UUID.randomUUID().toString();
	private static String userId = null;
	private static final List<String[]> friends = new ArrayList<String[]>();
	private static final List<String> feeds = new ArrayList<String>();
	private static final List<String> requests = new ArrayList<String>();
	private static final List<String> deletedRequests = new ArrayList<String>();

	public static boolean login(Activity activity) {
		userId = LOCAL_USER_ID;
		return true;
	}

	public static void logout() {
		userId = null;
	}

	public static boolean isLoggedIn() {
		return userId != null;
	}

	public static String getUserId() {
		return userId;
	}

	public static void addFriend(String id, String name, String pictureUrl) {
		friends.add(new String[] { id, name, pictureUrl });
	}

	public static List<String[]> getInvitableFriends() {
		return friends;
	}

	public static void publishFeed(String message) {
		feeds.add(message);
	}

	public static void sendRequests(String[] uids, String message) {
		requests.add(TextUtils.join(",", uids) + ":" + message);
	}

	public static void deleteRequest(String id) {
		deletedRequests.add(id);
	}

	public static void activateApp(Context context) {
		// The real service counts an app activation for its statistics; nothing here reads it.
	}

	public static List<String> getPublishedFeeds() {
		return feeds;
	}

	public static List<String> getSentRequests() {
		return requests;
	}

	public static List<String> getDeletedRequests() {
		return deletedRequests;
	}

	public static void reset() {
		userId = null;
		friends.clear();
		feeds.clear();
		requests.clear();
		deletedRequests.clear();
	}
}
