/*
 * Holds one connection entry as four strings, user, address, command and time, set once by the
 * constructor and only read back through getters, with no parsing or checking of any value.
 */
package com.galnenix.introscope.logparser;

/**
 * One command line work station connection found in the EM log.
 */
public class CLWEntry {

    private String user;
    private String address;
    private String command;
    private String time;

    public CLWEntry(String user, String address, String command, String time) {
        this.user = user;
        this.address = address;
        this.command = command;
        this.time = time;
    }

    public String getUser() {
        return user;
    }

    public String getAddress() {
        return address;
    }

    public String getCommand() {
        return command;
    }

    public String getTime() {
        return time;
    }
}
