/*
 * Stand-in for the host platform: a data object of one entity, its values kept by name. Entry
 * values are DynamicObjectCollections, references to base data are nested DynamicObjects.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.standin.MemoryStore;

/**
 * Values are kept under any name with no list of properties, so a name the entity never defines is
 * stored and read here without complaint, while the platform's object works only with the
 * properties its type declares.
 */
public class DynamicObject {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(String entityNumber) {
        this(new DynamicObjectType(entityNumber));
    }

    /**
     * A name stored as it is comes first; a dotted name otherwise walks references: org.id.
     */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0 && values.get(name.substring(0, dot)) instanceof DynamicObject) {
            return ((DynamicObject) values.get(name.substring(0, dot))).get(name.substring(dot + 1));
        }
        return null;
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("id");
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return 0L;
        }
        return Long.parseLong(value.toString().trim());
    }

    public boolean getBoolean(String name) {
        return MemoryStore.toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }

    public Date getDate(String name) {
        Object value = get(name);
        return value instanceof String ? MemoryStore.toDate((String) value) : (Date) value;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /**
     * An absent entry is created empty.
     */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null) {
            value = new DynamicObjectCollection();
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** Whether this object holds a value under the name (the stand-in's own member). */
    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    /** The names this object holds values under (the stand-in's own member). */
    public Set<String> getPropertyNames() {
        return Collections.unmodifiableSet(values.keySet());
    }

    /** A deep copy: entries and references are copied too (the stand-in's own member). */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((name, value) -> copy.values.put(name, copyValue(value)));
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).copy();
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            ((DynamicObjectCollection) value).forEach(row -> rows.add(row.copy()));
            return rows;
        }
        return value;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
