package app.util;

/**
 * Growable byte buffer; position is the count of valid bytes from index zero.
 */
public class PacketBuffer {
  public byte[] data;
  public int capacity;
  public int position;

  public PacketBuffer(int capacity) {
    data = new byte[capacity];
    this.capacity = capacity;
  }

  public void append(byte[] newBytes, int length) {

    // On overflow the array grows to exactly position + length, so capacity then equals position.
    if (position + length > capacity) {
      byte[] newBuffer = new byte[position + length];
      System.arraycopy(data, 0, newBuffer, 0, position);
      System.arraycopy(newBytes, 0, newBuffer, 0 + position, length);
      data = newBuffer;
      capacity = position + length;
      position = capacity;

    }
    else {
      try {
        System.arraycopy(newBytes, 0, data, 0 + position, length);
        position += length;
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }

    }
  }

  /**
   * Keeps capacity but allocates a new zeroed array.
   */
  public void clear() {
    position = 0;
    data = new byte[capacity];
  }

  public byte[] getData() {
    return data;
  }


  /**
   * Returns the first to bytes starting at from; null when the span exceeds position.
   */
  public byte[] copyRange(int from, int to) {
    if (to-from > position) {
      return null;
    }
    byte[] temp = new byte[to];
    System.arraycopy(data, from, temp, 0 ,to);
    return temp;
  }

  /**
   * Free space before append must grow the array.
   */
  public int remaining() {
    return capacity - position;
  }

  public int getCapacity() {
    return capacity;
  }

  public int getPosition() {
    return position;
  }



  /**
   * Moves toIndex bytes from fromIndex to the front and sets position to toIndex, e.g. fromIndex
   * 10, toIndex 5 keeps bytes 10..14.
   */
  public boolean moveToFront(int fromIndex, int toIndex) {
    if (toIndex-fromIndex > position) {
      return false;
    }
    byte[] temp = new byte[toIndex];
    System.arraycopy(data, fromIndex, temp, 0, toIndex);
    System.arraycopy(temp, 0, data, 0, toIndex);
    position = toIndex;
    return true;
  }

  public void setCapacity(int capacity) {
    this.capacity = capacity;
  }

  public void setPosition(int position) {
    this.position = position;
  }
}
