/*
 * Lets a string be walked one code point at a time in a for-each loop, with a fresh
 * CodepointIterator for each iteration.
 */
package com.velrerel.ddtv.uri.idn;

import java.util.Iterator;

public class CodepointIteratable implements Iterable<Integer>
{
    private final String sequence;

    public CodepointIteratable(String sequence) {
        this.sequence = sequence;
    }

    public Iterator<Integer> iterator() {
        return new CodepointIterator(sequence);
    }
}
