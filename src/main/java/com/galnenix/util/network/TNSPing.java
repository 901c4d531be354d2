package com.galnenix.util.network;

import com.galnenix.util.process.ProcessOutput;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs tnsping once, at construction. A reply holding "OK (N msec)" is a success taking N ms;
 * any other reply is a failure with time 0.
 */
public class TNSPing
{
	private int time;
	private boolean success;
	
	public TNSPing(String name)
	{
		try
		{
			Matcher matcher = Pattern.compile("OK \\((\\d+) msec\\)").matcher(ProcessOutput.getResult("tnsping " + name, false));
			if (matcher.find())
			{
				time = Integer.parseInt(matcher.group(1));
				success = true;
			}
		}
		catch (IOException ex)
		{
			Logger.getLogger(TNSPing.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	
	public int getTime()
	{
		return time;
	}
	
	public boolean isSuccess()
	{
		return success;
	}
}
