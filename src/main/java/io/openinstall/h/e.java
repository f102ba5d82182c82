/*
 * Collects numbered byte blocks, each encoded with its own little-endian length and id, and lays
 * them out as buffers framed by a size header and a 24-byte footer. a(int, byte[]) builds or
 * replaces one block, and a(byte[]) and d() set, clear or read the block under BLOCK_PAYLOAD. c()
 * and a() report the framed size and the offset just past it. e() emits blocks in list order, so
 * insertion order is output order.
 */
package io.openinstall.h;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class e implements Cloneable {
    /**
     * Id that a(byte[]) writes or removes and d() reads.
     */
    private static final int BLOCK_PAYLOAD = 987894612;

    /**
     * Offset where the framed section starts; a() adds the framed size c() to it.
     */
    private final long a;

    /**
     * Entries in write order, each pairing an Integer id with its encoded block; filling only
     * through a(int, byte[]) leaves at most one entry per id.
     */
    private final List b = new ArrayList();

    public e(long baseOffset) {
        this.a = baseOffset;
    }

    /**
     * First entry whose id matches wins; null when no entry has this id.
     */
    private byte[] a(int blockId) {
        for (Iterator iter = b.iterator(); iter.hasNext();) {
            d pair = (d) iter.next();
            if (((Integer) pair.a).intValue() == blockId) {
                return ((f) pair.b).a();
            }
        }

        return null;
    }

    /**
     * Removes every entry with this id; an absent id changes nothing.
     */
    private void b(int blockId) {
        for (Iterator iter = b.iterator(); iter.hasNext();) {
            d pair = (d) iter.next();
            if (((Integer) pair.a).intValue() == blockId) {
                iter.remove();
            }
        }
    }

    public long a() {
        return a + c();
    }

    public void a(int blockId, byte[] data) {
        // Layout is 8-byte length, 4-byte id, then data, so 5 data bytes make a 17-byte block.
        byte[] block = new byte[8 + 4 + data.length];
        ByteBuffer buffer = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN);

        // The length counts the id and data but not itself: 17 - 8 = 9 in that example.
        buffer.putLong(block.length - 8).putInt(blockId);
        buffer.put(data);

        d newEntry = new d(Integer.valueOf(blockId), new f(block));

        // Replacing in place keeps the block's position in the output; a new id is appended at the
        // end.
        for (ListIterator iter = b.listIterator(); iter.hasNext();) {
            d entry = (d) iter.next();
            if (((Integer) entry.a).intValue() == blockId) {
                iter.set(newEntry);
                return;
            }
        }

        b.add(newEntry);
    }

    public void a(byte[] payload) {
        if (payload == null) {
            b(BLOCK_PAYLOAD);
        } else {
            a(BLOCK_PAYLOAD, payload);
        }
    }

    public long b() {
        return a;
    }

    public long c() {
        // 8-byte size header plus 24-byte footer
        long length = 32L;
        // Two 17-byte blocks give 32 + 34 = 66.
        for (Iterator iter = b.iterator(); iter.hasNext();) {
            length += ((f) ((d) iter.next()).b).a.length;
        }

        return length;
    }

    @Override
    public Object clone() {
        return f();
    }

    public byte[] d() {
        return a(BLOCK_PAYLOAD);
    }

    // Size header, every entry, then a footer of size and two magic words
    public ByteBuffer[] e() {
        ByteBuffer[] buffers = new ByteBuffer[b.size() + 2];

        // Both size fields exclude the leading 8-byte header itself, so 66 becomes 58.
        long length = c() - 8;

        // flip() sets the limit to the 8 written bytes and the position to 0, so the buffer is
        // read from its start.
        buffers[0] = (ByteBuffer) ((Buffer) ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(length)).flip();

        int count = 1;
        for (Iterator iter = b.iterator(); iter.hasNext(); count++) {
            // wrap shares the stored arrays rather than copying them, so writes through these
            // buffers change the blocks.
            buffers[count] = ByteBuffer.wrap(((f) ((d) iter.next()).b).a);
        }

        buffers[count++] = (ByteBuffer) ((Buffer) ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putLong(length)
                .putLong(2334950737559900225L).putLong(3617552046287187010L)).flip();

        return buffers;
    }

    public e f() {
        // Same base offset, and new pairs built from each entry's id and block in the same order;
        // clone() returns this result.
        e copy = new e(a);
        for (Iterator iter = b.iterator(); iter.hasNext();) {
            d entry = (d) iter.next();
            copy.b.add(new d(entry.a, entry.b));
        }
        return copy;
    }
}
