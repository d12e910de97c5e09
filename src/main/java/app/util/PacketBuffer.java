/*
 * Growable byte buffer: data holds the bytes, position counts the filled bytes and capacity tracks
 * the array length. append writes at position and grows the array when needed. clear, moveToFront
 * and setPosition rewind or reshape the filled region so the buffer can be reused.
 */
package app.util;

public class PacketBuffer {
  public byte[] data;
  public int capacity;
  public int position;

  public PacketBuffer(int capacity) {
    data = new byte[capacity];
    this.capacity = capacity;
  }

  public void append(byte[] newBytes, int length) {

    // On overflow the array grows to exactly the needed size. For example, capacity 8 with
    // position 6 and an append of 4 gives a 10-byte array, with position and capacity both 10.
    if (position + length > capacity) {
      byte[] newBuffer = new byte[position + length];
      System.arraycopy(data, 0, newBuffer, 0, position);
      System.arraycopy(newBytes, 0, newBuffer, position, length);
      data = newBuffer;
      capacity = position + length;
      position = capacity;

    }
    else {
      // If newBytes holds fewer than length bytes the copy throws, the stack trace is printed and
      // position stays unchanged.
      try {
        System.arraycopy(newBytes, 0, data, position, length);
        position += length;
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }

    }
  }

  public void clear() {
    position = 0;
    // A new array of the current capacity replaces the old one, so a buffer that append has grown
    // keeps its larger size.
    data = new byte[capacity];
  }

  public byte[] getData() {
    return data;
  }


  /**
   * Returns count bytes starting at from; null when count - from exceeds position.
   */
  public byte[] copyRange(int from, int count) {
    if (count-from > position) {
      return null;
    }
    byte[] temp = new byte[count];
    System.arraycopy(data, from, temp, 0 ,count);
    return temp;
  }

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
   * Moves count bytes from from to the front and sets position to count, e.g. from 10, count 5
   * keeps bytes 10..14.
   */
  public boolean moveToFront(int from, int count) {
    if (count-from > position) {
      return false;
    }
    byte[] temp = new byte[count];
    System.arraycopy(data, from, temp, 0, count);
    System.arraycopy(temp, 0, data, 0, count);
    position = count;
    return true;
  }

  /**
   * Changes only the recorded number and does not resize data; remaining and the overflow check in
   * append go by the new value.
   */
  public void setCapacity(int capacity) {
    this.capacity = capacity;
  }

  public void setPosition(int position) {
    this.position = position;
  }
}
