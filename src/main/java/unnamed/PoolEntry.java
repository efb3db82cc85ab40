/*
 * Base class that registers each new instance in the RefTable heap of ScriptVm.state and keeps the
 * slot number in index. It stores the object in heap.pool and the type byte that the subclass
 * passes to super in a DataEntry slot. Free slots form a linked list through DataEntry.index
 * starting at freeHead, and used slots are chained from poolBins[0].
 */
package unnamed;

public class PoolEntry {
    public short index; // 在对象池中的索引

    // 在全局对象表中登记本对象, 并记录其类型
    public PoolEntry(byte type) {
        // Marks the heap as changed before it is altered.
        ScriptVm.state.heap.dirty = true;
        RefTable heap = ScriptVm.state.heap;

        PoolEntry entry = this;
        int i;
        if (entry == null) {
            i = 0;
        } else {
            // 取空闲链表头部的槽位
            int slot = heap.freeHead;
            // A null DataEntry ends the free list, so reaching it means no free slot is left and
            // the pool grows.
            if (heap.poolSlots[slot] == null) {
                // 空闲槽位用尽, 扩容 64 个槽位
                int capacity = heap.poolCapacity + 64;
                DataEntry[] entries = new DataEntry[capacity];
                for (int k = heap.poolCapacity - 2; k >= 0; k--) {
                    entries[k] = heap.poolSlots[k];
                }
                // With capacity 64 the new size is 128: slots 0 to 62 are copied, 63 to 126 become
                // new entries each linked to the next, and 127 is the null end marker. freeHead is
                // reset to 63, the same position that slot holds.
                for (int k = heap.poolCapacity - 1; k < capacity - 1; k++) {
                    entries[k] = new DataEntry();
                    entries[k].index = k + 1;
                }
                entries[capacity - 1] = null;
                heap.poolSlots = entries;
                PoolEntry[] objects = new PoolEntry[capacity];
                System.arraycopy(heap.pool, 0, objects, 0, heap.poolCapacity - 1);
                heap.pool = objects;
                // The owner is pointed at the new array so that it does not keep the old, shorter
                // one.
                heap.owner.references = heap.pool;
                heap.freeHead = heap.poolCapacity - 1;
                heap.poolCapacity = capacity;
            }

            // 从空闲链表摘下该槽位, 并挂到已用链表头部
            heap.freeHead = heap.poolSlots[heap.freeHead].index;
            heap.pool[slot] = entry;
            heap.poolSlots[slot].kind = type;
            heap.poolSlots[slot].flags = 0;
            // The index field now links to the previous head of the used list.
            heap.poolSlots[slot].index = heap.poolBins[0];
            heap.poolSlots[slot].target = null;
            heap.poolBins[0] = slot;
            i = slot;
        }

        // 更新当前引用对象的索引
        this.index = (short) i;

    }
}
