package com.samsung.smc.helper;

import java.util.Locale;

public final class JsCallBuilder {
	public static String buildCallWithArgs(String functionName, String arg1, String arg2) {
		String PATTERN_NO_ARG_CALL = "%s('%s', '%s');";
		return String.format(Locale.US, (PATTERN_NO_ARG_CALL), functionName, arg1, arg2);
	}

	public static String buildNoArgCall(String functionName) {
		String PATTERN_NO_ARG_CALL = "javascript:%s();";
		return String.format(Locale.US, (PATTERN_NO_ARG_CALL), functionName);
	}

	/**
	 * Construct a javascriptcall without arguments
	 * @param functionName name of the javascript function to call
	 * @return a string for the webView to construct the call
	 */
	public static String buildVoidCall(String functionName) {
		String PATTERN_VOID_CALL = "javascript:%s();";
		return String.format(Locale.US, (PATTERN_VOID_CALL), functionName);
	} 

	public static String buildStringCall(String functionName, String arg) {
		String PATTERN_STRING_CALL = "javascript:%s('%s');";
		return String.format(Locale.US, (PATTERN_STRING_CALL), functionName, arg);
	}

	public static String buildStringCallAlt(String functionName, String arg) {
		String PATTERN_STRING_CALL = "javascript:%s('%s');";
		return String.format(Locale.US, (PATTERN_STRING_CALL), functionName, arg);
	}

	public static String buildOnPausedCall() {
		String ON_PAUSE_CALL =  "javascript:onPaused();";
		return String.format(Locale.US, (ON_PAUSE_CALL));
	}

	/**
	 * Construct a javascripcall with an string argument
	 * @param functionName name of the javascipt function to call
	 * @param arg the arg to pass to the javascript function
	 * @return a sting for the web view to construct the call
	 */
	public static String buildStringCallSecond(String functionName, String arg) {
		String PATTERN_STRING_CALL = "javascript:%s('%s');";
		return String.format(Locale.US, (PATTERN_STRING_CALL), functionName, arg);
	}

	public static String buildIntCall(String functionName, String arg1, int arg2, String arg3) {
		String PATTERN_INT_CALL = "javascript:%s('%s', '%d', '%s');";
		return String.format(Locale.US, (PATTERN_INT_CALL), functionName, arg1, arg2, arg3);
	}

	public static String buildStringCallThird(String functionName, String arg) {
		String PATTERN_STRING_CALL = "javascript:%s('%s');";
		return String.format(Locale.US, (PATTERN_STRING_CALL), functionName, arg);
	}
}
