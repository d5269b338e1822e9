/*
 * Creates IndexedThread workers numbered 0, 1, 2 in creation order; the counter starts at -1 and
 * increments under a lock.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

final class NumberedThreadFactory implements ThreadFactory {
    int threadCount = -1;

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new IndexedThread(runnable);
        synchronized (this) {
            ((IndexedThread) thread).index = ++threadCount;
        }
        return thread;
    }
}
