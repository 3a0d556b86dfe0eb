/*
 * Checked exception for failures parsing, installing, launching or removing suites.
 */
package com.jalnenix.egeng.vmlayer;

public class MidletSuiteException extends java.lang.Exception
{
	MidletSuiteException()
	{
		super();
	}
	MidletSuiteException(String msg)
	{
		super(msg);
	}
}
