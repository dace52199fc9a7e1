/*
 * Stand-in for the kd.bos platform: reads the in-memory store of saved objects, one map of id to
 * object for each entity.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private static final Map<String, Map<Object, DynamicObject>> STORE = new HashMap<>();

    public static Map<Object, DynamicObject> store(String entity) {
        return STORE.computeIfAbsent(entity, key -> new LinkedHashMap<>());
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return store(entity).values().stream()
                .filter(obj -> Arrays.stream(filters).allMatch(filter -> filter.matches(obj)))
                .toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
        return store(entity).get(pk);
    }
}
