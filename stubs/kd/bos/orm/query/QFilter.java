/*
 * Stand-in for the kd.bos platform: a condition on one property, "=" or "in". A referenced object
 * is compared by its id.
 */
package kd.bos.orm.query;

import java.util.Collection;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public boolean matches(DynamicObject obj) {
        Object actual = obj.get(property);
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        Collection<?> expected = "in".equals(cp) ? (Collection<?>) value : Collections.singleton(value);
        for (Object each : expected) {
            if (String.valueOf(each).equals(String.valueOf(actual))) {
                return true;
            }
        }
        return false;
    }
}
