// Stand-in for the phone's com.sonyericsson.ams.NoSuchApplicationException. Unchecked: MidletSuite
// catches it where nothing declares it.
package com.sonyericsson.ams;

public class NoSuchApplicationException extends RuntimeException {
    public NoSuchApplicationException(String message) {
        super(message);
    }
}
