/*
 * Stand-in for the host platform: the one in-memory store behind the data services. Objects are
 * kept per entity number by Long id; saving stores a copy and loading returns copies. The store
 * is filled from JSON ({"entity": [ {field: value, "entry": [ {...} ]} ]}) by the example and the
 * tests. Links between bills (source -> target) are rows of the entity "botp_link" with the
 * fields sourceentity, sourceid, targetentity and targetid; conversion rules are rows of
 * "botp_rule" (number, source, target, sourceentry, targetentry). Both names are this
 * stand-in's own choice. It also runs the queries: one row per innermost entry row that a
 * selected or filtered path passes through.
 */
package kd.bos.standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class MemoryStore {

    public static final String LINK = "botp_link";

    public static final String RULE = "botp_rule";

    private static final Map<String, Map<Long, DynamicObject>> OBJECTS = new LinkedHashMap<>();

    /** Pushed targets not yet saved, with the source bill each came from (entity, id). */
    private static final Map<DynamicObject, Object[]> PUSHED = Collections.synchronizedMap(new IdentityHashMap<>());

    private static long nextId = 900000L;

    private MemoryStore() {
    }

    public static synchronized void clear() {
        OBJECTS.clear();
        PUSHED.clear();
    }

    /** Fills the store from JSON: whole numbers become Long, decimals BigDecimal, dates Date. */
    public static synchronized void load(String json) {
        JSONObject data = JSON.parseObject(json);
        for (String entity : data.keySet()) {
            for (Object item : data.getJSONArray(entity)) {
                DynamicObject object = toObject(entity, (JSONObject) item);
                assignIds(object);
                objects(entity).put(object.getLong("id"), object);
            }
        }
    }

    private static DynamicObject toObject(String entity, JSONObject json) {
        DynamicObject object = new DynamicObject(entity);
        json.forEach((name, value) -> object.set(name, toValue(name, value)));
        return object;
    }

    private static Object toValue(String name, Object value) {
        if (value instanceof JSONObject) {
            return toObject(name, (JSONObject) value);
        }
        if (value instanceof JSONArray && (((JSONArray) value).isEmpty() || ((JSONArray) value).get(0) instanceof JSONObject)) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            ((JSONArray) value).forEach(row -> rows.add(toObject(name, (JSONObject) row)));
            return rows;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof java.math.BigInteger) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String) {
            Date date = toDate((String) value);
            return date != null ? date : value;
        }
        return value;
    }

    /** A string shaped yyyy-MM-dd or yyyy-MM-dd HH:mm:ss as a Date, else null. */
    public static Date toDate(String text) {
        String pattern = text.matches("\\d{4}-\\d{2}-\\d{2}") ? "yyyy-MM-dd"
                : text.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}") ? "yyyy-MM-dd HH:mm:ss" : null;
        try {
            return pattern == null ? null : new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue() != 0;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    private static Map<Long, DynamicObject> objects(String entity) {
        return OBJECTS.computeIfAbsent(entity, key -> new LinkedHashMap<>());
    }

    private static void assignIds(DynamicObject object) {
        if (object.getLong("id") == 0L) {
            object.set("id", ++nextId);
        }
        nextId = Math.max(nextId, object.getLong("id"));
        for (String name : new ArrayList<>(object.getPropertyNames())) {
            if (object.get(name) instanceof DynamicObjectCollection) {
                object.getDynamicObjectCollection(name).forEach(MemoryStore::assignIds);
            }
        }
    }

    /** The stored objects of an entity, not copies: for the stand-in's own services only. */
    public static synchronized List<DynamicObject> stored(String entity) {
        return new ArrayList<>(objects(entity).values());
    }

    /** A copy of the stored object, or null. */
    public static synchronized DynamicObject find(String entity, Object id) {
        DynamicObject object = id == null ? null : objects(entity).get(Long.valueOf(id.toString()));
        return object == null ? null : object.copy();
    }

    /**
     * Gives the object and its entry rows ids where they have none and a bill (an object with a
     * billstatus) a billno where it has none, stores a copy, and adds the link of a pushed target
     * to its source.
     */
    public static synchronized Long save(DynamicObject object) {
        String entity = object.getDynamicObjectType().getName();
        assignIds(object);
        Long id = object.getLong("id");
        if (object.containsProperty("billstatus") && (object.getString("billno") == null || object.getString("billno").trim().isEmpty())) {
            object.set("billno", entity.toUpperCase() + "-" + id);
        }
        objects(entity).put(id, object.copy());
        Object[] source = PUSHED.remove(object);
        if (source != null) {
            DynamicObject link = new DynamicObject(LINK);
            link.set("sourceentity", source[0]);
            link.set("sourceid", source[1]);
            link.set("targetentity", entity);
            link.set("targetid", id);
            save(link);
        }
        return id;
    }

    /** Removes the object and the links that it is a source or a target of. */
    public static synchronized boolean delete(String entity, Long id) {
        if (objects(entity).remove(id) == null) {
            return false;
        }
        objects(LINK).values().removeIf(link -> entity.equals(link.getString("sourceentity")) && id == link.getLong("sourceid")
                || entity.equals(link.getString("targetentity")) && id == link.getLong("targetid"));
        return true;
    }

    /** Marks a pushed target: saving it links it to the source bill. */
    public static void markPushed(DynamicObject target, String sourceEntity, Long sourceId) {
        PUSHED.put(target, new Object[] {sourceEntity, sourceId});
    }

    /** The ids of the target bills of the given bill, per target entity. */
    public static synchronized Map<String, List<Long>> targets(String entity, Long id) {
        Map<String, List<Long>> targets = new HashMap<>();
        for (DynamicObject link : objects(LINK).values()) {
            if (entity.equals(link.getString("sourceentity")) && id == link.getLong("sourceid")) {
                targets.computeIfAbsent(link.getString("targetentity"), key -> new ArrayList<>()).add(link.getLong("targetid"));
            }
        }
        return targets;
    }

    /**
     * Runs a query: one row per innermost entry row that a selected or filtered path passes
     * through, holding each selected path under its alias, or under the path as written.
     */
    public static synchronized DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        List<String[]> selected = new ArrayList<>();
        for (String field : fields.split(",")) {
            if (!field.trim().isEmpty()) {
                String[] parts = field.trim().split("\\s+");
                selected.add(new String[] {parts[0], parts.length > 1 ? parts[1] : parts[0]});
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject bill : objects(entity).values()) {
            for (Map<String, DynamicObject> context : contexts(bill, selected, filters)) {
                DynamicObject row = new DynamicObject(entity);
                selected.forEach(field -> row.set(field[1], resolve(bill, context, field[0])));
                rows.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String key = orderBy.trim().split("\\s+")[0];
            rows.sort((a, b) -> QFilter.compare(a.get(key), b.get(key)));
        }
        return rows;
    }

    /** Copies of the whole bills that have a row matching the filters. */
    public static synchronized List<DynamicObject> loadMatching(String entity, QFilter[] filters) {
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject bill : objects(entity).values()) {
            if (!contexts(bill, Collections.emptyList(), filters).isEmpty()) {
                bills.add(bill.copy());
            }
        }
        return bills;
    }

    /** The matching rows of a bill: each maps the entry paths passed through to one of their rows. */
    private static List<Map<String, DynamicObject>> contexts(DynamicObject bill, List<String[]> selected, QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        selected.forEach(field -> paths.add(field[0]));
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    filter.collectPaths(paths);
                }
            }
        }
        List<String> chain = new ArrayList<>();
        for (String path : paths) {
            List<String> entries = entryPaths(bill, path);
            if (entries.size() > chain.size()) {
                chain = entries;
            }
        }
        List<Map<String, DynamicObject>> contexts = new ArrayList<>();
        expand(bill, chain, 0, new HashMap<>(), contexts);
        List<Map<String, DynamicObject>> matching = new ArrayList<>();
        for (Map<String, DynamicObject> context : contexts) {
            boolean match = true;
            if (filters != null) {
                for (QFilter filter : filters) {
                    match = match && (filter == null || filter.test(path -> resolve(bill, context, path)));
                }
            }
            if (match) {
                matching.add(context);
            }
        }
        return matching;
    }

    /** The entry paths (materialentry, materialentry.subentryentity) that a path passes through. */
    private static List<String> entryPaths(DynamicObject bill, String path) {
        List<String> entries = new ArrayList<>();
        DynamicObject current = bill;
        String prefix = "";
        for (String segment : path.split("\\.")) {
            Object value = current == null ? null : current.get(segment);
            prefix = prefix.isEmpty() ? segment : prefix + "." + segment;
            if (value instanceof DynamicObjectCollection) {
                entries.add(prefix);
                current = firstRow((DynamicObjectCollection) value);
            } else if (value instanceof DynamicObject) {
                current = (DynamicObject) value;
            } else {
                break;
            }
        }
        return entries;
    }

    private static DynamicObject firstRow(DynamicObjectCollection rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static void expand(DynamicObject parent, List<String> chain, int level, Map<String, DynamicObject> context,
            List<Map<String, DynamicObject>> contexts) {
        if (level == chain.size()) {
            contexts.add(new HashMap<>(context));
            return;
        }
        String path = chain.get(level);
        Object rows = parent == null ? null : parent.get(path.substring(path.lastIndexOf('.') + 1));
        if (!(rows instanceof DynamicObjectCollection) || ((Collection<?>) rows).isEmpty()) {
            expand(null, chain, level + 1, context, contexts);
            return;
        }
        for (DynamicObject row : (DynamicObjectCollection) rows) {
            context.put(path, row);
            expand(row, chain, level + 1, context, contexts);
            context.remove(path);
        }
    }

    /** The value of a path for one row of the bill; a reference or an entry row gives its id. */
    private static Object resolve(DynamicObject bill, Map<String, DynamicObject> context, String path) {
        Object current = bill;
        String prefix = "";
        for (String segment : path.split("\\.")) {
            if (!(current instanceof DynamicObject)) {
                return null;
            }
            prefix = prefix.isEmpty() ? segment : prefix + "." + segment;
            Object value = ((DynamicObject) current).get(segment);
            current = value instanceof DynamicObjectCollection ? context.get(prefix) : value;
        }
        return current instanceof DynamicObject ? ((DynamicObject) current).get("id") : current;
    }
}
