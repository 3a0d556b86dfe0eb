package com.jalnenix.egeng.ui;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class is an implementation of a simple
 * properties file. It doesnt support all properties features.
 * It has a built in pre-parser so that you just need to pass
 * in an InputStream.
 *
 * Each line holds a name and a value separated by a delimiter
 * ('=' by default). Blank lines and lines starting with '#' or '!'
 * are skipped; a line without the delimiter gets an empty value.
 *   
 *   VALID:
 *   <ul style="list-form:none;">
 *   <li> rev = 50</li>
 *   <li> rev= 50</li>
 *   <li> rev=50</li>
 *   <li> rev=</li>
 *   </ul>
 */
public final class PropertiesFile 
    extends Hashtable
{
    private StringBuffer buffer = new StringBuffer();

    /**
     * Creates a blank properties file
     *  You could technically change it programmatically
     */
    public PropertiesFile() {
    }

    /**
     * Creates a new instance of of Properties File
     * which is pre-populated with data from the
     * passed Input Stream
     * 
     * @param stream containing name value pairs separated by =
     * @throws java.io.IOException
     */
    public PropertiesFile(InputStream stream) throws IOException {
        this(stream, '=');
    }

    /**
     * Creates a new instance of of Properties File
     * which is pre-populated with data from the
     * passed Input Stream
     * 
     * @param stream containing name value pairs separated by delimiter
     * @param delimiter that is used in each line to separate the key from the value
     * @throws java.io.IOException
     */
    public PropertiesFile(InputStream stream, char delimiter) throws IOException {
        parse(stream, delimiter);
    }

    /**
     * Parse the input Stream
     * 
     */
    private void parse(InputStream stream, char delimiter) throws IOException {
        if (stream == null) {
            throw new IOException();
        }

        String nextLine;
        while ((nextLine = readLine(stream)) != null) {
            // trim surrounding whitespace
            nextLine = nextLine.trim();
            if (nextLine.length() == 0) {
                continue;
            }
            if (nextLine.charAt(0) == '#' || nextLine.charAt(0) == '!') {
                continue;
            }
            String name;
            String value;
            int loc = nextLine.indexOf(delimiter);
            if (loc != -1) {
                name = nextLine.substring(0, loc);
            } else {
                name = nextLine;
            }
            value = loc != -1 ? nextLine.substring(loc + 1) : "";
            put(name.trim(), value.trim());
        }
    }

    /**
     * Convenience method that automatically
     * casts the Object to a string
     */
    public final String getProperty(String key) {
        return (String) get(key);
    }

    /** prints out the entire properties object */
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        for (Enumeration keylist = this.keys(); keylist.hasMoreElements();) {
            String key = (String) keylist.nextElement();
            sb.append(key).append(": ").append(this.getProperty(key)).append("\n");
        }
        return sb.toString();
    }

    private String readLine(InputStream stream) throws IOException {
        buffer.setLength(0);
        try {
            int ch = stream.read();
            if (ch == -1) {
                return null;
            }
            boolean saw13 = false;
            while ((ch != -1) && (ch != 10)) {
                if (saw13) {
                    // if last char was \r and current is not \n
                    // then add last char to buffer
                    buffer.append('\r');
                }

                saw13 = ch == 13;

                if (!saw13) {
                    buffer.append((char) ch);
                }

                ch = stream.read();
            }

            return buffer.toString();
        } catch (EOFException e) {
            // we have reached the end of it all
            // if the buffer still has stuff
            // then return it
            if (buffer.length() > 0) {
                return buffer.toString();
            }
        }
        return null;
    }
}
