/*
 * Byte accumulator whose backing array grows on demand: append copies bytes in at size, and
 * copyRange and keepRange read or compact them. The public fields data, size and capacity are the
 * shared state, and getData returns the live array, whose bytes past size are not content.
 */
package vpn.proxy;

public class GrowableBuffer {
    public byte[] data;
    public int size;
    public int capacity;

    public GrowableBuffer(int capacity) {
        data = new byte[capacity];
        this.capacity = capacity;
    }

    /**
     * When the bytes do not fit, the array is replaced by one of exactly size + len bytes and
     * capacity follows. Example: capacity 1000, size 900, len 300 gives a 1200-byte array with
     * size and capacity 1200.
     */
    public void append(byte[] newData, int len) {
        if (size + len > capacity) {
            byte[] newBuffer = new byte[size + len];
            System.arraycopy(data, 0, newBuffer, 0, size);
            System.arraycopy(newData, 0, newBuffer, size, len);
            data = newBuffer;
            size += len;
            capacity = size;
        } else {
            try {
                System.arraycopy(newData, 0, data, size, len);
                size += len;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The new array uses the current capacity, which append may have raised above the
     * constructor's value.
     */
    public void reset() {
        size = 0;
        data = new byte[capacity];
    }

    public byte[] getData() {
        return data;
    }

    public byte[] copyRange(int start, int end) {
        if (end - start > size) {
            return null;
        }
        byte[] newBuffer = new byte[end - start];
        System.arraycopy(data, start, newBuffer, 0, end - start);
        return newBuffer;
    }

    public int getRemaining() {
        return capacity - size;
    }

    public int getCapacity() {
        return capacity;
    }

    public int getSize() {
        return size;
    }

    /**
     * Moves bytes [start, end) to the front and makes that the new size; older bytes after it stay
     * in the array but count as free.
     */
    public boolean keepRange(int start, int end) {
        if (end - start > size) {
            return false;
        }
        byte[] newBuffer = new byte[end - start];
        System.arraycopy(data, start, newBuffer, 0, end - start);
        System.arraycopy(newBuffer, 0, data, 0, end - start);
        size = end - start;
        return true;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
