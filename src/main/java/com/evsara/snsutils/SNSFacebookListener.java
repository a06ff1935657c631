/*
 * Callback contract for Facebook results: listing invitable friends, delivering a ticket message
 * and setting the user's profile.
 */
package com.evsara.snsutils;

import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;

public interface SNSFacebookListener {
	public void showFaceBookInviteFriendsList(ArrayList<HashMap<String, Object>> invitableFriends);
	public void onReceiveFBTicket(Message msg);
	public void setUserProfile(String userId, String userName, String profileUrl);
}
