/*
 * Prints a tag and message to standard output, only while the shared static debug switch is on.
 */
package com.syvonia.net.log;

public class Log {
	
	static boolean isDebugOpen = false;
	
	public static void d(String tag, String msg){
		if(isDebugOpen){
			System.out.println(tag + "——" + msg);
		}
	}
	
	public static void setDebugOpen(boolean isOpen){
		isDebugOpen = isOpen;
	}
}
