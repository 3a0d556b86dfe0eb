/*
 * Runtime exception whose toString adds " at offset 0" after the usual text.
 */
package com.jalnenix.egeng.ui;

public final class ParseOffsetException extends RuntimeException
{
    public ParseOffsetException(String detail)
    {
	super(detail);
    }


    public String toString()
    {
	return super.toString() + " at offset " + 0;
    }
}
