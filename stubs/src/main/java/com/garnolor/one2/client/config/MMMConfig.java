// Stand-in for the host platform's metadata server settings: the API URL.
package com.garnolor.one2.client.config;

public class MMMConfig {
    private String apiUrl;

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }
}
