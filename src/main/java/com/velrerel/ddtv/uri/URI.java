/*
 * Parses a url with the RFC 3986 regular expression and keeps its query as an ordered list of name
 * and value pairs. Callers can read, remove or append those pairs. The parts are then written back
 * in order. Values stay as written: nothing is decoded or encoded here.
 */
package com.velrerel.ddtv.uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A url split into scheme, location (host and port as written), path, query parameters and
 * fragment; toString() writes it again.
 */
public class URI
{
    // RFC 3986, appendix B
    private static final Pattern PATTERN = Pattern.compile("^(([^:/?#]+):)?(//([^/?#]*))?([^?#]*)(\\?([^#]*))?(#(.*))?");

    private String scheme;
    private String location;
    private String path;
    private final List<NameValuePair> query = new ArrayList<NameValuePair>();
    private String fragment;

    public static URI parse(String text) {
        Matcher m = PATTERN.matcher(text);
        m.matches();

        URI uri = new URI();
        uri.scheme = m.group(2);
        uri.location = m.group(4);
        uri.path = m.group(5);
        uri.fragment = m.group(9);
        if (m.group(7) != null) {
            for (String param : m.group(7).split("&")) {
                // Empty pieces from "&&" or a trailing '&' are dropped.
                if (param.isEmpty())
                    continue;
                int eq = param.indexOf('=');
                uri.query.add(eq < 0 ? new NameValuePair(param, null) :
                        new NameValuePair(param.substring(0, eq), param.substring(eq + 1)));
            }
        }
        return uri;
    }

    public String scheme() {
        return scheme;
    }

    public String path() {
        return path;
    }

    public String location() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * The first pair with that name wins; a name present without '=' returns null, not def.
     */
    public String getQuery(String name, String def) {
        for (NameValuePair pair : query) {
            if (pair.key.equals(name))
                return pair.value;
        }
        return def;
    }

    /**
     * Removes only the first match, so callers loop to remove repeats.
     */
    public String popQuery(String name, String def) {
        Iterator<NameValuePair> it = query.iterator();
        while (it.hasNext()) {
            NameValuePair pair = it.next();
            if (pair.key.equals(name)) {
                it.remove();
                return pair.value;
            }
        }
        return def;
    }

    public void addParam(String name, String value) {
        query.add(new NameValuePair(name, value));
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (scheme != null)
            sb.append(scheme).append(':');
        if (location != null)
            sb.append("//").append(location);
        // The path group matches even an empty string, so path is never null after parse.
        sb.append(path);
        for (int i = 0; i < query.size(); i++) {
            sb.append(i == 0 ? '?' : '&').append(query.get(i));
        }
        if (fragment != null)
            sb.append('#').append(fragment);
        return sb.toString();
    }
}
