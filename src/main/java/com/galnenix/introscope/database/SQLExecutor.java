/*
 * Runs a list of configured SQL queries and reports each outcome as Wily metrics named
 * agent|alias|metric:suffix. loadProps reads numbered statement entries from the properties file
 * into the statements and numbers lists, which share positions. processStatements then runs every
 * query and stores its text result on the statement, converting date results to epoch
 * milliseconds. compareResults and printTimeDifferences read those stored results, so they must
 * run after processStatements, which in turn needs loadProps first.
 */
package com.galnenix.introscope.database;

import com.galnenix.introscope.WilyMetricReporter;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SQLExecutor {
    private static Properties props;
    private static String url, user, password, agentName;
    public static ArrayList<String> queries;

    /**
     * Filled only by loadProps; index i here matches index i in numbers.
     */
    private static ArrayList<SQLStatement> statements = new ArrayList<>();
    // The configured number of each statement, at the statement's position.
    private static ArrayList<Integer> numbers = new ArrayList<>();

    /**
     * The order matters: the last two steps read results and lastUpdate values that
     * processStatements sets.
     */
    public static void main(String[] args) throws SQLException {
        loadProps();
        processStatements();
        compareResults();
        printTimeDifferences();
    }

    public static void processStatements(){
        for(SQLStatement statement : statements)
            executeSQL(statement, statement.getType());
    }
    public static void printTimeDifferences(){
        for(SQLStatement statement : statements)
            if((statement.getResult()) != null && statement.getLastUpdate() > 0){
                // lastUpdate holds epoch milliseconds parsed from the result; it stays 0 when no
                // date was parsed. Example: 60,000 ms before now reports 60 seconds.
                long difference = System.currentTimeMillis() - statement.getLastUpdate();
                // Integer division truncates: 1,999 ms reports 1 second.
                difference = difference/1000;
                String metric = "Time Since Last Update (Seconds)";
                new WilyMetricReporter(agentName + "|" + statement.getAlias()+"|"+statement.getMetric()+ ":" + metric, difference);
            }
    }

    public static void compareResults(){
        for(SQLStatement statement : statements)
            if((statement.getResult()) != null && statement.getCompareTo() != -1){
                // compareTo is a configured statement number, found through numbers. Both results
                // must parse as long, such as epoch milliseconds from a date format; else the
                // statement reports no offset.
                Long difference;
                try {
                    // numbers.indexOf turns the configured number into a list position. Example:
                    // statements 0 and 5 are configured and compareTo is 5, so indexOf returns 1
                    // and statements.get(1) is used. With results 1,700,000,060,000 and
                    // 1,700,000,000,000 the difference is 60,000.
                    difference = Long.parseLong(statement.getResult()) - Long.parseLong(statements.get(numbers.indexOf(statement.getCompareTo())).getResult());
                } catch (NumberFormatException ex) {
                    Logger.getLogger(SQLExecutor.class.getName()).log(Level.SEVERE, null, ex);
                    continue;
                }
                String metric = "Offset in ";
                if(statement.getDifference() != null){
                    // Only "seconds", in any case, divides by 1000, so 60,000 becomes 60.
                    if(statement.getDifference().toLowerCase().equals("seconds")){
                        difference = difference/1000;
                        metric += "Seconds";
                    }
                }
                else
                    metric += "Milliseconds";
                new WilyMetricReporter(agentName + "|" + statement.getAlias()+"|"+statement.getMetric()+ ":" + metric, difference);
            }
    }

    private static void executeSQL(SQLStatement statement, String type) {
        try{
            //We will time the execution of the queries
            
            SQLConnection connection = new SQLConnection(statement.getConnectionString(), statement.getUser(), statement.getPassword(), type);
            //Execute query, parse result, and post to Wily
            
            long start = System.currentTimeMillis();
            String result = SQLStatement.getDBResult(connection, statement.getQuery());
            long stop = System.currentTimeMillis();
            
            long length = stop - start;
            
            // The raw text is stored first, so if parsing throws a ParseException the statement
            // keeps this raw text.
            statement.setResult(result);
            
            if(statement.hasSdf()){
                SimpleDateFormat sdf = statement.getSdf();
                Date date = sdf.parse(result);
                statement.setResult(date.getTime() + "");
                // lastUpdate is only set when getLastUpdate was configured, which moved it from -1
                // to 0.
                if(statement.getLastUpdate() != -1)
                    statement.setLastUpdate(date.getTime());
            }
            connection.close();
            // A result containing "true" anywhere, in any case, becomes "1"; otherwise one
            // containing "false" becomes "0". An epoch millisecond string contains neither, so it
            // passes through unchanged.
            if(statement.getResult().toLowerCase().contains("true"))
                statement.setResult("1");
            else if(statement.getResult().toLowerCase().contains("false"))
                statement.setResult("0");
            new WilyMetricReporter(agentName + "|" + statement.getAlias()+"|"+statement.getMetric()+ ":Result", statement.getResult().trim());
            new WilyMetricReporter(agentName + "|" + statement.getAlias()+"|"+statement.getMetric()+ ":Time (ms)", length);
            new WilyMetricReporter(agentName + "|" + statement.getAlias()+"|"+statement.getMetric()+ ":Success", true);
        } catch(SQLException ex){
            // On either failure the three metrics are still reported, as zeros and Success false,
            // so the series keeps reporting.
            new WilyMetricReporter(agentName + "|" + statement.getAlias()+"|"+statement.getMetric()+ ":Result", 0);
            new WilyMetricReporter(agentName + "|" + statement.getAlias()+"|"+statement.getMetric()+ ":Time (ms)", 0);
            new WilyMetricReporter(agentName + "|" + statement.getAlias()+"|"+statement.getMetric()+ ":Success", false);
            Logger.getLogger(SQLExecutor.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (ParseException ex) {
            new WilyMetricReporter(agentName + "|" + statement.getAlias()+"|"+statement.getMetric()+ ":Result", 0);
            new WilyMetricReporter(agentName + "|" + statement.getAlias()+"|"+statement.getMetric()+ ":Time (ms)", 0);
            new WilyMetricReporter(agentName + "|" + statement.getAlias()+"|"+statement.getMetric()+ ":Success", false);
            Logger.getLogger(SQLExecutor.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static void loadProps(){
        //Properties file is given by the "props" system property.
        props = new Properties();
        String propertiesFile = System.getProperty("props");
        // If the file cannot be read the error is only logged, props stays empty and no statements
        // are added.
        try(FileInputStream in = new FileInputStream(propertiesFile)){
            props.load(in);
        }
        catch (IOException ex){
            Logger.getLogger(SQLExecutor.class.getName()).log(Level.SEVERE, null, ex);
        }
        agentName = props.getProperty("agent.name");
        // Only numbers 0 to 99 are scanned, and gaps are allowed; a number counts only when its
        // .type key exists. The other keys are optional and leave the statement's defaults.
        for(int x = 0; x < 100;x++){
            
            if(props.containsKey("statement."+x+".type")){
                SQLStatement statement = new SQLStatement();
                
                statement.setType(props.getProperty("statement."+x+".type"));
                
                if(props.containsKey("statement."+x+".connectionString"))
                    statement.setConnectionString(props.getProperty("statement."+x+".connectionString"));
                   
                if(props.containsKey("statement."+x+".alias"))
                    statement.setAlias(props.getProperty("statement."+x+".alias"));
                    
                if(props.containsKey("statement."+x+".username"))
                    statement.setUser(props.getProperty("statement."+x+".username"));

                if(props.containsKey("statement."+x+".password"))
                    statement.setPassword(props.getProperty("statement."+x+".password"));

                if(props.containsKey("statement."+x+".query"))
                    statement.setQuery(props.getProperty("statement."+x+".query"));

                if(props.containsKey("statement."+x+".dateFormat"))
                    statement.setSdf(props.getProperty("statement."+x+".dateFormat"));
                
                if(props.containsKey("statement."+x+".compareTo"))
                    statement.setCompareTo(Integer.parseInt(props.getProperty("statement."+x+".compareTo").replace("statement.", "")));
                
                if(props.containsKey("statement."+x+".difference"))
                    statement.setDifference(props.getProperty("statement."+x+".difference"));
                    
                // Setting 0 marks the statement as wanting a last-update time; executeSQL only
                // fills lastUpdate for statements marked this way.
                if(props.containsKey("statement."+x+".getLastUpdate") && props.getProperty("statement."+x+".getLastUpdate").toLowerCase().trim().equals("true"))
                    statement.setLastUpdate(0L);
                
                if(props.containsKey("statement."+x+".metric"))
                    statement.setMetric(props.getProperty("statement."+x+".metric"));
                
                statements.add(statement);
                // Keeps the configured number at the same position as its statement so
                // compareResults can resolve compareTo.
                numbers.add(x);
            }
        }
    }

}
