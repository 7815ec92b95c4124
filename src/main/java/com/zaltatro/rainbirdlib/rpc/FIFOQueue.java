package com.zaltatro.rainbirdlib.rpc;

import java.util.LinkedList;

import kotlin.collections.CollectionsKt;

public final class FIFOQueue<T> {
    private final LinkedList<T> queue = new LinkedList<>();

    public final T dequeue() {
        // Returns null when the queue is empty instead of throwing, so a stored null is
        // indistinguishable from an empty queue.
        return queue.isEmpty() ? null : queue.removeFirst();
    }

    public final void enqueue(T element) {
        queue.add(element);
    }

    public final boolean isEmpty() {
        return queue.isEmpty();
    }

    public final T peek() {
        // Unlike dequeue, this defers to CollectionsKt.first and does not itself check for an
        // empty queue.
        return (T) CollectionsKt.first(queue);
    }

    public final void removeAll() {
        queue.clear();
    }

    public final int size() {
        return queue.size();
    }
}
