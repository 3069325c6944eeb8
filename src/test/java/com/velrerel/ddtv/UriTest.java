/*
 * Checks that URIUtils.normalize percent-encodes a space, é and a surrogate-pair emoji as UTF-8.
 */
package com.velrerel.ddtv;

import static org.junit.Assert.assertEquals;

import com.velrerel.ddtv.uri.URIUtils;

import org.junit.Test;

public class UriTest {

	@Test
	public void normalizeEscapesUtf8() {
		assertEquals("a%20b/%C3%A9%F0%9F%98%80", URIUtils.normalize("a b/é\uD83D\uDE00", "ab/"));
	}
}
