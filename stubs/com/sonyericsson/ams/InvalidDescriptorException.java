// Stand-in for the phone's com.sonyericsson.ams.InvalidDescriptorException (a JAD the installer refuses; checked).
package com.sonyericsson.ams;

public class InvalidDescriptorException extends Exception {
    public InvalidDescriptorException(String message) {
        super(message);
    }
}
