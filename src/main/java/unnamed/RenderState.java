/*
 * Builds an in-memory table of packed resource entries from the /res stream, then loads, decodes
 * and frees their objects on demand. The constructor parses the stream's sections into records in
 * entryTable and then calls loadEntries. dropEntry lowers reference counts and queues entries whose
 * count reaches zero in a release list. The next loadEntries frees that list, retains a new root's
 * subgraph into a pending list ordered by id, and reads external data from the /data<n> files in
 * readBuffer-sized batches; commitEntries then decodes each batch through decodeEntry. All state is
 * static and shared, so the constructor's tables must exist before any other call, and clearAll
 * discards them.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

/**
 * Resource loader. Reads the packed entry table from {@code /res}, keeps
 * reference counts on the entries, and loads or drops their decoded objects,
 * reading entry data from the {@code /data<n>} files.
 *
 * <p>Also owns the live {@link #objects} table indexed by entry id.
 */
public final class RenderState extends PoolEntry {

    /**
     * Resource holding the packed entry table; it is read once by the constructor.
     */
    private static String resourcePath = "/res";
    /**
     * Prefix of the data files; loadEntries appends the file index to it.
     */
    private static String dataPath = "/data";
    /**
     * Starting capacity of entryTable; the constructor shrinks it to the bytes actually written.
     */
    private static int entryTableSize = 65536;
    /**
     * Size of readBuffer. It is raised to the largest external entry, so one entry always fits in a
     * single batch.
     */
    private static int readBufferSize = 16384;
    /**
     * Length of the chunk-slot arrays; it doubles whenever addChunk runs out of slots.
     */
    private static int slotCapacity = 64;
    /**
     * Packed records. Group records take 6 bytes: type -1, flags, first id, count. Entry records
     * take 7 bytes: group id, flags, link, 24-bit offset. Inline entry data follows its record.
     */
    private static byte[] entryTable;
    /**
     * Holds one section while the constructor parses it and one batch of data-file bytes during
     * loadEntries; type-9 chunk slots may point into it directly.
     */
    private static byte[] readBuffer;
    /**
     * Number of entry ids. It also serves as the terminator value of the release list and as the
     * visited mark for groups.
     */
    private static int entryCount;
    public static Object[] objects;
    /**
     * A positive value is a reference count. A negative value is a back pointer in the release
     * list: the negated previous id, or -entryCount at the head.
     */
    private static short[] refCounts;
    /**
     * Maps an id to the position of its record in entryTable. Id 0 has a type-0 record, and ids 1 to
     * 12 are group records.
     */
    private static short[] entryIndex;
    /**
     * First entry of the release list built by dropEntry; 0 means the list is empty.
     */
    private static int listHead;
    private static int listTail;
    /**
     * First entry of the pending list that has not been committed yet.
     */
    private static int pendingHead;
    /**
     * Tail of the pending list. Its successor is 0, so this field tells "linked at the end" apart
     * from "not linked".
     */
    private static int lastLinked;
    /**
     * Successor in the release list or in the pending list, or entryCount as a visited mark.
     */
    private static short[] nextLinks;
    /**
     * Its meaning depends on the phase: the position after which an entry is inserted, the
     * position after which it is released, or the successor of a release marker.
     */
    private static short[] prevLinks;
    /**
     * Raw bytes of type-9 entries, one array per slot.
     */
    private static byte[][] chunkData;
    /**
     * Start of the entry's bytes within the matching chunkData array.
     */
    private static int[] chunkStarts;
    /**
     * Free-slot chain: each free slot holds the next free slot.
     */
    private static int[] freeSlots;
    private static int freeHead;
    /**
     * Scratch buffer for UTF-16 strings, grown on demand.
     */
    private static char[] charBuffer;
    /**
     * Number of data files; chunkOffsets holds chunkCount + 1 boundaries.
     */
    private static int chunkCount;
    private static int[] chunkOffsets;
    private static int currentChunk;
    private static InputStream chunkStream;
    /**
     * Absolute data offset of the next byte chunkStream will return.
     */
    private static int streamPosition;

    public RenderState() {
        super((byte) 6);
        // Held from the start, so the collection that the first load runs keeps it.
        GameLoop.renderState = this;
        InputStream stream;

        // The resource is looked up through this class with an absolute path. When it is
        // absent no tables are built, but loadEntries is still called at the end.
        if ((stream = getClass().getResourceAsStream(resourcePath)) != null) {
            // Allocates the 32-char scratch buffer, the 64 KiB table buffer, the 16 KiB section
            // buffer and 64 chunk slots.
            charBuffer = new char[32];
            resizeBuffers(2, entryTableSize, false);
            // Tracks the largest external entry. Because it starts at the current readBuffer size,
            // readBuffer can only grow at the end, never shrink.
            int maxChunkSize = readBufferSize;
            resizeBuffers(3, readBufferSize, false);
            resizeBuffers(5, slotCapacity, false);
            freeHead = 0;

            // Chains every slot to the next one, so addChunk hands slots out in order starting at
            // slot 0.
            for (int n = 0; n < slotCapacity; n++) {
                freeSlots[n] = n + 1;
            }

            // Next free byte in entryTable; records and inline data are appended here in stream
            // order.
            int writePos = 0;

            try {
                while (true) {
                    int type;
                    // The stream is a sequence of sections, each a type byte, a 4-byte
                    // little-endian length and that many bytes. End of stream ends parsing.
                    if ((type = stream.read()) == -1) {
                        stream.close();
                        // At end of input entryTable is trimmed to the bytes written, e.g. from 65536
                        // to 30000 when writePos is 30000. readBuffer is enlarged if any external
                        // entry is larger than it.
                        if (writePos < entryTableSize) {
                            byte[] oldEntryTable = entryTable;
                            entryTableSize = writePos;
                            resizeBuffers(2, entryTableSize, false);
                            System.arraycopy(oldEntryTable, 0, entryTable, 0, entryTableSize);
                        }

                        if (maxChunkSize > readBufferSize) {
                            readBufferSize = maxChunkSize;
                            resizeBuffers(3, readBufferSize, false);
                        }
                        break;
                    }

                    int dataSize = stream.read() & 255
                            | (stream.read() & 255) << 8
                            | (stream.read() & 255) << 16
                            | (stream.read() & 255) << 24;
                    // Loads the first readBufferSize bytes of the section, or all of it if shorter;
                    // remaining counts the section bytes still left in the stream.
                    int remaining = readChunk(stream, dataSize, 0);
                    int pos = 0;
                    int n;
                    switch (type) {
                        case 1:
                            // Byte 0 of the header is skipped; bytes 1 and 2 give the entry count.
                            pos++;
                            // --- Header section: entry table and start offsets of the data files. ---
                            entryCount = readBuffer[pos] & 255 | readBuffer[pos + 1] << 8;
                            resizeBuffers(4, entryCount, false);
                            objects = new Object[entryCount];
                            refCounts = new short[entryCount];
                            entryIndex = new short[entryCount];
                            // Entry 0 gets a type-0 record at the start of entryTable, which every
                            // lookup treats as empty; its six bytes are reserved.
                            entryIndex[0] = (short) writePos;
                            entryTable[writePos] = 0;
                            writePos = 6;

                            // Ids 1 to 12 become 6-byte group records of type -1 at offsets 6 to
                            // 72. Their first-id and count fields are filled later by the matching
                            // entry-group section.
                            for (n = 1; n <= 12; n++) {
                                entryIndex[n] = (short) writePos;
                                entryTable[writePos] = -1;
                                writePos += 6;
                            }

                            // readBuffer[3] is the number of data files. It is followed by chunkCount
                            // + 1 24-bit start offsets, the last one being the end of the final
                            // file.
                            chunkCount = readBuffer[3];
                            pos += 3;
                            chunkOffsets = new int[chunkCount + 1];
                            n = 0;

                            while (n <= chunkCount) {
                                chunkOffsets[n] = readBuffer[pos] & 255 | (readBuffer[pos + 1] & 255) << 8 | (readBuffer[pos + 2] & 255) << 16;
                                n++;
                                pos += 3;
                            }

                            break;
                        case 2:
                            // --- Entry group: flags, links and data offsets (or inline data) per entry. ---
                            byte id = readBuffer[pos];
                            byte flags = entryTable[entryIndex[id] + 1] = readBuffer[pos + 1];
                            pos += 2;
                            int entrySize = 0;
                            if ((flags & 4) != 0) {
                                entrySize = readBuffer[pos] & 255 | readBuffer[pos + 1] << 8;
                                pos += 2;
                            }

                            // For external data the section gives the data-file offset of the
                            // group's first entry; the following entries are placed back to back
                            // from there.
                            int dataOffset = 0;
                            if ((flags & 1) == 0) {
                                dataOffset = readBuffer[pos] & 255 | (readBuffer[pos + 1] & 255) << 8 | readBuffer[pos + 2] << 16;
                                pos += 3;
                            }

                            // The first entry id and the entry count are copied into the group
                            // record, which is how getFirstRef and getRefCount enumerate the group
                            // later.
                            entryTable[entryIndex[id] + 2] = readBuffer[pos];
                            entryTable[entryIndex[id] + 2 + 1] = readBuffer[pos + 1];
                            n = readBuffer[pos] & 255 | readBuffer[pos + 1] << 8;
                            pos += 2;
                            entryTable[entryIndex[id] + 4] = readBuffer[pos];
                            entryTable[entryIndex[id] + 4 + 1] = readBuffer[pos + 1];
                            int last = n + (readBuffer[pos] & 255 | readBuffer[pos + 1] << 8);
                            pos += 2;

                            // Each entry gets a 7-byte record. With a start offset of 500 and
                            // sizes 100 and 40, the two entries get offsets 500 and 600, and the
                            // closing record gets 640.
                            for (; n < last; n++) {
                                entryIndex[n] = (short) writePos;
                                entryTable[writePos] = id;
                                entryTable[writePos + 1] = flags;
                                if ((flags & 24) != 0) {
                                    entryTable[writePos + 2] = readBuffer[pos];
                                    entryTable[writePos + 2 + 1] = readBuffer[pos + 1];
                                    pos += 2;
                                }

                                if ((flags & 4) == 0) {
                                    entrySize = readBuffer[pos] & 255 | readBuffer[pos + 1] << 8;
                                    pos += 2;
                                }

                                int hdr = writePos + 4;
                                if ((flags & 1) == 0) {
                                    entryTable[hdr] = (byte) dataOffset;
                                    entryTable[hdr + 1] = (byte) (dataOffset >> 8);
                                    entryTable[hdr + 2] = (byte) (dataOffset >> 16);
                                    dataOffset += entrySize;
                                    // Recorded so readBuffer can later be grown to hold the largest
                                    // external entry.
                                    if (entrySize > maxChunkSize) {
                                        maxChunkSize = entrySize;
                                    }
                                }

                                writePos += 7;
                                // An inline entry points at the bytes right after its own record,
                                // and its data is copied from readBuffer into entryTable.
                                if ((flags & 1) != 0) {
                                    entryTable[hdr] = (byte) writePos;
                                    entryTable[hdr + 1] = (byte) (writePos >> 8);
                                    entryTable[hdr + 2] = (byte) (writePos >> 16);
                                    // If the entry may run past the loaded part of readBuffer, the
                                    // unread tail from pos is carried to the front and the rest is
                                    // refilled. The margin of 4 also covers the next record's link
                                    // and size fields.
                                    if (remaining > 0 && pos + entrySize + 4 > readBufferSize) {
                                        remaining = readChunk(stream, remaining, readBufferSize - pos);
                                        pos = 0;
                                    }

                                    System.arraycopy(readBuffer, pos, entryTable, writePos, entrySize);
                                    writePos += entrySize;
                                    pos += entrySize;
                                }
                            }

                            // A closing record at id last holds the end offset, so getSize works
                            // for the group's last entry.
                            entryIndex[last] = (short) writePos;
                            entryTable[writePos] = id;
                            entryTable[writePos + 1] = flags;
                            if ((flags & 1) == 0) {
                                entryTable[writePos + 4] = (byte) dataOffset;
                                entryTable[writePos + 5] = (byte) (dataOffset >> 8);
                                entryTable[writePos + 6] = (byte) (dataOffset >> 16);
                                writePos += 7;
                            } else {
                                // For inline groups the end offset is this record's own position,
                                // which is exactly where the last entry's data ended.
                                entryTable[writePos + 4] = (byte) writePos;
                                entryTable[writePos + 5] = (byte) (writePos >> 8);
                                entryTable[writePos + 6] = (byte) (writePos >> 16);
                                writePos += 7;
                            }
                            break;
                    }
                }
            } catch (IOException e) {
                // A read error stops parsing and leaves the tables as far as they were built.
                e.printStackTrace();
            }
        }

        // Load the root entry.
        loadEntries(11);
    }

    /**
     * Moves the last {@code carried} bytes of readBuffer to its front and fills
     * the rest from the stream; returns how many section bytes are still unread.
     */
    private static int readChunk(InputStream stream, int remaining, int carried) throws IOException {
        // Example with readBufferSize 16384: remaining 20000 and carried 0 reads 16384 bytes and
        // returns 3616. A later call with carried 100 keeps those 100 bytes, reads the 3616 and
        // returns 0.
        int position = 0;
        if (carried > 0) {
            System.arraycopy(readBuffer, readBufferSize - carried, readBuffer, 0, carried);
            position = carried;
        } else {
            carried = 0;
        }

        // Reads only up to the section end when that is nearer than the end of the buffer, so
        // bytes of the next section are never consumed.
        int end = remaining < readBufferSize - carried ? remaining + carried : readBufferSize;

        // InputStream.read may return fewer bytes than requested, so reading repeats until end is
        // reached.
        while ((position += stream.read(readBuffer, position, end - position)) < end) {
        }

        return remaining - end + carried;
    }

    /**
     * Returns the record's first byte: 0 for entry 0, -1 for group records, otherwise the entry's
     * group id, which decodeEntry uses as the object kind. The mask reads entryIndex as unsigned,
     * so record positions up to 65535 work.
     */
    private static int getType(int id) {
        return entryTable[entryIndex[id] & '\uffff'];
    }

    /**
     * Uses the record of the following id, which for a group's last entry is the closing record;
     * offsets 500 and 600 give 100.
     */
    private static int getSize(int id) {
        return getOffset(id + 1) - getOffset(id);
    }

    private static int getFlags(int id) {
        return entryTable[(entryIndex[id] & '\uffff') + 1];
    }

    /**
     * Link id of an entry whose flags include 8 or 16.
     */
    private static int getLink(int id) {
        int pos = (entryIndex[id] & '\uffff') + 2;
        return entryTable[pos] & 255 | entryTable[pos + 1] << 8;
    }

    /**
     * Unsigned 24-bit offset: into the data files for external entries, into entryTable for inline
     * ones.
     */
    private static int getOffset(int id) {
        int pos = (entryIndex[id] & '\uffff') + 4;
        return entryTable[pos] & 255 | (entryTable[pos + 1] & 255) << 8 | (entryTable[pos + 2] & 255) << 16;
    }

    /**
     * Reads exactly cnt bytes from the current data file into the start of buf and advances
     * streamPosition by the same amount.
     */
    private static void readFully(byte[] buf, int off, int cnt) throws IOException {
        int pos = 0;
        int end = cnt + 0;

        while ((pos += chunkStream.read(buf, pos, end - pos)) < end) {
        }

        streamPosition += cnt;
    }

    /**
     * First member id of a group record, as written by its entry-group section.
     */
    private static int getFirstRef(int id) {
        int i = entryIndex[id] + 2;
        return entryTable[i] & 255 | entryTable[i + 1] << 8;
    }

    /**
     * Member count of a group record.
     */
    private static int getRefCount(int id) {
        int i = entryIndex[id] + 4;
        return entryTable[i] & 255 | entryTable[i + 1] << 8;
    }

    /**
     * Walks the subgraph under cur, raising counts when flag is true, and puts every unloaded leaf
     * into the pending list that starts at nextLinks[0]. parent is the nearest entry whose
     * decoding needs this one. A flag-8 link of an unloaded entry is visited with flag false, so
     * it is loaded but not counted.
     */
    private static void retainEntry(int cur, int parent, boolean flag) {
        int type;
        if ((type = getType(cur)) == 0) {
            return;
        }

        int flags;
        int tmp;
        int i;
        // A negative count means dropEntry queued cur for release. Retaining cur again unlinks it
        // from that list, so its object is kept; the neighbours are joined through nextLinks and
        // the back pointer.
        if (refCounts[cur] < 0) {
            if (cur == listHead) {
                if (cur == listTail) {
                    listTail = listHead = 0;
                } else {
                    listHead = nextLinks[cur];
                }
            } else if (cur == listTail) {
                listTail = -refCounts[cur];
                nextLinks[listTail] = (short) entryCount;
            } else {
                nextLinks[-refCounts[cur]] = nextLinks[cur];
                refCounts[nextLinks[cur]] = refCounts[cur];
            }

            // Cleared so cur counts as unvisited in the check below.
            nextLinks[cur] = refCounts[cur] = 0;
        }

        flags = getFlags(cur);
        // nextLinks[cur] is non-zero once cur is pending, or for a linked group or list once it is
        // marked visited. The pending tail has 0, so lastLinked is also compared. Visited entries
        // only gain references in the else branch.
        if (nextLinks[cur] == 0 && cur != lastLinked) {
            // Links are retained before cur itself, so a dependency enters the pending list first
            // and can move cur's insertion point through the final check of the method.
            if ((flags & 24) != 0) {
                nextLinks[cur] = (short) entryCount;
                if (type == -1 || type == 6) {
                    retainEntry(getLink(cur), parent, flag);
                } else if ((flags & 16) != 0) {
                    retainEntry(getLink(cur), cur, flag);
                } else if (objects[cur] == null) {
                    retainEntry(getLink(cur), cur, false);
                }
            }

            // A group record retains every member id. A type-6 entry holds, at its offset in
            // entryTable, a 16-bit count followed by that many 16-bit ids: for a count of 3 at offset
            // i, tmp is i + 8 and ids are read at i+2, i+4 and i+6.
            if (type == -1) {
                i = getFirstRef(cur);
                tmp = i + getRefCount(cur);

                while (i < tmp) {
                    retainEntry(i, parent, flag);
                    i++;
                }
            } else if (type == 6) {
                i = getOffset(cur);
                tmp = i + ((entryTable[i] & 255 | entryTable[i + 1] << 8) << 1) + 2;

                for (i += 2; i < tmp; i += 2) {
                    retainEntry(entryTable[i] & 255 | entryTable[i + 1] << 8, parent, flag);
                }
            } else {
                if (flag) {
                    refCounts[cur]++;
                }

                // An object that is already decoded needs no loading, so it stays out of the
                // pending list.
                if (objects[cur] != null) {
                    return;
                }

                // Insertion starts after prevLinks[cur], the latest position cur must follow. An
                // external entry goes before the first external entry with an id not below cur,
                // keeping external entries in ascending id, which within a group is ascending data
                // offset, so batches read the files forward.
                int ins = prevLinks[cur];
                if ((flags & 1) == 0) {
                    for (; nextLinks[ins] != 0; ins = nextLinks[ins]) {
                        if ((getFlags(nextLinks[ins]) & 1) == 0) {
                            if (cur <= nextLinks[ins]) {
                                break;
                            }

                            prevLinks[cur] = nextLinks[ins];
                        }
                    }
                } else {
                    // An inline entry skips only over a run of inline entries with smaller ids.
                    while (nextLinks[ins] != 0 && cur > nextLinks[ins] && (getFlags(nextLinks[ins]) & 1) != 0) {
                        ins = nextLinks[ins];
                    }
                }

                nextLinks[cur] = nextLinks[ins];

                // A successor of 0 makes cur the tail, and it is recorded so the visited test
                // recognises it.
                if (nextLinks[cur] == 0) {
                    lastLinked = cur;
                }

                // ins 0 means the head, which is held in nextLinks[0] while pendingHead is 0.
                if (ins == 0) {
                    nextLinks[pendingHead] = (short) cur;
                } else {
                    nextLinks[ins] = (short) cur;
                }

                // An external entry is read no earlier than its own place, so its position hint is
                // at least its own id.
                if ((flags & 1) == 0 && cur > prevLinks[cur]) {
                    prevLinks[cur] = (short) cur;
                }
            }
        } else if (flag) {
            if (type == -1) {
                i = getFirstRef(cur);
                tmp = i + getRefCount(cur);

                while (i < tmp) {
                    retainEntry(i, parent, flag);
                    i++;
                }
            } else if (type == 6) {
                i = getOffset(cur);
                tmp = i + ((entryTable[i] & 255 | entryTable[i + 1] << 8) << 1) + 2;

                for (i += 2; i < tmp; i += 2) {
                    retainEntry(entryTable[i] & 255 | entryTable[i + 1] << 8, parent, flag);
                }
            } else {
                refCounts[cur]++;
                if ((flags & 16) != 0) {
                    retainEntry(getLink(cur), cur, flag);
                }
            }
        }

        // When cur and its parent both still need loading, the parent inherits cur's later
        // position. The parent is then inserted after cur and decoded once cur's object exists.
        if (objects[cur] == null && objects[parent] == null && parent != 0 && prevLinks[cur] > prevLinks[parent]) {
            prevLinks[parent] = prevLinks[cur];
        }
    }

    /**
     * Runs on each pending entry after retention and sets, for each leaf, the position in
     * prevLinks after which the leaf may be released. A leaf with count 0 was loaded only as a
     * dependency, so it is released after its parent, or right after itself when it has none;
     * counted leaves get 0 and stay loaded.
     */
    private static void releaseEntry(int id, int parent) {
        if (id == 0) {
            return;
        }

        int type;
        if ((type = getType(id)) == 0) {
            return;
        }

        int flags = getFlags(id);
        // Links are followed through groups and lists with the same parent, and from an unloaded
        // top-level entry with that entry as parent.
        if ((flags & 24) != 0) {
            if (type != -1 && type != 6) {
                if (objects[id] == null && parent == 0) {
                    releaseEntry(getLink(id), id);
                }
            } else {
                releaseEntry(getLink(id), parent);
            }
        }

        int n;
        int tmp;
        if (type == -1) {
            n = getFirstRef(id);
            tmp = n + getRefCount(id);

            while (n < tmp) {
                releaseEntry(n, parent);
                n++;
            }
        } else if (type == 6) {
            n = getOffset(id);
            tmp = n + ((entryTable[n] & 255 | entryTable[n + 1] << 8) << 1) + 2;

            for (n += 2; n < tmp; n += 2) {
                releaseEntry(entryTable[n] & 255 | entryTable[n + 1] << 8, parent);
            }
        } else if (refCounts[id] == 0) {
            if (parent == 0) {
                prevLinks[id] = (short) id;
            } else {
                prevLinks[id] = (short) parent;
            }
        } else {
            prevLinks[id] = 0;
        }
    }

    /**
     * Turns the bytes of entry id, starting at data[base], into an object chosen by its group id;
     * size is the byte size. An empty entry decodes to null.
     */
    private static Object decodeEntry(int id, byte[] data, int base) {
        int type = getType(id);
        int size = getSize(id);
        switch (type) {
            case 1:
                if (size == 0) {
                    return null;
                }

                // Strings have a mode byte and a 16-bit byte count. Mode 0 hands the bytes to
                // StringValue; any other mode reads count / 2 little-endian UTF-16 chars through
                // charBuffer, e.g. a count of 10 gives 5 chars.
                byte flag = data[base];
                int cnt = data[base + 1] & 255 | data[base + 2] << 8;
                if (flag == 0) {
                    return new StringValue(data, base + 3, cnt);
                }

                int len = cnt >> 1;
                if (len > charBuffer.length) {
                    charBuffer = new char[len];
                }

                base += 3;

                for (int i = 0; i < len; i++) {
                    charBuffer[i] = (char) (data[base + (i << 1)] & 255 | data[base + (i << 1) + 1] << 8);
                }

                return new StringValue(charBuffer, 0, len);
            case 2:
                // Images read the bytes of their linked type-9 entry, whose object is an Integer
                // slot into chunkData and chunkStarts. The pending-list order decodes that link
                // first, and frames receives the sub-chunk list that type 7 indexes.
                if (size == 0 || getSize(getLink(id)) == 0) {
                    return null;
                }

                int index = (Integer) objects[getLink(id)];
                byte imagePalette = data[base];
                ImageBuffer img;
                (img = new ImageBuffer(PngDecoder.decodeImage(chunkData[index], chunkStarts[index], getSize(getLink(id)), imagePalette))).frames = PngDecoder.splitSubChunks(chunkData[index], chunkStarts[index], getSize(getLink(id)));
                return img;
            case 3:
                if (size == 0) {
                    return null;
                }

                // The frame table gives the total part count, which sizes 10 vertex values and two
                // link slots per part. A link to an image becomes that image's Sprite, created
                // once and cached in sprite; other loaded links are used as they are, and
                // unloaded ones stay null.
                short[][] frameTable = AnimationSequence.readFrameTable(data, base);
                int count = 0;

                int j;
                for (j = 0; j < frameTable.length; j++) {
                    count += frameTable[j].length;
                }

                short[] vertices = new short[count * 10];
                short[] links = new short[count << 1];
                Object[] linkedObjects = new Object[count << 1];
                AnimationSequence.decodeFrames(data, base, vertices, frameTable, links);

                for (j = 0; j < links.length; ++j) {
                    if (links[j] != 0 && objects[links[j]] != null) {
                        if (getType(links[j]) == 2) {
                            ImageBuffer linkedImage;
                            if ((linkedImage = (ImageBuffer) objects[links[j]]).sprite == null) {
                                linkedImage.sprite = new Sprite(linkedImage.getImage(), null);
                            }

                            linkedObjects[j] = linkedImage.sprite;
                        } else {
                            linkedObjects[j] = objects[links[j]];
                        }
                    }
                }

                return new AnimationSequence(vertices, frameTable, linkedObjects);
            case 4:
                if (size == 0 || getSize(getLink(id)) == 0) {
                    return null;
                }

                // Uses the same slot lookup as images, but returns the PngDecoder.decode result
                // directly.
                int slot = (Integer) objects[getLink(id)];
                byte fontPalette = data[base];
                return PngDecoder.decode(chunkData[slot], chunkStarts[slot], getSize(getLink(id)), fontPalette);
            case 5:
            case 6:
            case 8:
            case 9:
            default:
                return null;
            case 7:
                if (size == 0 || objects[getLink(id)] == null) {
                    return null;
                }

                // A frame byte selects one of the linked image's frames, so the image entry must
                // already be decoded.
                byte frame = data[base];
                ImageBuffer image = (ImageBuffer) objects[getLink(id)];
                return new Sprite(image.getImage(), image.frames[frame]);
            case 10:
                if (size == 0) {
                    return null;
                }

                // The bytes are copied out because data may be readBuffer, which the next batch
                // overwrites.
                byte[] bytes = new byte[size];
                System.arraycopy(data, base, bytes, 0, bytes.length);
                return new BinaryValue(bytes);
            case 11:
                // Loads shape data into AnimationSequence as a side effect; the entry keeps no
                // object.
                AnimationSequence.loadShapes(data, base);
                return null;
        }
    }

    /**
     * Returns the in-memory object for an entry id, or null if not loaded.
     */
    public static Object getObject(int id) {
        return objects[id];
    }

    /**
     * Top-level loader: retains the subgraph of the given root entry, frees
     * the objects of entries no longer referenced, reads and decodes the data
     * of newly retained entries, and finally closes the data file stream.
     */
    public static void loadEntries(int rootId) {
        try {
            // The pending list is rebuilt from empty. retainEntry inserts through nextLinks[0]
            // while pendingHead is 0, and afterwards the head moves to pendingHead and entry 0's
            // link is cleared.
            lastLinked = 0;
            int i = pendingHead = 0;

            int tmp;
            // --- Retain reachable subgraph from root (refcount++). ---
            retainEntry(rootId, 0, true);
            pendingHead = nextLinks[0];
            nextLinks[0] = 0;
            // The release list ends at entryCount, so an empty list starts the loop at the
            // terminator and frees nothing.
            tmp = listHead != 0 ? listHead : entryCount;

            // --- Free decoded objects of entries whose refcount dropped to zero. ---
            int flags;
            for (int entry = tmp; entry != entryCount; ) {
                // An external type-9 entry holds a chunk slot, which is returned to the free
                // chain.
                if (((flags = getFlags(entry)) & 1) == 0 && getType(entry) == 9) {
                    removeChunk((Integer) objects[entry]);
                }

                objects[entry] = null;
                int next = nextLinks[entry];
                nextLinks[entry] = 0;
                refCounts[entry] = 0;
                entry = next;
            }

            if (GameLoop.instance != null) {
                GameLoop.releaseResources();
            }

            // Every pending entry gets its release position in prevLinks before any marker is
            // inserted.
            for (i = pendingHead; i != 0; i = nextLinks[i]) {
                releaseEntry(i, 0);
            }

            // --- Link unreferenced entries in as release markers (negative ids). ---
            for (i = pendingHead; i != 0; ) {
                if (i > 0) {
                    if (refCounts[i] == 0) {
                        flags = prevLinks[i];

                        // tmp steps past markers that already follow flags; the new marker then
                        // takes over the old successor tmp.
                        for (tmp = nextLinks[flags]; tmp < 0; tmp = prevLinks[-flags]) {
                            flags = tmp;
                        }

                        if (flags < 0) {
                            prevLinks[-flags] = (short) (-i);
                        } else {
                            nextLinks[flags] = (short) (-i);
                        }

                        prevLinks[i] = (short) tmp;
                    }

                    i = nextLinks[i];
                } else {
                    i = prevLinks[-i];
                }
            }

            // commit says a batch is open. start and end bound the file bytes readBuffer can take,
            // and off is the end of the last entry accepted into the batch.
            boolean commit = false;
            boolean flush = false;
            int start = -1;
            int end = -1;
            int off = -1;

            // --- Read the data of pending entries in buffer-sized batches and decode them. ---
            for (i = pendingHead; i != 0; ) {
                if (i > 0) {
                    // Only external entries with data need reading; inline entries and markers are
                    // committed with the batch they fall in.
                    if (((flags = getFlags(i)) & 1) == 0 && getSize(i) > 0) {
                        if (!commit) {
                            commit = true;

                            int idx = start = getOffset(i);
                            // With the status panel on, the canvas is asked to show its info screen,
                            // and the loader yields until GameCanvas.ready is set, so the screen
                            // is drawn before the read.
                            if (PlatformUtil.showStatus && !GameCanvas.showingInfo) {
                                GameCanvas.showingInfo = true;
                                GameCanvas.ready = false;
                                ((Canvas) GameCanvas.instance).repaint();
                                ((Canvas) GameCanvas.instance).serviceRepaints();

                                while (!GameCanvas.ready) {
                                    Thread.yield();
                                }
                            }

                            // Finds the file that holds idx. With boundaries 0, 100000, 250000 and
                            // 400000, idx 120000 stops at 2, so file 1 is used with a skip of
                            // 20000. An idx at or past the last boundary gives chunkCount + 1, and
                            // no file is chosen.
                            int index;
                            for (index = 0; index <= chunkCount && idx >= chunkOffsets[index]; ++index) {
                            }

                            if (index != 0 && index <= chunkCount) {
                                boolean reopen = true;
                                int chunkDelta = idx - chunkOffsets[--index];
                                if (chunkStream != null) {
                                    // An open stream on the same file that has not passed idx is
                                    // reused and skips only the gap from its position. Otherwise
                                    // the stream is closed and the file is reopened from its
                                    // start.
                                    if (currentChunk == index && streamPosition <= idx) {
                                        reopen = false;
                                        chunkDelta = idx - streamPosition;
                                    }
                                } else {
                                    reopen = false;
                                }

                                if (reopen) {
                                    chunkStream.close();
                                    chunkStream = null;
                                }

                                if (chunkStream == null) {
                                    currentChunk = index;
                                    chunkStream = RenderState.class.getResourceAsStream(new StringBuffer().append(dataPath).append(currentChunk).toString());
                                    streamPosition = chunkOffsets[currentChunk];
                                }

                                // The stream is read only forward, so bytes are skipped by reading
                                // them into readBuffer in pieces of at most readBufferSize.
                                if (chunkDelta != 0) {
                                    int j = 0;

                                    int chunkLen;
                                    while ((j += chunkStream.read(readBuffer, 0, (chunkLen = chunkDelta - j) < readBufferSize ? chunkLen : readBufferSize)) < chunkDelta) {
                                    }

                                    streamPosition += chunkDelta;
                                }
                            }

                            int available;
                            // A batch never crosses the end of the current file: end is start plus
                            // readBufferSize or plus the bytes left in the file, whichever is
                            // smaller.
                            if ((available = chunkOffsets[currentChunk + 1] - streamPosition) > readBufferSize) {
                                end = start + readBufferSize;
                            } else {
                                end = start + available;
                            }

                            // getOffset(i + 1) is the end of entry i's data.
                            off = getOffset(i + 1);
                        } else {
                            int next;
                            // An entry ending past end closes the batch, and i is kept so that it
                            // opens the next batch.
                            if ((next = getOffset(i + 1)) > end) {
                                flush = true;
                            } else {
                                off = next;
                            }
                        }
                    }

                    // Reaching the end of the list forces a final commit with i set to 0.
                    if (nextLinks[i] == 0 && !flush) {
                        i = 0;
                    }
                } else if (prevLinks[-i] == 0) {
                    i = 0;
                }

                if (!flush && i != 0) {
                    if (i > 0) {
                        i = nextLinks[i];
                    } else {
                        i = prevLinks[-i];
                    }
                    continue;
                }

                // Reads everything from start to off, gaps included, so each entry's bytes sit at
                // its offset minus start. Entries at 1000 (6000 bytes), 7000 (8000) and 15000
                // (4000) with end 17384 commit the first two from 14000 bytes at positions 0 and
                // 6000; the third starts a new batch.
                if (commit) {
                    readFully(readBuffer, 0, off - start);
                }

                // Commits from pendingHead up to but not including i, then continues from i.
                commitEntries(pendingHead, i, start);
                pendingHead = i;
                flush = false;
                commit = false;
            }

            if (chunkStream != null) {
                chunkStream.close();
            }

            chunkStream = null;
        } catch (Exception err) {
        }

        // The release list was drained above; it is reset here even when loading stopped part way.
        listHead = listTail = 0;
    }

    /**
     * Walks the combined list from first up to stop. Positive ids are decoded from readBuffer at
     * offset minus batchStart, or from entryTable when inline; markers drop the object they name.
     * Clearing nextLinks takes each entry out of the pending list.
     */
    private static void commitEntries(int first, int stop, int batchStart) {
        for (int i = first; i != stop; ) {
            try {
                if (i > 0) {
                    int type = getType(i);
                    int flags = getFlags(i);
                    int next = nextLinks[i];
                    if ((flags & 1) == 0) {
                        int chunk = getOffset(i) - batchStart;
                        // A type-9 entry keeps raw bytes in a chunk slot. When its own release
                        // marker comes before stop, the entry is freed within this batch and can
                        // point into readBuffer; otherwise its bytes are copied, because the next
                        // batch reuses readBuffer.
                        if (type == 9) {
                            int cn;
                            for (cn = i; cn != stop; ) {
                                if (cn > 0) {
                                    cn = nextLinks[cn];
                                    continue;
                                }

                                if (cn == -i) {
                                    break;
                                }
                                cn = prevLinks[-cn];
                            }

                            // The slot stores the array and the start of the entry's bytes in it:
                            // the batch offset here, 0 for the copy below.
                            if (cn == -i) {
                                objects[i] = new Integer(addChunk(readBuffer, chunk));
                            } else {
                                byte[] copy = new byte[cn = getSize(i)];
                                System.arraycopy(readBuffer, chunk, copy, 0, cn);
                                objects[i] = new Integer(addChunk(copy, 0));
                            }
                        } else {
                            objects[i] = decodeEntry(i, readBuffer, chunk);
                        }
                    } else {
                        objects[i] = decodeEntry(i, entryTable, getOffset(i));
                    }

                    nextLinks[i] = 0;
                    i = next;
                } else {
                    int id = -i;
                    if ((getFlags(id) & 1) == 0 && getType(id) == 9) {
                        removeChunk((Integer) objects[id]);
                    }

                    objects[id] = null;
                    i = prevLinks[id];
                    prevLinks[id] = 0;
                }
            } catch (Throwable e) {
                // On any error, including memory exhaustion, the object stays null and i is not
                // advanced, so the same entry is tried again after a garbage collection.
                if (i > 0) {
                    objects[i] = null;
                }

                System.gc();
                Thread.yield();
            }
        }
    }

    /**
     * Reverses a counted retain. Groups and lists pass the drop to each member; a leaf loses one
     * reference and follows its flag-16 link, which retainEntry counted. A leaf that reaches 0 is
     * appended to the release list, and its object stays until the next loadEntries frees the list
     * or a retain removes it from the list.
     */
    public static void dropEntry(int id) {
        int type;
        if ((type = getType(id)) == 0) {
            return;
        }

        int i;
        int end;
        if (type == -1) {
            i = getFirstRef(id);
            end = i + getRefCount(id);

            while (i < end) {
                dropEntry(i);
                i++;
            }
        } else if (type == 6) {
            i = getOffset(id);
            end = i + ((entryTable[i] & 255 | entryTable[i + 1] << 8) << 1) + 2;

            for (i += 2; i < end; i += 2) {
                dropEntry(entryTable[i] & 255 | entryTable[i + 1] << 8);
            }
        } else if (refCounts[id] > 0) {
            refCounts[id]--;
            if (refCounts[id] == 0) {
                if (listHead == 0) {
                    listHead = listTail = id;
                    nextLinks[id] = (short) entryCount;
                    refCounts[id] = (short) (-entryCount);
                } else {
                    nextLinks[listTail] = (short) id;
                    nextLinks[id] = (short) entryCount;
                    refCounts[id] = (short) (-listTail);
                    listTail = id;
                }
            }

            if ((getFlags(id) & 16) != 0) {
                dropEntry(getLink(id));
            }
        }
    }

    /**
     * Takes the slot at freeHead. When that is the last index, all slot arrays are first doubled,
     * e.g. from 64 to 128, and the slots from freeHead on are chained to their successors. The
     * returned slot number becomes the entry's Integer object.
     */
    private static int addChunk(byte[] data, int start) {
        int slot = freeHead;
        if (freeHead == chunkData.length - 1) {
            resizeBuffers(5, chunkData.length << 1, true);

            for (int i = freeHead; i < chunkData.length; i++) {
                freeSlots[i] = i + 1;
            }
        }

        chunkData[freeHead] = data;
        chunkStarts[freeHead] = start;
        freeHead = freeSlots[freeHead];
        return slot;
    }

    /**
     * The freed slot is linked in right after freeHead rather than at the head, so the head slot
     * is still the next one handed out.
     */
    private static void removeChunk(int slot) {
        chunkData[slot] = null;
        freeSlots[slot] = freeSlots[freeHead];
        freeSlots[freeHead] = slot;
    }

    /**
     * table selects the arrays: 2 for entryTable, 3 for readBuffer, 4 for both link arrays, 5 for
     * the three chunk-slot arrays. Each is reallocated at size, and when keep is true the old
     * contents are copied to the front, which needs size to be at least the old length.
     */
    private static void resizeBuffers(int table, int size, boolean keep) {
        byte[] bArr;
        short[] sArr;
        byte[][] slots;
        int[] numArr;
        switch (table) {
            case 2:
                bArr = new byte[size];
                if (keep) {
                    System.arraycopy(entryTable, 0, bArr, 0, entryTable.length);
                }

                entryTable = bArr;
                entryTableSize = size;
                break;
            case 3:
                bArr = new byte[size];
                if (keep) {
                    System.arraycopy(readBuffer, 0, bArr, 0, readBuffer.length);
                }

                readBuffer = bArr;
                readBufferSize = size;
                break;
            case 4:
                sArr = new short[size];
                if (keep) {
                    System.arraycopy(nextLinks, 0, sArr, 0, nextLinks.length);
                }

                nextLinks = sArr;
                sArr = new short[size];
                if (keep) {
                    System.arraycopy(prevLinks, 0, sArr, 0, prevLinks.length);
                }

                prevLinks = sArr;
                break;
            case 5:
                slots = new byte[size][];
                if (keep) {
                    System.arraycopy(chunkData, 0, slots, 0, chunkData.length);
                }

                chunkData = slots;
                numArr = new int[size];
                if (keep) {
                    System.arraycopy(chunkStarts, 0, numArr, 0, chunkStarts.length);
                }

                chunkStarts = numArr;
                numArr = new int[size];
                if (keep) {
                    System.arraycopy(freeSlots, 0, numArr, 0, freeSlots.length);
                }

                freeSlots = numArr;
                slotCapacity = size;
        }
    }

    /**
     * Drops every loader table and loaded resource.
     */
    public static void clearAll() {
        // Also clears statics of AnimationSequence, CommandBuffer and MidiPlayer. The constructor
        // must run again before any further load.
        entryTable = readBuffer = null;
        objects = null;
        refCounts = entryIndex = null;
        nextLinks = prevLinks = null;
        chunkData = null;
        chunkStarts = freeSlots = null;
        charBuffer = null;
        AnimationSequence.sharedCommands = null;
        AnimationSequence.sharedOffsets = null;
        CommandBuffer.tmpRect = null;
        MidiPlayer.reset();
    }
}
