package unnamed;

public class PoolEntry {
    public short index; // 在对象池中的索引

    // 在全局对象表中登记本对象, 并记录其类型
    public PoolEntry(byte type) {
        ScriptVm.state.physics.dirty = true;
        RefTable r = ScriptVm.state.physics;

        PoolEntry entry = this;
        int i;
        if (entry == null) {
            i = 0;
        } else {
            // 取空闲链表头部的槽位
            int slot = r.freeHead;
            if (r.entries[slot] == null) {
                // 空闲槽位用尽, 扩容 64 个槽位
                int capacity = r.capacity + 64;
                RefEntry[] entries = new RefEntry[capacity];
                for (int k = r.capacity - 2; k >= 0; k--) {
                    entries[k] = r.entries[k];
                }
                for (int k = r.capacity - 1; k < capacity - 1; k++) {
                    entries[k] = new RefEntry();
                    entries[k].next = k + 1;
                }
                entries[capacity - 1] = null;
                r.entries = entries;
                PoolEntry[] objects = new PoolEntry[capacity];
                System.arraycopy(r.objects, 0, objects, 0, r.capacity - 1);
                r.objects = objects;
                r.owner.objects = r.objects;
                r.freeHead = r.capacity - 1;
                r.capacity = capacity;
            }

            // 从空闲链表摘下该槽位, 并挂到已用链表头部
            r.freeHead = r.entries[r.freeHead].next;
            r.objects[slot] = entry;
            r.entries[slot].type = type;
            r.entries[slot].refCount = 0;
            r.entries[slot].next = r.usedHeads[0];
            r.entries[slot].data = null;
            r.usedHeads[0] = slot;
            i = slot;
        }

        // 更新当前引用对象的索引
        this.index = (short) i;

    }
}
