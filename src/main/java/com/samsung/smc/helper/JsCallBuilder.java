/*
 * Formats JavaScript call strings for a WebView, using Locale.US. Arguments are inserted verbatim
 * between single quotes, so a value containing a quote or backslash changes the generated script.
 */
package com.samsung.smc.helper;

import java.util.Locale;

public final class JsCallBuilder {
	public static String buildCallWithArgs(String functionName, String arg1, String arg2) {
		// Unlike the other builders, the result has no javascript: prefix; for example it gives
		// f('a', 'b');.
		String PATTERN_CALL_WITH_ARGS = "%s('%s', '%s');";
		return String.format(Locale.US, PATTERN_CALL_WITH_ARGS, functionName, arg1, arg2);
	}

	/**
	 * Construct a javascript call without arguments
	 * @param functionName name of the javascript function to call
	 * @return a string for the webView to construct the call
	 */
	public static String buildVoidCall(String functionName) {
		String PATTERN_VOID_CALL = "javascript:%s();";
		return String.format(Locale.US, PATTERN_VOID_CALL, functionName);
	} 

	/**
	 * Construct a javascript call with a string argument
	 * @param functionName name of the javascript function to call
	 * @param arg the arg to pass to the javascript function
	 * @return a string for the web view to construct the call
	 */
	public static String buildStringCall(String functionName, String arg) {
		String PATTERN_STRING_CALL = "javascript:%s('%s');";
		return String.format(Locale.US, PATTERN_STRING_CALL, functionName, arg);
	}

	public static String buildOnPausedCall() {
		String ON_PAUSE_CALL =  "javascript:onPaused();";
		// The pattern has no format specifiers, so the call returns it unchanged.
		return String.format(Locale.US, ON_PAUSE_CALL);
	}

	public static String buildIntCall(String functionName, String arg1, int arg2, String arg3) {
		// The int is printed with %d but still quoted, so (f, a, 5, b) gives javascript:f('a',
		// '5', 'b');.
		String PATTERN_INT_CALL = "javascript:%s('%s', '%d', '%s');";
		return String.format(Locale.US, PATTERN_INT_CALL, functionName, arg1, arg2, arg3);
	}
}
