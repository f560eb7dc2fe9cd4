/*
 * Manages business rules (FF_BIZ rows) and a tree of modules (FF_MODE rows) for the current user's
 * company. Public methods read JSON parameters from the injected request and stamp the user's
 * company and id. They then build condition maps and pass them to AolaiService for queries,
 * inserts, updates and deletes. A module's id starts with its parent's id, and its tier is the id
 * length divided by two. A module either inherits its parent's form, biz and template numbers or
 * owns its own copies, so changing inheritance, moving or deleting a module also clones or removes
 * FF_BIZ, FF_FORM, FF_TMPL and FF_NODE rows. getBizFlows and getBizModes work as a pair: the first
 * finds the rules an employee may start, and the second keeps the modules whose modeBizNo is among
 * them.
 */
package cn.ps1.soar.service;

import cn.ps1.aolai.service.AolaiService;
import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.Digest;
import cn.ps1.aolai.utils.FailedException;
import cn.ps1.soar.utils.FlowUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BizService {
	private static Logger log = LoggerFactory.getLogger(BizService.class);
	//继承标志及其编号
	private static final String[][] INHERITS = {{"modeInForm", "modeFormNo"},
			{"modeInFlow", "modeBizNo"}, {"modeInTmpl", "modeTmplNo"}};
	@Autowired private AolaiService aolai;
	@Autowired private UtilsService utils;
	@Autowired private HttpServletRequest  req;
	//数据列表
	public Object getBizList() {
		Map<String, Object> where = utils.jsonParams(req);
		utils.setUserComp(req, where, "bizComp");
		return utils.success(getBizList(where));
	}
	//所有数据
	@SuppressWarnings("unchecked")
	List<Map<String, String>> getBizList(Map<String, Object> where) {
		//业务所在的空间，岗位或范围为空则是所有
		String[] bizRules = { "bizScope", "bizJobs" };
		// Rewrites a bizScope or bizJobs filter map into one OR condition: a row matches when its
		// stored JSON has "all" equal to "1", or has the filter's key equal to the filter's value.
		// For example {"bizJobs":{"J01":"x"}} becomes a single key wrapping both JSON tests, with
		// values {"1","x"}.
		for (String key : bizRules) {
			Map<String, String> map = utils.obj2Map(where.get(key));
			if (!map.isEmpty()) {
				where.remove(key);
				Iterator<String> iterator = map.keySet().iterator();
				// Only the first entry of the filter map is used; any further entries are dropped
				// with the removed key.
				String fieldKey = iterator.next();
				String[] values = {"1", map.get(fieldKey)};
				fieldKey = utils.jsonExt(key, fieldKey) + "{})";
				key = "(" + utils.jsonExt(key, "all") + "{} OR";
				where.put(key + fieldKey, values);
			}
		}
		//查询非禁用的数据
    	FlowUtil.invertCond(where, "bizState");
    	log.debug("getBizList...{}", where);
		// Within one bizNo, rows with the highest bizLevel come first, so getBizFlows, which skips
		// a bizNo once mapped, keeps the highest-level matching rule.
		Map<String, String> order = new LinkedHashMap<>();
		order.put("bizNo", "ASC");
		order.put("bizLevel", "DESC");
		String[] args = {null, "FF_BIZ", "", "0"};
		return aolai.findAll(where, order, args);
	}
	/***获取可启动的流程-员工id，空间，服务***/
	Map<String, String> getBizFlows(Map<String, Object> params, List<Map<String, String>> empList) {
		// Maps bizNo to bizFlowNo for every rule that at least one employee in empList satisfies
		// on both scope and jobs.
		Map<String, String> bizMap = new HashMap<>();
		List<Map<String, String>> bizList = getBizList(params);
		String[] keys = {"deptType", "deptLevel"};
		for (Map<String, String> biz : bizList) {
			if (bizMap.containsKey(biz.get("bizNo"))) continue;
			Map<String, String> bizJobs = utils.json2Map(biz.get("bizJobs"));
			Map<String, String> bizScope = utils.json2Map(biz.get("bizScope"));
			//员工是否在此岗位
			for (Map<String, String> emp : empList) {				
				boolean isScope = false;
				boolean isJob = false;
				// A jobs rule with an "all" key accepts any job, so the per-employee job scan
				// below is skipped.
				if (bizJobs.containsKey("all")) {
					isJob = true;
				}
				// A scope without deptType accepts every department.
				if (utils.isNil(bizScope.get("deptType"))) {
					isScope = true;
				} else {
					// Department ids are matched by prefix: scope deptId "01" accepts an employee
					// in "0102". Otherwise an equal deptType or deptLevel is enough.
					if (bizScope.get("deptId") != null && emp.get("deptId").startsWith(bizScope.get("deptId"))) {
						isScope = true;
					} else {
						for (String key : keys) {
							if (emp.get(key).equals(bizScope.get(key))) {
								isScope = true;
								break;
							}
						}
					}
				}
				if (!isJob) {
					// The employee qualifies on jobs when any key of their orgnJobs JSON is also a
					// key of the rule's bizJobs.
					Map<String, String> empJobs = utils.json2Map(emp.get("orgnJobs"));
					for (String jobNo : empJobs.keySet()) {
						if (bizJobs.containsKey(jobNo)) {
							isJob = true;
							break;
						}
					}
				}
				//范围和岗位都满足
				if (isJob && isScope) {
					bizMap.put(biz.get("bizNo"), biz.get("bizFlowNo"));
				}
			}
		}
		return bizMap;
	}
	//添加数据
	public Map<String, String> addBiz() {
		Map<String, Object> data = utils.jsonParams(req);
		Map<String, String> user = utils.userSelf(req);
		data.put("bizComp", user.get("userComp"));
		Map<String, Object> cond = utils.sameNo(data, "biz");
		// Without an explicit level, the level comes from getMaxCode over rows sharing this bizNo.
		if (!data.containsKey("bizLevel")) {
			int level = aolai.getMaxCode(null, "FF_BIZ", "bizLevel", cond);
			data.put("bizLevel", level);
		}
		// A new rule conflicts with an enabled rule of the same number and level that has the same
		// first scope or jobs entry.
		cond.put("bizState", "1");
		cond.put("bizLevel", data.get("bizLevel"));
		setCheckRuleCond(data, cond);
		if (aolai.exists(null, "FF_BIZ", cond)) {
			throw new FailedException("dataDuplicate");
		}
		utils.resetState(data, "bizState");
		// bizMark "1" marks rules created here; delLostData checks tasks and deletes nodes only
		// for such rows, while cloned rows get "0".
		data.put("bizMark", "1");
		data.put("bizOpUid", user.get("userId"));
		return addBizFlowNo(data);
	}
	//生成流程号，最多2次
	private Map<String, String> addBizFlowNo(Map<String, Object> data) {
		//生成流程号失败
		int times = 2;
		// Each attempt stores a fresh Digest.uuid8 flow number; a failed insert is logged and
		// retried once, and after two failures doFailed is thrown.
		while (times-- > 0) {
			data.put("bizFlowNo", Digest.uuid8());
			try {
				return aolai.addRecord(null, "FF_BIZ", data);
			} catch (Exception e) {
				log.error("addBizFlowNo...{}", e.getMessage());
			}
		}
		throw new FailedException("doFailed");
	}
	//更新数据
	public Map<String, String> setBiz() {
		Map<String, Object> data = utils.jsonParams(req);
		Map<String, String> user = utils.userSelf(req);
		data.put("bizComp", user.get("userComp"));
		Map<String, Object> cond = utils.sameNo(data, "biz");
		// The duplicate check excludes the row being edited, identified by its flow number.
		cond.put(utils.pHolder("bizFlowNo", "!="), data.get("bizFlowNo"));
		// Enabling conflicts with another enabled rule at the same level; any other state
		// conflicts with same-number rows whose state differs from the requested one.
		if ("1".equals(String.valueOf(data.get("bizState")))) {
			cond.put("bizState", "1");
			cond.put("bizLevel", data.get("bizLevel"));
		} else {
			cond.put(utils.pHolder("bizState", "!="), data.get("bizState"));
		}
		boolean mustCheck = setCheckRuleCond(data, cond);
		if (mustCheck && aolai.exists(null, "FF_BIZ", cond)) {
			throw new FailedException("dataDuplicate");
		}
		//bizNo不作为更新字段
		cond = utils.sameNo(data, "biz");
		cond.put("bizFlowNo", data.get("bizFlowNo"));
		cond.put(utils.pHolder("bizState", "!="), "2");
		utils.resetState(data, "bizState");
		data.put("bizOpUid", user.get("userId"));
		return aolai.update(null, "FF_BIZ", data, cond);
	}
	//检查条件:覆盖空间或岗位时
	private boolean setCheckRuleCond(Map<String, Object> data,
			Map<String, Object> cond) {
		// Mutates data, replacing each rule map with its JSON string for storage, and adds a
		// condition on the map's first entry. Returns true only when a rule was given and the
		// requested state is not "0".
		boolean mustCheck = false;
		String[] bizRules = { "bizScope", "bizJobs" };
		for (String key : bizRules) {
			Map<String, String> map = utils.obj2Map(data.get(key));
			if (!map.isEmpty()) {
				data.put(key, utils.obj2Str(map));
				Iterator<String> iterator = map.keySet().iterator();
				String fieldKey = iterator.next();
				String fieldValue = map.get(fieldKey);
				fieldKey = "( " + utils.jsonExt(key, fieldKey) + "{})";
				cond.put(fieldKey, fieldValue);
				mustCheck = true;
			}
		}
		if ("0".equals(data.get("bizState"))) {
			return false;
		} else {
			return mustCheck;
		}
	}
	//删除数据:有流程记录则不能删除
	@Transactional(rollbackFor=Throwable.class)
	public Map<String, String> delBiz() {
		Map<String, Object> where = utils.jsonParams(req);
		utils.setUserComp(req, where, "bizComp");
		return delBiz(where);
	}
	//删除数据
	private Map<String, String> delBiz(Map<String, Object> where) {
		// Deletion is refused while any FF_TASK row matches the rule. Otherwise its FF_NODE rows
		// are removed first, then the rule rows not in state "2"; the transaction rolls back both
		// on any Throwable.
		if (bizIsStarted(where)) return utils.failed("cantRemove");
		Map<String, String> result = delFlowNodes(where);
		log.debug("delFlowNodes...{}", result);
		where.put(utils.pHolder("bizState", "!="), "2");
		return aolai.delete(null, "FF_BIZ", where);
	}
	//流程是否启动
	private <T> boolean bizIsStarted(Map<String, T> where) {
		Map<String, Object> cond = FlowUtil.flowCond(where, "biz", "task");
		return taskIsExist(cond);
	}
	//任务是否存在
	private boolean taskIsExist(Map<String, Object> cond) {
		return aolai.exists(null, "FF_TASK", cond);
	}
	//数据被任务使用
	private <T> boolean taskIsStarted(Map<String, T> where, String key) {
		// Matches tasks of the module's company whose taskMode JSON field named by key (for
		// example modeId or modeFormNo) equals the module's value.
		Map<String, Object> cond = new HashMap<>();
		cond.put("taskComp", where.get("modeComp"));
		cond.put(utils.jsonExt("taskMode", key), where.get(key));
		return taskIsExist(cond);
	}
	//删除流程节点任务流
	private <T> Map<String, String> delFlowNodes(Map<String, T> where) {
		Map<String, Object> cond = FlowUtil.flowCond(where, "biz", "node");
		return aolai.delete(null, "FF_NODE", cond);
	}
	
	//-----------------------------------------------------------------
	
	//服务列表
	public Map<String, Object> getModeList() {
		Map<String, Object> where = utils.jsonParams(req);
		utils.setUserComp(req, where, "modeComp");
		List<Map<String, String>> list = getModeList(where);
		return utils.success(list);
	}
	//所有模块
	@SuppressWarnings("unchecked")
	List<Map<String, String>> getModeList(Map<String, Object> where) {
		// where is modified in place; this query is shared by getModeList, getBizModes and
		// moveFamily.
		FlowUtil.likeCond(where, "modeName");
		FlowUtil.invertCond(where, "modeState");
		String[] args = {null, "FF_MODE", "getModeList", "0"};
		return aolai.findAll(where, null, args);
	}
	//添加数据
	@SuppressWarnings("unchecked")
	public Map<String, String> addMode() {
		Map<String, Object> mode = utils.jsonParams(req);
		Map<String, String> user = utils.userSelf(req);
		mode.put("modeComp", user.get("userComp"));
		mode.put("modeOpUid", user.get("userId"));
		String[] keys = {"modeId", "modeComp", "modeName", "modePid"};
		if (aolai.exists("FF_MODE", utils.sameIf(mode, keys))) {
			throw new FailedException("duplicateName");
		}
		utils.resetState(mode, "modeType");
		// Any module whose parent is not "0" defaults to inheriting all three numbers. Every field
		// returned for the parent that the request lacks is then copied, so inherited numbers come
		// from the parent.
		if (!"0".equals(mode.get("modePid"))) {
			//未指定时继承父级的表单、流程和模板
			for (String[] in : INHERITS) {
				mode.putIfAbsent(in[0], "1");
			}
			Map<String, String> parent = getParentMode(mode);
			for (Map.Entry<String, String> e : parent.entrySet()) {
				if (!mode.containsKey(e.getKey())) {
					mode.put(e.getKey(), e.getValue());
				}
			}
		}
		mode.put("modeState", "1");
		return addMode(mode);
	}
	//生成模块编号，最多2次
	private Map<String, String> addMode(Map<String, Object> data) {
		//生成模块失败
		int times = 2;
		// Each attempt derives a new id from the current siblings; for example id "0103" gives
		// tier 2.
		while (times-- > 0) {
			String modeId = newModeId(data);
			data.put("modeTier", modeId.length() / 2);
			data.put("modeId", modeId);
			oneTierModeData(data, modeId);
			try {
				return aolai.addRecord(null, "FF_MODE", data);
			} catch (Exception e) {
				log.error("addMode...{}", e.getMessage());
			}
		}
		throw new FailedException("doFailed");
	}
	//一级模块的自定义数据
	private void oneTierModeData(Map<String, Object> data, String id) {
		// Only top-level modules, whose ids have two characters, own numbers derived from the id.
		// For example "03" gives formNo03, bizNo03 and tmplNo03, plus a default rule open to every
		// job with scope deptType "0".
		if (id.length() != 2) return;
		data.put("modeInForm", "0");
		data.put("modeInFlow", "0");
		data.put("modeInTmpl", "0");
		data.put("modeFormNo", "formNo" + id);
		data.put("modeBizNo", "bizNo" + id);
		data.put("modeTmplNo", "tmplNo" + id);
		Map<String, Object> bizData = new HashMap<>();
		bizData.put("bizNo", data.get("modeBizNo"));
		bizData.put("bizComp", data.get("modeComp"));
		bizData.put("bizOpUid", data.get("modeOpUid"));
		bizData.put("bizFlowNo", "flowNo" + id);
		bizData.put("bizScope", "{\"deptType\":\"0\"}");
		bizData.put("bizJobs", "{\"all\":\"1\"}");
		aolai.addRecord(null, "FF_BIZ", bizData);
	}
	//获取父级模块
	private Map<String, String> getParentMode(Map<String, Object> mode) {
		Map<String, Object> cond = FlowUtil.parent("mode", mode);
		// A parent id of "0" is looked up under company "0" instead of the user's company.
		if ("0".equals(cond.get("modeId"))) {
			cond.put("modeComp", "0");
		}
		Map<String, String> parent = aolai.findOne(null, "FF_MODE", cond, "getModeInfo");
		// A result carrying "status" is treated as a failed lookup; a parent of modeType "1"
		// cannot take children.
		if (parent.containsKey("status") || "1".equals(parent.get("modeType"))) {
			throw new FailedException();
		}
		return parent;
	}
	//移动模块
	@SuppressWarnings("unchecked")
	@Transactional(rollbackFor=Throwable.class)
	public Map<String, String> moveMode() {
		Map<String, Object> mode = utils.jsonParams(req);
		Map<String, String> user = utils.userSelf(req);
		mode.put("modeComp", user.get("userComp"));
		Map<String, Object> cond = utils.sameId(mode, "mode");
		// The stored name is kept so the duplicate check tests it against the siblings under the
		// new modePid.
		Map<String, String> self = aolai.findOne(null, "FF_MODE", cond);
		mode.put("modeName", self.get("modeName"));
		String[] keys = {null, "modeComp", "modeName", "modePid"};
		if (aolai.exists(null, "FF_MODE", utils.sameIf(mode, keys))) {
			throw new FailedException("duplicateName");
		}
		Map<String, String> parent = getParentMode(mode);
		Map<String, Object> fields = new HashMap<>();
		fields.put("modeOpUid", user.get("userId"));
		fields.put("modeTag", parent.get("modeTag"));
		fields.put("modePid", parent.get("modeId"));
		// Only numbers the module inherits are replaced by the new parent's; owned numbers stay.
		if ("1".equals(self.get("modeInForm"))) {
			fields.put("modeFormNo", parent.get("modeFormNo"));
		}
		if ("1".equals(self.get("modeInTmpl"))) {
			fields.put("modeTmplNo", parent.get("modeTmplNo"));
		}
		if ("1".equals(self.get("modeInFlow"))) {
			fields.put("modeBizNo", parent.get("modeBizNo"));
		}
		// The children are rewritten before the module itself, because moveFamily and cond still
		// depend on the old id.
		String modeId = newModeId(mode);
		fields.put("modeId", modeId);
		fields.put("modeTier", modeId.length() / 2);
		moveFamily(mode, fields);
		return aolai.update(null, "FF_MODE", fields, cond);
	}
	//下级随模块移动，继承的编号随之改变
	private void moveFamily(Map<String, Object> mode, Map<String, Object> fields) {
		// The old prefix is swapped for the new one. Moving "0102" to "0305" turns child "010201"
		// into "030501" (tier 3) and its parent "0102" into "0305".
		int len = String.valueOf(mode.get("modeId")).length();
		String newId = String.valueOf(fields.get("modeId"));
		String[] args = {null, "FF_MODE", "getModeList", "0"};
		for (Map<String, String> row : aolai.findAll(FlowUtil.child("mode", mode), null, args)) {
			Map<String, Object> data = new HashMap<>();
			String id = newId + row.get("modeId").substring(len);
			data.put("modeId", id);
			data.put("modePid", newId + row.get("modePid").substring(len));
			data.put("modeTier", id.length() / 2);
			data.put("modeTag", fields.get("modeTag"));
			for (String[] in : INHERITS) {
				// A descendant takes a new number only if it inherits that field and the moved
				// module's number was changed.
				if ("1".equals(row.get(in[0])) && fields.containsKey(in[1])) {
					data.put(in[1], fields.get(in[1]));
				}
			}
			aolai.update(null, "FF_MODE", data, utils.sameId(row, "mode"));
		}
	}
	//新的模块编号
	private String newModeId(Map<String, Object> data) {
		// The new id is built by utils.idCode from the parent id and the highest code among the
		// siblings, with width 2.
		Map<String, Object> cond = FlowUtil.brother("mode", data);
		int id = aolai.getMaxCode(null, "FF_MODE", "modeId", cond);
		return utils.idCode(data.get("modePid"), id, 2);
	}
	//删除数据：包括关联数据
	@Transactional
	public Map<String, String> delMode() {
		Map<String, Object> where = utils.jsonParams(req);
		Map<String, String> user = utils.userSelf(req);
		where.put("modeComp", user.get("userComp"));
		Map<String, String> mode = getMode(where);
		// Checks run in order: frozen state "2", failed lookup, a type "0" module that still has
		// descendants (the family count includes itself), tasks using the module, then removable
		// biz data.
		if ("2".equals(mode.get("modeState"))) {
			throw new FailedException("cantRemove");
		}
		if (mode.containsKey("status")) {
			throw new FailedException();
		}
		if ("0".equals(mode.get("modeType"))) {
			Map<String, Object> cond = FlowUtil.family("mode", where);
			if (aolai.count(null, "FF_MODE", cond) > 1) {
				throw new FailedException("cantRemove");
			}
		}
		if (taskIsStarted(mode, "modeId")) {
			throw new FailedException("cantRemove");
		}
		if (!delLostData("modeBizNo", mode)) {
			throw new FailedException("cantRemove");
		}
		//封装任务使用时会删除失败
		delLostData("modeFormNo", mode);
		delLostData("modeTmplNo", mode);
		return aolai.delete(null, "FF_MODE", where);
	}
	//获取数据
	public Map<String, String> getMode(Map<String, Object> where) {
		Map<String, Object> cond = utils.sameId(where, "mode");
		return aolai.findOne(null, "FF_MODE", cond);
	}
	//修改名称或标识或图标或排序
	@SuppressWarnings("unchecked")
	public Map<String, String> setMode() {
		Map<String, Object> params = utils.jsonParams(req);
		Map<String, String> user = utils.userSelf(req);
		params.put("modeComp", user.get("userComp"));
		String[] keys = {"modeName", "modeTag", "modeIdx", "modeIcon"};
		Map<String, Object> data = new HashMap<>();
		for (String key : keys) {
			if (params.containsKey(key)) {
				data.put(key, params.get(key));
			}
		}
		// Only name, tag, index and icon may change; a request with none of them is rejected.
		if (data.isEmpty()) return utils.invalidParams();
		String userId = user.get("userId");
		data.put("modeOpUid", userId);
		if (data.containsKey("modeName")) {
			keys = new String[] {"modeId", "modePid", "modeComp", "modeName"};
			if (aolai.exists(null, "FF_MODE", utils.sameIf(params, keys))) {
				throw new FailedException("duplicateName");
			}
		}
		// A new tag is written to the module's whole family before the module's own fields are
		// updated.
		if (data.containsKey("modeTag")) {
			Map<String, Object> cond = FlowUtil.family("mode", params);
			Map<String, Object> fields = new HashMap<>();
			fields.put("modeOpUid", userId);
			fields.put("modeTag", data.get("modeTag"));
			aolai.update(null, "FF_MODE", fields, cond);
		}
		Map<String, Object> where = utils.sameId(params, "mode");
		aolai.update(null, "FF_MODE", data, where);
		return utils.success();
	}
	//父级是否禁用或者冻结
	private void checkCanModifyState(Map<String, Object> params) {
		// The parent, or the company "0" root, must be in state 1 or 2; this check runs only when
		// a module leaves state "0".
		Map<String, Object> parent = FlowUtil.parent("mode", params);
		if ("0".equals(parent.get("modeId"))) parent.put("modeComp", "0");
		String[] values = {"1", "2"};
		parent.put(utils.pHolder("modeState", "in"), values);
		if (!aolai.exists("FF_MODE", parent)) {
			throw new FailedException("cantUpdate");
		}
	}
	//修改状态
	public Map<String, String> setModeState() {
		Map<String, Object> params = utils.jsonParams(req);
		Map<String, String> user = utils.userSelf(req);
		params.put("modeComp", user.get("userComp"));
		String userId = user.get("userId");
		utils.resetState(params, "modeState");
		Map<String, Object> fields = new HashMap<>();
		fields.put("modeOpUid", userId);
		fields.put("modeState", params.get("modeState"));
		Map<String, Object> where = utils.sameId(params, "mode");
		Map<String, String> result;
		// Disabling cascades to the enabled members of the family. Any other state updates only
		// this module, and only while it is currently "0".
		if ("0".equals(params.get("modeState"))) {
			Map<String, Object> cond = FlowUtil.family("mode", params);
			cond.put("modeState", "1");
			result = aolai.update(null, "FF_MODE", fields, cond);
		} else {
			checkCanModifyState(params);
			where.put("modeState", "0");
			result = aolai.update(null, "FF_MODE", fields, where);
		}
		if (utils.isSuccess(result)) {
			return utils.success();
		} else {
			return utils.invalidParams();
		}
	}
	//设置是否继承父模块配置
	@Transactional(rollbackFor=Throwable.class)
	public Map<String, String> setInheritMode() {
		Map<String, Object> mode = utils.jsonParams(req);
		Map<String, String> user = utils.userSelf(req);
		mode.put("modeComp", user.get("userComp"));
		mode.put("modeOpUid", user.get("userId"));
		// Only the first pair present is handled, checked in the order form, flow, template; each
		// pair needs both its flag and its number.
		if (mode.containsKey("modeInForm") && mode.containsKey("modeFormNo")) {
			return inheritMode(mode, "modeInForm", "modeFormNo");
		} else if (mode.containsKey("modeInFlow") && mode.containsKey("modeBizNo")) {
			return inheritMode(mode, "modeInFlow", "modeBizNo");
		} else if (mode.containsKey("modeInTmpl") && mode.containsKey("modeTmplNo")) {
			return inheritMode(mode, "modeInTmpl", "modeTmplNo");
		} else {
			return utils.invalidParams();
		}
	}
	//设置继承父模块
	private Map<String, String> inheritMode(Map<String, Object> mode, String inKey, String numKey) {
		Map<String, Object> fields = new HashMap<>();
		fields.put("modeOpUid", mode.get("modeOpUid"));
		boolean isInherit = "1".equals(mode.get(inKey));
		// Turning inheritance on first removes the module's own data for that field, using its
		// stored flags, then takes the parent's number. Turning it off copies the inherited rows
		// under a new number.
		if (isInherit) {
			Map<String, String> self = getMode(mode);
			if (self.containsKey("status") || !delLostData(numKey, self)) {
				throw new FailedException("cantInherit");
			}
			Map<String, String> parent = getParentMode(mode);
			fields.put(numKey, parent.get(numKey));
		} else {
			fields.put(numKey, cloneMode(numKey, mode));
		}
		String modeId = String.valueOf(mode.get("modeId"));
		int len = modeId.length();
		//非末级模块
		if (len / 2 < 3) {
			Map<String, Object> cond = FlowUtil.child("mode", mode);
			cond.put(inKey, "1");
			aolai.update(null, "FF_MODE", fields, cond);
		}
		Map<String, Object> where = utils.sameId(mode, "mode");
		where.put(inKey, isInherit ? "0" : "1");
		fields.put(inKey, isInherit ? "1" : "0");
		return aolai.update(null, "FF_MODE", fields, where);
	}
	//非继承时，删除继承的数据
	private <T> boolean delLostData(String numKey, Map<String, T> mode) {
		if ("modeBizNo".equals(numKey)) {
			// A module inheriting the flow owns no biz rows. Otherwise a started task on any
			// marked rule blocks the whole removal, and the marked rules' nodes are deleted before
			// all the module's rules.
			if ("1".equals(mode.get("modeInFlow"))) return true;
			Map<String, Object> where = FlowUtil.modeCond(mode, utils.initCap("biz"), "biz");
			List<Map<String, String>> items = getBizList(where);
			for (Map<String, String> biz : items) {
				if ("1".equals(biz.get("bizMark"))) {
					if (bizIsStarted(biz)) {
						return false;
					}
					delFlowNodes(biz);
				}
			}
			aolai.delete(null, "FF_BIZ", where);
		} else if ("modeTmplNo".equals(numKey)) {
			//是否被任务使用
			if (taskIsStarted(mode, numKey)) return true;
			if ("1".equals(mode.get("modeInTmpl"))) return true;
			Map<String, Object> where = FlowUtil.modeCond(mode, utils.initCap("tmpl"), "tmpl");
			aolai.delete(null, "FF_TMPL", where);
		} else if ("modeFormNo".equals(numKey)) {
			if (taskIsStarted(mode, numKey)) return true;
			if ("1".equals(mode.get("modeInForm"))) return true;
			Map<String, Object> where = FlowUtil.modeCond(mode, utils.initCap("form"), "form");
			aolai.delete(null, "FF_FORM", where);
		}
		return true;
	}
	//继承改变时，备份被继承的数据
	private String cloneMode(String numKey, Map<String, Object> mode) {
		if ("modeBizNo".equals(numKey)) {
			return cloneData(mode, "FF_BIZ", utils.initCap("biz"), "biz");
		} else if ("modeFormNo".equals(numKey)) {
			return cloneData(mode, "FF_FORM", utils.initCap("form"), "form");
		} else if ("modeTmplNo".equals(numKey)) {
			return cloneData(mode, "FF_TMPL", utils.initCap("tmpl"), "tmpl");
		} else {
			// An unrecognised key gets a fresh number with no rows copied.
			return Digest.uuid8();
		}
	}
	//备份继承的数据
	@SuppressWarnings("unchecked")
	private String cloneData(Map<String, Object> mode, String table, String src, String key) {
		// Copies every row of the referenced number whose state is not "0" under one fresh shared
		// number in state "1". The number is returned even when nothing was copied, and a failed
		// batch insert becomes doFailed.
		Map<String, Object> cond = FlowUtil.modeCond(mode, src, key);
		cond.put(utils.pHolder(key + "State", "!="), "0");
		String[] args = {null, table, "", "0"};
		List<Map<String, String>> list = aolai.findAll(cond, null, args);
		String newItemNo = Digest.uuid8();
		if (!list.isEmpty()) {
			List<Map<String, Object>> items = new ArrayList<>();
			for (int i = 0; i < list.size(); i++) {
				Map<String, String> item = list.get(i);
				item.put(key + "No", newItemNo);
				item.put(key + "State", "1");
				if ("biz".equals(key)) {
					putBizItem(item, i);
				}
				item.put(key + "OpUid", (String) mode.get("modeOpUid"));
				items.add(utils.map2Obj(item));
			}
			try {
				aolai.batchAdd(null, table, items, null, false);
			} catch (Exception e) {
				throw new FailedException("doFailed");
			}
		}
		return newItemNo;
	}
	//备份业务时添加字段
	private void putBizItem(Map<String, String> item, int incr) {
		item.put("bizMark", "0");
		// Each cloned rule gets its own flow number from Digest.uuid8 seeded with its list index.
		item.put("bizFlowNo", Digest.uuid8(incr));
	}
	//获取模块数据
	List<Map<String, String>> getBizModes(Map<String, String> bizMap, Map<String, Object> params) {
		// Returns the company's modules whose modeBizNo is a key of bizMap, each with that rule's
		// bizFlowNo added. An empty bizMap gives an empty list without a query.
		List<Map<String, String>> flowList = new ArrayList<>();
		if (!bizMap.isEmpty()) {
			Map<String, Object> where = new HashMap<>();
			where.put("modeComp", params.get("bizComp"));
			where.put(utils.pHolder("modeState", "!="), "0");
			if (!utils.isEmpty(params.get("modeId"))) {
				// A prefix match, so "01" selects module 01 and all its descendants.
				String key = utils.pHolder("modeId", "LIKE");
				where.put(key, params.get("modeId") + "%");
			}
			if (!utils.isEmpty(params.get("modeType"))) {
				where.put("modeType", params.get("modeType"));
			}
			List<Map<String, String>> modeList = getModeList(where);
			for (Map<String, String> mode : modeList) {
				String bizNo = mode.get("modeBizNo");
				if (bizMap.containsKey(bizNo)) {
					//补充流程号数据
					mode.put("bizFlowNo", bizMap.get(bizNo)); 
					flowList.add(mode);
				}
			}
		}
		return flowList;
	}
	//获取参数
	Map<String, Object> getBizParams() {
		Map<String, Object> params = utils.jsonParams(req);
		Map<String, String> user = utils.userSelf(req);
		params.put("bizComp", user.get("userComp"));
		// An explicit orgnEmpId is stored as empId; otherwise the current user's id is stored as
		// empUid.
		if (params.containsKey("orgnEmpId")) {
			params.put("empId", params.get("orgnEmpId"));
		} else {
			params.put("empUid", user.get("userId"));
		}
		return params;
	}
}
