package com.galnenix.util.process;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Asks the service control manager ("sc query") for a service's state once, at construction.
 */
public class WinService
{
	private boolean running;
	
	public WinService(String name)
	{
		try
		{
			running = ProcessOutput.getResult("sc query " + name, false).contains("RUNNING");
		}
		catch (IOException ex)
		{
			Logger.getLogger(WinService.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	
	public boolean isRunning()
	{
		return running;
	}
}
