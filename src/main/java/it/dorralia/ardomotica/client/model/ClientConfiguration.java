package it.dorralia.ardomotica.client.model;

/**
 * Where a command goes: in mode "INTERNET" to the server at url, for the device with that name and
 * password; in mode "LOCAL" straight to the device at ipAddress, which may carry ":port".
 */
public class ClientConfiguration {

    private final String url;
    private String connectionMode;
    private String deviceID;
    private String password;
    private String ipAddress;

    public ClientConfiguration(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getConnectionMode() {
        return connectionMode;
    }

    public void setConnectionMode(String connectionMode) {
        this.connectionMode = connectionMode;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}
