// Stand-in for the host platform's resource configuration: a named resource with a number of units.
package com.garnolor.dqc.processor.bin.config;

public class ResourceConfiguration {
    private String id;
    private String name;
    private int units;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getUnits() {
        return units;
    }

    public void setUnits(int units) {
        this.units = units;
    }
}
