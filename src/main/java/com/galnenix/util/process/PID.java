package com.galnenix.util.process;

/**
 * One process instance: its process id and its memory use in kilobytes.
 */
public class PID
{
	private int pid;
	private int mem;
	
	public PID(int pid, int mem)
	{
		this.pid = pid;
		this.mem = mem;
	}
	
	public int getPid()
	{
		return pid;
	}
	
	public int getMem()
	{
		return mem;
	}
}
