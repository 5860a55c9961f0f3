package com.dalvevio.freetalk;

/**
 * The session values the screens, services and receivers share while the app runs. Strings that
 * callers compare with equals or with "" start as "".
 */
public class UserSession {
	public static String userId;
	public static String userName;
	public static String mobileNumber;
	// "facebook" after a Facebook login.
	public static String loginType = "";
	// The chosen callee and where it came from, "facebook" or "phonebook".
	public static String calleeId = "";
	public static String calleeName;
	public static String accountType = "";
	public static Object calleeDetails;
	public static String callHistoryId = "";
	public static String callerId;
	public static String callerName;
	// "facebook" while an incoming call comes from a Facebook friend.
	public static String callSource = "";
	public static String activeNumber = "";
	// The other side of the current call, logged when it ends.
	public static String remoteId;
	public static String remoteName;
}
