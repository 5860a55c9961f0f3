/*
 * Process-wide mutable statics; isRelayOnly starts null, attemptCount at zero.
 */
package com.dalvevio.freetalk;

public class AppFlags {
	public  final static Integer initialValue = 1;
	public static Boolean isRelayOnly; 
	public static int attemptCount = 0;
}
