/*
 * Runs one background thread that receives binary messages from a shared MessageConnection, checks
 * each message's trailing checksum and decodes its bit-packed records into PurchaseStore and the
 * inbox. start and the loop share a reference count under lock: each start adds one, each handled
 * message removes one, and the thread stops at zero, then clears the instance and wakes any thread
 * waiting on the listener.
 */
package com.jalnenix.egeng.ui;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;

final class MessageReceiver implements Runnable
{
    private static MessageConnection connection;

    private static int refCount;

    private static Object lock = new Object();

    private Object listener = null;

    private static MessageReceiver instance;

    /**
     * The connection goes into the static field the thread reads, and the thread starts at once.
     */
    private MessageReceiver(MessageConnection connection, Object listener)
    {
	MessageReceiver.connection = connection;
	this.listener = listener;
	new Thread(this).start();
    }

    static void start(MessageConnection connection, Object listener)
    {
	synchronized (lock) {
	    refCount++;

	    // While a receiver exists, a later call only adds to the count; its connection and
	    // listener are not used.
	    if (instance == null)
		instance = new MessageReceiver(connection, listener);
	}
    }

    private static boolean release()
    {
	synchronized (lock) {
	    // True exactly when this decrement reaches zero, which ends the receive loop.
	    if (--refCount == 0)
		instance = null;
	    return (refCount == 0);
	}
    }

    public final void run()
    {
	if (connection == null)
	    return;

	try
	{
	    Message message;

	    do
	    {
		// receive blocks until a message arrives; one message is handled per count taken by start.
		message = connection.receive();
		if (message instanceof BinaryMessage)
		{
		    byte[] data = ((BinaryMessage)message).getPayloadData();
		    if (data != null && data.length > 0)
		    {
			// the last byte is the sum of all preceding bytes
			byte checksum = data[data.length - 1];
			// The sum wraps as a byte: payload bytes 0x70 and 0x20 need a final byte of 0x90.
			byte calculatedChecksum = 0;
			int checksumLength = data.length - 1;

			for (int i = 0; i < checksumLength; i++)
			    calculatedChecksum += data[i];

			if (checksum == calculatedChecksum)
			{
			    BitStream bitstream = new BitStream(data);
			    byte senderSlot = -1;
			    String[] inboxSenderNames = new String[5];
			    int[] inboxSenderIds = new int[5];
			    BitStream inboxMessage = null;
			    boolean unsaved = false;

			    // A 16-bit header is read and discarded before the records.
			    bitstream.readShort();
			    try
			    {
				int max = bitstream.getLength();
				// Each record adds its payload length plus 19 header bits; a zero length also
				// stops decoding.
				int bitsRead = 0;
				// each record: 8 bit type, 11 bit length, then the payload
				for (int bits, iBits; 
				     (bitsRead + 8 <= max && // at least 8 bits remain
				     ((bits = bitstream.readBits(8)) != 255) && // end marker
				     ((iBits = bitstream.readBits(11)) != 0 ));
				     bitsRead += iBits + 19)
				{
				    switch (bits)
				    {
					case 0x0085:
					{
					    if(inboxMessage == null)
						inboxMessage = new BitStream(false);
					    // Four bits are skipped and one flag bit picks entry type 1 or 2, so the
					    // copied payload is five bits shorter than the record.
					    bitstream.readBits(4);
					    ScriptEntry msg;
					    if (bitstream.readBits(1) == 1)
						msg = new ScriptEntry(1, false);
					    else
						msg = new ScriptEntry(2, false);
					    msg.payload.writeStreamBits(bitstream, iBits - 5);
					    inboxMessage.putRecord(msg);
					    break;
					}
					case 0x0007: // also saves the inbox message
					    unsaved = true;
					case 0x008E:
					case 0x008F:
					{
					    if(inboxMessage == null) 
						inboxMessage = new BitStream(false);
					    ScriptEntry msg;
					    (msg = new ScriptEntry(bits, false)).payload.writeStreamBits(bitstream, iBits);
					    inboxMessage.putRecord(msg);
					    break;
					}
					case 0x000D: // sender slot
					{
					    byte dmIndexer = bitstream.readByte();
					    // Only slots 0 to 4 are accepted; later id and name records fill that
					    // slot.
					    if (dmIndexer >= 0 && dmIndexer < inboxSenderIds.length)
						senderSlot = dmIndexer;
					    break;
					}
					case 0x000E: // sender id
					{
					    if (senderSlot != -1)
						inboxSenderIds[senderSlot] = bitstream.readInt();
					    break;
					}
					case 0x0003: // sender name
					{
					    if (senderSlot != -1 && senderSlot < inboxSenderNames.length) 
					    {
						// The bit length divided by eight gives the string length in bytes, so 40
						// bits read 5 bytes.
						inboxSenderNames[senderSlot] = bitstream.readString(iBits >> 3);
					    }
					    break;
					}
					case 0x000A:
					{
					    try {
						int pms = bitstream.readInt();
						PurchaseStore.queueIntRecord(12, pms);
						try
						{
						    // The value is also saved under the key held in int record 15; a
						    // failure of that save is ignored.
						    PurchaseStore.saveRecord(PurchaseStore.getIntValue(15), pms);
						}
						catch (Exception ex)
						{
						}
					    }
					    catch (RecordStoreFailure recordStoreFailure)
					    {
						recordStoreFailure.printStackTrace();
					    }
					    break;
					}
					case 0x0080:
					{
					    try 
					    {
						if (bitstream.readBits(1) == 1)
						    PurchaseStore.queueIntRecord(11, 1);
						else
						    PurchaseStore.queueIntRecord(11, 0);
					    } catch (RecordStoreFailure recordStoreFailure){}
					    break;
					}
					case 0x0081:
					{
					    try 
					    {
						PurchaseStore.queueStringRecord(21, bitstream.readString(iBits >> 3));
					    } catch (RecordStoreFailure recordStoreFailure){}
					    break;
					}
					case 0x000C:
					{
					    try 
					    {
						    PurchaseStore.queueIntRecord(17, bitstream.readShort());
					    } catch (RecordStoreFailure recordStoreFailure) {}
					    break;
					}
					case 0x001A:
					{
					    try {
						PurchaseStore.queueStringRecord(18, bitstream.readString(iBits >> 3));
					    } catch (RecordStoreFailure recordStoreFailure) {}
					    break;
					}
					case 0x0083:
					{
					    PurchaseStore.queueIntRecord(19, bitstream.readByte());
					    break;
					}
					case 0x008B:
					{
					    PurchaseStore.queueIntRecord(20, bitstream.readByte());
					    break;
					}
					case 0x001D:
					{
					    int event = bitstream.readShort() & 0xffff; // read as unsigned
					    try {
						PurchaseStore.recordEvent(event);
					    } catch (RecordStoreFailure recordStoreFailure) {}
					    break;
					}

					case 0x0090:
					    WidgetLayout.putServiceProperties(bitstream.readString(iBits >> 3));
					    break;

					default:
					{
					    // Unknown types are skipped by moving the position past their payload.
					    bitstream.setPosition(bitstream.getPosition() + iBits);
					}
				    }
				}

				if (inboxMessage != null)
				{
				    // Collected entries reach the inbox only when a type 7 record was seen, with a
				    // type 6 entry holding 1 appended.
				    if (unsaved)
				    {
					ScriptEntry msg;
					(msg = new ScriptEntry(6, false)).payload.writeInt(1);
					inboxMessage.putRecord(msg);
					PurchaseStore.addInboxMessage(inboxMessage);
					ScriptError.refreshMessages();
					FormData.markDirty("*Message");
				    } 
				}
				ScriptError.refreshStatuses();
				
				if(senderSlot != -1)
				{
				    
				    try {
					int inboxCount = 0;
					int[] refIds = inboxSenderIds;
					String[] refNames = inboxSenderNames;
					BitStream chatData = new BitStream(true);
					if(refNames.length != 5 || refIds.length != 5)
					    throw new IllegalArgumentException();
					
					// All five slots, empty ones included, are written as name and id pairs in
					// slot order into one type 1 record.
					for(;inboxCount < 5; inboxCount++)
					{
					    chatData.writeDecimalString(refNames[inboxCount]);
					    chatData.writeInt(refIds[inboxCount]);
					}
					
					PurchaseStore.writeRecord(new ScriptEntry(1, chatData));
				    } catch (Exception ex){
					// If building or writing that record fails, each named slot is stored
					// separately under keys 1 to 5.
					for(int i = 0;i < inboxSenderNames.length;i++)
					    {
						try {
						    if(inboxSenderNames[i] != null)
						    {
							PurchaseStore.setRecordString(i + 1, inboxSenderNames[i]);
							PurchaseStore.setRecordInt(i + 1, inboxSenderIds[i]);
						    }

						} catch (Exception e) {
						}
					}
				    }
				}
				
			    }
			    catch (Exception ex)
			    { 
				ex.printStackTrace();
			    }
			    finally
			    {
				// Stores are closed after every message that passed the checksum, even when
				// decoding threw.
				PurchaseStore.closeStores();
			    }
			}
		    }
		}
	    }
	    while (!release());
	}
	catch (Exception ex)
	{
	    ex.printStackTrace();
	}
	finally
	{
	    // Cleared only if it still refers to this receiver, since a start after the count reached
	    // zero may have created another.
	    synchronized (lock) {
		if (instance == this)
		    instance = null;
	    }

	    if (listener != null)
	    {
		try
		{
		    synchronized (listener)
		    {
			// Wakes a thread waiting on the listener once this receiver stops, including after an
			// exception.
			listener.notify();
		    }
		}
		catch (Exception ex)
		{
		    ex.printStackTrace();
		}
	    }
	}
    }
}
