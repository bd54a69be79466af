package csdk.gluiap.util;

/** Lets a thread wait for a number of asynchronous answers; the first error released is kept. */
public class Signal {
    private int mCount;
    private Exception mError;
    private boolean mDestroyed;

    /** Arms the signal for count releases and forgets the last error. */
    public synchronized void create(int count) {
        mCount = count;
        mError = null;
    }

    public synchronized void release(Exception error) {
        if (mError == null) {
            mError = error;
        }
        if (mCount > 0) {
            mCount--;
        }
        notifyAll();
    }

    /** Blocks until every release came or the signal is destroyed. */
    public synchronized void await() throws InterruptedException {
        while (mCount > 0 && !mDestroyed) {
            wait();
        }
    }

    public synchronized Exception getError() {
        return mError;
    }

    public synchronized void destroy() {
        mDestroyed = true;
        notifyAll();
    }
}
