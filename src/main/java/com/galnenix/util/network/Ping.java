/*
 * Runs the system ping command against one host, captures its text output through
 * ProcessOutput.getResult, and parses the round-trip minimum, maximum and average and the packet
 * loss into the public fields. The constructor does all the work, so the values can be read as
 * soon as the object exists. Any failure sets fixed failure values through setFailures: zero
 * times, 4 lost packets and 100% loss. These cover an I/O error, a host that does not resolve, and
 * output with no round-trip line. success is true only when no packet was lost.
 */
package com.galnenix.util.network;

import com.galnenix.util.process.ProcessOutput;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Ping 
{
	public int min;
	public int max;
	public int avg;
	public int lostPackets;
	public int lostPercentage;
	boolean success;
	public String text;
	
	public static void main(String[] args)
	{
		
	}
	
	public Ping(String host)
	{
		pingHost(host);
	}
	
	private void pingHost(String host)
	{
		String command;
		boolean windows = false;
		
        // Any os.name containing "win" selects the Windows ping syntax and the Windows output
        // format in parseResult.
        if (System.getProperty("os.name").toLowerCase().contains("win"))
        {
        	windows = true;
        }
        
        if (windows == true)
    	{
    		command = "ping " + host;
    	}
    	else
    	{
    		// The -c 4 option limits the run to four packets, which matches the 4 used in the
    		// lost-packet arithmetic and in setFailures.
    		command = "ping -c 4 " + host;
    	}
        
		try 
		{
			// The output holds stdout followed by stderr, so resolver errors printed to stderr
			// still reach the host-not-found check. text must be set before parseResult, which
			// reads the field.
			setText(ProcessOutput.getResult(command, false));
			parseResult(text, windows);
		} 
		catch (IOException ex)
		{
			Logger.getLogger(Ping.class.getName()).log(Level.SEVERE, null, ex);
			setFailures();
		}
	}
	
	private void parseResult(String result, boolean windows)
	{
		// Each of these phrases is matched in lower case, so it marks an unresolved host on either
		// platform.
		if (result.toLowerCase().contains("could not find host") || result.toLowerCase().contains("unknown host")
				|| result.toLowerCase().contains("name or service not known"))
		{
			setFailures();
		}
		else
		{
			if (windows == true)
			{
				// With every request timed out there are no round trip times.
				if (!result.contains("Minimum = "))
				{
					setFailures();
					return;
				}
				// For "Minimum = 12ms, Maximum = 15ms, Average = 13ms", the text between "Minimum
				// = " and "ms, Maximum" is "12".
				setMin(Integer.parseInt(result.substring(result.indexOf("Minimum = ") + "Minimum = ".length(), result.indexOf("ms, Maximum"))));
				setMax(Integer.parseInt(result.substring(result.indexOf("Maximum = ") + "Maximum = ".length(), result.indexOf("ms, Average"))));
				// The average ends at the last "ms" in the output, so it must be the final time
				// printed.
				setAvg(Integer.parseInt(result.substring(result.indexOf("Average = ") + "Average = ".length(), result.lastIndexOf("ms"))));
				// For "Lost = 1 (25% loss)", this line yields 1 and the next line, between "(" and
				// "% loss", yields 25.
				setLostPackets(Integer.parseInt(result.substring(result.indexOf("Lost = ") + "Lost = ".length(), result.indexOf(" ("))));
				setLostPercentage(Integer.parseInt(result.substring(result.indexOf("(")+1, result.indexOf("% loss"))));
			}
			else
			{
				String[] split = result.split("rtt min/avg/max/mdev = ");
				// With every packet lost, or a name that did not resolve, there is no rtt line.
				if (split.length < 2)
				{
					setFailures();
					return;
				}
				// For "10.1/12.4/15.0/1.2 ms" the order is min/avg/max, so max is element 2 and
				// avg is element 1. Rounding up gives 11, 15 and 13.
				String[] slashes = split[1].split("/");
				setMin((int)Math.ceil(Double.parseDouble(slashes[0])));
				setMax((int)Math.ceil(Double.parseDouble(slashes[2])));
				setAvg((int)Math.ceil(Double.parseDouble(slashes[1])));
				// For "4 packets transmitted, 3 received," the number lost is 4 - 3 = 1.
				setLostPackets(4-Integer.parseInt((result.substring(result.indexOf(" packets transmitted, ") + " packets transmitted, ".length(), result.indexOf(" received,")))));
				setLostPercentage(Integer.parseInt((result.substring(result.indexOf("received, ") + "received, ".length(), result.indexOf("% packet loss")))));
			}
			
			// Even one lost packet marks the ping as failed, although the times are still kept.
			if (lostPackets > 0)
			{
				setSuccess(false);
			}
			else
			{
				setSuccess(true);
			}
		}
	}
	
	private void setFailures()
	{
		setMin(0);
		setMax(0);
		setAvg(0);
		setLostPackets(4);
		setLostPercentage(100);
		setSuccess(false);
	}

	public int getMin() 
	{
		return min;
	}

	public void setMin(int min) 
	{
		this.min = min;
	}

	public int getMax() 
	{
		return max;
	}

	public void setMax(int max) 
	{
		this.max = max;
	}

	public int getAvg() 
	{
		return avg;
	}

	public void setAvg(int avg)
	{
		this.avg = avg;
	}

	public boolean isSuccess()
	{
		return success;
	}

	public void setSuccess(boolean success) 
	{
		this.success = success;
	}

	public String getText() 
	{
		return text;
	}

	public void setText(String text) 
	{
		this.text = text;
	}

	public int getLostPackets() 
	{
		return lostPackets;
	}

	public void setLostPackets(int lostPackets) 
	{
		this.lostPackets = lostPackets;
	}

	public int getLostPercentage() 
	{
		return lostPercentage;
	}

	public void setLostPercentage(int lostPercentage)
	{
		this.lostPercentage = lostPercentage;
	}
	
	
}
