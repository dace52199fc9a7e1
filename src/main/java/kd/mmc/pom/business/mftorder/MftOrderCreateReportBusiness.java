/*
 * Creates and saves a production work order report from a single work order, identified by its
 * bill number, by running a conversion rule and then overwriting the generated report with
 * caller-supplied quantities, staff and activity rows. Input is first checked without changing
 * data, and problems found at that stage come back as a failure result map. The order, or selected
 * entries of it, is then pushed to the report entity. Once the report exists in memory, problems
 * raise a KDBizException instead. The materials resolved during validation are reused to find the
 * summary entry that each staff or activity row attaches to, and the save runs only after all
 * three lists have been applied.
 */
package kd.mmc.pom.business.mftorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftcommon.impl.MftCommonBusinessImpl;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Relies on helpers and the ZERO constant from MftCommonBusinessImpl for lookups, parameter
 * parsing and result maps; the only helper defined here is the summary-entry search.
 */
public class MftOrderCreateReportBusiness extends MftCommonBusinessImpl {
    private static final Log logger = LogFactory.getLog(MftOrderCreateReportBusiness.class);

    /**
     * Returns a map built by genReturnMap: on success it carries the generated report bill numbers
     * with code "0", and on a validation failure it carries a localized message and a "pom.1000xx"
     * code. The botpID names the conversion rule used for the push. staffreport, when non-empty,
     * overrides the report's staff reporting mode on every generated bill.
     */
    public Map<String, Object> createReportBill(String orderBillno, String staffreport,
                                                List<Map<String, Object>> sumParamList, List<Map<String, Object>> personParamList,
                                                List<Map<String, Object>> activeParamList, String botpID) {
        // Validation failures up to the push return a map rather than throwing, so the caller can
        // read the error code without catching an exception.
        if (StringUtils.isEmpty(orderBillno)) {
            String errorString = ResManager.loadKDString("传入的生产工单单据号不允许为空!", "MftOrderCreateReportBusiness_01",
                    "mmc-pom-business", new Object[0]);
            String errorCode = "pom.100001";
            return genReturnMap(errorString, false, errorCode);
        }

        // The bill number must match exactly one work order: zero matches gives pom.100002 and two
        // or more gives pom.100003.
        Set<Long> orderIDSet = getOrderID(orderBillno);
        if (orderIDSet.isEmpty()) {
            String errorString = String.format(ResManager.loadKDString("传入的生产工单单据号[%1$s]无法在系统找到对应的单据信息!",
                            "MftOrderCreateReportBusiness_02", "mmc-pom-business", new Object[0]), orderBillno);
            String errorCode = "pom.100002";
            return genReturnMap(errorString, false, errorCode);
        }
        if (orderIDSet.size() > 1) {
            String errorString = String.format(ResManager.loadKDString("传入的生产工单单据号[%1$s]在系统中存在多张工单信息!",
                            "MftOrderCreateReportBusiness_03", "mmc-pom-business", new Object[0]), orderBillno);
            String errorCode = "pom.100003";
            return genReturnMap(errorString, false, errorCode);
        }
        logger.info("工单生成工单汇报单:" + orderBillno + "-" + botpID);
        Long orderID = orderIDSet.iterator().next();
        // materialMap stays empty when no summary rows are given. Any staff or activity row then
        // finds no summary entry and raises an exception, so those rows need their material listed
        // in the summary list too.
        List<ListSelectedRow> needPushRows = new ArrayList<>(16);
        Map<String, Long> materialMap = new HashMap<>(16);

        // The first pass only validates. It stops at the first bad row, so nothing is pushed
        // unless every summary row passes.
        if (!isEmptyList(sumParamList)) {
            Map<Long, Map<String, Object>> orderEntryMap = getOrderEntryData(orderID);
            Set<String> materialNumberSet = new HashSet<>(sumParamList.size());

            for(int i = 0; i < sumParamList.size(); ++i) {
                Map<String, Object> listMap = sumParamList.get(i);
                String materialNumber = this.getMaterialNumber(listMap);
                // The message is formatted with the material number, which is empty here.
                if ("".equals(materialNumber)) {
                    String errorString = String.format(ResManager.loadKDString("传入的物料[%1$s]不允许为空!",
                            "MftOrderCreateReportBusiness_04", "mmc-pom-business", new Object[0]), materialNumber);
                    String errorCode = "pom.100004";

                    return genReturnMap(errorString, false, errorCode);
                }
                // Completion quantity must be strictly positive, while the six breakdown
                // quantities may be zero but not negative. For example, completion 0 is rejected
                // with pom.100005, and qualify 0 with scrap 0 passes.
                BigDecimal compQty = this.getCompletQty(listMap);
                if (compQty.compareTo(ZERO) <= 0) {
                    String errorString = String.format(ResManager.loadKDString("传入的物料[%1$s]的汇报数量[%2$s]小于等于0.",
                                    "MftOrderCreateReportBusiness_05", "mmc-pom-business", new Object[0]), materialNumber, compQty);
                    String errorCode = "pom.100005";

                    return genReturnMap(errorString, false, errorCode);
                }
                BigDecimal qualifyQty = this.getQualifyQty(listMap);
                BigDecimal workWasteqty = this.getWorkWasteqty(listMap);
                BigDecimal scrapQty = this.getScrapQty(listMap);
                BigDecimal concesionQty = this.getConcesionQty(listMap);
                BigDecimal reworkQty = this.getReworkQty(listMap);
                BigDecimal repairQty = this.getRepairQty(listMap);
                if (qualifyQty.compareTo(ZERO) < 0 || workWasteqty.compareTo(ZERO) < 0 || scrapQty.compareTo(ZERO) < 0
                        || concesionQty.compareTo(ZERO) < 0 || reworkQty.compareTo(ZERO) < 0
                        || repairQty.compareTo(ZERO) < 0) {
                    String errorString = String.format(
                            ResManager.loadKDString("传入的物料[%1$s]的(合格、工废、料废、让步、返工、返修)数量存在小于0的数据，请查证.",
                                    "MftOrderCreateReportBusiness_51", "mmc-pom-business", new Object[0]), materialNumber);
                    String errorCode = "pom.100006";

                    return genReturnMap(errorString, false, errorCode);
                }
                materialNumberSet.add(materialNumber);
            }
            // a smaller set means the same material was passed more than once
            if (materialNumberSet.size() != sumParamList.size()) {
                String errorString = ResManager.loadKDString("传入的物料可能存在重复项，请查证!", "MftOrderCreateReportBusiness_06",
                        "mmc-pom-business", new Object[0]);
                String errorCode = "pom.100007";

                return genReturnMap(errorString, false, errorCode);
            }
            // Material numbers are resolved to IDs in one batch after the duplicate check, so each
            // number is looked up once.
            materialMap = this.getMaterialID(materialNumberSet);

            for (String materialNumber : materialNumberSet) {
                Long materalID = materialMap.get(materialNumber);
                // A missing ID and an ID of 0 are both treated as an unknown material.
                if (materalID == null || materalID.equals(0L)) {
                    String errorString = String.format(ResManager.loadKDString("传入的物料编码[%1$s]在系统中不存在!", "MftOrderCreateReportBusiness_07",
                            "mmc-pom-business", new Object[0]), materialNumber);
                    String errorCode = "pom.100008";

                    return genReturnMap(errorString, false, errorCode);
                }
                // orderEntryMap is keyed by material ID. A material that exists in the system but
                // not among this order's entries is rejected with pom.100009.
                Map<String, Object> orderdataMap = orderEntryMap.get(materalID);
                if (orderdataMap == null) {
                    String errorString = String.format(ResManager.loadKDString("传入的物料编码[%1$s]在工单[%2$s]的分录中不存在!",
                            "MftOrderCreateReportBusiness_08", "mmc-pom-business", new Object[0]), materialNumber, orderBillno);
                    String errorCode = "pom.100009";

                    return genReturnMap(errorString, false, errorCode);
                }
                // Each matched order entry becomes a selected row on treeentryentity, so the
                // conversion pushes only those entries. The rows follow the HashSet's iteration
                // order, not the input order.
                Long entryID = Long.parseLong(orderdataMap.get("entryid").toString());
                ListSelectedRow srcBil = new ListSelectedRow(orderID);
                srcBil.setEntryEntityKey("treeentryentity");
                srcBil.setEntryPrimaryKeyValue(entryID);
                needPushRows.add(srcBil);
            }
        } else {
            // Without summary rows the whole order is selected with no entry key, so the
            // conversion rule alone decides which entries are carried over.
            ListSelectedRow srcBil = new ListSelectedRow(orderID);
            needPushRows.add(srcBil);
        }

        if (needPushRows.isEmpty()) {
            return genReturnMap("no push datas", true, "0");
        }
        // Pushes from pom_mftorder to pom_mftorderreport. The result is only loaded into memory
        // here; nothing is stored until the saveOperate call near the end.
        PushArgs pushArgs = genPushArgs("pom_mftorder", "pom_mftorderreport", botpID);
        pushArgs.setSelectedRows(needPushRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);

        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("pom_mftorderreport");
        String targetBillNoStr = "";
        // From this point failures throw a KDBizException carrying the conversion's error text,
        // instead of returning a failure map.
        if (!pushResult.isSuccess()) {
            logger.info("工单生成工单汇报单失败:" + getErrByRes(pushResult));
            throw new KDBizException(new ErrorCode("createReportBill", getErrByRes(pushResult)), new Object[0]);
        }
        // The targets are loaded with reference data so that nested fields, such as the material's
        // masterid used by getReportSumEntry, can be read.
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence,
                        targetMainType);
        if (targetBillObjs.isEmpty()) {
            String errorString = String.format(
                    ResManager.loadKDString("工单汇报单未生成，请检查生产工单-工单汇报单的转换规则！[%1$s]",
                            "MftOrderCreateReportBusiness_09", "mmc-pom-business", new Object[0]), orderBillno);
            throw new KDBizException(new ErrorCode("createReportBill", errorString), new Object[0]);
        }
        // staffreportNew ends up holding the last bill's mode, after any override. That value
        // alone decides whether staff rows below get a quantity or a proportion.
        String staffreportNew = "";
        for (DynamicObject targetBill : targetBillObjs) {
            if (!StringUtils.isEmpty(staffreport)) {
                targetBill.set("staffreport", staffreport);
            }
            staffreportNew = targetBill.getString("staffreport");
        }

        // Second pass over the same summary rows, now writing their quantities into the generated
        // summary entries.
        if (!isEmptyList(sumParamList)) {
            for(int i = 0; i < sumParamList.size(); ++i) {
                Map<String, Object> listMap = sumParamList.get(i);
                String materialNumber = this.getMaterialNumber(listMap);
                Long materalID = materialMap.get(materialNumber);
                DynamicObject reportSumEntryDy = this.getReportSumEntry(targetBillObjs, materalID);
                if (reportSumEntryDy == null) {
                    String errorString = String.format(ResManager.loadKDString("生成的工单汇报单不存在物料：[%1$s]",
                            "MftOrderCreateReportBusiness_10", "mmc-pom-business", new Object[0]), materialNumber);
                    throw new KDBizException(new ErrorCode("createReportBill", errorString), new Object[0]);
                }
                BigDecimal completqtyNew = this.getCompletQty(listMap);
                BigDecimal completqty = reportSumEntryDy.getBigDecimal("completqty");
                // The quantity the conversion produced is an upper bound. For example, with
                // generated completqty 100, a request of 120 throws, a request of 60 sets the
                // entry to 60, and a request of 100 leaves it unchanged.
                if (completqty.compareTo(completqtyNew) < 0) {
                    String errorString = String.format(
                            ResManager.loadKDString("生成的工单汇报单的物料：[%1$s],可汇报数[%2$s]小于本次待汇报数[%3$s]", "MftOrderCreateReportBusiness_11",
                                    "mmc-pom-business", new Object[0]), materialNumber, completqty, completqtyNew);
                    throw new KDBizException(new ErrorCode("createReportBill", errorString), new Object[0]);
                }
                if (completqty.compareTo(completqtyNew) > 0) {
                    reportSumEntryDy.set("completqty", completqtyNew);
                }
                BigDecimal qualifyQty = this.getQualifyQty(listMap);
                BigDecimal workWasteqty = this.getWorkWasteqty(listMap);
                BigDecimal scrapQty = this.getScrapQty(listMap);
                BigDecimal concesionQty = this.getConcesionQty(listMap);
                BigDecimal reworkQty = this.getReworkQty(listMap);
                BigDecimal repairQty = this.getRepairQty(listMap);

                // Each breakdown quantity is capped separately at the requested completion, not as
                // a sum. With completion 50, qualify 80 and concession 30, the entry gets
                // qualifyqty 50 and concesionqty 30.
                reportSumEntryDy.set("qualifyqty", qualifyQty);
                if (qualifyQty.compareTo(completqtyNew) > 0) {
                    reportSumEntryDy.set("qualifyqty", completqtyNew);
                }

                reportSumEntryDy.set("concesionqty", concesionQty);
                if (concesionQty.compareTo(completqtyNew) > 0) {
                    reportSumEntryDy.set("concesionqty", completqtyNew);
                }

                reportSumEntryDy.set("workwasteqty", workWasteqty);
                if (workWasteqty.compareTo(completqtyNew) > 0) {
                    reportSumEntryDy.set("workwasteqty", completqtyNew);
                }

                reportSumEntryDy.set("scrapqty", scrapQty);
                if (scrapQty.compareTo(completqtyNew) > 0) {
                    reportSumEntryDy.set("scrapqty", completqtyNew);
                }

                reportSumEntryDy.set("reworkqty", reworkQty);
                if (reworkQty.compareTo(completqtyNew) > 0) {
                    reportSumEntryDy.set("reworkqty", completqtyNew);
                }

                reportSumEntryDy.set("repairqty", repairQty);
                if (repairQty.compareTo(completqtyNew) > 0) {
                    reportSumEntryDy.set("repairqty", completqtyNew);
                }

                // scrappedqty is scrap plus work waste, capped at completion. For example, scrap
                // 30 plus work waste 25 with completion 50 stores 50.
                reportSumEntryDy.set("scrappedqty", scrapQty.add(workWasteqty));
                if (scrapQty.add(workWasteqty).compareTo(completqtyNew) > 0) {
                    reportSumEntryDy.set("scrappedqty", completqtyNew);
                }
            }
        }
        // Each staff row appends a new childreportentity row under the summary entry of its
        // material. Several rows may target the same material, and there is no duplicate check
        // here.
        if (!isEmptyList(personParamList)) {
            for(int i = 0; i < personParamList.size(); ++i) {
                Map<String, Object> listMap = personParamList.get(i);
                String materialNumber = this.getMaterialNumber(listMap);
                Long materalID = materialMap.get(materialNumber);
                DynamicObject reportSumEntryDy = this.getReportSumEntry(targetBillObjs, materalID);
                if (reportSumEntryDy == null) {
                    String errorString = String.format(
                            ResManager.loadKDString("汇报人员分录中传入的物料[%1$s]在工单汇报单汇总分录中不存在!", "MftOrderCreateReportBusiness_13",
                                    "mmc-pom-business", new Object[0]), materialNumber);
                    throw new KDBizException(new ErrorCode("createReportBill", errorString), new Object[0]);
                }
                DynamicObject manuPerson = this.getManuPerson(listMap);
                // An unknown staff code throws, and the message shows the raw userno value from
                // the input map.
                if (manuPerson == null) {
                    String errorString = String.format(
                            ResManager.loadKDString("汇报人员分录中传入的人员编码[%1$s]在制造人员信息中不存在!", "MftOrderCreateReportBusiness_14",
                                    "mmc-pom-business", new Object[0]), listMap.get("userno"));
                    throw new KDBizException(new ErrorCode("createReportBill", errorString), new Object[0]);
                }
                BigDecimal qtyfield = this.getPersonQtyField(listMap);
                BigDecimal proption = this.getPersonProption(listMap);
                DynamicObject personReportDy = reportSumEntryDy.getDynamicObjectCollection("childreportentity").addNew();
                personReportDy.set("userno", manuPerson);
                // Only the exact mode "qty" writes qtyfield. Any other mode, including an empty
                // one, writes proportion, and the other value read from the map is dropped.
                if ("qty".equals(staffreportNew)) {
                    personReportDy.set("qtyfield", qtyfield);
                } else {
                    personReportDy.set("proportion", proption);
                }
            }
        }
        // Each activity row appends a subentryentity row under its material's summary entry. The
        // activity itself is required, while resource and formula are optional.
        if (!isEmptyList(activeParamList)) {
            for(int i = 0; i < activeParamList.size(); ++i) {
                Map<String, Object> listMap = activeParamList.get(i);
                String materialNumber = this.getMaterialNumber(listMap);
                Long materalID = materialMap.get(materialNumber);
                DynamicObject reportSumEntryDy = this.getReportSumEntry(targetBillObjs, materalID);
                if (reportSumEntryDy == null) {
                    String errorString = String.format(
                            ResManager.loadKDString("活动分录中传入的物料[%1$s]在工单汇报单汇总分录中不存在!",
                                    "MftOrderCreateReportBusiness_15", "mmc-pom-business", new Object[0]), materialNumber);
                    throw new KDBizException(new ErrorCode("createReportBill", errorString), new Object[0]);
                }
                DynamicObject repactivity = this.getRepactivity(listMap);
                if (repactivity == null) {
                    String errorString = String.format(
                            ResManager.loadKDString("活动分录中传入的活动编码[%1$s]在工序活动定义中不存在!", "MftOrderCreateReportBusiness_16",
                                    "mmc-pom-business", new Object[0]), listMap.get("repactivity"));
                    throw new KDBizException(new ErrorCode("createReportBill", errorString), new Object[0]);
                }
                DynamicObject represources = this.getRepresources(listMap);
                // A resource that cannot be found is an error only when a non-empty code was
                // passed. A missing or empty code just leaves the field unset.
                if (represources == null && listMap.get("represources") != null
                        && !"".equals(listMap.get("represources"))) {
                    String errorString = String.format(ResManager.loadKDString("活动分录中传入的资源编码[%1$s]在资源维护中不存在!",
                            "MftOrderCreateReportBusiness_17", "mmc-pom-business", new Object[0]), listMap.get("represources"));
                    throw new KDBizException(new ErrorCode("createReportBill", errorString), new Object[0]);
                }
                DynamicObject actstandardformula = this.getActstandardformula(listMap);
                // Same rule as for resources: only a supplied, non-empty formula code has to
                // resolve.
                if (actstandardformula == null && listMap.get("actstandardformula") != null
                        && !"".equals(listMap.get("actstandardformula"))) {
                    String errorString = String.format(ResManager.loadKDString("活动分录中传入的活动公式编码[%1$s]在工序活动公式中不存在!",
                            "MftOrderCreateReportBusiness_18", "mmc-pom-business", new Object[0]),
                            listMap.get("actstandardformula"));
                    throw new KDBizException(new ErrorCode("createReportBill", errorString), new Object[0]);
                }
                BigDecimal repbaseqty = this.getRepbaseqty(listMap);
                BigDecimal repactualqty = this.getRepactualqty(listMap);
                Date repActualBegintime = this.getActualBeginTime(listMap);
                Date repActualEndtime = this.getActualEndTime(listMap);
                DynamicObject activeReportDy = reportSumEntryDy.getDynamicObjectCollection("subentryentity").addNew();
                activeReportDy.set("repbaseqty", repbaseqty);
                activeReportDy.set("repactualqty", repactualqty);
                // Optional values are written only when present, so a null never overwrites what
                // the newly added row holds.
                if (actstandardformula != null) {
                    activeReportDy.set("actstandardformula", actstandardformula);
                }

                if (represources != null) {
                    activeReportDy.set("represources", represources);
                }
                activeReportDy.set("repactivity", repactivity);
                if (repActualBegintime != null) {
                    activeReportDy.set("repactualbegintime", repActualBegintime);
                }

                if (repActualEndtime != null) {
                    activeReportDy.set("repactualfinishtime", repActualEndtime);
                }
            }
        }

        // Both flags are set so the save continues past warnings and interactive confirmations,
        // since this call has no user to answer them.
        OperateOption create = OperateOption.create();
        create.setVariableValue("ignorewarn", "true");
        create.setVariableValue("ignoreinteraction", "true");

        // All generated bills are saved in one operation.
        OperationResult saveOperate = SaveServiceHelper.saveOperate("pom_mftorderreport",
                targetBillObjs.toArray(new DynamicObject[targetBillObjs.size()]), create);
        // A failed save throws with the save operation's error detail.
        if (!saveOperate.isSuccess()) {
            throw new KDBizException(new ErrorCode("createReportBill",
                    String.format(ResManager.loadKDString("操作失败,保存工单汇报单出现异常：%1$s", "MftOrderCreateReportBusiness_12",
                            "mmc-pom-business", new Object[0]), this.getErrDetail(saveOperate))), new Object[0]);
        }
        // On success the returned message is the generated bills' numbers, not a text message.
        targetBillNoStr = getTargetBillNoString(targetBillObjs);
        return genReturnMap(targetBillNoStr, true, "0");
    }

    /**
     * Scans every summary entry of every generated bill and returns the first one whose material
     * master ID equals materalID. It returns null when nothing matches, including when materalID
     * is null, because Long.equals(null) is false.
     */
    private DynamicObject getReportSumEntry(List<DynamicObject> targetBillObjs, Long materalID) {
        for (DynamicObject targetBillObj : targetBillObjs) {
            DynamicObjectCollection coll = targetBillObj.getDynamicObjectCollection("sumentry");

            for(int i = 0; i < coll.size(); ++i) {
                DynamicObject dy = coll.get(i);
                // Assumes every summary entry has a material with a masterid loaded, since this
                // chain reads them without null checks.
                Long entryMaterialID = dy.getDynamicObject("material").getDynamicObject("masterid").getLong("id");
                if (entryMaterialID.equals(materalID)) {
                    return dy;
                }
            }
        }
        return null;
    }

}
