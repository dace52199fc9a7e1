/*
 * Checks that each business service refuses bad input by returning a map whose code entry holds a
 * specific pom.1000xx code. The tests run against the store that SeededTest seeds once and shares
 * with every test class. Several tests also save their own bills there under fresh numbers such as
 * PK-UNAUDITED and MO-NO-STOCK. componentA builds the one component row that JobsTest pushes
 * successfully, and callers override or add fields to that row to break exactly one rule.
 */
package kd.mmc.pom.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.pom.business.mftorder.MftOrderCreateManuInBusiness;
import kd.mmc.pom.business.mftorder.MftOrderCreateReportBusiness;
import kd.mmc.pom.business.mftorder.MftProorderCreateMftReturnorderBusiness;
import kd.mmc.pom.business.mftorder.MftStockCreateMftProorderBusiness;
import kd.mmc.pom.business.mftorder.OrderReportCreateManuInBusiness;
import kd.mmc.pom.example.Example;

/** The input checks that refuse a request with a pom.1000xx code before anything is pushed. */
class InputChecksTest extends SeededTest {
    /**
     * Under JUnit's default lifecycle these services are created anew for each test method; the
     * report services are built inline where a test needs them.
     */
    private final MftOrderCreateManuInBusiness manuIn = new MftOrderCreateManuInBusiness();
    private final MftStockCreateMftProorderBusiness pick = new MftStockCreateMftProorderBusiness();
    private final MftProorderCreateMftReturnorderBusiness pickReturn = new MftProorderCreateMftReturnorderBusiness();

    /**
     * Builds a list holding one row from alternating key and value arguments, which is the row
     * format every service here takes.
     */
    private static List<Map<String, Object>> rows(Object... keyValues) {
        return Example.rows(Example.row(keyValues));
    }

    /**
     * Starts from material M-002 with quantity 4 on operation 0010, sequence 1. It then puts each
     * key and value pair of more over that row, so componentA("qty", "0") replaces qty with the
     * string "0". An odd-length more throws ArrayIndexOutOfBoundsException.
     */
    private List<Map<String, Object>> componentA(Object... more) {
        List<Map<String, Object>> rows = rows("material", "M-002", "qty", 4, "oprno", "0010", "processseq", "1");
        for (int i = 0; i < more.length; i += 2) {
            rows.get(0).put((String) more[i], more[i + 1]);
        }
        return rows;
    }

    @Test
    void billsMustBeGivenFoundOnceAndAudited() {
        // An empty bill number is refused before any lookup, with pom.100001.
        assertEquals("pom.100001", manuIn.createManuInBill("", null, Example.RULE_ORDER_MANUIN).get("code"));
        // Builds a pick bill with status A that carries one real material row, so its status is
        // the only thing separating it from the seeded PICK, which passes this check in JobsTest.
        DynamicObject unaudited = Example.obj("im_mdc_mftproorder", "billno", "PK-UNAUDITED", "billstatus", "A");
        Example.add(unaudited, "billentry", "material", savedEntry("im_mdc_mftproorder", Example.PICK, "billentry").get("material"));
        Example.save(unaudited);
        assertEquals("pom.100002", pickReturn.createMftReturnOrderBill("PK-UNAUDITED", null, Example.RULE_PICK_RETURN).get("code"));
        // Saving the same number twice makes the lookup find two bills, and the test expects
        // pom.100003 for that.
        Example.save(Example.obj("pom_mftorderreport", "billno", "RPT-TWICE"));
        Example.save(Example.obj("pom_mftorderreport", "billno", "RPT-TWICE"));
        assertEquals("pom.100003", new OrderReportCreateManuInBusiness().createManuInBill("RPT-TWICE", null,
                Example.RULE_REPORT_MANUIN).get("code"));
        // An order without a component list gives pom.100013.
        Example.save(Example.obj("pom_mftorder", "billno", "MO-NO-STOCK"));
        assertEquals("pom.100013", pick.createMftProOrderBill("MO-NO-STOCK", componentA(), Example.RULE_STOCK_PICK).get("code"));
        // An empty row list is refused with pom.100016, even for the seeded order.
        assertEquals("pom.100016", pick.createMftProOrderBill(Example.ORDER, Collections.emptyList(), Example.RULE_STOCK_PICK).get("code"));
    }

    @Test
    void rowsNeedMaterialAndPositiveQuantities() {
        // A row that carries quantity but no material gives pom.100004.
        assertEquals("pom.100004", manuIn.createManuInBill(Example.ORDER, rows("qty", 3), Example.RULE_ORDER_MANUIN).get("code"));
        // A quantity of "0" given as a string is still not positive, so the request is refused
        // with pom.100005.
        assertEquals("pom.100005", pick.createMftProOrderBill(Example.ORDER, componentA("qty", "0"), Example.RULE_STOCK_PICK).get("code"));
        // For reports, a negative reworkqty is refused as well, not only a bad completqty.
        assertEquals("pom.100006", new MftOrderCreateReportBusiness().createReportBill(Example.ORDER, "qty",
                rows("material", "M-001", "completqty", 2, "reworkqty", -1), null, null, Example.RULE_ORDER_REPORT).get("code"));
    }

    @Test
    void repeatedRowsAreRefused() {
        // The same map object is added twice, so every key field of the two rows matches.
        List<Map<String, Object>> twice = componentA("manubill", Example.ORDER);
        twice.add(twice.get(0));
        assertEquals("pom.100008", pickReturn.createMftReturnOrderBill(Example.PICK, twice, Example.RULE_PICK_RETURN).get("code"));
        // The configured code is part of the duplicate key: the second row passes that check and
        // is refused only later, as not on the component list.
        List<Map<String, Object>> otherConfiguredCode = componentA();
        otherConfiguredCode.addAll(componentA("configuredcode", "CC-01"));
        assertEquals("pom.100014", pick.createMftProOrderBill(Example.ORDER, otherConfiguredCode, Example.RULE_STOCK_PICK).get("code"));
    }

    @Test
    void unknownMaterialsAndConfiguredCodesAreRefused() {
        // M-999 matches nothing in the seeded data, so the service answers pom.100007.
        assertEquals("pom.100007", manuIn.createManuInBill(Example.ORDER, rows("material", "M-999", "qty", 1),
                Example.RULE_ORDER_MANUIN).get("code"));
        // An unknown configured code gives pom.100017. CC-01, used above, passes this check.
        assertEquals("pom.100017", pick.createMftProOrderBill(Example.ORDER, componentA("configuredcode", "CC-99"),
                Example.RULE_STOCK_PICK).get("code"));
    }

    @Test
    void rowsMustStandOnTheSourceBill() {
        // M-002 is a known material but does not stand on the order's rows, which JobsTest pushes
        // with M-001, so the test expects pom.100008.
        assertEquals("pom.100008", manuIn.createManuInBill(Example.ORDER, rows("material", "M-002", "qty", 1),
                Example.RULE_ORDER_MANUIN).get("code"));
        // Operation 0020 matches no component list row, because the seeded rows use 0010.
        assertEquals("pom.100014", pick.createMftProOrderBill(Example.ORDER, componentA("oprno", "0020"),
                Example.RULE_STOCK_PICK).get("code"));
        // Naming another order in manubill than the pick row carries gives pom.100010.
        assertEquals("pom.100010", pickReturn.createMftReturnOrderBill(Example.PICK, componentA("manubill", "MO-OTHER"),
                Example.RULE_PICK_RETURN).get("code"));
    }
}
