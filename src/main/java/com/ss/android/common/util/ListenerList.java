/*
 * Keeps listeners through weak references in one synchronized list. add and remove drop cleared
 * references as they scan, and iterator copies the still-live listeners into a fresh list, so
 * callers never receive a collected listener.
 */
package com.ss.android.common.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Listeners held weakly, each at most once. Iteration runs over a snapshot of the live listeners,
 * so a listener may add or remove listeners (itself included) while the list is being walked.
 */
public class ListenerList<T> implements Iterable<T> {

    private final List<WeakReference<T>> refs = new ArrayList<>();

    /**
     * Matching is by identity, not equals, so two equal but distinct listener objects are both
     * kept.
     */
    public synchronized void add(T listener) {
        if (listener == null) {
            return;
        }
        // Cleared references met during the scan are removed, so dead entries do not pile up.
        for (Iterator<WeakReference<T>> it = refs.iterator(); it.hasNext(); ) {
            T t = it.next().get();
            if (t == null) {
                it.remove();
            } else if (t == listener) {
                return;
            }
        }
        refs.add(new WeakReference<>(listener));
    }

    public synchronized void remove(T listener) {
        for (Iterator<WeakReference<T>> it = refs.iterator(); it.hasNext(); ) {
            T t = it.next().get();
            if (t == null || t == listener) {
                it.remove();
            }
        }
    }

    @Override
    public synchronized Iterator<T> iterator() {
        // The snapshot holds strong references, so no listener is collected mid-walk. Calling
        // remove on the returned iterator changes only the snapshot, never this list.
        List<T> snapshot = new ArrayList<>(refs.size());
        for (WeakReference<T> ref : refs) {
            T t = ref.get();
            if (t != null) {
                snapshot.add(t);
            }
        }
        return snapshot.iterator();
    }
}
