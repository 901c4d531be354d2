/*
 * Tests each LDAP server named in a fixed properties file with a simple bind using the configured
 * DN and password. It reports plugin.name|key:Result (1 or 0) and :Time in ms for each. loadProps
 * must run before readFiles, which reads the shared props. One environment table is reused, with
 * only the provider URL replaced for each server.
 */
package com.galnenix.introscope.ldap;

import com.galnenix.introscope.WilyMetricReporter;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

public class LdapMonitor
{
  private static Properties props;
  
  public static void main(String[] args)
  {
    loadProps();
    readFiles();
  }
  
  private static void loadProps()
  {
    props = new Properties();
    // A fixed path; no argument or system property changes it.
    String propertiesFile = "c:/wily/ldap.properties";
    try (FileInputStream in = new FileInputStream(propertiesFile))
    {
      props.load(in);
    }
    catch (IOException ex)
    {
      Logger.getLogger(LdapMonitor.class.getName()).log(Level.SEVERE, null, ex);
    }
  }
  
  private static void readFiles()
  {
    Hashtable env = new Hashtable();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.SECURITY_AUTHENTICATION, "simple");
    env.put(Context.SECURITY_PRINCIPAL, props.getProperty("user.dn").trim());
    env.put(Context.SECURITY_CREDENTIALS, props.getProperty("password").trim());
    // The JNDI LDAP read timeout, in milliseconds, passed as a string.
    env.put("com.sun.jndi.ldap.read.timeout", props.getProperty("timeout").trim());
    String plugin = props.getProperty("plugin.name").trim();
    
    Enumeration e = props.propertyNames();
    while (e.hasMoreElements())
    {
      String key = (String)e.nextElement();
      long length = 0L;
      if (props.getProperty(key).toLowerCase().trim().contains("ldap://"))
      {
        // Overwrites the previous server's URL in the shared table, so each pass binds only to
        // this server.
        env.put(Context.PROVIDER_URL, props.getProperty(key).trim());
        boolean result = true;
        try
        {
          long start = System.currentTimeMillis();
          // Creating the context connects and binds, so the time measured is the time to connect
          // and authenticate.
          InitialDirContext context = new InitialDirContext(env);
          long stop = System.currentTimeMillis();
          length = stop - start;
          context.close();
        }
        catch (NamingException ex)
        {
          Logger.getLogger(LdapMonitor.class.getName()).log(Level.SEVERE, null, ex);
          result = false;
        }
        if (result)
        {
          new WilyMetricReporter(plugin + "|" + key + ":Result", 1);
          new WilyMetricReporter(plugin + "|" + key + ":Time", length);
        }
        else
        {
          new WilyMetricReporter(plugin + "|" + key + ":Result", 0);
          // A failed bind reports Time 0, not the elapsed time.
          new WilyMetricReporter(plugin + "|" + key + ":Time", 0);
        }
      }
    }
  }
}
