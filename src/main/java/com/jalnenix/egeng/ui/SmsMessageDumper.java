/*
 * Decodes one message's records from a BitStream, starting at position 0, into ScriptError
 * properties named "Message.<index>.<field>". Defaults for sender, save, id and new are written
 * first, so absent records leave them set. Each record's kind then selects which property its
 * payload fills. Any exception ends decoding silently and keeps the properties written so far.
 */
package com.jalnenix.egeng.ui;

final class SmsMessageDumper {
    private SmsMessageDumper() {
    }

    public static void dumpMessage(int index, BitStream data) {
        try {
            data.setPosition(0);
            ScriptEntry entry = data.readNextRecord(false);
            ScriptError.setProperty("Message." + index + ".sender", "pcm");
            ScriptError.setProperty("Message." + index + ".save", "false");
            ScriptError.setProperty("Message." + index + ".id", "-1");
            ScriptError.setProperty("Message." + index + ".new", "false");

            while (entry != null) {
                int kind = entry.kind;
                BitStream payload = entry.payload;
                String temp;
                int separator;
                switch (kind) {
                    case 1:
                        temp = payload.readRemainingString();
                        // The text is split at its first ';'. The part before it is the url and
                        // the part after it is the type; without a ';' only the url is written and
                        // the type is not.
                        if ((separator = temp.indexOf(59)) == -1) {
                            ScriptError.setProperty("Message." + index + ".url", temp.trim());
                        } else {
                            ScriptError.setProperty("Message." + index + ".url", temp.substring(0, separator).trim());
                            ScriptError.setProperty("Message." + index + ".type", temp.substring(separator + 1).trim());
                        }
                        break;
                    case 2:
                        // The pid is the whole payload read as one bit field of its full length.
                        temp = Integer.toString(payload.readBits(payload.getLength()));
                        ScriptError.setProperty("Message." + index + ".pid", temp);
                        break;
                    case 3:
                    // Kind 3 and any unknown kind are skipped.
                    default:
                        break;
                    case 4:
                        // Save and new become "true" only when the value read is exactly 1; any
                        // other value keeps the "false" default.
                        if (payload.readInt() == 1) {
                            ScriptError.setProperty("Message." + index + ".save", "true");
                        }
                        break;
                    case 5:
                        ScriptError.setProperty("Message." + index + ".toa", Long.toString(payload.readLong()));
                        break;
                    case 6:
                        if (payload.readInt() == 1) {
                            ScriptError.setProperty("Message." + index + ".new", "true");
                        }
                        break;
                    case 7:
                        temp = payload.readStringToEnd();
                        // The text is split at its first ':' into subject and body, both trimmed.
                        // For example, "Hi: see you" gives subject "Hi" and body "see you".
                        // Without a ':' the subject is empty and the whole text is the body.
                        if ((separator = temp.indexOf(58)) == -1) {
                            ScriptError.setProperty("Message." + index + ".subject", "");
                            ScriptError.setProperty("Message." + index + ".body", temp.trim());
                        } else {
                            ScriptError.setProperty("Message." + index + ".subject", temp.substring(0, separator).trim());
                            ScriptError.setProperty("Message." + index + ".body", temp.substring(separator + 1).trim());
                        }
                        break;
                    case 142:
                        temp = payload.readStringToEnd();
                        // This replaces the "pcm" default sender.
                        ScriptError.setProperty("Message." + index + ".sender", temp);
                        break;
                    case 143:
                        int id = payload.readInt();
                        ScriptError.setProperty("Message." + index + ".id", Integer.toString(id));
                }

                entry = data.readNextRecord(false);
            }

        } catch (Exception ignored) {
        }
    }
}
