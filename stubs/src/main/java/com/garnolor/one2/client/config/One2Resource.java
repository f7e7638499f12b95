// Stand-in for the host platform's configured server: a name and its connection settings.
package com.garnolor.one2.client.config;

public class One2Resource implements IOne2Resource {
    private String name;
    private One2Config configuration;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public One2Config getConfiguration() {
        return configuration;
    }

    public void setConfiguration(One2Config configuration) {
        this.configuration = configuration;
    }
}
