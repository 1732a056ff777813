/*
 * Gives mutual exclusion across threads and processes. lock takes a process-wide thread lock and
 * then an exclusive lock on the file, and unlock releases both in reverse order.
 */
package com.apptimize;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock held through a lock on a file, so that it also keeps out the other processes.
 * A file lock belongs to the whole process, so the threads of this process first queue on {@link #threadLock}.
 */
class FileStorageLock implements StorageLock {
    /**
     * Static, so every instance in the process shares it. unlock must run on the thread that
     * locked, or ReentrantLock throws IllegalMonitorStateException.
     */
    private static final ReentrantLock threadLock = new ReentrantLock();

    private final File file;
    private RandomAccessFile lockFile;
    private FileLock fileLock;

    FileStorageLock(File file) {
        this.file = file;
    }

    @Override
    public void lock() throws IOException {
        threadLock.lock();
        try {
            this.lockFile = new RandomAccessFile(this.file, "rw");
            this.fileLock = this.lockFile.getChannel().lock();
        } catch (IOException e) {
            // On failure everything taken so far is given back before the exception is rethrown,
            // so the thread lock is not left held.
            if (this.lockFile != null) {
                this.lockFile.close();
                this.lockFile = null;
            }
            threadLock.unlock();
            throw e;
        }
    }

    @Override
    public void unlock() throws IOException {
        try {
            this.fileLock.release();
            this.lockFile.close();
        } finally {
            this.fileLock = null;
            this.lockFile = null;
            // Runs in the finally block, so the thread lock is freed even when releasing or
            // closing the file throws.
            threadLock.unlock();
        }
    }
}
