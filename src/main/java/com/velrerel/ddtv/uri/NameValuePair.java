/*
 * Immutable key/value pair that prints as "key=value" through URIUtils.normalize with a set of
 * allowed characters. The '=' is left out unless both parts are present, and a null part prints as
 * empty. Pairs sort by key, then by value.
 */
package com.velrerel.ddtv.uri;

public class NameValuePair implements Comparable<NameValuePair>
{
    public final String key;
    public final String value;

    public NameValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append( (key != null) ? key : "" );
        sb.append( (key != null && value != null) ? '=' : "");
        sb.append( (value != null) ? value : "" );

        return URIUtils.normalize(sb.toString(),
                "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-._~!$&'()*+;=%/?");
    }

    public int compareTo(NameValuePair obj) {

        // A null key or value in either pair makes String.compareTo throw NullPointerException.
        int comp = key.compareTo(obj.key);
        if (comp == 0) {
            comp = value.compareTo(obj.value);
        }

        return comp;
    }
}
