/*
 * Stand-in for the kd.bos platform: its IDataModel over a bill held in memory. Header values are
 * the bill's; a row's values are those of the row entry named by entryKey.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public class BillDataModel implements IDataModel {
    private final DynamicObject bill;
    private final String entryKey;

    public BillDataModel(DynamicObject bill, String entryKey) {
        this.bill = bill;
        this.entryKey = entryKey;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return bill.getDataEntityType();
    }

    @Override
    public Object getValue(String name) {
        return bill.get(name);
    }

    @Override
    public Object getValue(String name, int row) {
        return getEntryEntity(entryKey).get(row).get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        bill.set(name, value);
    }

    @Override
    public void setValue(String name, Object value, int row) {
        getEntryEntity(entryKey).get(row).set(name, value);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String key) {
        return bill.getDynamicObjectCollection(key);
    }
}
