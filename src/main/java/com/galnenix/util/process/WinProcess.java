/*
 * Runs "tasklist" through a shell and collects every row whose image name starts with the given
 * name, ignoring case. For each such row it parses a process id and a memory figure into a PID.
 * The constructor calls findPIDs once, and later calls refresh count, running and the PID array.
 * On an I/O error the failure is logged and PIDs keeps its previous value, which is null if no
 * earlier call succeeded.
 */
package com.galnenix.util.process;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WinProcess 
{	
	private String name;
	private PID[] PIDs;
	private int count = 0;
	private boolean running;
		
	public boolean isRunning() 
	{
		return running;
	}
	
	public void setRunning(boolean running) 
	{
		this.running = running;
	}

	public WinProcess(String name)
	{
		setName(name);
		findPIDs();
	}

	public int getCount() 
	{
		return count;
	}

	public void setCount(int count) 
	{
		this.count = count;
	}

	public PID[] getPIDs() 
	{
		return PIDs;
	}
	
	public void findPIDs()
	{
		try 
		{
			ArrayList<PID> found = new ArrayList<PID>();
			setCount(0);
			setRunning(false);
			
			//run tasklist
			String output = ProcessOutput.getResult("tasklist", true);
			
			//split output by new lines
			String[] lines = output.split("\n");
			int mem;
			int pid;
			// The stored name is replaced by its upper-case form, so getName returns upper case
			// after the first lookup.
			name = name.toUpperCase();
			
			for (String line : lines)
			{
				//remove spaces
				line = line.replace(" ", "").toUpperCase().trim();
							
				// This is a prefix match, so "NOTE" would also count NOTEPAD.EXE rows.
				if (line.startsWith(name))
				{
					count++;
					setRunning(true);
					
					// The PID is the digits before the session name; the rest of the image name
					// after the given prefix, such as ".EXE", is dropped.
					if (line.contains("SERVICES"))
					{
						// In the joined row, the text after the name up to the session name, such
						// as ".EXE1234", has everything through its last non-digit removed,
						// leaving "1234".
						pid = Integer.parseInt(line.substring(name.length(), line.indexOf("SERVICES")).replaceAll(".*\\D", ""));
						mem = Integer.parseInt(line.substring(line.indexOf("SERVICES")+"SERVICES".length()+1, line.length()-1).replace(",", ""));
						found.add(new PID(pid, mem));
					}
					else
					{
						pid = Integer.parseInt(line.substring(name.length(), line.indexOf("CONSOLE")).replaceAll(".*\\D", ""));
						// Skipping one character after the session name drops a one-digit session
						// number, and dropping the final "K" turns "12,345K" into 12345.
						mem = Integer.parseInt(line.substring(line.indexOf("CONSOLE")+"CONSOLE".length()+1, line.length()-1).replace(",", ""));
						found.add(new PID(pid, mem));
					}
				}						
			}
			
			// The array is rebuilt at the size of this scan, so rows from earlier calls never
			// remain.
			this.PIDs = new PID[found.size()];
			
			for (int x = 0; x < found.size(); x++)
			{
				this.PIDs[x] = new PID(found.get(x).getPid(),found.get(x).getMem());
			}
			
		} 
		catch (IOException ex) 
		{
			Logger.getLogger(WinProcess.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	public void setPID(PID[] PIDs) 
	{
		this.PIDs = PIDs;
	}

	public String getName() 
	{
		return name;
	}

	public void setName(String name) 
	{
		this.name = name;
	}
}
