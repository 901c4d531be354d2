/*
 * Loads a properties file whose path comes from the "props" system property. It then scans the log
 * file named by "filename" for a line containing the "error.message" text, and if one is found it
 * sends an email built from the email and mail properties. parseLog and sendEmail both read the
 * static props, so main must load it before calling them.
 */
package com.galnenix.util.parser;

import com.galnenix.util.mail.EasyMail;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;
import java.util.Scanner;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;

public class GenericLogParser
{
	public static Properties props = new Properties();
	
	public static void main(String[] args) throws IOException
	{
		String propertiesFile = System.getProperty("props");
		try (FileInputStream in = new FileInputStream(propertiesFile))
		{
			props.load(in);
		}
		
		// A missing log file is reported by parseLog and treated as no match, so no email is sent.
		String fileName = props.getProperty("filename");
		boolean sendEmail = parseLog(fileName);
		
		if (sendEmail)
		{
			System.out.println("Error message found in log file.  Sending email...");
			sendEmail();
		}
		else
		{
			System.out.println("Error message not found in log file " + fileName + ".");
		}
	}
	
	private static boolean parseLog(String fileName)
	{
		try 
		{ 		
    		FileReader reader = new FileReader(fileName);
    		
    		Scanner in = new Scanner(reader);
    		// The scan stops at the first matching line and closes the scanner before returning
    		// true.
    		while(in.hasNextLine())
    		{    			
    			String line = in.nextLine();

    			// This is a plain, case-sensitive substring test against each whole line.
    			if (line.contains(props.getProperty("error.message")))
    			{
    				in.close();
    				return true;
    			}	
    		}
    		in.close();
    	}    		
    	catch(FileNotFoundException ex)
    	{
    		System.out.println("Could not find " + fileName + ".");
    		ex.printStackTrace();
    	}
    	
    	return false;
	}
	
	public static void sendEmail()
	{
		String message = props.getProperty("email.message");
		String smtpServer = props.getProperty("mail.smtp.host");
		String smtpSender = props.getProperty("mail.from");
		String smtpRecipients = props.getProperty("mail.to");
		String subject = props.getProperty("email.subject");
		
		try
    	{
			// All the message details are passed to the EasyMail constructor. Address and
			// messaging failures are only printed, so main finishes normally either way.
			new EasyMail(subject, message, smtpSender, smtpRecipients,smtpServer);
    	}
    	catch (AddressException ex)
    	{
    		ex.printStackTrace();
    	}
    	catch (MessagingException ex)
    	{
    		ex.printStackTrace();
    	}
	}


}
