/*
 * Keeps purchase status, settings and inbox messages in two tagged bit-stream stores, a service
 * store and a private store. Each store is loaded from named storage when first used and written
 * back by closeStores. Records are keyed by an int kind, and kinds above 50 go to the private
 * store. Purchase statuses are 136-bit records inside kind 2, and pending entries keyed
 * "gameId@uugi" are cached and persisted as kind 53. Inbox messages are nested records of kind 54,
 * kind 1 holds five pairs of a string and an int, and the synchronized methods share one
 * class-wide lock.
 */
package com.jalnenix.egeng.ui;

import java.util.Enumeration;
import java.util.Hashtable;

final class PurchaseStore {
  private static BitStream serviceStore;
  private static BitStream privateStore;
  /**
   * Pending entries table: null until loadEntries runs, and set back to null by every
   * flushEntries.
   */
  private static Hashtable entries;
  /**
   * Inbox cache keyed by Integer id; loadInbox rebuilds it whenever it is null or empty.
   */
  private static Hashtable inbox;

  private PurchaseStore()
  {
  }

  /**
   * A storage that is empty, or a ScriptError, gives a fresh empty stream. Otherwise bank 1 is
   * wrapped with its length in bits, so 20 bytes give 160 bits. A handle that was opened is closed
   * in finally on every path.
   */
  private static BitStream openStore( String name, int storeType )
  {
    Object[] handle = null;
    BitStream bitstream = null;
    try
    {
      handle = WidgetLayout.newHandle(name, storeType);

      if (WidgetLayout.isEmpty(handle))
      {
        bitstream = new BitStream(true);
        return bitstream;
      }

      byte bytes[] = WidgetLayout.readBank(handle, 1);
      bitstream = new BitStream(bytes, bytes.length << 3, true);
      try
      {
        if (bitstream.getLength() > 0 )
        {
          // Tags are scanned only for non-empty data, and the position is rewound so readers start
          // at 0. A failed scan is logged and the stream is kept, rewound.
          bitstream.scanTags();
          bitstream.setPosition(0);
        }
      }
      catch ( Exception exception )
      {
        exception.printStackTrace();
        bitstream.setPosition(0);
      }
    }
    catch ( ScriptError __e )
    {
      return new BitStream(true);
    }
    finally {
      if (handle != null) {
        WidgetLayout.closeFile(handle);
      }
    }

    return bitstream;
  }

  /**
   * Cached until closeStores clears it; storage type 1 is used for the service store and 0 for the
   * private store.
   */
  private static synchronized BitStream getServiceStore()
  {
    if (serviceStore == null)
    {
      serviceStore = openStore("NgService", 1);
    }

    return serviceStore;
  }

  private static synchronized BitStream getPrivateStore()
  {
    if (privateStore == null)
    {
      privateStore = openStore("NgPrivate", 0);
    }

    return privateStore;
  }

  /**
   * A storage that is empty gets bank 1 appended, and an existing one has bank 1 overwritten; a
   * ScriptError is ignored and the method returns.
   */
  private static void saveStore( String name, int storeType, BitStream data )
  {
    Object[] handle = null;
    try
    {
      handle = WidgetLayout.newHandle(name, storeType);

      if (WidgetLayout.isEmpty(handle))
      {
        WidgetLayout.appendBank(handle, data.toByteArray(), 1);
        return;
      }

      WidgetLayout.writeBank(handle, 1, data.toByteArray());
      return;
    }
    catch ( ScriptError __e )
    {
      return;
    }
    finally
    {
      WidgetLayout.closeFile(handle);
    }
  }

  /**
   * Only stores that were loaded are written. Clearing the cache makes the next access reload from
   * storage.
   */
  static synchronized void closeStores()
  {
    if (serviceStore != null)
    {
      saveStore("NgService", 1, serviceStore);
      serviceStore = null;
    }

    if (privateStore != null)
    {
      saveStore("NgPrivate", 0, privateStore);
      privateStore = null;
    }
  }

  /**
   * Stores status 1 with expiry 0 for the event id, paired with the int held under kind 12.
   */
  public static void recordEvent( int eventId )
  {
    storeStatus(eventId, getIntValue(12), (byte) 1, 0L );
  }


  /**
   * Запись статуса покупки в хранилище
   */
  public static synchronized void storeStatus( int gameId, int uugi, byte status, long expiry )
  {
    // Kind 2 is a run of 136-bit records (32+32+8+64). A record matching both gameId and uugi has
    // its status and expiry overwritten in place. Otherwise the catch block appends a new record
    // where scanning stopped.
    BitStream store = getServiceStore();
    ScriptEntry script = store.readRecord( 2, true );
    if (script == null) {
      script = new ScriptEntry();
    }

    BitStream records = script.payload;

    try
    {
      // each record is 136 bits: int gameId, int uugi, byte status, long expiry
      while (true)
      {
        // Fewer than 136 bits left means no full record remains, so the append starts at the
        // current position.
        if (records.getLength() - records.getPosition() < 136)
        {
          throw new IndexOutOfBoundsException();
        }

        int storedGameId = records.readInt();
        // A zero gameId marks an empty slot, so scanning stops there.
        if (storedGameId == 0)
        {
          // Stepping back over the 32-bit zero just read makes the new record fill this slot
          // rather than leave a gap.
          records.setPosition(records.getPosition() - 32);
          throw new IndexOutOfBoundsException();
        }

        int storedUugi = records.readInt();
        if (gameId == storedGameId && uugi == storedUugi)
        {
          records.writeByte(status);
          records.writeLong(expiry);
          break;
        }

        // skip status byte and expiry of this record
        records.setPosition(records.getPosition() + 72);
      }
    }
    catch ( IndexOutOfBoundsException ___e )
    {
      records.writeInt(gameId);
      records.writeInt(uugi);
      records.writeByte(status);
      records.writeLong(expiry);
    }

    // The payload is wrapped as a new kind-2 entry; writeRecord sends kind 2 to the service store.
    script = new ScriptEntry( 2, records );
    writeRecord(script);
  }

  /**
   * gameID 0 gives 4 and uugi 0 gives 0 without reading storage. With no kind-2 record, status 6
   * is stored for the pair and returned. Otherwise records are read in order until the pair
   * matches, and reading past the end gives 5.
   */
  private static synchronized byte getStatusCode( int gameID, int uugi )
  {
    if (gameID == 0) {
      return 4;
    }
    if (uugi == 0) {
      return 0;
    }

    BitStream store = getServiceStore();
    ScriptEntry entry = store.readRecord(2, true);
    if (entry == null)
    {
      storeStatus(gameID, uugi, (byte)6, 0L);
      return (byte) 6;
    }
    BitStream data = entry.payload;

    try
    {
      do {
        final int gID = data.readInt();
        final int uuID = data.readInt();
        final byte code = data.readByte();
        final long tm = data.readLong();

        if ((gameID == gID) && (uugi == uuID)) {
          // Codes 2 and 3 become 0 once the current time passes the stored expiry; expiry 1000
          // read at time 1500 gives 0.
          if ((code == 3) || (code == 2)) {
            long time = System.currentTimeMillis();
            return (time > tm) ? 0 : code;
          }
          return code;
        }

      } while (true);
    } catch (IndexOutOfBoundsException ___e) {
      return 5;
    }
  }

  public static synchronized String getPurchaseStatus( int gameID, int uugi )
  {
    StringBuffer strbuf = new StringBuffer();
    strbuf.append("getPurchaseStatus-->gameID: ");
    strbuf.append(gameID);
    strbuf.append("; uugi: ");
    strbuf.append(uugi);
    strbuf.toString();
    try
    {
      // Code 5, any unlisted code and a RecordStoreFailure all give "unknown".
      switch (getStatusCode(gameID, uugi)) {
        case 0:
          return "expired";
        case 1:
          return "full";
        case 2:
        case 3:
          return "subscribed";
        case 4:
          return "external";
        case 6:
          return "demo";
        default:
          return "unknown";
      }
    }
    catch ( RecordStoreFailure failure )
    {
      return "unknown";
    }
  }

  /**
   * Any exception, such as a NumberFormatException for a non-numeric gameID, gives "unknown"; uugi
   * is the int stored under kind 12.
   */
  public static synchronized String getStatusForGame( String gameID )
  {
    try
    {
      int i = Integer.parseInt(gameID);
      int uugi = getIntValue(12);
      return getPurchaseStatus(i, uugi);
    }
    catch ( Exception _ee )
    {
      return "unknown";
    }
  }

  /**
   * Kind 51 holds int key and value pairs, scanned from the start. A matching key has its value
   * overwritten in place; otherwise the pair is appended where reading ran out.
   */
  public static synchronized void saveRecord( int key, int value )
  {
    BitStream store = getPrivateStore();
    ScriptEntry script = store.readRecord(51, true);
    if (script == null) {
      script = new ScriptEntry(51, true);
    }

    boolean flag = false;
    BitStream data = script.payload;
    data.setPosition(0);
    try
    {
      do
      {
        int v = data.readInt();

        if (v == key)
        {
          data.writeInt(value);
          flag = true;
          break;
        }
        // skip the value of a non-matching key
        data.readInt();

      } while (true);
    } catch (IndexOutOfBoundsException ___e) {
    }

    if (!flag) {
      data.writeInt(key);
      data.writeInt(value);
    }
    writeRecord(script);
  }

  public static synchronized void writeRecord( ScriptEntry entry )
  {
    // The boundary is strict, so kind 50 and below go to the service store. The readers below
    // route by the same rule.
    if (entry.kind > 50)
      getPrivateStore().putRecord(entry);
    else
      getServiceStore().putRecord(entry);
  }

  /**
   * The stream is rewound after writing so a reader of this kind starts at the value.
   */
  public static void queueIntRecord( int kind, int value )
  {
    BitStream bitstream = new BitStream(true);
    bitstream.writeInt(value);
    bitstream.setPosition(0);
    ScriptEntry script = new ScriptEntry(kind, bitstream);
    writeRecord(script);
  }

  public static void queueStringRecord( int kind, String text )
  {
    BitStream bitstream = new BitStream(true);
    bitstream.writeUtf8(text);
    bitstream.setPosition(0);
    ScriptEntry script = new ScriptEntry(kind, bitstream);
    writeRecord(script);
  }

  public static synchronized int getIntValue( int kind )
  {
    if (kind > 50) {
      return getPrivateStore().getRecordInt(kind);
    }
    return getServiceStore().getRecordInt(kind);
  }

  public static synchronized String getString( int key )
  {
    if (key > 50) {
      return getPrivateStore().readTagString(key);
    }
    return getServiceStore().readTagString(key);
  }

  /**
   * Same routing as getString, but the tag is read through the base64 reader.
   */
  public static synchronized String getText( int key )
  {
    if (key > 50) {
      return getPrivateStore().readTagBase64(key);
    }
    return getServiceStore().readTagBase64(key);
  }

  /**
   * Builds a 136-bit stream of two ints, a byte and a zero long, the layout loadEntries reads
   * back, keyed "gameId@uugi" (for example "12@7"). It is stored only in the in-memory table until
   * flushEntries.
   */
  private static synchronized void putEntry( String gameId, String uugi, int type, int mode, byte status )
  {
    loadEntries();
    String s = new StringBuffer().append(gameId).append('@').append(uugi).toString();
    BitStream data = new BitStream(136);
    data.writeInt(type);
    data.writeInt(mode);
    data.writeByte(status);
    data.writeLong(0L);
    entries.put(s, data);
  }

  public static synchronized void putEntryWithType( String gameId, String uugi, int type )
  {
    putEntry(gameId, uugi, type, getIntValue(12), (byte)1);
  }

  public static synchronized void putEntryDefault( String gameId, String uugi )
  {
    putEntry(gameId, uugi, 0, 0, (byte) 5);
  }

  /**
   * The removed entry's first int is passed to storeStatus as gameId and its second as uugi. An
   * entry whose second int is 0 is dropped without writing a status.
   */
  public static synchronized void removeEntry( String key )
  {
    loadEntries();
    BitStream data = (BitStream) entries.remove(key);
    if (data != null)
    {
      data.setPosition(0);

      int gameId = data.readInt();
      int uugi = data.readInt();
      byte status = data.readByte();
      long date = data.readLong();
      if (uugi != 0) {
        storeStatus(gameId, uugi, status, date );
      }
    }
  }

  /**
   * Kind 53 is parsed once per cycle: 136 bits of data, an 8-bit key length, then the key. A parse
   * error is logged and the entries read so far are kept.
   */
  public static synchronized Enumeration loadEntries()
  {
    if (entries == null)
    {
      entries = new Hashtable();
      ScriptEntry entry = getPrivateStore().readRecord(53, false);
      if (entry == null) {
        entry = new ScriptEntry(53, false);
      }

      BitStream data = entry.payload;

      try
      {
        data.setPosition(0);
        while (data.getPosition() < data.getLength())
        {
          BitStream substream = data.readSubStream(136, true );
          int length = data.readBits( 8 );
          String key = data.readString( length );
          entries.put(key, substream);
        }

      }
      catch ( Exception exception ) {
        exception.printStackTrace();
      }
    }

    return entries.keys();
  }

  /**
   * Writes entries in the layout loadEntries reads. An empty table deletes kind 53 and returns
   * true, and a non-empty one is stored and returns false. Either way the cache is cleared, and
   * with nothing loaded the method returns true.
   */
  public static synchronized boolean flushEntries()
  {
    if (entries != null)
    {
      ScriptEntry record = new ScriptEntry(53, true );
      BitStream stream = record.payload;
      for ( Enumeration keys = entries.keys(); keys.hasMoreElements(); )
      {
        String key = (String) keys.nextElement();
        stream.writeStream((BitStream) entries.get(key));
        int keylength = key.length();
        stream.writeBits(keylength, 8);
        stream.writeUtf8(key);
      }

      if (entries.isEmpty())
      {
        entries = null;
        getPrivateStore().skipRecord(53);
        return true;
      }

      entries = null;
      getPrivateStore().putRecord(record);
      return false;
    }
    return true;
  }

  /**
   * Each nested record in kind 54 becomes one message, keyed by its kind; a null record stops
   * parsing and keeps what was read.
   */
  public static synchronized Hashtable loadInbox()
  {
    if ((inbox == null) || (inbox.size() == 0))
    {
      inbox = new Hashtable();
      BitStream inboxStorage = getPrivateStore();
      ScriptEntry entry = inboxStorage.readRecord(54, false);
      if (entry == null) {
        return inbox;
      }
      BitStream data = entry.payload;

      try
      {
        data.setPosition(0);
        while (data.getPosition() < data.getLength())
        {
          entry = data.readNextRecord(false);
          if (entry == null) {
            return inbox;
          }
          Integer id = new Integer(entry.kind);
          BitStream msgData = entry.payload;

          inbox.put(id, msgData);
        }

      }
      catch ( Exception exception ) {
        exception.printStackTrace();
      }
    }

    return inbox;
  }

  /**
   * Writes each message back as a nested record tagged with its id. Unlike flushEntries, it keeps
   * the cache after a non-empty write and returns false.
   */
  private static synchronized boolean flushInbox()
  {
    if (inbox != null)
    {
      ScriptEntry container = new ScriptEntry(54, false);
      BitStream stream = container.payload;
      for ( Enumeration keys = inbox.keys(); keys.hasMoreElements(); )
      {
        Integer key = (Integer) keys.nextElement();
        BitStream entry = (BitStream) inbox.get(key);
        new StringBuffer().append("writeInbox-->key = ").append(key).append("   msgData = ").append(entry).toString();
        ScriptEntry record = new ScriptEntry(key.intValue(), entry);
        stream.putRecord(record);
      }

      if (inbox.isEmpty())
      {
        inbox = null;
        getPrivateStore().skipRecord(54);
        return true;
      }

      getPrivateStore().putRecord(container);
      return false;
    }
    return true;
  }

  /**
   * The read state is sub-record 4 holding int 1, and clearing it removes that sub-record. The key
   * must already be in the inbox.
   */
  public static synchronized void setReadFlag( Integer key, boolean isRead )
  {
    loadInbox();
    BitStream entry = (BitStream) inbox.get(key);
    if (isRead)
    {
      BitStream flagStream = new BitStream();
      flagStream.writeInt(1);
      ScriptEntry script = new ScriptEntry(4, flagStream);
      entry.putRecord(script);
    }
    else
    {
      entry.skipRecord(4);
    }

    flushInbox();
  }

  public static synchronized void addInboxMessage( BitStream entry )
  {
    loadInbox();
    // Renumbering keeps order by scanning ids 0 to 254 in ascending order, so ids 3, 7 and 254
    // become 0, 1 and 2.
    if (inbox.containsKey(new Integer(254)))
    {
      // ids are 8-bit record tags and 255 ends a list: number the messages again from 0, oldest first
      Hashtable renumbered = new Hashtable();
      for (int id = 0; id < 255; id++)
        if (inbox.containsKey(new Integer(id)))
          renumbered.put(new Integer(renumbered.size()), inbox.get(new Integer(id)));
      inbox = renumbered;
    }
    int inboxLength = inbox.size();
    Enumeration keys = inbox.keys();
    int maxId = 0;
    Integer removed = null;
    boolean removedIsRead = false;
    while (keys.hasMoreElements())
    {
      Integer id = (Integer) keys.nextElement();
      int idValue = id.intValue();
      // With 10 or more messages, one existing message is chosen for eviction. Unread messages are
      // preferred, and within the same read state the lowest id is chosen; unread 5 and read 2
      // give 5.
      if (inboxLength >= 10)
      {
        boolean isRead = false;
        BitStream message = (BitStream) inbox.get(id);
        try
        {
          // A missing or unreadable sub-record 4 counts as unread.
          int i = message.getRecordInt(4);
          if (i == 1)
            isRead = true;
        }
        catch ( Exception ___e )
        {
          isRead = false;
        }

        if (removed == null)
        {
          removed = id;
          removedIsRead = isRead;
        }

        if (isRead)
        {
          if (removedIsRead)
          {
            if (idValue < removed.intValue())
            {
              removed = id;
              removedIsRead = isRead;
            }
          }
        }
        else if (removedIsRead)
        {
          removed = id;
          removedIsRead = isRead;
        }
        else if (idValue < removed.intValue())
        {
          removed = id;
          removedIsRead = isRead;
        }
      }
      // maxId ends one past the largest id, so an empty inbox gives the new message id 0.
      if (idValue >= maxId)
        maxId = idValue + 1;
    }

    Integer newId = new Integer(maxId);
    inbox.put(newId, entry);
    // Each new message is stamped with the current time as sub-record 5.
    long timestamp = System.currentTimeMillis();
    BitStream timeStream = new BitStream();
    timeStream.writeLong(timestamp);
    ScriptEntry record = new ScriptEntry(5, timeStream);
    entry.putRecord(record);

    // The victim was chosen from the ids that existed before, so the new message is never the one
    // evicted.
    if (inboxLength >= 10)
    {
      inbox.remove(removed);
    }

    flushInbox();
  }

  /**
   * Unlike the other inbox updates, this one also saves both stores through closeStores.
   */
  public static synchronized void removeInboxMessage( Integer key )
  {
    loadInbox();
    inbox.remove(key);
    flushInbox();
    closeStores();
  }

  /**
   * Clears sub-record 6 of the message; a missing key changes nothing.
   */
  public static synchronized void markInboxMessage( Integer key )
  {
    loadInbox();
    BitStream entry = (BitStream) inbox.get(key);
    if (entry == null) {
      return;
    }
    entry.skipRecord(6);
    flushInbox();
    closeStores();
  }

  /**
   * Kind 1 defaults to five pairs of the decimal string "0" and int 0, addressed by a 1-based
   * index.
   */
  private static synchronized ScriptEntry createDefaultRecord()
  {
    ScriptEntry entry = new ScriptEntry(1, true);
    BitStream fields = entry.payload;

    for (int i = 0; i < 5; i++)
    {
      fields.writeDecimalString("0");
      fields.writeInt(0);
    }

    fields.setPosition(0);
    return entry;
  }

  /**
   * Skips index-1 pairs and then overwrites the string of pair index; an index of 1 or less writes
   * the first pair.
   */
  public static synchronized void setRecordString( int index, String value )
  {
    ScriptEntry entry = getServiceStore().readRecord(1, true);
    if (entry == null) {
      entry = createDefaultRecord();
    }

    BitStream fields = entry.payload;
    fields.setPosition(0);
    for (int i = 1; i < index; i++)
    {
      fields.readDecimalString();
      fields.readInt();
    }

    fields.writeDecimalString(value);
    getServiceStore().putRecord(entry);
  }

  /**
   * Walks to pair index, steps over its string and overwrites its int.
   */
  public static synchronized void setRecordInt( int index, int value )
  {
    ScriptEntry entry = getServiceStore().readRecord(1, true);
    if (entry == null) {
      entry = createDefaultRecord();
    }

    BitStream fields = entry.payload;
    fields.setPosition(0);
    for (int i = 1; i < index; i++)
    {
      fields.readDecimalString();
      fields.readInt();
    }

    fields.readDecimalString();
    fields.writeInt(value);
    getServiceStore().putRecord(entry);
  }

  /**
   * Packs the major part into the high 16 bits and the minor part into the low bits, with '.' or
   * ',' as the separator. A one-digit minor is padded, so "2.5" gives 131072+50 = 131122, and
   * "2,05" gives 131077. Without either separator, substring(0, -1) throws.
   */
  public static synchronized void setVersionString( int index, String value )
  {
    int separator = value.indexOf('.');
    if (separator == -1)
      separator = value.indexOf(',');

    String minor = value.substring(separator + 1);
    if (minor.length() < 2)
      minor = new StringBuffer().append(minor).append('0').toString();

    int version = Integer.parseInt(value.substring(0, separator)) << 16;
    version += Integer.parseInt(minor);
    setRecordInt(index, version);
  }

  /**
   * Reverses the packing: 131122 reads as "2.50", and a minor below 10 gets a leading zero, so
   * 131077 reads as "2.05".
   */
  public static synchronized String getVersionString( int index )
  {
    int packed = getRecordInt(index);
    int major = packed >> 16;
    int minor = packed - (major << 16);
    StringBuffer strbuf = new StringBuffer(2);
    strbuf.append(major);
    strbuf.append('.');
    if (minor < 10)
      strbuf.append('0');
    strbuf.append(minor);
    return strbuf.toString();
  }

  /**
   * No default is created, and the entry is used directly, so kind 1 must already exist.
   */
  public static synchronized String getRecordValue( int index )
  {
    BitStream store = getServiceStore();
    ScriptEntry entry = store.readRecord(1, true);

    BitStream fields = entry.payload;
    fields.setPosition(0);
    for (int i = 1; i < index; i++)
    {
      fields.readDecimalString();
      fields.readInt();
    }

    return fields.readDecimalString();
  }

  private static synchronized int getRecordInt( int key )
  {
    BitStream store = getServiceStore();
    ScriptEntry entry = store.readRecord(1, true);
    BitStream data = entry.payload;
    data.setPosition(0);
    for (int i = 1; i < key; i++)
    {
      data.readDecimalString();
      data.readInt();
    }

    data.readDecimalString();
    return data.readInt();
  }

  /**
   * The user name is the string under kind 55, which is in the private store.
   */
  public static synchronized String getUserName()
  {
    return getString(55);
  }

  public static synchronized void setUserName( String userName )
  {
    queueStringRecord(55, userName);
  }
}
