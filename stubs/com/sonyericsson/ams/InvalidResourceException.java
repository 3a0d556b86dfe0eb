// Stand-in for the phone's com.sonyericsson.ams.InvalidResourceException (a JAR the installer refuses; checked).
package com.sonyericsson.ams;

public class InvalidResourceException extends Exception {
    public InvalidResourceException(String message) {
        super(message);
    }
}
