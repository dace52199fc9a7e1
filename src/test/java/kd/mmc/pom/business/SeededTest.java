package kd.mmc.pom.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeAll;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pom.example.Example;

/** Seeds the store with the example's data once for all test classes, which share it. */
public abstract class SeededTest {

    @BeforeAll
    static void seedOnce() {
        if (Example.find("pom_mftorder", Example.ORDER) == null) {
            Example.seed();
        }
    }

    protected static void assertQty(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), "expected " + expected + " but was " + actual);
    }

    /** The return order row that autoPush saved last for a stock entry row. */
    protected static DynamicObject returnRowOf(DynamicObject stockRow) {
        DynamicObject found = null;
        for (DynamicObject bill : BusinessDataServiceHelper.load("im_mdc_mftreturnorder", "", new QFilter[0])) {
            for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
                if (row.getLong("mainbillentryid") == stockRow.getLong("id")) {
                    found = row;
                }
            }
        }
        return found;
    }

    /** The first entry row of the saved bill whose number the service returned. */
    protected static DynamicObject savedEntry(String entity, Object billno, String entryKey) {
        return Example.find(entity, billno.toString()).getDynamicObjectCollection(entryKey).get(0);
    }
}
