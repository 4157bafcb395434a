/*
 * Holds an exclusive file lock by opening the path for writing and blocking on its channel's lock
 * until it is granted. The constructor either succeeds with the lock, channel and stream all open,
 * or closes whatever it opened and rethrows. close releases all three once and rethrows the first
 * failure.
 */
package com.alnetro.hdfs;

import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * Holds an exclusive lock on the file at the given path
 */
public class FSLock implements AutoCloseable
{
    private boolean m_initialized = false;
    private FileOutputStream m_file;
    private FileChannel m_channel;
    private FileLock m_lock;

    public FSLock(String lockPath, boolean performLock) throws Exception
    {
        // With performLock false nothing is opened and m_initialized stays false, so close() does
        // nothing.
        if (!performLock) {
            return;
        }

        try {
            m_file = new FileOutputStream(lockPath);
            m_channel = m_file.getChannel();
            m_lock = m_channel.lock();
        } catch (Exception ex) {
            // Fields set before the failure are closed; fields still null are skipped by oneClose.
            actualClose();
            throw ex;
        }

        m_initialized = true;
    }

    private static Exception coalesceException(Exception ex1, Exception ex2)
    {
        return (ex1 != null) ? ex1 : ex2;
    }

    private Exception oneClose(AutoCloseable closeable, Exception prevEx)
    {
        try {
            if (closeable != null) {
                closeable.close();
            }
            return prevEx;
        } catch (Exception ex) {
            return coalesceException(prevEx, ex);
        }
    }

    private Exception actualClose()
    {
        Exception closeEx = null;

        // Release order is lock, then channel, then stream, the reverse of the order they were
        // acquired in.
        closeEx = oneClose(m_lock, closeEx);
        closeEx = oneClose(m_channel, closeEx);
        closeEx = oneClose(m_file, closeEx);

        return closeEx;
    }

    @Override
    public void close() throws Exception
    {
        if (!m_initialized) {
            return;
        }

        Exception ex = actualClose();
        m_initialized = false;

        if (ex != null) {
            throw ex;
        }
    }
}
