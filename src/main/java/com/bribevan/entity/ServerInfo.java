package com.bribevan.entity;

import java.io.Serializable;

/**
 * One server of the SERVER table: a name, an address and port, an identifier, and whether the
 * address (true) or the identifier (false) is shown.
 */
public class ServerInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String address;
    private String port;
    private String edentifiere;
    private boolean pattern;

    public ServerInfo(String name, String address, String port, String edentifiere, boolean pattern) {
        this.name = name;
        this.address = address;
        this.port = port;
        this.edentifiere = edentifiere;
        this.pattern = pattern;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getPort() {
        return port;
    }

    public String getEdentifiere() {
        return edentifiere;
    }

    public boolean isPattern() {
        return pattern;
    }

    /** The spinner on the login screen shows the name. */
    @Override
    public String toString() {
        return name;
    }
}
