/*
 * Decodes WBXML bytes into a widget element tree. The constructor fills index-ordered tag,
 * attribute-start and attribute-value name tables from dictionary entries. decode checks the
 * header and reads the string table, then decodeElement recurses through tags, attributes and
 * text, building nodes through WidgetLayout. The attrTable interns names, and looper goes to
 * expandLoop for unfold children. isWbxml repeats only the header checks and answers with a
 * boolean.
 */
package com.jalnenix.egeng.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class WbxmlDecoder {
  private String[] tagNames, attrStartNames, attrValueNames;

  /**
   * The suffix after the prefix is read as hexadecimal and the vector is padded with nulls up to
   * that index, so "p.tag.1f" lands at index 31 and any gaps stay null; a non-hex suffix throws
   * NumberFormatException.
   */
  private static boolean putIndexedEntry(String prefix, Vector dest, String key, String value) {
    if(!key.startsWith(prefix)) return false;
    int index = Integer.parseInt(key.substring(prefix.length()), 16);
    while(dest.size() <= index) dest.addElement(null);
    dest.setElementAt(value, index);
    return true;
  }

  /**
   * outarray needs at least src.size() slots; the elements are copied in order.
   */
  private static Object[] copyToArray(Vector src, Object[] outarray) {
    int i = 0;
    for(Enumeration e = src.elements(); e.hasMoreElements(); ++i)
      outarray[i] = e.nextElement();
    return outarray;
  }

  /** Builds the WBXML coding tables from the dictionary entries whose keys
      start with the prefix followed by ".tag.", ".attr.start." or
      ".attr.value." and a hexadecimal index. */
  public WbxmlDecoder(String prefix, Hashtable dict) {
    Vector tags = new Vector(), astarts = new Vector(), avalues = new Vector();
    for(Enumeration e = dict.keys(); e.hasMoreElements(); ) {
      String key = (String) e.nextElement();
      String value = (String) dict.get(key);
      // Each key goes to the first table whose prefix matches, and keys that match none are
      // ignored.
      if(!putIndexedEntry(prefix + ".tag.", tags, key, value) &&
         !putIndexedEntry(prefix + ".attr.start.", astarts, key, value))
        putIndexedEntry(prefix + ".attr.value.", avalues, key, value);
    }
    tagNames = (String[]) copyToArray(tags, new String[tags.size()]);
    attrStartNames = (String[]) copyToArray(astarts, new String[astarts.size()]);
    attrValueNames = (String[]) copyToArray(avalues, new String[avalues.size()]);
  }
  
  /** Applies attribute strings to the element. */
  private static void applyAttribute(Object[] elem, String attr, Hashtable attrTable) {
    // A null attr means no attribute is pending yet, as happens before the first start token.
    if(attr == null) return;
    int assign = attr.indexOf('=');
    // The text before the first '=' becomes the interned name and the rest becomes the value, so
    // "w=10" sets w to "10".
    String key = attr.substring(0, assign),
      value = attr.substring(assign + 1);
    WidgetLayout.setAttribute(elem, WidgetLayout.intern(key, attrTable), value);
  }
  
  // Unsigned byte
  private static int readUnsignedByte(DataInputStream in) throws IOException {
    return in.readByte() & 0xFF;
  }
  
  // Multi-byte integer, 7 bits per byte with the high bit as continuation flag
  private static int readMultiByteInt(DataInputStream in) throws IOException {
    int val = 0;
    for(;;) {
      byte b = in.readByte();
      // Big-endian: each byte adds its low 7 bits, so bytes 0x81 0x05 give (1<<7)|5 = 133.
      val = (val << 7) | (b & 0x7F);
      if((b & 0x80) != 0x80) break;
    }
    return val;
  }
  
  private static String readNullTerminatedString(DataInputStream in) throws IOException {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    byte b;
    while((b = in.readByte()) != 0) buf.write(b);
    return new String(buf.toByteArray(), "UTF-8");
  }
  
  private static String readStringRef(DataInputStream in, Hashtable stringTable) throws IOException {
    // The integer is a byte offset into the string table, and an offset that is not the start of a
    // string yields null.
    return (String) stringTable.get(new Integer(readMultiByteInt(in)));
  }

  // Multi-byte integer; a zero is followed by another one which is returned instead
  private static int readZeroableInt(DataInputStream in) throws IOException {
    int x;
    // A first value of 0 is replaced by the next one, so 0 followed by 5 gives 5.
    if((x = readMultiByteInt(in)) == 0) x = readMultiByteInt(in);
    return x;
  }
    
  // String table
  private static Hashtable readStringTable(DataInputStream in) throws IOException {
    Hashtable stringTable = new Hashtable();
    int length = readMultiByteInt(in);
    // A declared length larger than the remaining bytes is rejected before the buffer is
    // allocated.
    if(length > in.available()) throw new EOFException();
    byte[] rawst = new byte[length];
    in.readFully(rawst);
    DataInputStream pin = new DataInputStream(new ByteArrayInputStream(rawst));
    while(pin.available() != 0) {
      // Each string is keyed by its starting offset, so a table "ab\0c\0" maps 0 to "ab" and 3 to
      // "c".
      stringTable.put(new Integer(rawst.length - pin.available()),
                      readNullTerminatedString(pin));
    }
    return stringTable;
  }
  
  /** Decodes an element including its text contents. */
  private Object[] decodeElement(int tagToken, DataInputStream in, Hashtable stringTable,
                                 Hashtable attrTable, Object[] looper) throws IOException {
    // The low six bits select the tag, bit 0x80 flags attributes and bit 0x40 flags content, so
    // token 0xC5 is tag 5 with both.
    int tag = tagToken & ~0xC0;
    boolean hasAttrs = (tagToken & 0x80) != 0,
      hasContent = (tagToken & 0x40) != 0;
    String name = null;
    // Tag index 4 means the name follows as a string-table reference rather than coming from
    // tagNames.
    if(tag != 4)
      name = tagNames[tag];
    else
      name = readStringRef(in, stringTable);
      
    Object[] element = WidgetLayout.newTagElement(WidgetLayout.intern(name, attrTable));
    if(hasAttrs) {
      // attrValue collects the attribute being built; each new start first applies the pending
      // one, and the closing token applies the last.
      String attrValue = null;
      // Token 1 ends the list, 4 starts an attribute named by a string-table reference, 3 appends
      // an inline string, 0x83 appends a table string, other tokens below 0x80 start a named
      // attribute, and the rest append a value name.
      for(int token; (token = readUnsignedByte(in)) != 1; ) {
        if(token == 4) {
          applyAttribute(element, attrValue, attrTable);
          attrValue = readStringRef(in, stringTable) + "=";
        }
        else if(token == 3) attrValue += readNullTerminatedString(in);
        else if(token == 0x83) attrValue += readStringRef(in, stringTable);
        else if(token < 0x80) {
          applyAttribute(element, attrValue, attrTable);
          attrValue = attrStartNames[token];
        }
        else attrValue += attrValueNames[token];
      }
      applyAttribute(element, attrValue, attrTable);
    }
    if(hasContent) {
      // Content runs until token 1; text tokens append text and any other token is decoded
      // recursively as a child.
      for(int token; (token = readUnsignedByte(in)) != 1; ) {
        if(token == 3) WidgetLayout.appendText(element, readNullTerminatedString(in));
        else if(token == 0x83) WidgetLayout.appendText(element, readStringRef(in, stringTable));
        else {
          Object[] child = decodeElement(token, in, stringTable, attrTable, looper);
          // Children tagged unfold are not added; expandLoop gets them with this element and the
          // looper instead.
          if(WidgetLayout.getTag(child).equals("unfold"))
            WidgetLayout.expandLoop(child, element, looper);
          else
            WidgetLayout.addChild(element, child);
        }
      }
    }
    return element;
  }
  
  /** The main method. Accepts an array of WBXML encoded bytes and decodes it
      as a widget tree. */
  public final Object[] decode(byte[] data, Hashtable attrTable, Object[] looper) {
    try {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      // Header order is version byte, public id, charset and then the string table; only version 2
      // and charset 106 pass.
      int version = readUnsignedByte(in);
      if(version != 2) throw new ParseOffsetException("Unsupported WBXML version (" + version + ")");
      // Public ID
      int publicId = readZeroableInt(in);
      // Charset
      int charset = readMultiByteInt(in);
      if(charset != 106) throw new ParseOffsetException("Unsupported WBXML charset (" + charset + ")");
      Hashtable stringTable = readStringTable(in);
      // The first token after the string table is the root element.
      return decodeElement(readUnsignedByte(in), in, stringTable, attrTable, looper);
    }
    catch (ArrayIndexOutOfBoundsException ex) { throw new ParseOffsetException("Invalid data");  }
    catch (ParseOffsetException ex) { throw ex; }
    catch (EOFException ex) { throw new ParseOffsetException("Not enough data");  }
    catch (IOException ex) { throw new ParseOffsetException(ex.getMessage());  }
    catch (Exception ex) { throw new ParseOffsetException(ex.getClass() + " " + ex.getMessage()); }
  }
  
  /** Tells if the given array of bytes seems to be a WBXML file. */
  public final static boolean isWbxml(byte[] data) {
    DataInputStream in = null;
    try {
      in = new DataInputStream(new ByteArrayInputStream(data));
      // Applies the same header checks as decode without reading further; any exception, such as
      // data that is too short, yields false.
      int version = readUnsignedByte(in);
      if(version != 2) return false;
      // Public ID
      int publicId = readZeroableInt(in);
      // Charset
      int charset = readMultiByteInt(in);
      if(charset != 106) return false;
      return true;
    }
    catch (Exception ex) { }
    finally {
      // Errors on close are ignored so that the boolean result still returns.
      try { in.close(); } catch (Exception ex) { }
    }
    return false;
  }

}
