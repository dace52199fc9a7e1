/*
 * Turns an audited production material-issue bill, found by its bill number, into production
 * return bills through a bill-conversion push, then saves them and returns their bill numbers. The
 * public method first checks its inputs. Each input check fails by returning a failure map with a
 * "pom.1000xx" code. Once the push has run, every failure throws KDBizException instead. With
 * material rows given, only the matching issue entries are pushed and the generated quantities are
 * cut down to the requested amounts. With no rows, the whole issue bill is pushed. The private
 * lookup ties each requested row back to its generated return entry.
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
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @Description: 生产领料单生成生产退料单实现
 */
public class MftProorderCreateMftReturnorderBusiness extends MftCommonBusinessImpl {

	private static final Log logger = LogFactory.getLog(MftProorderCreateMftReturnorderBusiness.class);

	/**
	 * @param billno 生产领料单单据号：必输
	 * @param paramList 物料参数:选输
	 *            List(
	 * 				Map(
	 * 						key=物料编码：必输
	 * 						key=生产工单号
	 * 						key=退库数量：必输且大于0
	 * 						key=配置号：选输
	 * 						key=工序号
	 * 						key=序列号
	 *                  ),
	 * 				Map()...
	 * 		   )
	 * @param botpID 单据转换ID
	 * @return 生成结果，成功时包含生成的生产退料单单据号
	 * Rule:
	 * 1.必输项校验
	 * 2.领料单存在校验、领料单分录存在校验
	 * 3.物料参数有值：校验后按匹配的领料单分录下推
	 * 4.物料参数无值：整张领料单下推
	 */
	public Map<String, Object> createMftReturnOrderBill(String billno, List<Map<String, Object>> paramList, String botpID) {

		// A blank bill number is rejected before any query. Like every check before the push, it
		// reports the problem through the returned map and does not throw.
		if (StringUtils.isEmpty(billno)) {
			String errorString = ResManager.loadKDString("传入的生产领料单单据号不允许为空!", "MftProorderCreateMftReturnorderBusiness_01", "mmc-pom-business");
			String errorCode = "pom.100001";
			return genReturnMap(errorString, false, errorCode);
		}
		// 生产领料单单据号在系统中是否存在
		Set<Long> lldIDSet = getMftProOrderID(billno);
		if (lldIDSet.isEmpty()) {
			String errorString = String.format(ResManager.loadKDString("传入的生产领料单单据号[%1$s]无法在系统找到对应的已审核的单据信息!", "MftProorderCreateMftReturnorderBusiness_02", "mmc-pom-business"), billno);
			String errorCode = "pom.100002";
			return genReturnMap(errorString, false, errorCode);
		}

		// The number must resolve to exactly one audited bill. Zero ids or two ids both stop here,
		// so the single id taken below is unambiguous.
		if (lldIDSet.size() > 1) {
			String errorString = String.format(ResManager.loadKDString("传入的生产领料单单据号[%1$s]在系统中存在多张已审核的领料单信息!", "MftProorderCreateMftReturnorderBusiness_03", "mmc-pom-business"), billno);
			String errorCode = "pom.100003";
			return genReturnMap(errorString, false, errorCode);
		}

		logger.info("生产领料单生成生产退料单:" + billno + "-" + botpID);

		Long lldId = lldIDSet.iterator().next();

		// 生产领料单物料数据。key:物料ID+工序号+序列号+配置号+生产工单号，value:分录信息
		Map<String, List<Map<String, Object>>> entryDataMap = getMftProOrderEntryData(lldId);
		// The entry map is keyed by material ID, operation number, sequence number,
		// configured-code ID and work-order number. The second loop looks entries up with this
		// same key.
		if (entryDataMap == null || entryDataMap.isEmpty()) {
			String errorString = String.format(ResManager.loadKDString("生产领料单号[%1$s]不存在对应的领料单分录信息!", "MftProorderCreateMftReturnorderBusiness_04", "mmc-pom-business"), billno);
			String errorCode = "pom.100004";
			return genReturnMap(errorString, false, errorCode);
		}
		List<ListSelectedRow> needPushRows = new ArrayList<ListSelectedRow>(16);
		// Stays empty when no material rows are passed. It is only read in the row-driven
		// branches.
		Map<String, Long> materialMap = new HashMap<String, Long>(16);

		// Rows given means an entry-level push; no rows or an empty list means the whole bill is
		// pushed.
		if (paramList != null && !paramList.isEmpty()) {

			// ①校验
			Set<String> materialNumberSet = new HashSet<String>(paramList.size());
			Set<String> materialNumberSeqSet = new HashSet<String>(paramList.size());

			for (int i = 0; i < paramList.size(); i++) {
				Map<String, Object> listMap = paramList.get(i);

				// 物料编码非空字段校验
				String materialNumber = getMaterialNumber(listMap);
				if ("".equals(materialNumber)) {
					String errorString = String.format(ResManager.loadKDString("传入的物料[%1$s]不允许为空!", "MftProorderCreateMftReturnorderBusiness_05", "mmc-pom-business"), materialNumber);
					String errorCode = "pom.100005";
					return genReturnMap(errorString, false, errorCode);
				}

				// 校验退库数量
				BigDecimal outQty = getOutQty(listMap);
				// Zero and negative quantities are both rejected. For example, a row asking to
				// return 0 fails with pom.100006.
				if (outQty.compareTo(ZERO) <= 0) {
					String errorString = String.format(ResManager.loadKDString("传入的物料[%1$s]的退库数量[%2$s]小于等于0.", "MftProorderCreateMftReturnorderBusiness_06", "mmc-pom-business"), materialNumber, outQty);
					String errorCode = "pom.100006";
					return genReturnMap(errorString, false, errorCode);
				}

				String oprNo = getOprNo(listMap);
				String processSeq = getProcessSeq(listMap);
				DynamicObject configuredCode = getConfiguredCode(listMap);
				String orderBillNo = getOrderBillNo(listMap);
	    		
				// A configured code that was supplied but not found is an error. A missing or
				// blank code is allowed and stands for ID 0.
				if (configuredCode == null && listMap.get("configuredcode") != null && !"".equals(listMap.get("configuredcode").toString())) {
					String errorString = String.format(ResManager.loadKDString("传入的配置号[%1$s]在基础资料中不存在!", "MftProorderCreateMftReturnorderBusiness_07", "mmc-pom-business"), listMap.get("configuredcode"));
					String errorCode = "pom.100007";
					return genReturnMap(errorString, false, errorCode);
				}
				Long configuredCodeID = 0L;
				if (configuredCode != null) {
					configuredCodeID = configuredCode.getLong("id");
				}
				materialNumberSet.add(materialNumber);
				// This duplicate key uses the material number, not its ID, so the check runs
				// before any material lookup.
				materialNumberSeqSet.add(getMftProOrderObjKeys(materialNumber,oprNo,processSeq,configuredCodeID,orderBillNo));
			}

			// Equal keys collapse in the set. Three rows with two identical keys give a set of
			// size 2, which is not 3, so the call is rejected.
			if (materialNumberSeqSet.size() != paramList.size()) {
				String errorString = ResManager.loadKDString("传入的物料可能存在重复项，请查证!(同一个物料+生产工单号+工序号+序列号+配置号，只允许出现一次)", "MftProorderCreateMftReturnorderBusiness_08", "mmc-pom-business");
				String errorCode = "pom.100008";
				return genReturnMap(errorString, false, errorCode);
			}
			
			// 批量查找物料ID
			materialMap = getMaterialID(materialNumberSet);

			for (int i = 0; i < paramList.size(); i++) {
				Map<String, Object> listMap = paramList.get(i);
				String materialNumber = getMaterialNumber(listMap);
				String oprNo = getOprNo(listMap);
				String processSeq = getProcessSeq(listMap);
				Long materalID = materialMap.get(materialNumber);
				String orderBillNo = getOrderBillNo(listMap);
				// A number with no ID, or an ID of 0, counts as not found.
				if (materalID == null || materalID.equals(0L)) {
					String errorString = String.format(ResManager.loadKDString("传入的物料编码[%1$s]在系统中不存在!", "MftProorderCreateMftReturnorderBusiness_09", "mmc-pom-business"), materialNumber);
					String errorCode = "pom.100009";
					return genReturnMap(errorString, false, errorCode);
				}
				
				// 配置号ID
				Long configuredCodeID = getConfiguredCodeID(listMap);
				// 根据key(物料ID+工序号+序列号+配置号+生产工单号) 在生产领料单获取分录
				String keyString = getMftProOrderObjKeys(materalID,oprNo,processSeq,configuredCodeID,orderBillNo);
				List<Map<String, Object>> entryList = entryDataMap.get(keyString);
				// Exactly one issue entry must match each row: none gives pom.100010 and more than
				// one gives pom.100011.
				if (isEmptyList(entryList)) {
					String configuredCodeNumber = listMap.get("configuredcode") == null ? "" : listMap.get("configuredcode").toString();
					String errorString = String.format(ResManager.loadKDString("传入的物料编码[%1$s],生产工单号[%2$s],工序号[%3$s]，序列号[%4$s]，配置号[%5$s]在生产领料单[%6$s]的分录中，找不到对应的分录明细数据!", "MftProorderCreateMftReturnorderBusiness_10", "mmc-pom-business"), materialNumber,orderBillNo,oprNo,processSeq, configuredCodeNumber, billno);
					String errorCode = "pom.100010";
					return genReturnMap(errorString, false, errorCode);
				}

				if (entryList.size() > 1) {
					String configuredCodeNumber = listMap.get("configuredcode") == null ? "" : listMap.get("configuredcode").toString();
					String errorString = String.format(ResManager.loadKDString("物料编码[%1$s],生产工单号[%2$s],工序号[%3$s]，序列号[%4$s]，配置号[%5$s]在生产领料单[%6$s]的分录中，存在多条分录数据，不允许!", "MftProorderCreateMftReturnorderBusiness_11", "mmc-pom-business"), materialNumber,orderBillNo,oprNo,processSeq, configuredCodeNumber, billno);
					String errorCode = "pom.100011";
					return genReturnMap(errorString, false, errorCode);
				}

				// 只有上面的校验都通过后，才取数
				Map<String, Object> entryMap = entryList.get(0);
				Long lldEntryID = Long.parseLong(entryMap.get("entryid").toString());

				// Setting the entry key "billentry" and the entry id limits the push to that
				// single issue entry.
				ListSelectedRow srcBil = new ListSelectedRow(lldId);
				srcBil.setEntryEntityKey("billentry");
				srcBil.setEntryPrimaryKeyValue(lldEntryID);
				needPushRows.add(srcBil);
			}

		} else {

			// 物料参数无值时，则全部单据行都下推
			ListSelectedRow srcBil = new ListSelectedRow(lldId);
			needPushRows.add(srcBil);
		}

		if (needPushRows.isEmpty()) {
			return genReturnMap("no push datas", true, "0");
		}

		// ②执行下推
		PushArgs pushArgs = genPushArgs("im_mdc_mftproorder", "im_mdc_mftreturnorder", botpID);
		pushArgs.setSelectedRows(needPushRows);
		ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
		MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("im_mdc_mftreturnorder");
		String targetBillNoStr = "";
		if (pushResult.isSuccess()) {
			// 成功，转换到目标主数据实体并提交保存
			List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
			// A successful push that yields no bills is treated as a rule problem and throws.
			if (targetBillObjs.isEmpty()) {
				String errorString = ResManager.loadKDString("生产退料单未生成，请检查生产领料单-生产退料单的转换规则！", "MftProorderCreateMftReturnorderBusiness_12", "mmc-pom-business");
				throw new KDBizException(new ErrorCode("createMftReturnOrderBill", errorString));
			}
			
			// Only row-driven pushes are rescaled. A whole-bill push keeps the quantities the
			// conversion produced.
			if (paramList !=null && !paramList.isEmpty()) {
				// 根据传入的退库数，反算生产退料单的退库数量
				for (int i = 0; i < paramList.size(); i++) {
					Map<String, Object> listMap = paramList.get(i);
					String materialNumber = getMaterialNumber(listMap);
					Long materalID = materialMap.get(materialNumber);
					String orderBillNo = getOrderBillNo(listMap);
					String oprNo = getOprNo(listMap);
					String processSeq = getProcessSeq(listMap);
					Long configuredCodeID = getConfiguredCodeID(listMap);
					// Each requested row must find its generated entry. The save is the last step,
					// so any throw here leaves nothing saved by this method.
					DynamicObject mftReturnOrderEntryDy = getMftReturnOrderEntry(targetBillObjs, materalID, orderBillNo, oprNo, processSeq, configuredCodeID);
					if (mftReturnOrderEntryDy == null) {
						String errorString = String.format(ResManager.loadKDString("生成的领料退库单不存在物料：[%1$s],生产工单号：[%2$s],工序号：[%3$s],顺序号：[%4$s],配置号：[%5$s]", "MftProorderCreateMftReturnorderBusiness_13", "mmc-pom-business"), materialNumber,orderBillNo,oprNo,processSeq,configuredCodeID);
						throw new KDBizException(new ErrorCode("createMftReturnOrderBill", errorString));
					}
					
					BigDecimal outQtyNew = getOutQty(listMap);
					BigDecimal outQty = mftReturnOrderEntryDy.getBigDecimal("baseqty");
					// The generated base quantity is the most that can be returned. For example,
					// with 10 generated, a request of 12 throws, a request of 10 leaves the entry
					// unchanged, and a request of 4 rewrites it.
					if (outQty.compareTo(outQtyNew)<0) {
						String errorString = String.format(ResManager.loadKDString("生成的生产退料单的物料：[%1$s],生产工单号：[%2$s],可退库数[%3$s]小于本次待退库数[%4$s]", "MftProorderCreateMftReturnorderBusiness_14", "mmc-pom-business"), materialNumber,orderBillNo,outQty,outQtyNew);
						throw new KDBizException(new ErrorCode("createMftReturnOrderBill", errorString));
					}
					
					if (outQty.compareTo(outQtyNew)>0) {
						// 按传入的退库数量重算分录的数量、基本数量、辅助数量
						DynamicObject masterid = mftReturnOrderEntryDy.getDynamicObject("material").getDynamicObject("masterid");
						DynamicObject unit = mftReturnOrderEntryDy.getDynamicObject("unit");
						DynamicObject baseunit = mftReturnOrderEntryDy.getDynamicObject("baseunit");
						DynamicObject unit2nd = mftReturnOrderEntryDy.getDynamicObject("unit2nd");
						// The requested value is a base-unit amount. The entry unit and the second
						// unit are derived from it through the material master's conversion, and
						// the base quantity is rounded to the base unit's precision.
						mftReturnOrderEntryDy.set("qty", getQtyByUnit(masterid,baseunit, unit, outQtyNew));
						mftReturnOrderEntryDy.set("baseqty", processPrecision(outQtyNew, baseunit));
						mftReturnOrderEntryDy.set("qtyunit2nd", getQtyByUnit(masterid,baseunit, unit2nd, outQtyNew));
					}
					
				}
			}
			
			// Both flags let the save run without warnings or interactive prompts, since no user
			// is present to answer them.
			OperateOption create = OperateOption.create();
			create.setVariableValue("ignorewarn", "true");
			create.setVariableValue("ignoreinteraction", "true");
			OperationResult saveOperate = SaveServiceHelper.saveOperate("im_mdc_mftreturnorder",
					targetBillObjs.toArray(new DynamicObject[targetBillObjs.size()]), create);
			// A failed save throws with the collected error details. A successful save returns the
			// generated bill numbers as the message of the result map.
			if (!saveOperate.isSuccess()) {
				throw new KDBizException(new ErrorCode("createMftReturnOrderBill", String.format(ResManager.loadKDString("操作失败,保存生产退料单出现异常：%1$s", "MftProorderCreateMftReturnorderBusiness_15", "mmc-pom-business"),getErrDetail(saveOperate))));
			} else {
				targetBillNoStr = getTargetBillNoString(targetBillObjs);
				return genReturnMap(targetBillNoStr, true, "0");
			}

		} else {
			// The push failure is logged, then raised as an exception rather than returned in a
			// map.
			logger.info("生产领料单生成生产退料单失败:" + getErrByRes(pushResult));
			
			// 失败抛出异常
			throw new KDBizException(new ErrorCode("createMftReturnOrderBill", getErrByRes(pushResult)));
		}

	}

	/**
	 * 获取生产退料单退料数据（校验使用）
	 * @param targetBillObjs 生产退料单数据集合
	 * @param materalID 物料ID
	 * @param orderBillNo  生产工单号
	 * @param oprNo  工序号
	 * @param processSeq 序列号
	 * @param configuredcodeid 配置号
	 * @return 匹配的生产退料单分录，找不到时返回null
	 */
	private DynamicObject getMftReturnOrderEntry(List<DynamicObject> targetBillObjs, Long materalID, String orderBillNo, String oprNo, String processSeq, Long configuredcodeid) {  
		// This is a linear scan over every entry of every generated bill, and the first entry that
		// matches is returned. The material is compared through its master id. A missing
		// configured code on an entry counts as 0, so a row given without a configured code
		// matches entries that have none.
		for (DynamicObject targetBillObj : targetBillObjs) {
			DynamicObjectCollection coll = targetBillObj.getDynamicObjectCollection("billentry");
			for (int i = 0; i < coll.size(); i++) {
				DynamicObject dy = coll.get(i);
				Long entryMaterialID = dy.getDynamicObject("material").getDynamicObject("masterid").getLong("id");
				if (isLongEquals(materalID, entryMaterialID) && isStrEquals(orderBillNo, dy.getString("manubill")) && 
					isStrEquals(oprNo, dy.getString("oprno")) && isStrEquals(processSeq, dy.getString("processseq")) &&
					isLongEquals(configuredcodeid, dy.getDynamicObject("configuredcode") == null ? 0L : dy.getDynamicObject("configuredcode").getLong("id"))) {
						return dy;
				}
			}
			
		}
		// No matching entry in any bill gives null, which the caller turns into an exception.
		return null;
	}

}
