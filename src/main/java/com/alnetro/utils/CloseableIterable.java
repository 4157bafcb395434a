/*
 * Lets a caller release a listing's resources after iterating it.
 */
package com.alnetro.utils;

/**
 * An Iterable holding resources that its reader releases with close() once the listing is read.
 */
public interface CloseableIterable<T> extends Iterable<T> {
    void close();
}
