/*
 * Turns an alert passed as command-line arguments into a ticket. It loads a properties file named
 * by the "props" system property and normalises the arguments into static fields. It then fills a
 * command template, runs the command, and inserts a row into a database table. All state lives in
 * static fields shared across methods, so main's call order matters: props loads before any
 * setter, original text before text, text before severity and agents, and every field before the
 * command is built. Child process output and each step's results are appended to the file named by
 * the "log" property.
 */
package com.galnenix.introscope.piccaso;

import com.galnenix.introscope.database.SQLStatement;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PiccasoTicket {
	private static Properties props;
	private static String command = "";
	private static String text = "";
	private static String originalText = "";
	private static String group = "";
	private static String severity = "";
	private static String alert = "";
	private static String agents = "";
	private static String shortAgent = "";
	private static String metrics = "";
	private static String server = "";
	private static String host = "";
	private static String bppmHost = "";
	private static String label = "";
	private static String threshold = "0";

	public static void main(String[] args) {
		loadProps();
		writeLog(args);
		// Argument positions: 0 group, 1 alert text, 2 alert name, 3 numeric severity, 4
		// server/agent path, 5 metrics, 6 threshold.
		setGroup(args[0]);
		setOriginalText(args[1]);
		setText(args[1]);
		setAlert(args[2]);
		setSeverity(args[3]);
		setServer(args[4]);
		// Runs after setText because it rewrites text. setMetrics below may call setAgents again,
		// overwriting agents and shortAgent with values derived from the metric.
		setAgents(args[4]);
		setMetrics(args[5]);
		// For summary alerts args[6] is never read, and threshold keeps its default "0".
		if (!text.contains("Summary Alert")) {
			setThreshold(args[6]);
		}
		updateVerbiage();
		generateTicket();
		writeTicketToDB();
	}

	public static void writeLog(String[] args) {
		try {
			FileWriter writer = new FileWriter(props.getProperty("log"), true);
			for (String arg : args) {
				writer.write(arg + "\n");
			}
			writer.flush();
			writer.close();
		} catch (IOException ex) {
			Logger.getLogger(PiccasoTicket.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * Synchronized because generateTicket logs stdout from a second thread while the calling
	 * thread logs stderr. Each call reopens the file in append mode.
	 */
	public static synchronized void writeLog(String text) {
		try {
			FileWriter writer = new FileWriter(props.getProperty("log"), true);
			writer.write(text + "\n");
			writer.flush();
			writer.close();
		} catch (IOException ex) {
			Logger.getLogger(PiccasoTicket.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * If the file cannot be read the error is only logged, props stays empty, and later lookups
	 * return null.
	 */
	public static void loadProps() {
		props = new Properties();
		String propertiesFile = System.getProperty("props");
		try (FileInputStream in = new FileInputStream(propertiesFile)) {
			props.load(in);
		} catch (IOException ex) {
			Logger.getLogger(PiccasoTicket.class.getName()).log(Level.SEVERE, null, ex);
		}

		setHost(props.getProperty("host"));
		setBppmHost(props.getProperty("bppm.host"));
		setLabel(props.getProperty("label"));
	}

	/**
	 * Runs the built command through "cmd /c" and blocks until both output streams end; the exit
	 * code is not read.
	 */
	public static void generateTicket() {
		Runtime runtime = Runtime.getRuntime();
		try {
			Process proc = runtime.exec("cmd /c " + command);
			// Output is read on its own thread, so that neither stream fills while the other is read.
			Thread output = new Thread(() -> logStream(proc.getInputStream()));
			output.start();
			logStream(proc.getErrorStream());
			// Joining before destroy ensures stdout has been fully read and logged.
			output.join();
			proc.destroy();
		} catch (IOException | InterruptedException ex) {
			Logger.getLogger(PiccasoTicket.class.getName()).log(Level.SEVERE, null, ex);

		}
	}

	/**
	 * The whole stream is buffered and logged in one writeLog call, so stdout and stderr each land
	 * as a single block.
	 */
	public static void logStream(InputStream is) {
		StringBuilder sb = new StringBuilder();
		try {
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} catch (IOException ex) {
			Logger.getLogger(PiccasoTicket.class.getName()).log(Level.SEVERE, null, ex);
		}

		writeLog(sb.toString());
	}

	/**
	 * Fills the "command" template. "$alert$text" must be replaced before "$alert"; otherwise
	 * "$alert" inside it would be substituted first, leaving "<alert>$text". Brackets are stripped
	 * at this point, so only the template and the values substituted above lose them.
	 */
	public static void updateVerbiage() {
		command = props.getProperty("command");
		command = command.replace("$host", host)
			.replace("$bppmHost", bppmHost)
			.replace("$group", commandValue(group))
			.replace("$metric", commandValue(metrics))
			.replace("$label", label)
			.replace("$severity", commandValue(severity))
			.replace("$threshold", commandValue(threshold))
			.replace("[", "")
			.replace("]", "");

		// Scans alert.0, alert.1, … and stops at the first missing index, so a gap hides later
		// entries. Matching is case-insensitive containment in the alert name; for example
		// alert.0.original=cpu matches "High CPU Usage". Only the first match consumes the token;
		// later matches find nothing left to replace.
		int x = 0;
		boolean loop = true;
		boolean standard = true;
		while (loop) {
			if (props.getProperty("alert." + x + ".original") != null) {
				String original = props.getProperty("alert." + x + ".original");
				String replacement = props.getProperty("alert." + x + ".replacement");
				if (alert.toLowerCase().contains(original.toLowerCase())) {
					command = command.replace("$alert$text", replacement);
					standard = false;
				}
				x++;

			} else {
				loop = false;
			}
		}
		if (standard) {
			// Default wording when no alert mapping matched: the alert.text prefix, the alert
			// name, ". ", then the text.
			command = command.replace("$alert$text", props.getProperty("alert.text") + commandValue(alert) + ". " + commandValue(text));
		}
		command = command.replace("$alert", commandValue(alert))
			.replace("$server", commandValue(server))
			.replace("$agent", commandValue(agents))
			.replace("$shortAgent", commandValue(shortAgent))
			.replace("SuperDomain/", "");

		/**
		 * replace the global tokens
		 */
		x = 0;
		loop = true;
		// Runs after every other token, so global pairs can also rewrite substituted values; like
		// the alert scan it stops at the first missing index.
		while (loop) {
			if (props.getProperty("global." + x + ".original") != null) {
				String original = props.getProperty("global." + x + ".original");
				String replacement = props.getProperty("global." + x + ".replacement");
				command = command.replace(original, replacement);
				x++;
			} else {
				loop = false;
			}
		}
		
		writeLog(command);
	}

	/**
	 * Replaces "$agent" in the verbiage, escapes each value, and strips "SuperDomain/" from the
	 * whole statement. `group` is backtick-quoted because it is a reserved word in MySQL. On
	 * failure the error goes to both the logger and the log file, and nothing is returned.
	 */
	public static void writeTicketToDB() {
		StringBuilder statement = new StringBuilder();
		text = text.replace("$agent", agents);
		statement.append("INSERT INTO piccaso_tickets ")
			.append("(`alert`,")
			.append("`agent`,")
			.append("`verbiage`,")
			.append("`group`,")
			.append("`severity`,")
			.append("`metric`,")
			.append("`threshold`)")
			.append(" VALUES ('")
			.append(escapeSql(alert)).append("','")
			.append(escapeSql(agents)).append("','")
			.append(escapeSql(text)).append("','")
			.append(escapeSql(group)).append("','")
			.append(escapeSql(severity)).append("','")
			.append(escapeSql(metrics)).append("','")
			.append(escapeSql(threshold))
			.append("');");
		try {
			SQLStatement.writeStatementToDb(
				props.getProperty("db.url"),
				props.getProperty("db.user"),
				props.getProperty("db.password"),
				statement.toString().replace("SuperDomain/", ""),
				"mysql");
		} catch (SQLException ex) {
			Logger.getLogger(PiccasoTicket.class.getName()).log(Level.SEVERE, null, ex);
			writeLog(ex.toString());
		}
	}

	/**
	 * Removes characters that cmd interprets as quoting, piping, redirection or
	 * command separators from a value placed into the ticket command line.
	 */
	private static String commandValue(String value) {
		if (value == null) {
			return null;
		}
		// Removes & | < > ^ " CR and LF; for example "a&b|c" becomes "abc". Null is passed through
		// unchanged.
		return value.replaceAll("[&|<>^\"\\r\\n]", "");
	}

	/**
	 * Escapes backslashes and single quotes for use inside a MySQL string literal.
	 */
	private static String escapeSql(String value) {
		if (value == null) {
			return null;
		}
		// "O'Brien" becomes "O''Brien" and "C:\x" becomes "C:\\x".
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * @return the originalText
	 */
	public static String getOriginalText() {
		return originalText;
	}

	/**
	 * @param aOriginalText the originalText to set
	 */
	public static void setOriginalText(String aOriginalText) {
		originalText = aOriginalText;
	}

	/**
	 * @return the command
	 */
	public static String getCommand() {
		return command;
	}

	/**
	 * @param aCommand the command to set
	 */
	public static void setCommand(String aCommand) {
		command = aCommand;
	}

	/**
	 * @return the props
	 */
	public static Properties getProps() {
		return props;
	}

	/**
	 * @param aProps the props to set
	 */
	public static void setProps(Properties aProps) {
		props = aProps;
	}

	/**
	 * @return the text
	 */
	public static String getText() {
		return text;
	}

	/**
	 * @return the server
	 */
	public static String getServer() {
		return server;
	}

	/**
	 * @param aServer the server to set
	 */
	public static void setServer(String aServer) {
		// Keeps the second "|"-separated field; "Dom|host01|Agent" gives "host01". Input without
		// "|" throws ArrayIndexOutOfBoundsException.
		String[] split = aServer.split("\\|");
		server = split[1];
	}

	/**
	 * @param aText the text to set
	 */
	public static void setText(String aText) {
		/**
		 * strip off everything in front of the alert text
		 */
		if (aText.contains("Summary Alert")) {
			// Everything before "The Summary Alert" is dropped; if aText has "Summary Alert" but
			// not that phrase, indexOf returns -1 and substring throws.
			text = props.getProperty("ticket.verbiage") + aText.substring(aText.indexOf("The Summary Alert"));
		} else {
			text = props.getProperty("ticket.verbiage") + aText.substring(aText.indexOf("The Alert"));

			/**
			 * check if alert/metric combos are in the properties...if so, replace the
			 * verbiage
			 */
			Enumeration e = props.propertyNames();
			// Keys containing both "metric" and "name" hold "&&"-separated fragments, and every
			// fragment must occur in the raw text. An example is "CPU&&Threshold". The replacement
			// key swaps "name" for "replacement" in the key. When several keys match, the last one
			// enumerated wins, in unspecified order.
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				if (key.contains("metric") && key.contains("name") && !aText.contains("Summary Alert")) {
					String[] split = props.getProperty(key).split("&&");
					boolean replace = true;
					for (String s : split) {
						if (!aText.contains(s)) {
							replace = false;
						}
					}
					if (replace) {
						String replacement = props.getProperty(key.replace("name", "replacement"));
						text = props.getProperty("ticket.verbiage") + replacement;
					}
				}
			}
		}
	}

	/**
	 * @return the group
	 */
	public static String getGroup() {
		return group;
	}

	/**
	 * @param aGroup the group to set
	 */
	public static void setGroup(String aGroup) {
		group = aGroup;
	}

	/**
	 * @return the severity
	 */
	public static String getSeverity() {
		return severity;
	}

	/**
	 * @param aSeverity the severity to set
	 */
	public static void setSeverity(String aSeverity) {
		/**
		 * set the default severity
		 */
		if (aSeverity.equals(props.getProperty("severity.high.number").trim())) {
			// Base severity is high only when the argument equals the trimmed
			// severity.high.number; otherwise it is low.
			severity = props.getProperty("severity.high");
		} else {
			severity = props.getProperty("severity.low");
		}

		/**
		 * override the severity if original text contains special triggers
		 */
		if (props.getProperty("severity.minor.mapping") != null) {
			// Comma-separated triggers found case-insensitively in the original text downgrade the
			// severity to low.
			String minors = props.getProperty("severity.minor.mapping");
			if (minors.contains(",")) {
				String[] mappings = minors.split(",");
				for (String map : mappings) {
					if (originalText.toLowerCase().contains(map.toLowerCase())) {
						severity = props.getProperty("severity.low");
					}
				}
			} else {
				if (originalText.toLowerCase().contains(minors.toLowerCase())) {
					severity = props.getProperty("severity.low");
				}
			}
		}
		if (props.getProperty("severity.major.mapping") != null) {
			// Major triggers raise the severity back to high only when the numeric severity was
			// already high. Because this runs after the minor check it wins. With minors "disk",
			// majors "database" and text "database disk full", the severity ends high.
			String majors = props.getProperty("severity.major.mapping");
			if (majors.contains(",")) {
				String[] mappings = majors.split(",");
				for (String map : mappings) {
					if (originalText.toLowerCase().contains(map.toLowerCase())
						&& aSeverity.equals(props.getProperty("severity.high.number").trim())) {
						severity = props.getProperty("severity.high");
					}
				}
			} else {
				if (originalText.toLowerCase().contains(majors.toLowerCase())
					&& aSeverity.equals(props.getProperty("severity.high.number").trim())) {
					severity = props.getProperty("severity.high");
				}
			}
		}
	}

	/**
	 * @return the alert
	 */
	public static String getAlert() {
		return alert;
	}

	/**
	 * @param aAlert the alert to set
	 */
	public static void setAlert(String aAlert) {
		alert = aAlert;
	}

	/**
	 * @return the agents
	 */
	public static String getAgents() {
		return agents;
	}

	/**
	 * @param aAgents the agents to set
	 */
	public static void setAgents(String aAgents) {
		// Agents keeps everything after the first "|", shortAgent after the last. "[D|h1|P|A1,
		// D|h2|P|A2]" gives "h1|P|A1,h2|P|A2" and "A1,A2". A value without "|" is kept whole.
		aAgents = aAgents.replace("[", "").replace("]", "");
		StringBuilder sb = new StringBuilder();
		StringBuilder shortAgents = new StringBuilder();
		if (aAgents.contains(",")) {
			String[] split = aAgents.split(",");
			for (String s : split) {
				s = s.trim();
				sb.append(s.substring(s.indexOf('|') + 1)).append(",");
				shortAgents.append(s.substring(s.lastIndexOf('|') + 1)).append(",");
			}
			String temp = sb.toString();
			agents = temp.substring(0, temp.lastIndexOf(","));
			String shortTemp = shortAgents.toString();
			shortAgent = shortTemp.substring(0, shortTemp.lastIndexOf(","));
		} else {
			agents = aAgents.substring(aAgents.indexOf('|') + 1);
			shortAgent = aAgents.substring(aAgents.lastIndexOf('|') + 1);
		}
		/**
		 * check if metric verbiage fixes are in the properties...if so, make the replacement
		 */
		Enumeration e = props.propertyNames();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			if (key.contains("metric") && key.contains("name") && !text.contains("Summary Alert")) {
				// The property value is matched case-sensitively against originalText, but
				// replaceAll treats it as a case-insensitive regex; "$" and "\" in the replacement
				// are special.
				if (originalText.contains(props.getProperty(key))) {
					String original = props.getProperty(key);
					String replacement = props.getProperty(key.replace("name", "replacement"));
					text = text.replaceAll("(?i)" + original, replacement);
				}
			}
		}
	}

	/**
	 * @return the metrics
	 */
	public static String getMetrics() {
		return metrics;
	}

	/**
	 * @param aMetrics the metrics to set
	 */
	public static void setMetrics(String aMetrics) {
		aMetrics = aMetrics.replace("[", "").replace("]", "");
		StringBuilder sb = new StringBuilder();
		// Each comma entry takes one of three shapes: connection-status entries, virtual
		// availability entries, or any other entry, which keeps everything after its first "|".
		if (aMetrics.contains(",")) {
			String[] split = aMetrics.split(",");
			for (String s : split) {
				s = s.trim();
				if (s.contains("@5001)|Agents|") && s.contains(":ConnectionStatus")) {
					sb.append(s.substring(s.indexOf("@5001)|Agents|") + 8)).append(",");
				} else if (s.contains("Custom Metric Agent (Virtual)") && s.contains("Availability")) {
					// Keeps the text after the first ":" and turns spaces into "|", so the result
					// reads like an agent path.
					sb.append(s.substring(s.indexOf(":") + 1).replace(" ", "|")).append(",");
				} else {
					sb.append(s.substring(s.indexOf('|') + 1)).append(",");
				}
			}
			String temp = sb.toString();
			metrics = temp.substring(0, temp.lastIndexOf(","));
			// An agent derived from the metric list overrides the one set from args[4].
			if (metrics.contains(":ConnectionStatus")) {
				setAgents(metrics.replace(":ConnectionStatus", "").trim());
			} else if (metrics.contains(" Availability")) {
				setAgents(metrics.replace(" Availability", "").trim());
			}
		} else {
			if (aMetrics.contains("@5001)|Agents|") && aMetrics.contains(":ConnectionStatus")) {
				String s = aMetrics.substring(aMetrics.indexOf("@5001)|Agents|") + 8);
				setAgents(s.replace(":ConnectionStatus", "").trim());
			} else if (aMetrics.contains("Custom Metric Agent (Virtual)") && aMetrics.contains("Availability")) {
				String s = aMetrics.substring(aMetrics.indexOf(":") + 1)
					.replace(" Availability", "")
					.replace(" ", "|").trim();
				// The leading "|" makes setAgents keep the whole value, since it cuts after the
				// first "|".
				setAgents("|" + s.trim());
			}
			// In the single-entry case, metrics always keeps the text after the first "|", even
			// when an agent was derived above.
			metrics = aMetrics.substring(aMetrics.indexOf('|') + 1);
		}
	}

	/**
	 * @return the host
	 */
	public static String getHost() {
		return host;
	}

	/**
	 * @param aHost the host to set
	 */
	public static void setHost(String aHost) {
		host = aHost;
	}

	/**
	 * @return the bppmHost
	 */
	public static String getBppmHost() {
		return bppmHost;
	}

	/**
	 * @param aBppmHost the bppmHost to set
	 */
	public static void setBppmHost(String aBppmHost) {
		bppmHost = aBppmHost;
	}

	/**
	 * @return the label
	 */
	public static String getLabel() {
		return label;
	}

	/**
	 * @param aLabel the label to set
	 */
	public static void setLabel(String aLabel) {
		label = aLabel;
	}

	/**
	 * @return the threshold
	 */
	public static String getThreshold() {
		return threshold;
	}

	/**
	 * @param aThreshold the threshold to set
	 */
	public static void setThreshold(String aThreshold) {
		threshold = aThreshold;
	}
}
