/*
 * Pairs sequential InputStream reading with random access by absolute position and a known total
 * size.
 */
package com.alnetro.extractor.exposed;

import java.io.InputStream;

/**
 * An extracted file that can also be read at any position.
 */
public abstract class PositionedReadable extends InputStream {
    public abstract long size();

    /**
     * Fills the whole buffer with the bytes starting at position.
     */
    public abstract void readAt(long position, byte[] buffer) throws Exception;
}
