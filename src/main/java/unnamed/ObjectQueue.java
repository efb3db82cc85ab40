/*
 * Ring buffer over a Vector whose size is kept at capacity: head is the next write slot, tail the
 * oldest item, and size the count, with both indices wrapping modulo capacity. A full add doubles
 * capacity and moves the wrapped part so the items stay in order from tail.
 */
package unnamed;

import java.util.Vector;

/**
 * FIFO queue over a Vector: items go in at head and come out at tail, and the capacity doubles
 * when full. Its methods run one at a time, as reply threads add to it beside the game loop.
 */
public final class ObjectQueue {
    Vector items;
    int capacity;
    public int size;
    int head;
    int tail;

    public ObjectQueue(final int capacity) {
        this.capacity = capacity;
        items = new Vector();
        items.setSize(capacity);
        size = 0;
        head = 0;
        tail = 0;
    }

    public final synchronized void add(final Object o) {
        if (size == capacity) {
            capacity <<= 1;
            items.setSize(capacity);
            // When full, head equals tail. If neither is 0, the items from there to the old end
            // move up by the old size. For example, with capacity 4 and head 2, slots 2 and 3 move
            // to 6 and 7, tail becomes 6, and head stays 2.
            if (head != 0) {
                for (int i = head; i < size; ++i) {
                    items.setElementAt(items.elementAt(i), i + size);
                    items.setElementAt(null, i);
                }
                tail = head + size;
            }
            else {
                // Items already sit in 0 to size-1 in order, so only head has to move.
                head = size;
            }
        }
        items.setElementAt(o, head);
        head = (head + 1) % capacity;
        ++size;
    }

    public final synchronized Object poll() {
        if (size == 0) {
            return null;
        }
        final Object element = items.elementAt(tail);
        items.setElementAt(null, tail);
        // Emptying the queue resets both indices to 0.
        if (size == 1) {
            head = 0;
            tail = 0;
        }
        else {
            tail = (tail + 1) % capacity;
        }
        --size;
        return element;
    }

    public final synchronized Object get(final int n) {
        // n counts from the oldest item and is not checked against size.
        return items.elementAt((tail + n) % capacity);
    }

    public final synchronized void set(final int n, final Object o) {
        items.setElementAt(o, (tail + n) % capacity);
    }

    public final synchronized boolean remove(final Object o) {
        final int index;
        // Vector.indexOf finds the first slot whose content equals o.
        if ((index = items.indexOf(o)) < 0 || size == 0) {
            return false;
        }
        // Removing the oldest item only advances tail.
        if (tail == index) {
            items.setElementAt(null, tail);
            if (size == 1) {
                head = 0;
                tail = 0;
            }
            else {
                tail = (tail + 1) % capacity;
            }
        }
        else if (index < head) {
            // An item before head shifts the later items down one slot and pulls head back.
            for (int i = index; i < head; ++i) {
                items.setElementAt(items.elementAt(i + 1), i);
            }
            items.setElementAt(null, --head);
        }
        else {
            // Otherwise the items from tail up to it shift up one slot and tail advances.
            for (int j = index - 1; j >= tail; --j) {
                items.setElementAt(items.elementAt(j), j + 1);
            }
            items.setElementAt(null, tail);
            ++tail;
        }
        --size;
        return true;
    }
}
