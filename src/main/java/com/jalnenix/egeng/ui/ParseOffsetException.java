package com.jalnenix.egeng.ui;

public final class ParseOffsetException extends Exception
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
