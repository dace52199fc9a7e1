package kd.mmc.pom.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeAll;

import kd.bos.dataentity.entity.DynamicObject;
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

    /** The first entry row of the saved bill whose number the service returned. */
    protected static DynamicObject savedEntry(String entity, Object billno, String entryKey) {
        return Example.find(entity, billno.toString()).getDynamicObjectCollection(entryKey).get(0);
    }
}
