package unnamed;

public class PoolEntry {
    public short index; // 在对象池中的索引

    // 在全局对象表中登记本对象, 并记录其类型
    public PoolEntry(byte type) {
        ScriptVm.state.heap.dirty = true;
        RefTable r = ScriptVm.state.heap;

        PoolEntry entry = this;
        int i;
        if (entry == null) {
            i = 0;
        } else {
            // 取空闲链表头部的槽位
            int slot = r.freeHead;
            if (r.poolSlots[slot] == null) {
                // 空闲槽位用尽, 扩容 64 个槽位
                int capacity = r.poolCapacity + 64;
                DataEntry[] entries = new DataEntry[capacity];
                for (int k = r.poolCapacity - 2; k >= 0; k--) {
                    entries[k] = r.poolSlots[k];
                }
                for (int k = r.poolCapacity - 1; k < capacity - 1; k++) {
                    entries[k] = new DataEntry();
                    entries[k].index = k + 1;
                }
                entries[capacity - 1] = null;
                r.poolSlots = entries;
                PoolEntry[] objects = new PoolEntry[capacity];
                System.arraycopy(r.pool, 0, objects, 0, r.poolCapacity - 1);
                r.pool = objects;
                r.owner.references = r.pool;
                r.freeHead = r.poolCapacity - 1;
                r.poolCapacity = capacity;
            }

            // 从空闲链表摘下该槽位, 并挂到已用链表头部
            r.freeHead = r.poolSlots[r.freeHead].index;
            r.pool[slot] = entry;
            r.poolSlots[slot].kind = type;
            r.poolSlots[slot].flags = 0;
            r.poolSlots[slot].index = r.poolBins[0];
            r.poolSlots[slot].target = null;
            r.poolBins[0] = slot;
            i = slot;
        }

        // 更新当前引用对象的索引
        this.index = (short) i;

    }
}
