/*
 * Builds a runnable demonstration against the platform's data store and prints the bills each job
 * produces. `seed` saves master data, a production order, an audited component list and an audited
 * pick bill, with validation switched off. `main` then calls the jobs in a fixed order and prints
 * each result map, looking up the saved bills by the numbers in its message. The order matters:
 * the report-to-inbound step takes the work order report's bill number from the previous result.
 * Every job, `find` and `componentListForm` read the same store, so `seed` must run first.
 */
package kd.mmc.pom.example;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.BillDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pom.business.autopush.StockAutoPushReturnOder;
import kd.mmc.pom.business.mftorder.MftOrderCreateManuInBusiness;
import kd.mmc.pom.business.mftorder.MftOrderCreateReportBusiness;
import kd.mmc.pom.business.mftorder.MftProorderCreateMftReturnorderBusiness;
import kd.mmc.pom.business.mftorder.MftStockCreateMftProorderBusiness;
import kd.mmc.pom.business.mftorder.OrderReportCreateManuInBusiness;
import kd.mmc.pom.business.utils.MftStockReturnData;

/**
 * Plays the host's part: seeds the platform's store through its save, then runs the seven jobs
 * and prints what each returns and the bills it saved.
 */
public class Example {
    /**
     * Bill numbers given to the seeded order, component list and pick bill; the jobs receive them
     * as inputs, and `find` locates the bills by them.
     */
    public static final String ORDER = "MO-0001";
    public static final String STOCK = "MS-0001";
    public static final String PICK = "PK-0001";
    /** Conversion rules of the platform's configuration (stubs/.../convert-rules.tsv). */
    public static final String RULE_ORDER_MANUIN = "1013697181581874201";
    public static final String RULE_ORDER_REPORT = "1013697181581874202";
    public static final String RULE_PICK_RETURN = "1013697181581874203";
    public static final String RULE_STOCK_PICK = "1013697181581874204";
    public static final String RULE_REPORT_MANUIN = "1013697181581874205";

    /**
     * Runs the steps in order; later steps rely on earlier saves, and one step reads the previous
     * step's result.
     */
    public static void main(String[] args) {
        seed();
        // The stock bill is read back from the store because `param` reads each row's `id` to
        // build the request.
        DynamicObject stock = find("pom_mftstock", STOCK);
        DynamicObjectCollection stockRows = stock.getDynamicObjectCollection("stockentry");

        System.out.println("== component stock rows -> return/rework order, normal: 2 of row 1");
        // An empty mode is the normal run; the next call passes "scrap" for the second row.
        System.out.println(StockAutoPushReturnOder.autoPush(param(stock, stockRows.get(0), "2"), ""));
        System.out.println("== component stock rows, scrap: 1 of row 2");
        System.out.println(StockAutoPushReturnOder.autoPush(param(stock, stockRows.get(1), "1"), "scrap"));
        // Both calls write into the same entity, so every return order in the store is printed
        // once, after both calls.
        print("im_mdc_mftreturnorder", BusinessDataServiceHelper.load("im_mdc_mftreturnorder", "", new QFilter[0]));

        System.out.println("== production order -> completion inbound bill: 3 of M-001 into WH-02/LOC-01");
        // The quantity is given as text here and as numbers elsewhere; `getQty` accepts both
        // because it parses `toString()`.
        Map<String, Object> result = new MftOrderCreateManuInBusiness().createManuInBill(ORDER,
                rows(row("material", "M-001", "qty", "3", "warehouse", "WH-02", "location", "LOC-01")), RULE_ORDER_MANUIN);
        print("im_mdc_mftmanuinbill", result);

        System.out.println("== production order -> work order report: 4 of M-001, with person and activity rows");
        // The three row lists are the summary, person and activity rows, each tied to M-001;
        // integers, doubles and text all pass through `getQty`, so 0.5 becomes BigDecimal 0.5.
        result = new MftOrderCreateReportBusiness().createReportBill(ORDER, "qty",
                rows(row("material", "M-001", "completqty", 4, "qualifyqty", 3, "workwasteqty", 1, "scrapqty", 0.5)),
                rows(row("material", "M-001", "userno", "P-001", "qtyfield", 4, "proportion", 100)),
                rows(row("material", "M-001", "repactivity", "ACT-01", "represources", "RES-01",
                        "actstandardformula", "F-01", "repbaseqty", 2, "repactualqty", "2.5",
                        "repactualbegintime", date(2026, 12, 14), "repactualfinishtime", date(2026, 12, 15))),
                RULE_ORDER_REPORT);
        print("pom_mftorderreport", result);

        System.out.println("== work order report -> completion inbound bill: 2 of M-001 into WH-01");
        // On success the report job's message is the new report's bill number, which becomes this
        // job's source bill number, so this step only makes sense after a successful report.
        result = new OrderReportCreateManuInBusiness().createManuInBill(result.get("message").toString(),
                rows(row("material", "M-001", "qty", 2, "warehouse", "WH-01")), RULE_REPORT_MANUIN);
        print("im_mdc_mftmanuinbill", result);

        System.out.println("== component list -> pick bill: 4 of M-002 at 0010/1 into WH-02/LOC-01");
        // WH-02 is seeded with locations enabled, so a location is given; WH-01 in the previous
        // inbound step has none.
        result = new MftStockCreateMftProorderBusiness().createMftProOrderBill(ORDER,
                rows(row("material", "M-002", "qty", 4, "oprno", "0010", "processseq", "1", "warehouse", "WH-02",
                        "location", "LOC-01")), RULE_STOCK_PICK);
        print("im_mdc_mftproorder", result);

        System.out.println("== audited pick bill -> production return bill: 3 of M-002");
        // PICK is seeded with status C, which `getMftProOrderID` requires; with no configured
        // code, the row's key becomes materialId|0010|1|0|MO-0001, matching the seeded pick row.
        result = new MftProorderCreateMftReturnorderBusiness().createMftReturnOrderBill(PICK,
                rows(row("material", "M-002", "qty", 3, "manubill", ORDER, "oprno", "0010", "processseq", "1")),
                RULE_PICK_RETURN);
        print("im_mdc_mftreturnorder", result);

        System.out.println("== check the stock entry rows of a component list form");
        DynamicObject form = componentListForm();
        // Two models are built over the same in-memory form, one passed to the constructor and one
        // to `invoke`.
        MftStockReturnData data = new MftStockReturnData(3, new BillDataModel(form, "stockentry"))
                .invoke(new BillDataModel(form, "stockentry"));
        System.out.println("err: " + data.getErr());
        System.out.println("confirm: " + data.getConfirmstr());
        // The form was never saved and has no bill number, so it prints with the label "form".
        print("pom_mftstock", new DynamicObject[] { form });
    }

    /** Seeds the master data and bills the jobs need. */
    public static void seed() {
        // Unit precision drives rounding in `processPrecision` and `getDesQtyConv`: PCS and BOX
        // round to whole numbers, KG to two decimals.
        DynamicObject pcs = save(obj("bd_measureunits", "number", "PCS", "precision", 0));
        DynamicObject box = save(obj("bd_measureunits", "number", "BOX", "precision", 0));
        DynamicObject kg = save(obj("bd_measureunits", "number", "KG", "precision", 2));
        DynamicObject product = material("M-001", "成品");
        DynamicObject componentA = material("M-002", "组件A");
        DynamicObject componentB = material("M-003", "组件B");
        // Conversions are tied to the material's master. One BOX of the product equals 10 PCS, so
        // the order row's 5 BOX is stored as 50 PCS in base units.
        save(obj("bd_measureunitconv", "material", product.get("masterid"), "fromunit", box, "tounit", pcs, "rate", 10));
        // For component A, 1 PCS converts to 0.333 KG. The stock row's 10 PCS gives 3.33 KG, and
        // the pick row's 8 PCS gives 2.664, stored as 2.66 at KG's two decimals.
        save(obj("bd_measureunitconv", "material", componentA.get("masterid"), "fromunit", pcs, "tounit", kg,
                "rate", new BigDecimal("0.333")));
        // WH-01 has no locations; WH-02 has them, and LOC-01 belongs to WH-02.
        DynamicObject wh1 = save(obj("bd_warehouse", "number", "WH-01", "isopenlocation", false));
        DynamicObject wh2 = save(obj("bd_warehouse", "number", "WH-02", "isopenlocation", true));
        DynamicObject location = save(obj("bd_location", "number", "LOC-01", "warehouse", wh2));
        save(obj("bd_invstatus", "id", 691928796160567296L, "number", "不可用"));
        save(obj("mpdm_manuperson", "number", "P-001", "name", "张三"));
        save(obj("mpdm_activity", "number", "ACT-01", "name", "装配"));
        save(obj("mpdm_resources", "number", "RES-01", "name", "装配线"));
        save(obj("mpdm_activityformula", "number", "F-01", "name", "标准工时"));
        DynamicObject configuredCode = save(obj("bd_configuredcode", "number", "CC-01"));
        DynamicObject org = save(obj("bos_org", "number", "ORG-01", "name", "工厂"));
        // The calendar gets one row per day of the month, with Saturdays and Sundays marked as
        // non-working; it is linked to the org, which `CalendarUtils.getRecentleWorkDate` filters
        // on.
        DynamicObject calendar = obj("mpdm_workcalendar", "number", "CAL-2026-12", "org", org);
        for (int day = 1; day <= 31; day++) {
            Date date = date(2026, 12, day);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int weekday = cal.get(Calendar.DAY_OF_WEEK);
            add(calendar, "dateentry", "date", date, "isworkday", weekday != Calendar.SATURDAY && weekday != Calendar.SUNDAY);
        }
        // The calendar is saved once, after all day rows are added.
        save(calendar);
        // `componentListForm` loads this transaction type by its number.
        save(obj("mpdm_transactout", "number", "TT-01", "feedtype", "A", "isconsiderloss", true));

        // The product must be the first tree entry row: `componentListForm` reads row 0, and
        // `getEntryData` keeps only the first row for each material.
        DynamicObject order = obj("pom_mftorder", "billno", ORDER, "org", org);
        add(order, "treeentryentity", "material", product, "unit", box, "baseunit", pcs, "qty", 5, "baseqty", 50,
                "warehouse", wh1, "planbegintime", date(2026, 12, 1), "planendtime", date(2026, 12, 31));
        add(order, "treeentryentity", "material", componentB, "unit", pcs, "baseunit", pcs, "qty", 20, "baseqty", 20);
        save(order);

        // Status C and `orderno` ORDER are what `getStockData` filters on; row 2 carries a
        // configured code and a location, so its key differs from row 1 in more than material.
        DynamicObject stock = obj("pom_mftstock", "billno", STOCK, "billstatus", "C", "orderno", ORDER, "org", org);
        add(stock, "stockentry", "materialid", componentA, "unit", pcs, "baseunit", pcs, "unit2nd", kg, "qty", 10,
                "baseqty", 10, "qtyunit2nd", new BigDecimal("3.33"), "oprno", "0010", "processseq", "1", "warehouseid", wh1);
        add(stock, "stockentry", "materialid", componentB, "unit", pcs, "baseunit", pcs, "qty", 6, "baseqty", 6,
                "oprno", "0010", "processseq", "1", "configuredcode", configuredCode, "warehouseid", wh2, "location", location);
        save(stock);

        // The pick row's `manubill`, `oprno` and `processseq` match the values the return job
        // sends, so their keys line up.
        DynamicObject pick = obj("im_mdc_mftproorder", "billno", PICK, "billstatus", "C", "org", org);
        add(pick, "billentry", "material", componentA, "unit", pcs, "baseunit", pcs, "unit2nd", kg, "qty", 8,
                "baseqty", 8, "qtyunit2nd", new BigDecimal("2.66"), "manubill", ORDER, "oprno", "0010",
                "processseq", "1", "warehouse", wh1);
        save(pick);
    }

    /**
     * A component list form held in memory, as a user fills it in: row 1 is complete, row 2 uses the
     * product as component, backflushes from a warehouse with locations but gives no location and no
     * backflush time, and needs its part on a Saturday; row 3 has no component, backflush or issue
     * mode. Rows 1 and 2 form a replacement plan whose ratios sum to 90.
     */
    public static DynamicObject componentListForm() {
        // Requires `seed()` to have run, since `find` returns null when nothing matches.
        DynamicObject order = find("pom_mftorder", ORDER);
        DynamicObject org = order.getDynamicObject("org");
        DynamicObject product = order.getDynamicObjectCollection("treeentryentity").get(0).getDynamicObject("material");
        DynamicObject componentA = find("pom_mftstock", STOCK).getDynamicObjectCollection("stockentry").get(0)
                .getDynamicObject("materialid");
        DynamicObject plan = obj("mpdm_replaceplan", "id", 1L, "number", "RP-01");
        // The form is built in memory only and never saved; its transaction type is the seeded
        // TT-01.
        DynamicObject form = obj("pom_mftstock", "org", org, "productid", product,
                "transactiontypeid", BusinessDataServiceHelper.load("mpdm_transactout", "",
                        new QFilter[] { new QFilter("number", "=", "TT-01") })[0],
                "orderentryid", order.getDynamicObjectCollection("treeentryentity").get(0), "seqfield", 1);
        add(form, "stockentry", "materialid", componentA, "isbackflush", "B", "issuemode", "A", "warehouseid",
                find("bd_warehouse", "WH-01"), "backflushtime", "A", "overissuecontrl", "A", "isstockallot", false,
                "wastagerateformula", "A", "supplyorgid", org, "demanddate", date(2026, 12, 14),
                "replaceplan", plan, "pid", "0", "ismainreplace", true, "useratio", 40);
        add(form, "stockentry", "materialid", product, "isbackflush", "B", "issuemode", "B", "warehouseid",
                find("bd_warehouse", "WH-02"), "overissuecontrl", "B", "isstockallot", false,
                "wastagerateformula", "B", "supplyorgid", org, "demanddate", date(2026, 12, 19),
                "replaceplan", plan, "pid", "1", "priority", 1, "useratio", 50);
        add(form, "stockentry", "issuemode", "D", "isstockallot", false, "wastagerateformula", "A", "supplyorgid", org);
        return form;
    }

    /** autoPush's parameter: the stock bill id to one map of one stockentry id and its quantity. */
    public static Map<Long, Set<Map<Long, BigDecimal>>> param(DynamicObject stock, DynamicObject row, String qty) {
        // Each call holds exactly one map of one row id to its quantity; `LinkedHashSet` keeps
        // insertion order if more are added.
        Set<Map<Long, BigDecimal>> entries = new LinkedHashSet<>();
        entries.add(Collections.singletonMap(row.getLong("id"), new BigDecimal(qty)));
        Map<Long, Set<Map<Long, BigDecimal>>> param = new HashMap<>();
        param.put(stock.getLong("id"), entries);
        return param;
    }

    @SafeVarargs
    public static List<Map<String, Object>> rows(Map<String, Object>... rows) {
        // The varargs array is copied into an `ArrayList`, so callers get a list they can grow.
        return new ArrayList<>(Arrays.asList(rows));
    }

    /**
     * Reads arguments in key/value pairs. An odd count throws `ArrayIndexOutOfBoundsException`, a
     * non-String key throws `ClassCastException`, and a repeated key keeps its last value.
     */
    public static Map<String, Object> row(Object... keyValues) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.put((String) keyValues[i], keyValues[i + 1]);
        }
        return row;
    }

    /**
     * Loads every object of the entity and returns the first whose `billno` or `number` equals the
     * given text, or null if none does; one lookup serves both bills and master data.
     */
    public static DynamicObject find(String entity, String number) {
        for (DynamicObject obj : BusinessDataServiceHelper.load(entity, "", new QFilter[0])) {
            if (number.equals(obj.getString("billno")) || number.equals(obj.getString("number"))) {
                return obj;
            }
        }
        return null;
    }

    /**
     * `clear()` zeroes the time fields, so the result is local midnight; the month is 1-based and
     * shifted to Calendar's 0-based month.
     */
    public static Date date(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, day);
        return cal.getTime();
    }

    /**
     * Saves the material master, then its manufacturing record with the same number pointing to
     * it. It returns the manufacturing record, whose `masterid` is what conversions and entry keys
     * use.
     */
    private static DynamicObject material(String number, String name) {
        DynamicObject master = save(obj("bd_material", "number", number, "name", name));
        return save(obj("bd_materialmftinfo", "number", number, "masterid", master));
    }

    /**
     * Creates an object of the entity's type from the metadata cache, then sets fields in the same
     * pair rules as `row`.
     */
    public static DynamicObject obj(String entity, Object... nameValues) {
        return set(new DynamicObject(EntityMetadataCache.getDataEntityType(entity)), nameValues);
    }

    public static DynamicObject add(DynamicObject bill, String entry, Object... nameValues) {
        // Appends a new row to the named entry collection and fills it; the row belongs to the
        // bill and is saved with it.
        return set(bill.getDynamicObjectCollection(entry).addNew(), nameValues);
    }

    private static DynamicObject set(DynamicObject obj, Object... nameValues) {
        for (int i = 0; i < nameValues.length; i += 2) {
            obj.set((String) nameValues[i], nameValues[i + 1]);
        }
        return obj;
    }

    /** Master data and seeded bills are imported, so the save's entry validation is not asked for. */
    public static DynamicObject save(DynamicObject obj) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreValidation", "true");
        // The object is saved under its own entity name and returned as it is, so callers can keep
        // using it.
        SaveServiceHelper.saveOperate(obj.getDataEntityType().getName(), new DynamicObject[] { obj }, option);
        return obj;
    }

    /**
     * Prints the raw result map. On success the message is a comma-joined list of bill numbers, so
     * it is split and each bill is looked up and printed; on failure only the map is printed.
     */
    private static void print(String entity, Map<String, Object> result) {
        System.out.println(result);
        if (Boolean.TRUE.equals(result.get("success"))) {
            List<DynamicObject> bills = new ArrayList<>();
            for (String billno : result.get("message").toString().split(",")) {
                bills.add(find(entity, billno));
            }
            print(entity, bills.toArray(new DynamicObject[0]));
        }
    }

    private static void print(String entity, DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            // Bills without a bill number, such as the in-memory form, are labelled "form".
            print(entity + " " + Objects.toString(bill.getString("billno"), "form"), bill, "  ");
        }
    }

    /**
     * Prints scalar fields on one line, skipping nulls, `id` and `billno`. Entry collections are
     * gathered first and then printed row by row, recursively, with a deeper indent, so nested
     * entries follow their parent line.
     */
    private static void print(String title, DynamicObject obj, String indent) {
        StringBuilder line = new StringBuilder(title).append(':');
        List<String> entries = new ArrayList<>();
        obj.getValues().forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                entries.add(name);
            } else if (value != null && !"id".equals(name) && !"billno".equals(name)) {
                line.append(' ').append(name).append('=').append(text(value));
            }
        });
        System.out.println(line);
        for (String name : entries) {
            for (DynamicObject row : obj.getDynamicObjectCollection(name)) {
                print(indent + name, row, indent + "  ");
            }
        }
    }

    /**
     * Referenced objects print as their number, or as entity#primary key when they have none;
     * dates print as the day only.
     */
    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            String number = obj.getString("number");
            return number != null ? number : obj.getDataEntityType().getName() + "#" + obj.getPkValue();
        }
        return value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format(value) : String.valueOf(value);
    }
}
