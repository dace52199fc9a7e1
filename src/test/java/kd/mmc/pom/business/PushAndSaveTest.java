/*
 * Covers what follows a passed input check. An unknown rule, or a push that makes no bill, throws
 * KDBizException. So does a request above the quantity the push makes available. Requests are read
 * in base units when the source row uses another unit. Failure tests count the stored bills before
 * and after, proving nothing was saved. The auto-push tests copy or extend the param map to add an
 * unknown stock id or a second entry row.
 */
package kd.mmc.pom.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pom.business.autopush.StockAutoPushReturnOder;
import kd.mmc.pom.business.mftorder.MftOrderCreateManuInBusiness;
import kd.mmc.pom.business.mftorder.MftProorderCreateMftReturnorderBusiness;
import kd.mmc.pom.business.mftorder.MftStockCreateMftProorderBusiness;
import kd.mmc.pom.business.mftorder.OrderReportCreateManuInBusiness;
import kd.mmc.pom.example.Example;

/** What happens after the input checks: the push, the requested quantity against it, the save. */
class PushAndSaveTest extends SeededTest {

    @Test
    void aPushByAnUnknownRuleFails() {
        // Rule 404 is not configured, so the push throws, and the message names the rule.
        KDBizException e = assertThrows(KDBizException.class, () -> new MftOrderCreateManuInBusiness()
                .createManuInBill(Example.ORDER, null, "404"));
        assertTrue(e.getMessage().contains("no conversion rule 404"), e.getMessage());
    }

    @Test
    void aPushThatMakesNoBillFails() {
        // A report with no rows pushes no bill, so the message starts with the text saying the
        // inbound bill was not created.
        Example.save(Example.obj("pom_mftorderreport", "billno", "RPT-EMPTY"));
        KDBizException e = assertThrows(KDBizException.class, () -> new OrderReportCreateManuInBusiness()
                .createManuInBill("RPT-EMPTY", null, Example.RULE_REPORT_MANUIN));
        assertTrue(e.getMessage().startsWith("完工入库单未生成"), e.getMessage());
    }

    @Test
    void aRequestAboveTheConvertedQuantityFails() {
        // Asks for 11 of M-002 where the push makes 10 available, and the message gives both
        // numbers.
        KDBizException e = assertThrows(KDBizException.class, () -> new MftStockCreateMftProorderBusiness()
                .createMftProOrderBill(Example.ORDER, Example.rows(Example.row("material", "M-002", "qty", 11,
                        "oprno", "0010", "processseq", "1")), Example.RULE_STOCK_PICK));
        assertEquals("生成的生产领料单的物料：[M-002],可出库数[10]小于本次待出库数[11]", e.getMessage());
    }

    @Test
    void pickBillTakesTheRequestInBaseUnitsWhenTheComponentRowHasAnotherUnit() {
        // An order whose component row is kept in BOX, 2 BOX being 20 PCS, so 1 BOX is 10 PCS.
        Example.save(Example.obj("pom_mftorder", "billno", "MO-BOX"));
        DynamicObject stock = Example.obj("pom_mftstock", "billno", "MS-BOX", "billstatus", "C", "orderno", "MO-BOX");
        Example.add(stock, "stockentry", "materialid", Example.find("bd_materialmftinfo", "M-001"), "unit",
                Example.find("bd_measureunits", "BOX"), "baseunit", Example.find("bd_measureunits", "PCS"), "qty", 2,
                "baseqty", 20, "oprno", "0010", "processseq", "1");
        Example.save(stock);
        // The request of 10 is read as 10 PCS, which becomes qty 1 BOX and baseqty 10.
        Map<String, Object> result = new MftStockCreateMftProorderBusiness().createMftProOrderBill("MO-BOX",
                Example.rows(Example.row("material", "M-001", "qty", 10, "oprno", "0010", "processseq", "1")),
                Example.RULE_STOCK_PICK);
        DynamicObject row = savedEntry("im_mdc_mftproorder", result.get("message"), "billentry");
        assertQty("1", row.getBigDecimal("qty"));
        assertQty("10", row.getBigDecimal("baseqty"));
    }

    @Test
    void returnBillTakesTheRequestInBaseUnitsWhenThePickRowHasAnotherUnit() {
        // A pick row in BOX with 2 BOX equal to 20 PCS. It is saved with status C, the status the
        // return service accepts.
        DynamicObject pick = Example.obj("im_mdc_mftproorder", "billno", "PK-BOX", "billstatus", "C");
        Example.add(pick, "billentry", "material", Example.find("bd_materialmftinfo", "M-001"), "unit",
                Example.find("bd_measureunits", "BOX"), "baseunit", Example.find("bd_measureunits", "PCS"), "qty", 2,
                "baseqty", 20, "manubill", Example.ORDER, "oprno", "0010", "processseq", "1");
        Example.save(pick);
        // 10 is again read in base units, so the return row gets 1 BOX and 10 PCS.
        Map<String, Object> result = new MftProorderCreateMftReturnorderBusiness().createMftReturnOrderBill("PK-BOX",
                Example.rows(Example.row("material", "M-001", "qty", 10, "manubill", Example.ORDER, "oprno", "0010",
                        "processseq", "1")), Example.RULE_PICK_RETURN);
        DynamicObject row = savedEntry("im_mdc_mftreturnorder", result.get("message"), "billentry");
        assertQty("1", row.getBigDecimal("qty"));
        assertQty("10", row.getBigDecimal("baseqty"));
    }

    @Test
    void aBillWithARowWithoutMaterialIsNotSaved() {
        DynamicObject order = Example.obj("pom_mftorder", "billno", "MO-NO-MATERIAL");
        // An order row with a quantity but no material passes the input checks and fails only when
        // the bill is saved.
        Example.add(order, "treeentryentity", "qty", 1);
        Example.save(order);
        // Counts the stored bills first, so the equal count after the failure shows that nothing
        // of the push was saved.
        int saved = BusinessDataServiceHelper.store("im_mdc_mftmanuinbill").size();
        KDBizException e = assertThrows(KDBizException.class, () -> new MftOrderCreateManuInBusiness()
                .createManuInBill("MO-NO-MATERIAL", null, Example.RULE_ORDER_MANUIN));
        assertTrue(e.getMessage().endsWith("bill #1, billentry row 1: material is mandatory"), e.getMessage());
        assertEquals(saved, BusinessDataServiceHelper.store("im_mdc_mftmanuinbill").size());
    }

    @Test
    void autoPushSavesNothingWhenOneStockBillFails() {
        DynamicObject stock = Example.find("pom_mftstock", Example.STOCK);
        Map<Long, Set<Map<Long, BigDecimal>>> param = new HashMap<>(
                Example.param(stock, stock.getDynamicObjectCollection("stockentry").get(0), "1"));
        // Copies the param into a mutable map and adds stock id 424242, carrying one entry; the
        // test expects this id to make the push fail.
        param.put(424242L, new LinkedHashSet<>(Collections.singleton(Collections.singletonMap(1L, BigDecimal.ONE))));
        int saved = BusinessDataServiceHelper.store("im_mdc_mftreturnorder").size();
        // The valid first stock bill is not saved either: success is false, the message names
        // 424242, and the count of return orders is unchanged.
        Map<String, Object> result = StockAutoPushReturnOder.autoPush(param, "");
        assertEquals(Boolean.FALSE, result.get("success"));
        assertTrue(result.get("message").toString().contains("424242"), result.get("message").toString());
        assertEquals(saved, BusinessDataServiceHelper.store("im_mdc_mftreturnorder").size());
    }

    @Test
    void autoPushGivesEachRowTheQuantityOfItsOwnEntryWhateverTheSetOrder() {
        DynamicObject stock = Example.find("pom_mftstock", Example.STOCK);
        DynamicObject first = stock.getDynamicObjectCollection("stockentry").get(0);
        DynamicObject second = stock.getDynamicObjectCollection("stockentry").get(1);
        // The second row asks for 3, and the first is then added with 5. The test does not rely on
        // the set's iteration order, so each return row must be matched to its own entry id.
        Map<Long, Set<Map<Long, BigDecimal>>> param = Example.param(stock, second, "3");
        param.get(stock.getLong("id")).add(Collections.singletonMap(first.getLong("id"), new BigDecimal("5")));
        assertEquals(Boolean.TRUE, StockAutoPushReturnOder.autoPush(param, "").get("success"));
        assertQty("5", returnRowOf(first).getBigDecimal("baseqty"));
        assertQty("3", returnRowOf(second).getBigDecimal("baseqty"));
    }
}
