/*
 * Growable byte buffer: data holds the bytes, size counts the valid ones, and capacity is the
 * length last allocated. toByteArray returns the backing array itself, which can be longer than
 * size, so callers slice it with getSize as httpGet does.
 */
package ad.manager;

public class ByteArrayBuilder {
    public byte[] data;
    public int size, capacity;

    public ByteArrayBuilder(int size) {
        data = new byte[size];
        this.capacity = size;
    }

    /**
     * When the data would overflow, a new array of exactly the needed length is allocated. For
     * example, capacity 1000, size 900, appending 300 gives a 1200-byte array and capacity 1200.
     */
    public void append(byte[] d, int size){
        if(this.size + size > capacity){
            byte[] newBuf = new byte[this.size+size];
            System.arraycopy(data, 0, newBuf, 0, this.size);
            System.arraycopy(d, 0, newBuf, this.size, size);
            this.data = newBuf;
            this.capacity = this.size+size;
            this.size+= size;
            return;
        }
        try {
            System.arraycopy(d, 0, data, this.size, size);
            this.size += size;
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Discards the contents and reallocates at the current capacity.
     */
    public void reset(){
        size = 0;
        data = new byte[capacity];
    }

    public byte[] toByteArray(){
        return data;
    }

    public byte[] copyRange(int start, int end){
        if(end - start > size) return null;
        byte[] tmp = new byte[end - start];
        System.arraycopy(data, start, tmp, 0, end - start);
        return tmp;
    }

    public int remaining(){
        return capacity-size;
    }


    public int getCapacity() {
        return capacity;
    }

    public int getSize() {
        return size;
    }

    /**
     * Moves [start, end) to the front and makes it the whole content: size 10 and keepRange(4, 10)
     * leaves 6 bytes.
     */
    public boolean keepRange(int start, int end){
        if(end - start > size) return false;
        byte[] tmp = new byte[end - start];
        System.arraycopy(data, start, tmp, 0, end - start);
        System.arraycopy(tmp, 0, data, 0, end - start);
        this.size = end - start;
        return true;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
