/*
 * Holds a growable buffer of bits, read and written most significant bit first at a movable
 * cursor, with typed reads and writes, UTF-8 strings, a decimal encoding made of a digit count and
 * a value, and unpadded base64. On top of that it keeps a list of records: each is an 8-bit tag, a
 * 16-bit size in bits and that many payload bits, and a 0xFF tag ends the list. Record lookups
 * walk the list from the start and leave the cursor at the payload. Removing a record shifts the
 * later bits down, and changed or new records are appended before a freshly written end marker.
 * The ended flag and length are shared by the record methods and decide where appending resumes.
 */
package com.jalnenix.egeng.ui;

import java.io.UnsupportedEncodingException;

public final class BitStream {
  /**
   * The buffer may hold more bytes than length needs; length counts the valid bits, and position
   * is the next bit to read or write, from 0 to length.
   */
  private byte[] buffer;
  private int length, position;
  
  /**
   * Widths in bits of a record's tag field and size field.
   */
  private int tagWidth = 8;
  private int sizeWidth = 16;
  
  /**
   * When set, every write must be whole bytes starting on a byte boundary, and decimal strings use
   * an 8-bit digit count instead of a 5-bit one.
   */
  private boolean aligned = false;
  /**
   * Set once the 0xFF end marker has been found or written, with length cut to just past it.
   */
  private boolean ended = false;
  
  public final int getLength() { return length; }
  
  /**
   * Position may equal length, which is the end of the stream.
   */
  public final void setPosition(int position) {
    if (position >= 0 && position <= length)
      this.position = position;
    else
      throw new IndexOutOfBoundsException();
  }

  public final int getPosition() { return position; }
  
  public final byte[] toByteArray() {
    // Rounds bits up to whole bytes: 12 bits give 2 bytes.
    byte[] copy = new byte[(length + 7) >> 3];
    System.arraycopy(buffer, 0, copy, 0, copy.length);
    return copy;
  }

  public final String toString() {
    StringBuffer hex = new StringBuffer();
    // Only whole bytes are printed, each as two lowercase hex digits; a partial last byte is left
    // out.
    for (int i = 0; i < length / 8; ++i) {
      if ((buffer[i] & 0xFF) <= 0xF)
        hex.append('0');
      hex.append(Integer.toString(buffer[i] & 0xFF, 16));
    }
    return hex.toString();
  }
  
  /**
   * Makes a stream of the given number of bits, all zero.
   */
  public BitStream(int length) { init(null, length); }
  /**
   * Uses every bit of the array.
   */
  public BitStream(byte[] buffer) { this(buffer, buffer.length << 3); }
  public BitStream(boolean aligned) { this(0); this.aligned = aligned; }
  public BitStream(byte[] buffer, int length, boolean aligned) {
    this(buffer, length);
    this.aligned = aligned;
  }
  
  private BitStream(byte[] buffer, int length) {
    this(buffer, 0, length);
  }

  private BitStream(byte[] buffer, int offset, int length) {
    init(buffer, length);
  }
  
  /**
   * Reads up to 32 bits into the low end of the result; a count of 32 fills the whole int.
   */
  public final int readBits(int count) {
    if (count >= 0 && count <= 32)
      return (int) readRaw(count);
    else
      throw new IllegalArgumentException();
  }
  
  public final byte readByte() { return (byte) readRaw(8); }
  public final short readShort() { return (short) readRaw(16); }
  public final int readInt() { return (int) readRaw(32); }
  public final long readLong() { return readRaw(64); }
  
  public final String readString(int length) {
    if (length < -1) throw new IllegalArgumentException();
    // Counts the whole bytes left and caps them at length, unless length is -1.
    int n = (this.length - position) >> 3;
    if (length != -1 && n > length) n = length;
    
    return readUtf8(n);
  }
  
  private String readUtf8(int n) {
    byte[] buffer = new byte[n];
    readIntoArray(buffer, 8);
    
    while (n > 0 && 0 == buffer[n - 1]) n--;
    try {
      return new String(buffer, 0, n, "UTF-8");
    } catch (Exception e) {}
    
    return null;
  }
  
  public final String readRemainingString() {
    return readUtf8((length - position) >> 3);
  }
  
  public final String readStringToEnd() {
    return readString(-1);
  }
  
  /**
   * Reads a digit count and then a 64-bit value; zeros pad the number out to the count, and a
   * negative value comes back as '+' followed by its magnitude.
   */
  public final String readDecimalString() {
    String result = null;
    int temp = position;
    
    // Up to 18 digits fit in 5 bits; aligned mode keeps the field a whole byte.
    int lengthWidth = aligned ? 8 : 5;
    
    try {
      int length = (int) readRaw(lengthWidth);
      
      if (length > 18) throw new IllegalStateException();
      long value = readRaw(64);
      StringBuffer string = new StringBuffer(20);
      // Example: a value of -12 with a count of 2 reads back as "+12", and 7 with a count of 3
      // reads back as "007".
      if (value < 0) {
        value = -value;
        string.append('+');
      }
      String intString = Long.toString(value);
      
      for (int i = 0; i < length - intString.length(); ++i)
        string.append('0');
      string.append(intString);
      
      result = string.toString();
    } finally {
      // If a read failed part way, the cursor returns to where this call began, so a failed read
      // consumes nothing.
      if (position != lengthWidth + 64 + temp && position != temp)
        setPosition(temp);
    }
    
    return result;
  }
  
  private long readRaw(int count) {
    // Bits past length are refused even when the buffer has spare bytes.
    if (position + count > length) throw new IndexOutOfBoundsException();
    long result = extractBits(buffer, position, count);
    position += count;
    return result;
  }

  private static long extractBits(byte[] buffer, int position, int count) {
    long value = 0;
    // Example: a first byte of 0xA0 read for 3 bits gives the bits 1, 0, 1, which is 5.
    for (int i = count - 1; i >= 0; --i, ++position) {
      long bit = 1L << i;
      byte mask = (byte) (1 << (7 - (position & 7)));
      if ((buffer[position >> 3] & mask) != 0)
        value |= bit;
    }
    
    return value;
  }

  private void readIntoArray(byte[] destination, int elementWidth) {
    for (int index = 0; index < destination.length; ++index)
      destination[index] = (byte) readRaw(8);
  }
  
  public BitStream() { this(0); }
  
  public final void writeBits(int value, int count) {
    if (count >= 0 && count <= 32)
      putBits(value, count);
    else 
      throw new IllegalArgumentException();
  }
  
  public final void writeByte(byte value) { putBits(value, 8); }
  public final void writeInt(int value) { putBits(value, 32); }
  public final void writeLong(long value) { putBits(value, 64); }
  
  /**
   * Writes only the raw bytes, with no length prefix and no terminator.
   */
  public final void writeUtf8(String string) {
    byte[] data = toUtf8Bytes(string, -1);

    for (int i = 0; i < data.length; ++i)
      putBits(data[i], 8);
  }
  
  public final void writeStream(BitStream stream) {
    // Copies every bit of the other stream from its start, then puts that stream's cursor back
    // where it was.
    int temp = stream.position;
    try {
      stream.setPosition(0);
      writeStreamBits(stream, stream.length);
    } finally {
      stream.setPosition(temp);
    }
  }
  
  public final void writeStreamBits(BitStream source, int length) {
    if (length < 0) throw new IllegalArgumentException();
    
    // Copies at most 64 bits per step from the source's cursor: 100 bits go as 64 and then 36.
    while (length > 0) {
      int chunk = Math.min(length, 64);
      putBits(source.readRaw(chunk), chunk);
      length -= 64;
    }
  }
  
  public final void writeDecimalString(String string) {
    int lengthWidth = aligned ? 8 : 5;
    int rewind = position;
    try {
      int length = string.length();
      if (isNegative(string)) length--;
      // The count leaves out the sign, and 18 digits always fit in a long.
      if (length > 18) throw new IllegalArgumentException();
      putBits(length, lengthWidth);
      
      long value = isNegative(string) ?
        -Long.parseLong(string.substring(1)) : Long.parseLong(string);
      putBits(value, 64);
    } finally {
      // On a range or parse failure, the cursor returns to where this call began.
      if (position != lengthWidth + 64 + rewind && position != rewind)
        setPosition(rewind);
    }
  }

  private void putBits(long value, int count) {
    if (aligned && (count % 8 != 0 || position % 8 != 0))
      throw new IllegalArgumentException();
    
    // Writing past length extends it; the buffer grows by 32 bytes, more than the 8 bytes a single
    // 64-bit write can need.
    if (position + count > length) {
      if ((position + count + 7) >> 3 > buffer.length) {
        byte[] temp = new byte[buffer.length + 32];
        System.arraycopy(buffer, 0, temp, 0, buffer.length);
        buffer = temp;
      }
      length = position + count;
    }
    
    // Bits are set one at a time, so other bits in partly shared bytes keep their values.
    storeBits(buffer, value, position, count);
    position += count;
  }
  
  private static void storeBits(byte[] buffer, long value, int position, int count) {
    for (int i = count - 1; i >= 0; --i, ++position) {
      long bit = 1L << i;
      byte mask = (byte) (1 << (7 - (position & 7)));
      if ((value & bit) != 0)
        buffer[position >> 3] |= mask;
      else
        buffer[position >> 3] &= ~mask;
    }
  }
  
  private void init(byte[] value, int length) {
    // Length must fit in the array, and only the bytes covering length bits are copied.
    if (length < 0 || (null != value && length > value.length << 3))
      throw new IllegalArgumentException();
    
    buffer = new byte[(length + 7) >> 3];
    if (null != value && 0 != length)
      System.arraycopy(value, 0, buffer, 0, (length + 7) >> 3);
    
    this.length = length;
    position = 0;
  }

  // A leading '+' marks a negative value in the decimal string encoding.
  private static boolean isNegative(String string) {
    char sign = string.charAt(0);
    if (Character.isDigit(sign)) return false;
    else if ('+' == sign) return true;
    throw new IllegalArgumentException();
  }
  
  private static byte[] toUtf8Bytes(String string, int position) {

    byte[] buffer = null;
    try {
      buffer = string.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {}
    
    return buffer;
  }
  
  /**
   * Turns each 6 bits into one alphabet character, without '=' padding, and the last character
   * holds the leftover bits moved to its top. Example: 1 byte gives (8+5)/6 = 2 characters, the
   * second made from 2 bits shifted left by 4.
   */
  private static byte[] encodeBase64(byte[] data, int position, int length) {
    BitStream stream = new BitStream(data, length << 3);
    stream.setPosition(0);
    byte[] base64data = new byte[((length << 3) + 5) / 6];
    
    if (base64data.length > 0)
    {
      for (int i = 0; i < base64data.length - 1; ++i)
      {
        int sixBits = stream.readBits(6);
        base64data[i] = alphabet[sixBits];
      }
      
      int numBits = stream.length - stream.position;
      
      int value = stream.readBits(numBits) << (6 - numBits);
      base64data[base64data.length - 1] = alphabet[value];
    }
    
    return base64data;
  }
  
  private static final byte[] alphabet = {
      'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
      'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 
      'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 
      'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f', 
      'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 
      'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 
      'w', 'x', 'y', 'z', '0', '1', '2', '3', 
      '4', '5', '6', '7', '8', '9', '+', '/' 
  };

  /**
   * Looks up each character in the alphabet as 6 bits, so a '=' pad throws. Example: 4 characters
   * give 24 bits, which is 3 bytes; 2 characters give 12 bits, cut to 8, which is one byte.
   */
  public static byte[] decodeBase64(final String encoded) {
    byte[] data = encoded.getBytes();
    BitStream stream = new BitStream(data.length * 6);

    for (int i = 0; i < data.length; ++i) {
      int value = -1;
      byte c = data[i];
      for (int j = 0; j < alphabet.length; ++j) {
        if (c == alphabet[j]) {
          value = j;
          break;
        }
      }

      if (value == -1)
        throw new IllegalArgumentException("A byte of data is not in base");
      
      stream.writeBits(value, 6);
    }
    // the bits left over after the last whole byte only pad the last character
    stream.length -= stream.length % 8;
    return stream.toByteArray();
  }
  
  // Records are stored as tag, size and payload; a tag of 0xFF ends the list.
  private int findTag(int tag) {
    // Always searches from the first record. It returns the size with the cursor at the payload; a
    // missing tag throws IndexOutOfBoundsException, and a size running past length throws
    // RecordStoreFailure.
    position = 0;
    int currentTag = readBits(tagWidth);
    if (currentTag == 0xFF) {
      ended = true;
      // Length is cut to just after the end marker, so a later append writes over it.
      length = position;
      throw new IndexOutOfBoundsException();
    }
    int regionLength = readBits(sizeWidth);
    
    while (tag != currentTag) {
      position += regionLength;
      if (position > length) {
        position = 0;
        throw new RecordStoreFailure();
      }
      // Fewer bits than a tag count as the end of the list without a marker, so ended stays false.
      if (length - position < tagWidth) {
        length = position;
        throw new IndexOutOfBoundsException();
      }
      currentTag = readBits(tagWidth);
      if (currentTag == 0xFF) {
        ended = true;
        length = position;
        throw new IndexOutOfBoundsException();
      }
      regionLength = readBits(sizeWidth);
    }
    
    return regionLength;
  }
  
  /**
   * Walks every record up to the end marker; if a stream has no marker, it runs out of bits and
   * readBits throws.
   */
  public final void scanTags() {
    position = 0;
    int tag = readBits(tagWidth);
    while (tag != 0xFF) {
      int length = readBits(sizeWidth);
      position += length;
      if (position > this.length) {
        position = 0;
        throw new RecordStoreFailure();
      }
      tag = readBits(tagWidth);
    }
    ended = true;
    length = position;
  }
  
  /**
   * The whole payload is read as one value, so it must be at most 32 bits.
   */
  public final synchronized int getRecordInt(int tag) {
    int regionLength = findTag(tag);
    return readBits(regionLength);
  }

  public final synchronized String readTagString(int tag) {
    int regionLength = findTag(tag);
    if (length - position < regionLength)
      throw new IllegalArgumentException();
    // Only the whole bytes of the payload are decoded.
    return readUtf8(regionLength >> 3);
    
  }

  public final synchronized String readTagBase64(int tag) {
    int regionLength = findTag(tag);
    byte[] data = new byte[regionLength >> 3];
    
    readIntoArray(data, 8);
    
    return new String(encodeBase64(data, 0, data.length)); 
  }

  /**
   * Steps back over the header so that readNextRecord reads the tag and size again; returns null
   * when the tag is absent.
   */
  public final synchronized ScriptEntry readRecord(int tag, boolean aligned) {
    try {
      findTag(tag);
      position -= tagWidth;
      position -= sizeWidth;
      return readNextRecord(aligned);
    } catch (IndexOutOfBoundsException e) {
      return null;
    }
  }
  
  /**
   * A tag that is absent is ignored.
   */
  public final synchronized void skipRecord(int tag) {
    try {
      findTag(tag);
      position -= tagWidth;
      position -= sizeWidth;
      removeRegion();
    } catch (IndexOutOfBoundsException e) {
    }
  }
  
  public final BitStream readSubStream(int length, boolean aligned) {
    byte[] chunk = new byte[(length >> 3) + (length % 8 != 0 ? 1 : 0)];
    
    for (int i = 0; i < length >> 3; ++i)
      chunk[i] = (byte) readRaw(8);
    
    if (length % 8 != 0)
      chunk[length >> 3] = (byte) readRaw(length % 8);
    
    return new BitStream(chunk, length, aligned);
  }
  
  /**
   * Returns null at the end of the data or at the end marker; a truncated record becomes a
   * RecordStoreFailure.
   */
  public final ScriptEntry readNextRecord(boolean aligned) {
    if (position == length) return null;
    
    try {
      int tag = readBits(tagWidth);
      if (tag == 0xFF)
        return null;
      else {
        int recordLength = readBits(sizeWidth);
        return new ScriptEntry(tag, readSubStream(recordLength, aligned));
      }
    } catch (IndexOutOfBoundsException e) {
      throw new RecordStoreFailure();
    }
  }

  /**
   * Expects the cursor on a record header: every bit after the record moves down over it, and
   * length shrinks by the record's total size. Example: a record with 16 payload bits at 0 spans
   * 40 bits, so the bits from 40 on move to 0.
   */
  private void removeRegion() {
    int oldPos = position;
    position += tagWidth;
    int chunkLength;
    try {
      chunkLength = readBits(sizeWidth);
    } catch (IndexOutOfBoundsException e) {
      throw new RecordStoreFailure();
    }
    int length = tagWidth + sizeWidth + chunkLength;
    
    position = oldPos;
    if (this.length > position + length)
      removeBits(position + length, this.length, -length);
    
    this.length -= length;
  }
  
  /**
   * Moves the bits in [start, end) by offset. A forward move copies from the top byte down and a
   * backward move copies from the bottom up, so overlapping source bits are read before they are
   * overwritten; fewer than 8 leftover bits go last.
   */
  private void removeBits(int startPosition, int endPosition, int offset) {
    if (startPosition >= endPosition || startPosition < 0)
      throw new IllegalArgumentException();
    if (endPosition - startPosition >= length || offset == 0 ||
        endPosition + offset > length || startPosition + offset < 0)
      throw new IllegalArgumentException();
    int n = endPosition - startPosition;
    byte chunk;
    
    for (; n >= 8; n -= 8)
      if (offset > 0) {
        endPosition -= 8;
        position = endPosition;
        chunk = (byte) readRaw(8);
        position += offset - 8;
        putBits(chunk, 8);
      } else {
        position = startPosition;
        chunk = (byte) readRaw(8);
        position += offset - 8;
        putBits(chunk, 8);
        startPosition += 8;
      }
    if (n != 0) {
      position = startPosition;
      chunk = (byte) readRaw(n);
      position += offset - n;
      putBits(chunk, n);
    }
  }
  
  /**
   * Appends at the end, over the end marker when there is one, then writes a new marker. The
   * payload is read from its start, and its cursor is left at its end.
   */
  private void writeRecord(ScriptEntry copy) {
    position = length;
    if (ended && length >= tagWidth)
      position -= tagWidth;
    int regionLength;
    BitStream substream = null;
    substream = copy.payload;
    writeBits(copy.kind, tagWidth);
    substream.setPosition(0);
    regionLength = substream.length;
    writeBits(regionLength, sizeWidth);
    
    writeStreamBits(substream, regionLength);
    
    writeBits(0xFF, tagWidth);
    ended = true;
  }
  
  /**
   * If the sizes match, the payload is overwritten in place and the size field is kept. Otherwise
   * the old record is removed and the new one appended, and an absent tag is simply appended.
   */
  public final synchronized void putRecord(ScriptEntry copy) {
    try {
      findTag(copy.kind);
      position -= tagWidth;
      position -= sizeWidth;
      
      int start = position;
      position += tagWidth;
      int regionLength = readBits(sizeWidth);
      BitStream substream = copy.payload;
      substream.setPosition(0);
      int recordLength = substream.length;
      
      position = start;
      if (recordLength == regionLength) {
        writeBits(copy.kind, tagWidth);
        position += sizeWidth;
        writeStreamBits(substream, recordLength);
      } else {
        removeRegion();
        // finds the end marker, which a stream read from bytes has not met yet
        if (!ended)
          scanTags();
        writeRecord(copy);
      }
    } catch (IndexOutOfBoundsException e) {
      writeRecord(copy);
    }
  }
}
