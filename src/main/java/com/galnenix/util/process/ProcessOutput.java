package com.galnenix.util.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ProcessOutput
{
	public static void main(String[] args) throws IOException
	{
		System.out.println(ProcessOutput.getResult("java", true));
	}
	
	public ProcessOutput() throws IOException 
	{		
	}
	
	/**
	 * Returns stdout followed by stderr. Stdout is read to its end before stderr is read, and the
	 * process is destroyed only after both streams end.
	 */
	public static String getResult(String command, boolean shell) throws IOException
	{
		String[] args = getCommand(command, shell);
		ProcessBuilder builder = new ProcessBuilder(args);		
		Process proc = builder.start();
		
		StringBuilder sb = new StringBuilder();
		sb.append(readStream(proc.getInputStream()));
		sb.append(readStream(proc.getErrorStream()));
				
		proc.destroy();
		
		return sb.toString();
	}
	
	/**
	 * Splits on single spaces, so no argument can contain a space. Example: "ping -c 4 h" without
	 * shell gives ["ping", "-c", "4", "h"]. With shell it gets a "cmd /c" prefix, or is passed whole
	 * to "/bin/sh -c".
	 */
	private static String[] getCommand(String command, boolean shell)
	{
		//if shell=true, edit command for it to run as a shell command
		String[] split = command.split(" ");
		String[] args = null;
		
		if (shell)
		{
			args = new String[split.length+2];
			
	        if (System.getProperty("os.name").toLowerCase().contains("win"))	        
	        {
	        	args[0] = "cmd";
	        	args[1] = "/c";
	        }
	        else
	        {
	        	//Unix command: sh -c runs only its next argument, so the command stays whole
	        	return new String[] {"/bin/sh", "-c", command};
	        }

	        for (int x = 2; x < args.length; x++)
	        {
	        	args[x] = split[x-2];
	        }
		}
		else
		{
			args = new String[split.length];
			
			for (int x = 0; x < args.length; x++)
	        {
	        	args[x] = split[x];
	        }
		}
        
        return args;
	}
	
	private static String readStream(InputStream is) throws IOException
	{
	    StringBuilder sb = new StringBuilder();
	    
	    InputStreamReader isr = new InputStreamReader(is);
	    
	    BufferedReader br = new BufferedReader(isr);
	    String line;
	    
	    while ((line = br.readLine()) != null)
	    {
	    	// readLine strips line endings, so every line comes back ending in "\n".
	    	sb.append(line).append("\n");
	    }
	    
	    return sb.toString();
	}
	
}
