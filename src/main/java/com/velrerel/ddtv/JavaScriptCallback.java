/*
 * Implemented by ExWebView to run JS functions and document triggers in the page.
 */
package com.velrerel.ddtv;

public interface JavaScriptCallback {
	void jsFunction(String function, Object... args);
	void jsDocumentTrigger(Object... args);
}
