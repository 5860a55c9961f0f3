/*
 * Groups plain data holders as static nested classes with public fields and no behaviour: user
 * profile and registration records, a version code, a list of contact numbers, and call session,
 * status, configuration and invitation records.
 */
package com.dalvevio.freetalk;

import java.util.List;

public class ApiModels {
	public static class UserProfile {
		public String name;
        public String id;
        public String email;
        public String regId;
	}
	public static class RegistrationInfo {
		public String id;
		public String regId;
		public String email;
		public String name;
	}
	public static class VersionInfo{
		public int versionCode;
	}
	public static class ContactNumbers{
		public List<String> numbersString;
	}
	public static class CallSession{
		public String callerId;
		public String calleeId;
		/**
		 * Boxed Integer and Boolean fields, as here and in isRelayOnly, can be null, unlike the
		 * primitive int and boolean fields.
		 */
		public Integer version;
		public Integer versionRemote;
		public boolean hasAnswered;
	}
	public static class CallStatus{
		public int status;
		public Boolean isRelayOnly;
	}
	public static class CallConfig{
		public String channelToken;
		public String turnData;
		public String mediaConstraints;
		public String pcConstraints;
		public String pcConfig;
		public String callId;
		public String webSocketURL;
		public String gaeBaseUrl;
		public Boolean isRelayOnly;
		public int videoFPS;
		public int audioBitRate;
		public int videoBitRate;
	}
	
	public static class CallInvitation{
		public String callerName;
		public String calleeId;
		public String callerId;
		public Integer version;
	}
}
