package unnamed;

/**
 * A pool thread that knows its number, which selects its own OCR instance.
 */
final class IndexedThread extends Thread {
    int index;

    IndexedThread(Runnable runnable) {
        super(runnable);
    }
}
