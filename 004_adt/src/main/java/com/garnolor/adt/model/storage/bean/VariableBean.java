package com.garnolor.adt.model.storage.bean;

/**
 * A stored variable: name, value as a string and the name of its type.
 */
public class VariableBean {
    private String name;
    /**
     * The value is kept as text whatever its type. The type name beside it says how to read it.
     */
    private String value;
    private String type;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
