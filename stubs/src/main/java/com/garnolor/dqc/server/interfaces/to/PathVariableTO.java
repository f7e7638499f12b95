// Stand-in for the host platform's path variable transfer object: a name and its path.
package com.garnolor.dqc.server.interfaces.to;

public class PathVariableTO {
    private String name;
    private String value;

    public PathVariableTO() {
    }

    public PathVariableTO(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
