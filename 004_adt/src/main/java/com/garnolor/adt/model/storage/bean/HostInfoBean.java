package com.garnolor.adt.model.storage.bean;

/**
 * Host on which a stored workflow run took place.
 */
public class HostInfoBean {
    private String hostName;
    private String hostAddress;
    /**
     * Integer rather than int, so an unset port reads as null, not 0.
     */
    private Integer hostPort;

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    public Integer getHostPort() {
        return hostPort;
    }

    public void setHostPort(Integer hostPort) {
        this.hostPort = hostPort;
    }
}
