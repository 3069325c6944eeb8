/*
 * Walks a string one Unicode code point at a time rather than one char at a time.
 */
package com.velrerel.ddtv.uri.idn;

import java.util.Iterator;

public class CodepointIterator implements Iterator<Integer>
{
    private final String sequence;
    private int index = 0;

    public CodepointIterator(String sequence) {
        this.sequence = sequence;
    }

    public boolean hasNext() {
        return index < sequence.length();
    }

    public Integer next() {
        int codepoint = sequence.codePointAt(index);
        // Advances two chars for a surrogate pair and one otherwise, so a code point outside the
        // basic plane comes back as one value.
        index += Character.charCount(codepoint);
        return codepoint;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
