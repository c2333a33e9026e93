package com.sonyericsson.extras.liveware.accessory;

import java.util.concurrent.locks.ReentrantLock;

/**
 * An editor is used to edit a model. When committed or aborted, the lock acquired will be
 * released. If edits are checked with ensureEditAllowed after this, an exception will be thrown
 */
public abstract class Editor {
    private boolean mHasBeenUsed;
    private ReentrantLock mLock;

    /**
     * Creates an editor using the passed lock.
     *
     * @param lock the lock to take around modification
     */
    public Editor(ReentrantLock lock) {
        mLock = lock;
        // The lock is taken here and held until doWriteBack or abort, so creating an editor blocks
        // while another thread holds one.
        mLock.lock();
    }

    /**
     * Ensure that this editor is still active and if not throw an exception.
     */
    public final void ensureEditAllowed() {
        if (mHasBeenUsed) {
            throw new IllegalStateException("Editor has already been used");
        }

        // Only the creating thread holds the lock, so any other thread is rejected.
        if (!mLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("This thread may not use this editor");
        }
    }

    /**
     * Write back the edited data and release the lock.
     */
    protected void doWriteBack() {
        writeBack();
        mHasBeenUsed = true;
        mLock.unlock();
    }

    /**
     * Abort the edit.
     */
    protected void abort() {
        mHasBeenUsed = true;
        mLock.unlock();
    }

    /**
     * Write back the edited data.
     */
    abstract void writeBack();
}
