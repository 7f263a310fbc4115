/*
 * After a scheduling plan is converted into target orders, fills each target's tree-entry rows
 * with material, product type, plan prepare time, BOM expansion time and a BOM. afterConvert first
 * collects the source ids and materials of all targets, then resolves each source's schedule line
 * and production calendar and bulk-loads material manufacturing info and material plan records. A
 * second pass picks the records for each target through getMatDym and writes the values into the
 * tree-entry rows whose parent is that target.
 */
package kd.mmc.pfcs.opplugin.botp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.calendar.CalendarHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * <p>排程方案与制造订单转换操作插件。</p>
 */
public class ProPlanToOrderCovertOp extends AbstractConvertPlugIn {
	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
		ExtendedDataEntity[] extendedDataEntities = targetExtDataEntitySet.FindByEntityKey(getTgtMainType().getName());
		List<Object> materiels = new ArrayList<>(extendedDataEntities.length);
		List<Object> sourceIds = new ArrayList<Object>(extendedDataEntities.length);
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			// Only the first source row of each target is read; values come through the
			// conversion's field properties rather than by field name.
			List<DynamicObject> srcRows = (List<DynamicObject>) extendedDataEntity.getValue("ConvertSource");
			DynamicObject srcRow = srcRows.get(0);
			Object sourceId  = e.getFldProperties().get("id").getValue(srcRow);
			sourceIds.add(sourceId);

			Object materiel = e.getFldProperties().get("materiel").getValue(srcRow);
			materiels.add(materiel);
		}
		//扩展转换携带工作中心，取得日历ID
		DynamicObjectCollection sourceCol =QueryServiceHelper.query(
				"pfcs_schedulplan_s","id,scheduleline_id",new QFilter[] {new QFilter("id", "in", sourceIds)});

		// The value list holds the schedule line id at index 0 and its calendar id at index 1, and
		// both indexes are read again below.
		Map<Long,List<Long>> sourceIdToCalendarId=new HashMap<>(16);
		for (DynamicObject source : sourceCol) {
			Long scheduleline = source.getLong("scheduleline_id");
			// The calendar is looked up one source row at a time.
			Long calendar = CalendarHelper.getProductCalendarIdByWorkCenterId(scheduleline);
			//工作中心ID与日历ID
			ArrayList<Long> vals = new ArrayList<Long>(2);
			vals.add(scheduleline);
			vals.add(calendar);
			sourceIdToCalendarId.put(source.getLong("id"),vals);
		}

		//key:物料关联ID,val:生产组织和物料数据
		Map<Object, DynamicObject> materialMftInfos = queryHelper("masterid", "bd_materialmftinfo", materiels);
		//key:物料关联ID,val:物料需求数据
		Map<Object, DynamicObject> materialPlan = queryHelper("masterid", "mpdm_materialplan", materiels);

		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject dataEntity =	extendedDataEntity.getDataEntity();
			Object convertSource = extendedDataEntity.getValue("ConvertSource");
			// break stops the whole second pass, so every target after this one is left unfilled.
			if(!(convertSource instanceof List)) {
				break;
			}
			List<DynamicObject> srcRows = (List<DynamicObject>) convertSource;
			DynamicObject srcRow = srcRows.get(0);
			Object sourceId  = e.getFldProperties().get("id").getValue(srcRow);
			Object materiel = e.getFldProperties().get("materiel").getValue(srcRow);
			Object productorg = e.getFldProperties().get("productorg").getValue(srcRow);
			//计划开始时间
			Object starttime = e.getFldProperties().get("starttime").getValue(srcRow);

			//物料
			DynamicObject matMftInfosDym = getMatDym(materialMftInfos, (Long) materiel, (Long)productorg,
					"createorg_id", "masterid.id", "createtime");
			//物料需求
			DynamicObject matPlanDym = getMatDym(materialPlan, (Long) materiel, (Long)productorg,
					"material.createorg_id", "masterid.id", "createtime");
			//树形分录
			Map<String, List<ExtendedDataEntity>> extDataEntityMap =targetExtDataEntitySet.getExtDataEntityMap();
			// The tree entries of the entire set are scanned once per target and then filtered by
			// parent identity.
			List<ExtendedDataEntity> treeentryentity = extDataEntityMap.get("treeentryentity");
			for (int i = 0; i < treeentryentity.size(); i++) {
				//树形分录行
				DynamicObject treeEntryRow = treeentryentity.get(i).getDataEntity();
				DynamicObject parent = (DynamicObject)treeEntryRow.getParent();
				//只处理属于当前单据的分录行
				if(parent == dataEntity) {
					if (matMftInfosDym != null) {
						//物料编码
						treeEntryRow.set("material", matMftInfosDym);
					}
					//生产类型 C:自制
					treeEntryRow.set("producttype", 'C');
					List<Long> ids = sourceIdToCalendarId.get(sourceId);
					Long calendarId=ids.get(1);
					// Without a plan record or a positive calendar id, the plan prepare time is
					// simply the start time.
					if(matPlanDym!=null&&calendarId!=null&&calendarId>0) {
						Object preprocessingtime = matPlanDym.get("preprocessingtime");
						int preDays =(int)preprocessingtime;
						// Pre-processing days are negated, so 3 days become an offset of -3 from
						// the start time on the work center's calendar.
						Date recentlyWorkDate = CalendarHelper.getRecentlyWorkDate(ids.get(0), "C", "A", ids.get(1), (Date)starttime, -preDays);
						treeEntryRow.set("planpreparetime",recentlyWorkDate);
					}else {
						treeEntryRow.set("planpreparetime",starttime);
					}

					/** <p>创建时间</p>**/
					 treeEntryRow.set("expendbomtime",dataEntity.get("createtime"));

					//通过单据类型获取bom类型集合，若对应集合不为空，则将此集合的值自动带入制造订单的bom字段来获取
					DynamicObject transactiontype = dataEntity.getDynamicObject("transactiontype");
					if(transactiontype!=null){
						DynamicObjectCollection bomtypes = transactiontype.getDynamicObjectCollection("bomtypes");
						// A BOM is only looked up when the transaction type lists BOM types; if
						// none is found, bomid keeps its converted value.
						if(CollectionUtils.isNotEmpty(bomtypes)){
							//通过单据类型带过来的 bom类型id  bom 默认根据单据类型的bom类型
							Set<Long> bomTypeIDSet = new HashSet<>(16);
							for(DynamicObject dyn : bomtypes){
								bomTypeIDSet.add(dyn.getLong("fbasedataid_id"));
							}
							DynamicObject bom = MsBomQueryHelper.getBomFromCache(treeEntryRow.getDynamicObject("materielmasterid"), (Long) productorg,
									null, bomTypeIDSet, dataEntity.getDate("createtime"), "number,enable,id,ecn,type,version,yieldrate", "");
							if(bom!=null){
								treeEntryRow.set("bomid",bom);
							}
						}
					}

				}
			}

		}
	}
	
	/**
	 * 查询帮助类
	 * @param materiel 物料或物料masterid
	 * @param formId 单据
	 * @param materiels 筛选的id集合
	 */
	private Map<Object,DynamicObject> queryHelper(String materiel,String formId,List<Object> materiels) {
		// The "1 = 1" seed lets every later condition be joined with and.
		QFilter qFilter=new QFilter("1", "=", 1);
		// The materiel parameter is the field name to match, and here it is always masterid.
		qFilter.and(materiel, "in", materiels);
		//审核通过
		qFilter.and("status", "=", "C");
		//可用状态
		qFilter.and("enable", "=", "1");
		return BusinessDataServiceHelper.loadFromCache(formId, new QFilter[] {qFilter});
	}
	/**
	 * Picks the record for one material and production org: first the records whose org field
	 * equals the production org and whose masterid field equals the material, then, if there are
	 * none, the records matching the material alone. In either case it takes the earliest
	 * createtime, and it returns null when nothing matches.
	 */
	private DynamicObject getMatDym(Map<Object, DynamicObject> materialMftInfos, Long materiel, Long productorg, String org, String masterid,String createtime) {
		//返回结果
		DynamicObject matMftInfosDym = null;
		Collection<DynamicObject> values = materialMftInfos.values();
		//判断创建组织ID与 生产组织id是否相同
		
		List<DynamicObject> collect = values.stream()
				//创建组织与物料
				.filter(obj-> obj.getLong(org) == productorg && obj.getLong(masterid) == materiel)
				//创建时间
				.sorted(Comparator.comparing(d->d.getDate(createtime)))
				.collect(Collectors.toList());
		if (collect.size() > 0) {
			matMftInfosDym = collect.get(0);
			return matMftInfosDym;
		}else {
			//不区分创建组织，仅按物料匹配
			collect = values.stream()
					.filter(obj-> obj.getLong(masterid) == materiel)
					//创建时间
					.sorted(Comparator.comparing(d->d.getDate(createtime)))
					.collect(Collectors.toList());
			if(collect.size() > 0) {
				return collect.get(0);
			}
		}
		
		return matMftInfosDym;
	}
}
