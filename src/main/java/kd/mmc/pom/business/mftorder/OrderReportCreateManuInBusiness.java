/*
 * Pushes one work-order report bill through a conversion rule into completion inbound bills,
 * adjusts them, and saves them. createManuInBill first checks the report number and any
 * per-material lines, and each failed check returns an error map with its own "pom.1000xx" code.
 * It then picks the report's summary entries, or the whole report when no lines are given, and
 * pushes them. Next it trims quantities and sets warehouse and location on the generated entries,
 * then saves them. Failures after the push throw KDBizException instead of returning a map.
 * getManuInEntry links each requested material back to the entry that was generated for it.
 */
package kd.mmc.pom.business.mftorder;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class OrderReportCreateManuInBusiness extends MftCommonBusinessImpl {

	private static final Log logger = LogFactory.getLog(OrderReportCreateManuInBusiness.class);

	/**
	 * reportNumber must name exactly one report. When paramList is given, each map in it names a
	 * material, a positive quantity and an optional warehouse and location. botpID picks the
	 * conversion rule. On success the returned map carries the saved bill numbers, TRUE and code
	 * "0".
	 */
	public Map<String, Object> createManuInBill(String reportNumber, List<Map<String, Object>> paramList,
			String botpID) {

		if (StringUtils.isEmpty(reportNumber)) {
			String errorString = ResManager.loadKDString("传入的工单汇报单据号不允许为空!",
					"OrderReportCreateManuInBusiness_01", "mmc-pom-business", new Object[0]);
			String errorCode = "pom.100001";
			return genReturnMap(errorString, Boolean.FALSE, errorCode);
		}

		// A report number can match several ids, so zero matches and more than one match are
		// rejected separately below.
		Set<Long> reportIDSet = getOrderReportID(reportNumber);

		if (reportIDSet.isEmpty()) {
			String errorString = String.format(ResManager.loadKDString("传入的工单汇报单据号[%1$s]无法在系统找到对应的单据信息!",
					"OrderReportCreateManuInBusiness_02", "mmc-pom-business", new Object[0]), reportNumber);
			String errorCode = "pom.100002";
			return genReturnMap(errorString, Boolean.FALSE, errorCode);
		}
		if (reportIDSet.size() > 1) {
			String errorString = String.format(ResManager.loadKDString("传入的工单汇报单据号[%1$s]在系统中存在多张工单汇报单信息!",
					"OrderReportCreateManuInBusiness_03", "mmc-pom-business", new Object[0]), reportNumber);
			String errorCode = "pom.100003";
			return genReturnMap(errorString, Boolean.FALSE, errorCode);
		}
		logger.info("工单汇报单生成完工入库单:" + reportNumber + "-" + botpID);
		Long reportID = reportIDSet.iterator().next();
		// materialMap stays empty when no lines are given; the second pass over paramList after
		// the push reads it again.
		List<ListSelectedRow> needPushRows = new ArrayList<>(16);
		Map<String, Long> materialMap = new HashMap<>(16);
		// With lines, only the summary entries of the named materials are pushed; without lines,
		// the else branch pushes the whole report.
		if (!isEmptyList(paramList)) {
			Map<Long, Map<String, Object>> reportEntryMap = getOrderReportEntryData(reportID);
			Set<String> materialNumberSet = new HashSet<>(paramList.size());
			for (int i = 0; i < paramList.size(); i++) {

				Map<String, Object> listMap = paramList.get(i);
				String materialNumber = getMaterialNumber(listMap);
				// Only an exact empty string is rejected here, so whatever getMaterialNumber
				// returns for a missing key decides what reaches this check.
				if ("".equals(materialNumber)) {
					String errorString = String.format(
							ResManager.loadKDString("传入的物料[%1$s]不允许为空!", "OrderReportCreateManuInBusiness_04",
									"mmc-pom-business", new Object[0]),
							materialNumber);
					String errorCode = "pom.100004";
					return genReturnMap(errorString, Boolean.FALSE, errorCode);
				}
				BigDecimal compQty = getInQty(listMap);
				// The quantity must be strictly positive, so 0 or -1 fails with pom.100005.
				if (compQty.compareTo(ZERO) <= 0) {
					String errorString = String.format(
							ResManager.loadKDString("传入的物料[%1$s]的完工入库数量[%2$s]小于等于0.",
									"OrderReportCreateManuInBusiness_05", "mmc-pom-business", new Object[0]),
							materialNumber, compQty);
					String errorCode = "pom.100005";
					return genReturnMap(errorString, Boolean.FALSE, errorCode);
				}
				materialNumberSet.add(materialNumber);
			}

			// A shorter set than list means a repeated material, for example [A, A, B] gives 2
			// against 3, so each material can appear at most once.
			if (materialNumberSet.size() != paramList.size()) {
				String errorString = ResManager.loadKDString("传入的物料可能存在重复项，请查证!",
						"OrderReportCreateManuInBusiness_06", "mmc-pom-business", new Object[0]);
				String errorCode = "pom.100006";
				return genReturnMap(errorString, Boolean.FALSE, errorCode);
			}
			materialMap = getMaterialID(materialNumberSet);
			for (String materialNumber : materialNumberSet) {
				Long materalID = materialMap.get(materialNumber);
				// A null id or an id of 0 both count as not found.
				if (materalID == null || materalID.equals(0L)) {
					String errorString = String.format(ResManager.loadKDString("传入的物料编码[%1$s]在系统中不存在!",
							"OrderReportCreateManuInBusiness_07", "mmc-pom-business", new Object[0]),
							materialNumber);

					String errorCode = "pom.100007";
					return genReturnMap(errorString, Boolean.FALSE, errorCode);
				}

				// reportEntryMap is keyed by material id, so each material maps to a single
				// summary entry of the report.
				Map<String, Object> reportdataMap = reportEntryMap.get(materalID);
				if (reportdataMap == null) {
					String errorString = String.format(
							ResManager.loadKDString("传入的物料编码[%1$s]在工单汇报单[%2$s]的分录中不存在!",
									"OrderReportCreateManuInBusiness_08", "mmc-pom-business", new Object[0]),
							materialNumber, reportNumber);

					String errorCode = "pom.100008";
					return genReturnMap(errorString, Boolean.FALSE, errorCode);
				}
				Long entryID = Long.parseLong(reportdataMap.get("entryid").toString());
				ListSelectedRow srcBil = new ListSelectedRow(reportID);
				// Setting the "sumentry" entry key and the entry id makes the push convert only
				// that entry instead of the whole report.
				srcBil.setEntryEntityKey("sumentry");
				srcBil.setEntryPrimaryKeyValue(entryID);
				needPushRows.add(srcBil);
			}
		} else {
			ListSelectedRow srcBil = new ListSelectedRow(reportID);
			needPushRows.add(srcBil);
		}
		if (needPushRows.isEmpty()) {
			return genReturnMap("no push datas", Boolean.TRUE, "0");
		}

		// Converts from pom_mftorderreport to im_mdc_mftmanuinbill with the caller's rule id.
		PushArgs pushArgs = genPushArgs("pom_mftorderreport", "im_mdc_mftmanuinbill", botpID);
		pushArgs.setSelectedRows(needPushRows);
		ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
		MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("im_mdc_mftmanuinbill");
		String targetBillNoStr = "";
		if (!pushResult.isSuccess()) {
			logger.info("工单汇报单生成完工入库单失败:" + getErrByRes(pushResult));
			throw new KDBizException(new ErrorCode("createManuInBill", getErrByRes(pushResult)), new Object[0]);
		}

		// The generated bills are held in memory and not yet saved, so the edits below change what
		// gets saved.
		List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence,
				targetMainType);

		if (targetBillObjs.isEmpty()) {
			String errorString = String.format(
					ResManager.loadKDString("完工入库单未生成，请检查工单汇报单-完工入库单的转换规则！[%1$s]",
							"OrderReportCreateManuInBusiness_13", "mmc-pom-business", new Object[0]),
					reportNumber);
			throw new KDBizException(new ErrorCode("createManuInBill", errorString), new Object[0]);
		}

		// Second pass: each requested material must appear on a generated entry, and its quantity
		// may only be lowered, never raised.
		if (!isEmptyList(paramList)) {
			for (int i = 0; i < paramList.size(); i++) {
				Map<String, Object> listMap = paramList.get(i);
				String materialNumber = getMaterialNumber(listMap);
				Long materalID = materialMap.get(materialNumber);
				DynamicObject manuInEntryDy = getManuInEntry(targetBillObjs, materalID);
				if (manuInEntryDy == null) {
					String errorString = String.format(
							ResManager.loadKDString("生成的完工入库单不存在物料：[%1$s]",
									"OrderReportCreateManuInBusiness_10", "mmc-pom-business", new Object[0]),
							materialNumber);
					throw new KDBizException(new ErrorCode("createManuInBill", errorString), new Object[0]);
				}
				BigDecimal compQty = getInQty(listMap);
				BigDecimal inQty = manuInEntryDy.getBigDecimal("qty");
				// Example: the generated entry has qty 10. A request of 12 throws here; a request
				// of 4 passes and the next block sets qty to 4.
				if (inQty.compareTo(compQty) < 0) {
					String errorString = String.format(
							ResManager.loadKDString("生成的完工入库单的物料：[%1$s],可入库数[%2$s]小于本次待入库数[%3$s]",
									"OrderReportCreateManuInBusiness_11", "mmc-pom-business", new Object[0]),
							materialNumber, inQty, compQty);

					throw new KDBizException(new ErrorCode("createManuInBill", errorString), new Object[0]);
				}
				if (inQty.compareTo(compQty) > 0) {
					// baseqty and receivalqty first copy compQty; the block below replaces them
					// with a converted value when a unit, base unit and material are all present.
					manuInEntryDy.set("qty", compQty);
					manuInEntryDy.set("baseqty", compQty);
					manuInEntryDy.set("receivalqty", compQty);
					DynamicObject baseunit = manuInEntryDy.getDynamicObject("baseunit");
					DynamicObject material = manuInEntryDy.getDynamicObject("material");
					DynamicObject unit = manuInEntryDy.getDynamicObject("unit");
					if (unit != null && baseunit != null && material != null) {
						DynamicObject masterid = material.getDynamicObject("masterid");
						StringBuilder errMsg = new StringBuilder();
						// Converts compQty between the entry's unit and base unit for the
						// material's master record, so the base quantities match the trimmed qty.
						BigDecimal baseqty = UnitConvertHelper.calculateNewQty(compQty, (Long) baseunit.getPkValue(),
								(Long) unit.getPkValue(), (Long) masterid.getPkValue(), errMsg);
						manuInEntryDy.set("baseqty", baseqty);
						manuInEntryDy.set("receivalqty", baseqty);
					}
				}

				DynamicObject warehouse = getWarehouse(listMap);
				// Setting a new warehouse clears the location, so an old location never stays
				// paired with a different warehouse.
				if (warehouse != null) {
					manuInEntryDy.set("warehouse", warehouse);
					manuInEntryDy.set("location", null);
				}
				// The location is applied after the warehouse, so an explicit location from the
				// caller is kept.
				DynamicObject location = getLocation(listMap);
				if (location != null) {
					manuInEntryDy.set("location", location);
				}
			}
		}
		OperateOption create = OperateOption.create();
		// Both variables tell the save to skip warnings and interactive prompts, since no user is
		// present to answer them.
		create.setVariableValue("ignorewarn", "true");

		create.setVariableValue("ignoreinteraction", "true");
		OperationResult saveOperate = SaveServiceHelper.saveOperate("im_mdc_mftmanuinbill",
				targetBillObjs.toArray(new DynamicObject[targetBillObjs.size()]), create);
		// A failed save throws with the save details; the unsaved bills are not returned.
		if (!saveOperate.isSuccess()) {
			throw new KDBizException(
					new ErrorCode("createManuInBill",
							String.format(ResManager.loadKDString(
									"操作失败,保存完工入库单出现异常：%1$s", "OrderReportCreateManuInBusiness_12", "mmc-pom-business",
									new Object[0]), getErrDetail(saveOperate))),
					new Object[0]);
		}
		// The joined bill numbers are returned in the message slot of the result map.
		targetBillNoStr = getTargetBillNoString(targetBillObjs);
		return genReturnMap(targetBillNoStr, Boolean.TRUE, "0");
	}

	/**
	 * Scans the billentry rows of each generated bill in order and compares each row's material
	 * master id with materalID. It returns the first match, or null when none matches. A null
	 * materalID never matches, because equals(null) is false.
	 */
	private DynamicObject getManuInEntry(List<DynamicObject> targetBillObjs, Long materalID) {
		for (DynamicObject targetBillObj : targetBillObjs) {

			DynamicObjectCollection coll = targetBillObj.getDynamicObjectCollection("billentry");
			for (int i = 0; i < coll.size(); i++) {

				DynamicObject dy = coll.get(i);
				Long entryMaterialID = dy.getDynamicObject("material").getDynamicObject("masterid").getLong("id");
				if (entryMaterialID.equals(materalID)) {
					return dy;
				}
			}
		}
		return null;
	}
}
