/*
 * Holds one EWF table row as a mutable map from column name to value. The map can be filled from
 * an initial map or from name/value field objects, and read back one column at a time or as a list
 * of fields.
 */
package com.garnolor.adt.persistence;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class EwfTableRow
{
    private Map<String, Object> map;

    public EwfTableRow()
    {
        this(null);
    }

    public EwfTableRow(Map<String, Object> initial)
    {
        // The row keeps its own synchronized HashMap and copies the initial entries into it, so
        // later changes to the caller's map are not seen; a null initial map gives an empty row.
        map = Collections.synchronizedMap(new HashMap<>());
        if (initial != null)
        {
            map.putAll(initial);
        }
    }

    /**
     * The cast is unchecked, so a wrong type argument only fails where the caller uses the result;
     * an absent column yields null.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(String columnName)
    {
        return (T) map.get(columnName);
    }

    public EwfTableRow setValue(String columnName, Object value)
    {
        map.put(columnName, value);
        return this;
    }

    public EwfTableRow setField(EwfTableField field)
    {
        return setValue(field.name, field.value);
    }

    /**
     * A null stream is skipped; each field goes through setValue, so a later field with the same
     * name overwrites an earlier one.
     */
    public EwfTableRow setFields(Stream<EwfTableField> fields)
    {
        Optional.ofNullable(fields).ifPresent(f -> f.forEach(this::setField));
        return this;
    }

    public Collection<EwfTableField> getFields()
    {
        // Builds a new list of fresh field objects, so changing that list does not alter the row.
        return map.entrySet().stream().map(entry -> new EwfTableField(entry.getKey(), entry.getValue())).collect(Collectors.toList());
    }

    public static class EwfTableField
    {
        private final String name;
        private final Object value;

        public EwfTableField(String name, Object value)
        {
            this.name = name;
            this.value = value;
        }

        public String getName()
        {
            return name;
        }

        public Object getValue()
        {
            return value;
        }
    }
}
