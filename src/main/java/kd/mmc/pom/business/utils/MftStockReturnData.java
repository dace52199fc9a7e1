/*
 * Checks the entry rows of a bill's data model for missing or out-of-range values, collects the
 * 1-based row numbers that fail each check, and joins each group into a localized message. The
 * caller builds it with a row count and a model, calls invoke, then reads getErr for the error
 * text and getConfirmstr for a question about demand dates that fall off a working day. invoke
 * also writes each row's clamped demand date back into the model, so it changes the model as it
 * validates. Two private helpers check substitute-plan ratios and components that equal the
 * product over the whole stockentry collection of the model held in the field.
 */
package kd.mmc.pom.business.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.mftorder.utils.CalendarUtils;
import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pom.common.mftorder.utils.PomDyObjUtil;

/**
 * Holds the row count and model to check and, after invoke, the two result buffers.
 */
public class MftStockReturnData {
	
	/**
	 * Bounds both per-row loops in invoke; the helper checks ignore it and scan every stockentry
	 * row.
	 */
	private int rowcount;
	/**
	 * Read only by getReplaceList and getEqualsMainList; invoke reads and writes everything else
	 * through its own parameter.
	 */
	private IDataModel model;
	/**
	 * Null until invoke runs; each failing check appends "第", its row list and its message, so
	 * several failures end up in one string.
	 */
	private StringBuilder err;
	/**
	 * Null until invoke runs; holds only the demand-date question, and stays empty when every
	 * demand date matched the working-day result.
	 */
	private StringBuilder confirmstr;
	
	public MftStockReturnData() {
	}

	public MftStockReturnData(int rowcount, IDataModel model) {
		this.rowcount = rowcount;
		this.model = model;
	}

	public StringBuilder getErr() {
		return err;
	}
	
	public StringBuilder getConfirmstr() {
		return confirmstr;
	}

	/**
	 * Returns this so a caller can chain, e.g. new MftStockReturnData(n,
	 * model).invoke(model).getErr(); every list below is filled with 1-based row numbers.
	 */
	public MftStockReturnData invoke(IDataModel model) {
		List<Integer> materialList = new ArrayList<>();
		List<Integer> warehouseList = new ArrayList<>();
		List<Integer> locationList = new ArrayList<>();
		List<Integer> backflushtimeList = new ArrayList<>();
		List<Integer> overissuecontrlList = new ArrayList<>();
		List<Integer> demanddateList = new ArrayList<>();
		List<Integer> outorgunit = new ArrayList<>();
		List<Integer> wastagerateList = new ArrayList<>();
		List<Integer> supplierList = new ArrayList<>();
		List<Integer> supplyorgList = new ArrayList<>();
		List<Integer> isbackflushList = new ArrayList<>();
		List<Integer> issuemodeList = new ArrayList<>();
		List<Integer> replaceList = new ArrayList<>();
		List<Integer> equalsMainList = new ArrayList<>();
		String stockName = model.getDataEntityType().getName();
		// The substitute-ratio check runs only for entity names outside the stock-change set; for
		// stock-change bills replaceList stays empty.
		if (!EntityNameUtils.getAllStockChangeName().contains(stockName)) {
			replaceList = getReplaceList();
		}
		DynamicObject transactionType = (DynamicObject) model.getValue("transactiontypeid");
		String bizBomType = "";
		boolean checkMain = false;
		// The component-equals-product check runs for transaction type mpdm_transactout unless
		// feedtype is "E", and for mpdm_transactproduct unless stockmaterials is "B"; a null or
		// other transaction type skips it.
		if (null != transactionType) {
			if ("mpdm_transactout".equals(transactionType.getDataEntityType().getName())) {
				bizBomType = transactionType.getString("feedtype");
				checkMain = !"E".equals(bizBomType);
			} else if ("mpdm_transactproduct".equals(transactionType.getDataEntityType().getName())) {
				bizBomType = transactionType.getString("stockmaterials");
				checkMain = !"B".equals(bizBomType);
			}
		}
		if (checkMain) {
			equalsMainList = getEqualsMainList(model.getDataEntityType().getName());
		}
		
		// A first pass gathers the non-empty warehouse ids so that one load call fetches all of
		// them instead of one query per row.
		List<Object> wareHouseList = new ArrayList<>(16);
		for (int index = 0; index < rowcount; index++) {
			Object warehouse = model.getValue("warehouseid", index);
			Long wareHouseId = PomDyObjUtil.getDyObjId(warehouse);
			// 保存非空的仓库id,用于后面查仓库是否启用仓位管理
			if (PomDyObjUtil.isNotEmptyId(wareHouseId)) {
				wareHouseList.add(wareHouseId);
			}
		}
		// 从数据库查出仓库信息,放入map
		Map<Object, DynamicObject> wareHouseAndDynMap = new HashMap<>(16);
		QFilter wareHouseFilter = new QFilter("id", "in", wareHouseList);
		DynamicObject[] warehouses = BusinessDataServiceHelper.load("bd_warehouse", "id,isopenlocation",
				new QFilter[] { wareHouseFilter });
		for (DynamicObject warehouse : warehouses) {
			// Keys are the Long ids, matching the Long from getDyObjId used for lookup below; a
			// row with no warehouse, or an id not found in bd_warehouse, gets null.
			wareHouseAndDynMap.put(warehouse.getLong("id"), warehouse);
		}

		for(int index = 0; index < rowcount; index++) {
			DynamicObject materialMft = (DynamicObject) model.getValue("materialid", index);
			if (materialMft == null) {
				// Reported as index + 1, so the first row (index 0) appears as row 1.
				materialList.add(index + 1);
			}
			String isbackflush = (String) model.getValue("isbackflush", index);
			// isbackflush must be "A", "B" or "C"; anything else, null included, is reported.
			if (!"A".equals(isbackflush) && !"B".equals(isbackflush)) {
				if (!"C".equals(isbackflush)) {
					isbackflushList.add(index + 1);
				}
			}

			String issuemode = (String) model.getValue("issuemode", index);
			Object warehouseObj = model.getValue("warehouseid", index);
			DynamicObject warehouse = wareHouseAndDynMap.get(PomDyObjUtil.getDyObjId(warehouseObj));
			// A missing warehouse counts only when isbackflush is "B" and issuemode is "A" or "B".
			if (warehouse == null && "B".equals(isbackflush)
					&& ("A".equals(issuemode) || "B".equals(issuemode))) {
				warehouseList.add(index + 1);
			}

			// Backflush timing must be "A" or "B", but only under that same isbackflush and
			// issuemode combination.
			if ("B".equals(isbackflush) && ("A".equals(issuemode) || "B".equals(issuemode))) {
				String backflushtime = (String) model.getValue("backflushtime", index);
				if (!"A".equals(backflushtime) && !"B".equals(backflushtime)) {
					backflushtimeList.add(index + 1);
				}
			}

			String overissuecontrl = (String) model.getValue("overissuecontrl", index);
			// Over-issue control is checked only for issuemode "A" or "B"; with issuemode "C" or
			// an invalid value it is not checked here.
			if (!"A".equals(overissuecontrl) && !"B".equals(overissuecontrl)
					&& ("A".equals(issuemode) || "B".equals(issuemode))) {
				overissuecontrlList.add(index + 1);
			}
			// The location check needs the loaded warehouse record, because isopenlocation comes
			// from the database rather than the row.
			if (warehouse != null && ("A".equals(issuemode) || "B".equals(issuemode))) {
				Boolean isopenlocation = warehouse.getBoolean("isopenlocation");
				if ("B".equals(isbackflush) && isopenlocation && model.getValue("location", index) == null) {
					locationList.add(index + 1);
				}
			}

			Boolean isstockallot = (Boolean) model.getValue("isstockallot", index);
			// The transfer-out organization is checked only on om_mftstock bills and only for rows
			// with isstockallot set.
			if (isstockallot && StringUtils.equals("om_mftstock", stockName)) {
				Object outorg = model.getValue("outorgunitid", index);
				if (outorg == null && ("A".equals(issuemode) || "B".equals(issuemode))) {
					outorgunit.add(index + 1);
				}
			}

			// The transaction type is a header field, so this reads the same value for every row;
			// when it has isconsiderloss, each row's wastage formula must be "A" or "B".
			DynamicObject tran = (DynamicObject) model.getValue("transactiontypeid");
			boolean isConsiderLoss = tran != null && tran.getBoolean("isconsiderloss");
			if (isConsiderLoss) {
				String wastagerate = (String) model.getValue("wastagerateformula", index);
				if (!"A".equals(wastagerate) && !"B".equals(wastagerate)) {
					wastagerateList.add(index + 1);
				}
			}

			String supplyfield = (String) model.getValue("supplymode", index);
			DynamicObject supply = (DynamicObject) model.getValue("supplierid", index);
			// A supplier is required only when supplymode holds the literal "bos_org" and
			// issuemode is "A" or "B".
			if ("bos_org".equals(supplyfield) && supply == null
					&& ("A".equals(issuemode) || "B".equals(issuemode))) {
				supplierList.add(index + 1);
			}

			DynamicObject supplyorg = (DynamicObject) model.getValue("supplyorgid", index);
			if (supplyorg == null && ("A".equals(issuemode) || "B".equals(issuemode))) {
				supplyorgList.add(index + 1);
			}

			// issuemode "C" passes this check but exempts the row from every check above that
			// requires "A" or "B".
			if (!"A".equals(issuemode) && !"B".equals(issuemode) && !"C".equals(issuemode)) {
				issuemodeList.add(index + 1);
			}

			Date demanddate = (Date) model.getValue("demanddate", index);
			DynamicObject orderdym = (DynamicObject) model.getValue("orderentryid");
			// Demand dates are adjusted for every entity except the two component-list names; the
			// value read into orderdym above is always replaced in this branch.
			if (!StringUtils.equals(model.getDataEntityType().getName(), "om_componentlist")
					&& !StringUtils.equals(model.getDataEntityType().getName(), "om_xxcomponentlist")) {
				// Stock-change bills take the order entry from each row's entryorderentryid; other
				// bills use the header orderentryid for every row.
				if (EntityNameUtils.getAllStockChangeName().contains(model.getDataEntityType().getName())) {
					orderdym = (DynamicObject) model.getValue("entryorderentryid", index);
				} else {
					orderdym = (DynamicObject) model.getValue("orderentryid");
				}
				if (orderdym != null) {
					Date planendtime = orderdym.getDate("planendtime");
					Date planbeginime = orderdym.getDate("planbegintime");
					// A missing demand date falls back to the plan begin time, and a date after
					// the plan end is pulled back to it, e.g. a demand on the 20th with plan end
					// on the 15th becomes the 15th.
					if (demanddate == null) {
						demanddate = planbeginime;
					}
					if (demanddate.after(planendtime)) {
						demanddate = planendtime;
					}

					DynamicObject org = (DynamicObject) model.getValue("org");
					// The clamped date is compared with the date the calendar helper returns for
					// the header org; a mismatch queues the row for the confirmation question.
					Date workDate = CalendarUtils.getRecentleWorkDate(org, demanddate);
					if (!demanddate.equals(workDate)) {
						// Both branches store the clamped date, but only the matching branch
						// refreshes the header display field.
						model.setValue("demanddate", demanddate, index);
						demanddateList.add(index + 1);
					} else {
						model.setValue("demanddate", demanddate, index);
						updateDemandDateView(model);
					}
				}

			}
		}
		// Rebuilt on every call, so a second invoke discards earlier messages; the message order
		// is fixed by the order of these blocks, not by row order.
		err = new StringBuilder();
		if (!equalsMainList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "MftStockReturnData_0", "mmc-pom-business", new Object[0]));
			// A List prints with brackets, so rows 2 and 5 give "第[2, 5]" followed by the message.
			err.append(equalsMainList);
			err.append(ResManager.loadKDString("行分录对应的组件编码等于产品编码。", "MftStockReturnData_1", "mmc-pom-business", new Object[0]));
		}
		
		if (!replaceList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "MftStockReturnData_0", "mmc-pom-business", new Object[0]));
			err.append(replaceList);
			err.append(ResManager.loadKDString("行分录对应的替代方案使用比例之和不等于100%。",
					"MftStockReturnData_2", "mmc-pom-business", new Object[0]));
		}

		if (!materialList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "MftStockReturnData_0", "mmc-pom-business", new Object[0]));
			err.append(materialList);
			err.append(ResManager.loadKDString("行分录组件编码必填。", "MftStockReturnData_3", "mmc-pom-business", new Object[0]));
		}

		if (!warehouseList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "MftStockReturnData_0", "mmc-pom-business", new Object[0]));
			err.append(warehouseList);
			err.append(
					ResManager.loadKDString("行分录倒冲为‘始终倒冲’,供货仓库必填。", "MftStockReturnData_4", "mmc-pom-business", new Object[0]));
		}

		if (!locationList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "MftStockReturnData_0", "mmc-pom-business", new Object[0]));
			err.append(locationList);
			err.append(
					ResManager.loadKDString("行分录倒冲为‘始终倒冲’且供货仓库启用了仓位管理,供货仓位必填。", "MftStockReturnData_5", "mmc-pom-business", new Object[0]));
		}

		if (!backflushtimeList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "MftStockReturnData_0", "mmc-pom-business", new Object[0]));
			err.append(backflushtimeList);
			err.append(ResManager.loadKDString("行分录倒冲为‘始终倒冲’,倒冲时机必填。", "MftStockReturnData_6", "mmc-pom-business", new Object[0]));
		}

		if (!overissuecontrlList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "MftStockReturnData_0", "mmc-pom-business", new Object[0]));
			err.append(overissuecontrlList);
			err.append(ResManager.loadKDString("行分录超发控制必填。", "MftStockReturnData_7", "mmc-pom-business", new Object[0]));
		}

		if (!outorgunit.isEmpty()) {
			err.append(ResManager.loadKDString("第", "MftStockReturnData_0", "mmc-pom-business", new Object[0]));
			err.append(outorgunit);
			err.append(ResManager.loadKDString("行分录物料启用备料调拨,调出组织必填。", "MftStockReturnData_8", "mmc-pom-business", new Object[0]));
		}

		if (!wastagerateList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "MftStockReturnData_0", "mmc-pom-business", new Object[0]));
			err.append(wastagerateList);
			err.append(ResManager.loadKDString("行分录损耗计算公式必填。", "MftStockReturnData_9", "mmc-pom-business", new Object[0]));
		}

		if (!supplierList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "MftStockReturnData_0", "mmc-pom-business", new Object[0]));
			err.append(supplierList);
			err.append(ResManager.loadKDString("行分录货主类型为业务单元，货主必填。", "MftStockReturnData_10", "mmc-pom-business", new Object[0]));
		}

		if (!supplyorgList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "MftStockReturnData_0", "mmc-pom-business", new Object[0]));
			err.append(supplyorgList);
			err.append(ResManager.loadKDString("行分录供货库存组织必填。", "MftStockReturnData_11", "mmc-pom-business", new Object[0]));
		}

		if (!isbackflushList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "MftStockReturnData_0", "mmc-pom-business", new Object[0]));
			err.append(isbackflushList);
			err.append(ResManager.loadKDString("行分录倒冲必填。", "MftStockReturnData_12", "mmc-pom-business", new Object[0]));
		}

		if (!issuemodeList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "MftStockReturnData_0", "mmc-pom-business", new Object[0]));
			err.append(issuemodeList);
			err.append(ResManager.loadKDString("行分录领送料方式必填。", "MftStockReturnData_13", "mmc-pom-business", new Object[0]));
		}

		// Kept apart from err, so a caller can tell problems that must be corrected from dates
		// that only need a confirmation.
		confirmstr = new StringBuilder();
		if (!demanddateList.isEmpty()) {
			confirmstr.append(ResManager.loadKDString("第", "MftStockReturnData_0", "mmc-pom-business", new Object[0]));
			// Brackets are stripped here, so rows 2 and 5 read "第2, 5" in the question.
			confirmstr.append(StringUtils.strip(demanddateList.toString(), "[]"));
			confirmstr.append(ResManager.loadKDString("行分录需求日期不在工作日内，是否继续？", "MftStockReturnData_14", "mmc-pom-business", new Object[0]));
		}

		return this;
	}

	/**
	 * Treats the header seqfield as a 1-based row number and copies that row's demand date into
	 * demanddatefield, so the display follows the row that seqfield points to, not the row just
	 * updated.
	 */
	private void updateDemandDateView(IDataModel model) {
		Object seqf = model.getValue("seqfield");
		if (seqf != null) {
			int i = (Integer) seqf;
			Date demand = (Date) model.getValue("demanddate", i - 1);
			model.setValue("demanddatefield", demand);
		}
	}
	
	/**
	 * Builds the list of substitute-plan main rows whose usage ratios do not add up to 100.
	 */
	private List<Integer> getReplaceList() {
		List<Integer> replaceList = new ArrayList<>();
		//获取下面替代方案主键集合
		List<String> replaceIdList = new ArrayList<>();
		DynamicObjectCollection entryEntity = model.getEntryEntity("stockentry");
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject entry = entryEntity.get(i);
			DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
			if (replacePlan != null) {
				boolean isUsed = false;
				for (int j=0;j<replaceIdList.size();j++) {
					if (replaceIdList.get(j).equals(replacePlan.getPkValue().toString())) {
						isUsed = true;
					}
				}
				if (!isUsed) {
					replaceIdList.add(replacePlan.getPkValue().toString());
				}
			}
		}
		for (int m=0;m<replaceIdList.size();m++) {
			int parentIndex = -1;
			List<Integer> childList = new ArrayList<>(16);
			BigDecimal childUseratio = BigDecimal.ZERO;
			for (int i = 0; i < entryEntity.size(); i++) {
				DynamicObject entry = entryEntity.get(i);
				DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
				if (replacePlan != null) {
					// A main row has pid "0" and ismainreplace set; its ratio is added and its
					// index is kept for reporting, and if there are several main rows the last
					// index wins.
					if (replacePlan.getPkValue().toString().equals(replaceIdList.get(m)) && "0".equals(entry.getString("pid")) && entry.getBoolean("ismainreplace")) {
						parentIndex = i;
						childUseratio = childUseratio.add(entry.getBigDecimal("useratio"));
					}
					// For child rows only the first row of each priority counts, e.g. main 60 plus
					// two children of priority 1 at 40 each sums to 100, not 140.
					if (replacePlan.getPkValue().toString().equals(replaceIdList.get(m)) && !"0".equals(entry.getString("pid"))) {
						boolean isUsed = false;
						Integer childPriority = entry.getInt("priority");
						for (int j=0;j<childList.size();j++) {
							if (childPriority.equals(childList.get(j))) {
								isUsed = true;
							}
						}
						if (!isUsed) {
							childUseratio = childUseratio.add(entry.getBigDecimal("useratio"));
							childList.add(childPriority);
						}
					}
				}
			}
			// compareTo ignores scale, so 100.00 passes; a plan whose sum is off but has no main
			// row is not reported.
			if (childUseratio.compareTo(new BigDecimal(100)) != 0) {
				if (parentIndex != -1) {
					replaceList.add(parentIndex+1);
				}
			}
		}
		return replaceList;
	}
	
	/**
	 * Builds the list of entry rows whose component is the same as the product; rows are numbered
	 * over the whole stockentry collection.
	 */
	private List<Integer> getEqualsMainList(String entityName) {
		List<Integer> equalsMainList = new ArrayList<>();
		DynamicObjectCollection entryEntity = model.getEntryEntity("stockentry");
		// On stock-change bills only rows with entrychangetype "A" are compared, and each row's
		// own productno is the product.
		if (EntityNameUtils.getAllStockChangeName().contains(entityName)) {
			for (int i = 0; i < entryEntity.size(); i ++) {
				DynamicObject entry = entryEntity.get(i);
				String changeType = entry.getString("entrychangetype");
				if ("A".equals(changeType)) {
					String productId = "";
					DynamicObject productDym = entry.getDynamicObject("productno");
					if (null != productDym) {
						productId = productDym.getPkValue().toString();
					}
					DynamicObject material = entry.getDynamicObject("materialid");
					String materialId = "";
					if (null != material) {
						materialId = material.getPkValue().toString();
					}
					// An empty product key never matches, so rows without a product are never
					// reported, even when the material is also empty.
					if (!productId.isEmpty() && productId.equals(materialId)) {
						equalsMainList.add(i+1);
					}
				}
			}
		} else if (entityName.equals("om_componentlist")) {
			String productId = "";
			DynamicObject productDym = (DynamicObject) model.getValue("productid");
			if (null != productDym) {
				productId = productDym.getDynamicObject("masterid").getPkValue().toString();
			}
			for (int i = 0; i < entryEntity.size(); i ++) {
				DynamicObject entry = entryEntity.get(i);
				DynamicObject material = entry.getDynamicObject("materialid");
				String materialId = "";
				if (null != material) {
					materialId = material.getDynamicObject("masterid").getPkValue().toString();
				}
				if (!productId.isEmpty() && productId.equals(materialId)) {
					equalsMainList.add(i+1);
				}
			}
		} else {
			// Other bills compare the header product key directly with each row's material key.
			String productId = "";
			DynamicObject productDym = (DynamicObject) model.getValue("productid");
			if (null != productDym) {
				productId = productDym.getPkValue().toString();
			}
			for (int i = 0; i < entryEntity.size(); i ++) {
				DynamicObject entry = entryEntity.get(i);
				DynamicObject material = entry.getDynamicObject("materialid");
				String materialId = "";
				if (null != material) {
					materialId = material.getPkValue().toString();
				}
				if (!productId.isEmpty() && productId.equals(materialId)) {
					equalsMainList.add(i+1);
				}
			}
		}
		return equalsMainList;
	}
	

	
}
