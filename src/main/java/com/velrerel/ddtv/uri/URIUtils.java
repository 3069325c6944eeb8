package com.velrerel.ddtv.uri;

import com.velrerel.ddtv.uri.idn.CodepointIteratable;

import java.nio.charset.Charset;

public class URIUtils
{
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Keeps the characters of allowed and writes every other one as the %XX escapes of its UTF-8
     * bytes.
     */
    public static String normalize(String text, String allowed) {
        StringBuilder sb = new StringBuilder();
        for (int codepoint : new CodepointIteratable(text)) {
            String ch = new String(Character.toChars(codepoint));
            if (allowed.contains(ch)) {
                sb.append(ch);
            } else {
                for (byte b : ch.getBytes(UTF8)) {
                    sb.append(String.format("%%%02X", b & 0xFF));
                }
            }
        }
        return sb.toString();
    }
}
