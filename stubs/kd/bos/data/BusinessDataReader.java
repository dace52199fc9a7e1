/*
 * Stand-in for the kd.bos platform: loads the objects that bills refer to, taking each from the
 * in-memory store where it is saved there.
 */
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {
    public static void loadRefence(Object[] dataEntities, MainEntityType type) {
        for (Object each : dataEntities) {
            DynamicObject obj = (DynamicObject) each;
            obj.getValues().replaceAll((name, value) -> value instanceof DynamicObject ? stored((DynamicObject) value) : value);
            for (Object value : obj.getValues().values()) {
                if (value instanceof DynamicObjectCollection) {
                    loadRefence(((DynamicObjectCollection) value).toArray(), type);
                }
            }
        }
    }

    private static DynamicObject stored(DynamicObject ref) {
        DynamicObject stored = BusinessDataServiceHelper.loadSingleFromCache(ref.getPkValue(),
                ref.getDataEntityType().getName(), "id");
        return stored == null ? ref : stored;
    }
}
