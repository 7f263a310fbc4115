/*
 * Fills in the production detail rows of manufacturing orders built by a bill conversion from
 * schedule plan rows. afterConvert first collects each target's first source id and material, then
 * runs batched lookups: schedule line and production calendar per source id, and material
 * manufacturing and plan records. It then walks every target's treeentryentity to set material,
 * default department, preparation date, BOM expansion date, production line and a selected
 * programme, and finally assigns a bill number when no code rule applies. getMatDym picks material
 * records; materialPropChange, getProgrammeData and getSameDateProgram pick the programme.
 */
package kd.mmc.pfcs.opplugin.botp;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.calendar.CalendarHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.StringUtils;

/**
 *<p>功能描述: 生产作业计划转制造订单单据转换插件</p>
 *<p>使用说明: 在转换规则->操作->应用插件中添加该类路径</p>
 */
public class ProPlanToPropOrderCovertOp extends AbstractConvertPlugIn {

	/**
	 * 通过 ConvertSource 取得源单数据行，再按源单字段为制造订单的生产明细赋值
	 */
	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
		// Only targets of the target main entity type are handled; the two lists below get one
		// entry per target, in the same order, and serve as IN-filter values for the batched
		// queries.
		ExtendedDataEntity[] extendedDataEntities = targetExtDataEntitySet.FindByEntityKey(getTgtMainType().getName());
		List<Object> materiels = new ArrayList<>(extendedDataEntities.length);
		List<Object> sourceIds = new ArrayList<>(extendedDataEntities.length);

		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			List<DynamicObject> sourceData = (List<DynamicObject>) extendedDataEntity.getValue("ConvertSource");
			// 只取第一行源单数据
			DynamicObject sourceObj = sourceData.get(0);
			// Source values are read through the conversion's field property map, keyed by source
			// field name, not by direct get on the row.
			Object sourceId = e.getFldProperties().get("id").getValue(sourceObj);
			sourceIds.add(sourceId);
			Object materiel = e.getFldProperties().get("materiel").getValue(sourceObj);
			materiels.add(materiel);
		}
		// 源单 id -> [排程工作中心ID, 生产日历Id]
		DynamicObjectCollection sourceCol = QueryServiceHelper.query("pfcs_schedulplan_s", "id,scheduleline_id",
				new QFilter[] { new QFilter("id", "in", sourceIds) });
		// Each value is a two-element list read by position later: index 0 is the schedule line
		// id, index 1 its production calendar id.
		Map<Long, List<Long>> sourceIdToCalendarId = new HashMap<>(16);
		for (DynamicObject source : sourceCol) {
			Long scheduleline = source.getLong("scheduleline_id");
			Long calendar = CalendarHelper.getProductCalendarIdByWorkCenterId(scheduleline);
			List<Long> vals = new ArrayList<Long>(2);
			vals.add(scheduleline);
			vals.add(calendar);
			sourceIdToCalendarId.put(source.getLong("id"), vals);
		}
		// 物料生产信息、物料计划属性，按 masterid 查询
		Map<Object, DynamicObject> materialMftInfos = queryHelper("masterid", "bd_materialmftinfo", materiels);
		Map<Object, DynamicObject> materialPlan = queryHelper("masterid", "mpdm_materialplan", materiels);

		// Filled lazily inside the row loop and then reused for the code-rule check of every later
		// target.
		String entityNumber = "";
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject targetObj = extendedDataEntity.getDataEntity();
			Object sourceValue = extendedDataEntity.getValue("ConvertSource");
			// A target without a source list ends the whole loop, so targets after it are not
			// filled.
			if (!(sourceValue instanceof List)) {
				break;
			}
			List<DynamicObject> sourceData = (List<DynamicObject>) sourceValue;
			DynamicObject sourceObj = sourceData.get(0);
			Object sourceId = e.getFldProperties().get("id").getValue(sourceObj);
			Object materiel = e.getFldProperties().get("materiel").getValue(sourceObj);
			Object productorg = e.getFldProperties().get("productorg").getValue(sourceObj);
			Object starttime = e.getFldProperties().get("starttime").getValue(sourceObj);
			// The org field path differs for the plan record below because its creating org sits
			// under material.
			DynamicObject matMftInfosDym = getMatDym(materialMftInfos, (Long) materiel, (Long) productorg,
					"createorg_id", "masterid.id", "createtime");
			/**
			 * 物料 计划属性(mpdm_materialplan)
			 */
			DynamicObject matPlanDym = getMatDym(materialPlan, (Long) materiel, (Long) productorg, "material.createorg_id",
					"masterid.id", "createtime");
			/**
			 * 事务类型
			 */
			Long transactiontypeId = getDataId(targetObj.get("transactiontype"));
			// 生产部门取数参数：事务类型、物料主属性、组织
			DynamicObject org = targetObj.getDynamicObject("org");
			DynamicObjectCollection treeentryentity = targetObj.getDynamicObjectCollection("treeentryentity");
			for (int i = 0; i < treeentryentity.size(); i++) {
				DynamicObject treeEntryRow = treeentryentity.get(i);
				// When no manufacturing record is found, the row keeps the material set by the
				// conversion mapping.
				if (matMftInfosDym != null) {
					treeEntryRow.set("material", matMftInfosDym);
				}
				if (StringUtils.isBlank(entityNumber)) {
					entityNumber = targetObj.getDataEntityType().getName();
				}
				// getDefaultDept receives transaction type id, material master id and org id;
				// getDataId turns a missing value into 0.
				Map<String, Object> paramMap = new HashMap<>(16);
				paramMap.put("transactiontype", transactiontypeId);
				DynamicObject materialinv = treeEntryRow.getDynamicObject("material");
				Long materialId = 0L;
				if (materialinv != null) {
					materialId = getDataId(materialinv.get("masterid"));
				}
				paramMap.put("materielmasterid", materialId);
				Long orgId = getDataId(org);
				paramMap.put("org", orgId);
				// 生产部门
				Object producedept = DispatchServiceHelper.invokeBizService("bd", "mpdm", "IProgrammeService",
						"getDefaultDept", new Object[] { paramMap });
				treeEntryRow.set("producedept", producedept);
				treeEntryRow.set("producttype", 'C');
				// Looked up by the id of the first source row; the list holds [schedule line id,
				// calendar id].
				List<Long> ids = sourceIdToCalendarId.get(sourceId);
				Long calendarId = ids.get(1);
				// 计划准备日期
				Date recentlyWorkDate = (Date) starttime;
				if (matPlanDym != null && calendarId != null && calendarId > 0) {
					Object preprocessingtime = matPlanDym.get("preprocessingtime");
					int preDays = (int) preprocessingtime;// 前置时间
					recentlyWorkDate = CalendarHelper.getRecentlyWorkDate(ids.get(0), "C", "A",
							ids.get(1), (Date) starttime, -preDays);
					treeEntryRow.set("planpreparetime", recentlyWorkDate);
				}
				// Written unconditionally so rows without a plan record or calendar still get the
				// source start time.
				treeEntryRow.set("planpreparetime", recentlyWorkDate);
				// 展开bom日期
				treeEntryRow.set("expendbomtime", targetObj.get("createtime"));
				treeEntryRow.set("productline_id", ids.get(0));// 生产线
				// 生产版本
				long productline = treeEntryRow.getLong("productline_id");
				long orgid = targetObj.getLong("org_id");
				DynamicObject programmeObj = materialPropChange(treeEntryRow.getDynamicObject("materielmasterid"),
						targetObj.get("createtime"), orgid, productline/* 生产线 */);
				// The programme is only overwritten when one is found, so a value set by the
				// conversion mapping otherwise stays.
				if (programmeObj != null) {
					treeEntryRow.set("programme", programmeObj);
				}
			}

			// The check uses the entity name, the bill and the org id; a generated number is the
			// first 30 of the 36 characters of a random UUID string.
			boolean exist = CodeRuleServiceHelper.isExist(entityNumber, targetObj, org.getPkValue().toString());
			if (!exist && kd.bos.dataentity.utils.StringUtils.isBlank(targetObj.getString("billno"))) {// 无编码规则且编号为空时生成编号
				targetObj.set("billno", UUID.randomUUID().toString().substring(0, 30));
			}
		}
	}

	/**
	 * 查询辅助方法
	 */
	private Map<Object, DynamicObject> queryHelper(String materiel, String formId, List<Object> materiels) {
		// The 1=1 term is a neutral seed for chaining; records must also have status C and enable
		// 1, and the first argument names the material field.
		QFilter qFilter = new QFilter("1", "=", 1).and(materiel, "in", materiels)// 物料
				.and("status", "=", "C").and("enable", "=", "1");

		return BusinessDataServiceHelper.loadFromCache(formId, new QFilter[] { qFilter });

	}

	/**
	 * 获取物料dym
	 */
	private DynamicObject getMatDym(Map<Object, DynamicObject> materialMftInfos, Long materiel, Long productorg,
			String org, String masterid, String createtime) {
		// Two passes: first records whose org field equals productorg and whose masterid equals
		// materiel, then the same material at any org; in each, an ascending sort on createtime
		// makes the earliest record win.
		Collection<DynamicObject> values = materialMftInfos.values();
		List<DynamicObject> collect = values.stream()
				.filter(obj -> obj.getLong(org) == productorg && obj.getLong(masterid) == materiel)
				.sorted(Comparator.comparing(d -> d.getDate(createtime))).collect(Collectors.toList());
		DynamicObject matMftInfosDym = null;
		if (collect.size() > 0) {
			matMftInfosDym = collect.get(0);
		} else {
			// 不限组织，按创建时间取物料的第一条数据。
			collect = values.stream().filter(obj -> obj.getLong(masterid) == materiel)
					.sorted(Comparator.comparing(d -> d.getDate(createtime))).collect(Collectors.toList());
			if (collect.size() > 0) {
				return collect.get(0);
			}
		}
		return matMftInfosDym;
	}

	/**
	 * 获取方案
	 */
	private DynamicObject materialPropChange(DynamicObject masterObj, Object exptendtimeObj, long orgid,
			long productline) {
		// Base filter: programmes of this material with status C and enable 1.
		QFilter filter = new QFilter("material", "=", masterObj == null ? null : masterObj.getPkValue()).and("status", "=", "C").and("enable", "=",
				"1");
		boolean isenablematerialversion = false;
		// The material's version flag decides whether a programme version must be valid at the
		// given date or is accepted as is.
		if (masterObj != null) {
			masterObj = MaterialQueryHelper.getDataCacheByID(masterObj.getPkValue());
			isenablematerialversion = masterObj.getBoolean("isenablematerialversion");
		}
		if (orgid > 0) {
			// The org's base data filter for fmm_programe is added only for a positive org id.
			QFilter orgQfilter = BaseDataServiceHelper.getBaseDataFilter("fmm_programe", orgid);
			filter.and(orgQfilter);
		}
		if (productline > 0) {
			filter.and(new QFilter("proroute", "=", productline));
		}
		Map<Object, DynamicObject> programmeMap = BusinessDataServiceHelper.loadFromCache("fmm_programe",
				"id,version,auditdate,proroute", new QFilter[] { filter });
		// Three buckets, tried in this priority: versioned and valid at the date, versioned but
		// not checked against a date, and unversioned.
		List<DynamicObject> matchList = new ArrayList<>(programmeMap.size());
		List<DynamicObject> enableList = new ArrayList<>(programmeMap.size());
		List<DynamicObject> noVersionList = new ArrayList<>(programmeMap.size());
		if (programmeMap != null) {
			for (Map.Entry<Object, DynamicObject> programmeEntry : programmeMap.entrySet()) {
				DynamicObject programme = programmeEntry.getValue();
				DynamicObject version = programme.getDynamicObject("version");
				if (version != null) {
					Date exptendtime = (Date) exptendtimeObj;
					Date invaliddate = version.getDate("invaliddate");
					Date effectdate = version.getDate("effectdate");
					if (isenablematerialversion && null != exptendtimeObj) {
						// The bounds are strict: a date equal to effectdate or invaliddate does
						// not match.
						if (invaliddate != null && effectdate != null && exptendtime.after(effectdate)
								&& exptendtime.before(invaliddate)) {
							matchList.add(programme);
						}
					} else {
						enableList.add(programme);
					}
				} else {
					noVersionList.add(programme);
				}
			}

			if (!matchList.isEmpty()) {
				Long programId = getProgrammeData(matchList);
				return programmeMap.get(programId);
			} else if (!enableList.isEmpty()) {
				Long programId = getProgrammeData(enableList);
				return programmeMap.get(programId);
			} else if (!noVersionList.isEmpty()) {
				// Starts with the first unversioned programme, then prefers the highest id among
				// those sharing the latest auditdate.
				Long programId = noVersionList.get(0).getLong("id");
				List<DynamicObject> sameAuditList = getSameDateProgram(noVersionList, "auditdate");
				if (!sameAuditList.isEmpty()) {
					Optional<DynamicObject> max = sameAuditList.stream().max(Comparator.comparing(x -> x.getLong("id")));
					if (max.isPresent()) {
						programId = max.get().getLong("id");
					}
				}
				return programmeMap.get(programId);
			}
		}
		return null;
	}

	/**
	 * 选取最近的方案
	 */
	private Long getProgrammeData(List<DynamicObject> matchList) {
		// Keeps programmes with the latest version effectdate; on a tie, those with the latest
		// auditdate are compared and the largest id wins. Example: ids 10 and 12 share both dates,
		// so 12 is returned.
		List<DynamicObject> sameEffectList = getSameDateProgram(matchList, "effectdate");
		Long programId = (sameEffectList.isEmpty() ? matchList : sameEffectList).get(0).getLong("id");
		if (sameEffectList.size() > 1) {
			List<DynamicObject> sameAuditList = getSameDateProgram(sameEffectList, "auditdate");
			if (!sameAuditList.isEmpty()) {
				Optional<DynamicObject> max = sameAuditList.stream().max(Comparator.comparing(x -> x.getLong("id")));
				if (max.isPresent()) {
					programId = max.get().getLong("id");
				}
			}
		}
		return programId;
	}

	/**
	 * 获取相同日期的方案
	 */
	private List<DynamicObject> getSameDateProgram(List<DynamicObject> matchList, String fieldName) {
		List<DynamicObject> sameEffect = new ArrayList<>(matchList.size());
		// 获取系统的默认时区
		ZoneId zoneId = ZoneId.systemDefault();
		Date closestTime = null;
		// effectdate is read from the programme's version object; any other field is read from the
		// programme itself.
		if (fieldName.equalsIgnoreCase("effectdate")) {
			Comparator<DynamicObject> eventComparator = Comparator
					.comparing((x -> x.getDynamicObject("version").getDate(fieldName)), Comparator.nullsFirst(Date::compareTo));
			Optional<DynamicObject> maxdate = matchList.stream().max(eventComparator);
			if (maxdate.isPresent()) {
				closestTime = maxdate.get().getDynamicObject("version").getDate(fieldName);
			}
		} else {
			Comparator<DynamicObject> dateComparator = Comparator.comparing(x -> x.getDate(fieldName), Comparator.nullsFirst(Date::compareTo));
			Optional<DynamicObject> maxdate = matchList.stream().max(dateComparator);
			if (maxdate.isPresent()) {
				closestTime = maxdate.get().getDate(fieldName);
			}
		}

		for (DynamicObject pdata : matchList) {
			Date effdate = null;
			if (fieldName.equalsIgnoreCase("effectdate")) {
				DynamicObject version = pdata.getDynamicObject("version");
				effdate = version.getDate(fieldName);
			} else {
				effdate = pdata.getDate(fieldName);
			}
			// Rows with a null date never match; both dates are converted in the system default
			// zone, so equal instants compare as equal.
			if (effdate != null && closestTime != null) {
				LocalDateTime time = effdate.toInstant().atZone(zoneId).toLocalDateTime();
				LocalDateTime closestLocalTime = closestTime.toInstant().atZone(zoneId).toLocalDateTime();
				if ((time.compareTo(closestLocalTime)) == 0) {
					sameEffect.add(pdata);
				}
			}
		}
		return sameEffect;
	}

	/**
	 * 返回DataObj的Id（Long值）
	 */
	public Long getDataId(Object dataObj) {
		// Returns 0 for null or any other type; a String must parse as a long, or Long.valueOf
		// throws NumberFormatException.
		Long id = 0L;
		if (dataObj instanceof Long) {
			id = (Long) dataObj;
		} else if (dataObj instanceof DynamicObject) {
			DynamicObject data = (DynamicObject) dataObj;
			id = data.getLong("id");
		} else if (dataObj instanceof String) {
			id = Long.valueOf((String) dataObj);
		}
		return id;
	}
}
