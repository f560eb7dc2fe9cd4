/*
 * Manages a company's organisation data from HTTP requests: departments, job positions, ranks,
 * employees and the FF_ORGN rows that place an employee in a department with a JSON object of job
 * codes. Each public method reads JSON parameters from the injected request and stamps the
 * caller's company, and usually the operator id, from the session user. It then checks for
 * duplicates or dependent rows and hands the work to AolaiService. Employee listings build a
 * table-join description with getOrgnEmpCond or getEmpCond, page it through getEmpList, and then
 * add agent, secretary and job names. Departments, jobs and ranks that are still referenced are
 * refused with "cantRemove", while employees and FF_ORGN rows are retired by setting their state
 * to "0".
 */
package cn.ps1.soar.service;

import cn.ps1.aolai.service.AolaiService;
import cn.ps1.aolai.service.HttpsService;
import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Digest;
import cn.ps1.aolai.utils.FailedException;
import cn.ps1.soar.dao.FlowDao;
import cn.ps1.soar.utils.FlowUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 组织服务<br>
 * 部门、职务、职级等组织架构相关
 */
@Service
public class OrgnService {

	private static Logger log = LoggerFactory.getLogger(OrgnService.class);

	/**
	 * Query name that every employee listing and lookup here passes to aolai alongside its join
	 * map.
	 */
	private static final String GET_EMPS = "getEmpList";

	@Autowired private AolaiService aolai;
	@Autowired private HttpsService https;
	@Autowired private UtilsService utils;
	/**
	 * Request that every public method reads its JSON parameters and session user from, so these
	 * methods depend on running inside a request.
	 */
	@Autowired private HttpServletRequest req;
	@Autowired private FlowDao flowDao;


	/**
	 * Lists the caller's company's employees through FF_ORGN, ordered by name; setUserComp stores
	 * the company under orgnComp, which getOrgnEmpCond then reads as the join company.
	 */
	public Map<String,Object> getEmpOfDept() {
		Map<String, Object> where = utils.jsonParams(req);
		utils.setUserComp(req, where, "orgnComp");
		Map<String, Map<String, String>> tables = getOrgnEmpCond(where);
		return getEmpList(tables, where, empByName());
	}
	/**
	 * LinkedHashMap keeps insertion order, which is the sort priority when more than one column is
	 * given.
	 */
	private Map<String,String> empByName() {
		Map<String, String> order = new LinkedHashMap<>();
		order.put("empName", "ASC");
		return order;
	}


	/**
	 * When the request names no particular employee (no orgnEmpId or empId) and gives either no
	 * empUid or the caller's own id, the listing is limited to the caller. Example: caller "u1"
	 * with params {} gets empSecty "u1", which getOrgnEmpCond turns into empUid = u1 OR empSecty =
	 * u1.
	 */
	public Map<String,Object> getEmpInDept() {
		Map<String, Object> where = utils.jsonParams(req);
		Map<String, String> user = utils.userSelf(req);
		if (!where.containsKey("orgnEmpId") && !where.containsKey("empId")) {
			Object empUid = where.get("empUid");
			String userId = user.get("userId");
			if (empUid == null || userId.equals(empUid)) {
				where.put("empSecty", userId);
			}
		}
		where.put("orgnComp", user.get("userComp"));
		// Here orgnComp is set straight from the session user rather than through setUserComp, so
		// it overrides any company the request sent.
		Map<String, Map<String, String>> tables = getOrgnEmpCond(where);
		return getEmpList(tables, where, sortDept());
	}

	/**
	 * Same listing as getEmpOfDept but sorted by department; a job filter comes in as orgnJob and
	 * is rewritten in getOrgnEmpCond.
	 */
	public Map<String,Object> getEmpByJob() {
		Map<String, Object> where = utils.jsonParams(req);
		utils.setUserComp(req, where, "orgnComp");
		Map<String, Map<String, String>> tables = getOrgnEmpCond(where);
		return getEmpList(tables, where, sortDept());
	}
	/**
	 * Department descending first, then employee name ascending within a department.
	 */
	private Map<String,String> sortDept() {
		Map<String, String> order = new LinkedHashMap<>();
		order.put("deptId", "DESC");
		order.put("empName", "ASC");
		return order;
	}

	/**
	 * Unpaged variant for callers in this package: it uses findAll with no row limit and does not
	 * add agent or job names.
	 */
	List<Map<String,String>> getEmpBy(Map<String, Object> where) {
		Map<String, Map<String, String>> tables = getOrgnEmpCond(where);
		Map<String, String> order = sortDept();
		return aolai.findAll(null, tables, GET_EMPS, where, order, null);
	}

	/**
	 * Inserts one FF_ORGN row linking an employee to a department; company, operator and active
	 * state "1" are forced here whatever the request sent.
	 */
	public Map<String,String> addOrgn() {
		Map<String, Object> data = utils.jsonParams(req);
		Map<String, String> user = utils.userSelf(req);
		data.put("orgnComp", user.get("userComp"));
		data.put("orgnOpUid", user.get("userId"));
		data.put("orgnState", "1"); // 认为记录都是在用的
		String jobs = null;
		if (data.containsKey("orgnJobs")) {
			jobs = utils.obj2Str( data.get("orgnJobs") );
		}
		// An absent orgnJobs, or one obj2Str turns into null, is stored as "{}" so later JSON
		// reads and jsonExt filters see an object.
		data.put("orgnJobs", jobs == null ? "{}" : jobs);
		return aolai.addRecord("FF_ORGN", data, true);
	}
	/**
	 * Retires FF_ORGN rows of the caller's company that match the request parameters, instead of
	 * deleting them.
	 */
	public Map<String,String> delOrgn() {
		Map<String, Object> where = utils.jsonParams(req);
		utils.setUserComp(req, where, "orgnComp");
		return delOrgn(where);
	}
	/**
	 * Shared with delEmployee; every FF_ORGN row matching where gets orgnState "0", for example
	 * all department links of one employee.
	 */
	private Map<String, String> delOrgn(Map<String, Object> where) {
		Map<String, Object> fields = new HashMap<>();
		fields.put("orgnState", "0");
		return aolai.update(null, "FF_ORGN", fields, where);
	}


	/**
	 * Returns the filtered departments, each with deptCount taken from the company value that
	 * setUserComp returned.
	 */
	public Map<String,Object> getDeptList() {
		Map<String, Object> where = utils.jsonParams(req);
		Object userComp = utils.setUserComp(req, where, "deptComp");
		List<Map<String, String>> items = getDeptList(where);
		return utils.success( deptGroupCount(items, userComp) );
	}
	/**
	 * Department ids nest by prefix, so a parent id becomes a LIKE prefix. Example: deptPid "01"
	 * gives deptId LIKE "01%", which matches "01" itself as well as "0101" and "010203".
	 */
	List<Map<String, String>> getDeptList(Map<String, Object> where) {
		Object pid = where.get("deptPid");
		if (!utils.isEmpty(pid)) {
			where.put(utils.pHolder("deptId", "LIKE"), pid+"%"); // 子级部门
			where.remove("deptPid");
		}
		FlowUtil.likeCond(where, "deptName");
		utils.resetState(where, "deptState");
		Map<String, String> order = new HashMap<>();
		order.put("deptId", "ASC");
		// Checked after resetState, so when no state filter remains, retired departments (state
		// "0") are left out.
		if (utils.isEmpty(where.get("deptState"))) {
			where.put(utils.pHolder("deptState", "!="), "0");
		}
		// Positional arguments for findAll: the department table from FlowUtil and the getDivnList
		// query.
		String[] args = new String[]{null, FlowUtil.deptTable(), "getDivnList", "0"};
		return aolai.findAll(where, order, args);
	}
	/**
	 * Counts active employees per empDept in one grouped query and attaches each count by exact
	 * deptId, so employees of child departments are not added to the parent. Example: counts
	 * {"0101": "3"} give "01" a deptCount of "0" and "0101" a deptCount of "3".
	 */
	private List<Map<String,String>> deptGroupCount(List<Map<String, String>> items, Object deptComp) {
		if (!items.isEmpty()) {
			Map<String, Object> cond = new HashMap<>();
			cond.put("empComp", deptComp);
			cond.put("empState", "1");
			String[] keys = { "empDept" };
			List<Map<String, String>> list = aolai.groupCount(null, "FF_EMPLOYEE", keys, cond);
			Map<String, String> tmp = utils.list2Map(list, "empDept", "CNT");
			String cnt;
			for (Map<String, String> item : items) {
				cnt = tmp.get(item.get("deptId"));
				item.put("deptCount", cnt==null ? "0" : cnt);
			}
		}
		return items;
	}

	/**
	 * Company and operator come from the session; a department matching the sameIf condition on
	 * id, company, parent and name is refused as duplicateName before insertion.
	 */
	public Map<String,String> addDept() {
		Map<String, Object> params = utils.jsonParams(req);
		Map<String, String> user = utils.userSelf(req);
		params.put("deptComp", user.get("userComp"));
		params.put("deptOpUid", user.get("userId"));
		// 部门名称是否有重复
		String[] keys = new String[]{"deptId", "deptComp", "deptPid", "deptName"};
		if (aolai.exists(FlowUtil.deptTable(), utils.sameIf(params, keys))) {
			throw new FailedException("duplicateName");
		}
		// Tells addTreeNode the table and which columns hold company, id, parent, leaf flag, level
		// and operator, so the tree columns are filled on insert.
		String[] parser = new String[]{FlowUtil.deptTable(), "deptComp", "deptId", "deptPid", "deptLeaf", "deptLevel", "deptOpUid"};
		params.put("deptState", "1");
		return aolai.addTreeNode(params, parser, FlowUtil.leafW());
	}
	/**
	 * Company is forced from the session so the update cannot reach another company's rows; the
	 * duplicate-name check runs only when deptName is in the request.
	 */
	public Map<String,String> setDept() {
		Map<String, Object> data = utils.jsonParams(req);
		if (data.containsKey("deptState")) {
			utils.resetState(data, "deptState");
		}
		Map<String, String> user = utils.userSelf(req);
		data.put("deptComp", user.get("userComp"));
		data.put("deptOpUid", user.get("userId"));
		if (data.containsKey("deptName")) {
			String[] keys = new String[]{"deptId", "deptComp", "deptPid", "deptName"};
			if (aolai.exists(FlowUtil.deptTable(), utils.sameIf(data, keys))) {
				throw new FailedException("duplicateName");
			}
		}
		Map<String, Object> where = utils.sameId(data, "dept");
		return aolai.update(FlowUtil.deptTable(), data, where);
	}
	/**
	 * Deletion is refused in order when FF_ORGN rows sit in the department, when FF_EMPLOYEE rows
	 * name it, or when child departments have it as deptPid. None of these checks filters by
	 * state, so retired links and departed employees also block deletion.
	 */
	public Map<String, String> delDept() {
		Map<String, Object> where = utils.jsonParams(req);
		utils.setUserComp(req, where, "deptComp");
		// 部门下有职位或有员工则无法删除
		Map<String, Object> cond = new HashMap<>();
		cond.put("orgnComp", where.get("deptComp"));
		cond.put("orgnDept", where.get("deptId"));
		if (aolai.exists(null, "FF_ORGN", cond)) {
			throw new FailedException("cantRemove");
		}
		Map<String, Object> cond1 = new HashMap<>();
		cond1.put("empComp", where.get("deptComp"));
		cond1.put("empDept", where.get("deptId"));
		if (aolai.exists(null, "FF_EMPLOYEE", cond1)) {
			throw new FailedException("cantRemove");
		}
		// 有下级部门则无法删除
		Map<String, Object> cond0 = new HashMap<>();
		cond0.put("deptComp", where.get("deptComp"));
		cond0.put("deptPid", where.get("deptId"));
		if (aolai.exists(null, FlowUtil.deptTable(), cond0)) {
			throw new FailedException("cantRemove");
		}
		// Unlike employees and FF_ORGN rows, a department is physically deleted.
		return aolai.delete(null, FlowUtil.deptTable(), where);
	}


	// 按公司列出所有员工
	public Map<String,Object> getEmpList() {
		// Employee listing with FF_EMPLOYEE as the base table (see getEmpCond), sorted by name,
		// for the caller's company.
		Map<String, Object> where = utils.jsonParams(req);
		utils.setUserComp(req, where, "empComp");
		Map<String, Map<String, String>> tables = getEmpCond(where);
		return getEmpList(tables, where, empByName());
	}
	/**
	 * Pages the join with ConfUtil.limitRows() as the row limit, then replaces items with the list
	 * after agent, secretary and job names have been added.
	 */
	private Map<String,Object> getEmpList(Map<String, Map<String, String>> t, Map<String, Object> where, Map<String,String> order) {
		Map<String,Object> result = aolai.queryList(null, t, GET_EMPS, where, order, null, ConfUtil.limitRows());
		List<Map<String, String>> list = utils.obj2List( result.get("items") );
		list = setAgentName(list);
		result.put("items", setJobsName(list));
		return utils.success( result );
	}
	/**
	 * Builds a table map for FF_EMPLOYEE as the base table with a null condition; in each joined
	 * table's condition, values are either the company literal or the column to join on (orgnEmpId
	 * to empId). The name filter and state reset are applied to where first, and empComp must
	 * already be a String there.
	 */
	Map<String, Map<String, String>> getEmpCond(Map<String, Object> where) {
		FlowUtil.likeCond(where, "empName");
		utils.resetState(where, "empState");
		Map<String, Map<String, String>> t = new HashMap<>();
		t.put("FF_EMPLOYEE", null);
		Map<String, String> cond1 = new HashMap<>();
		String empComp = (String) where.get("empComp");
		cond1.put( "orgnComp", empComp);
		cond1.put( "orgnEmpId", "empId");
		cond1.put( "orgnDept", "empDept");
		t.put("FF_ORGN", cond1);
		Map<String, String> cond2 = new HashMap<>();
		cond2.put( "deptComp", empComp);
		cond2.put( "deptId", "empDept");
		t.put(FlowUtil.deptTable(), cond2);
		return t;
	}
	// 按部门下的员工查
	Map<String, Map<String, String>> getOrgnEmpCond(Map<String, Object> where) {
		// Builds the join map with FF_ORGN as the base table and rewrites where in place. An
		// empSecty filter becomes an OR on empUid and empSecty with the same value; otherwise an
		// empId filter is copied to orgnEmpId.
		Map<String, Map<String, String>> t = new HashMap<>();
		t.put("FF_ORGN", null);
		Map<String, String> cond1 = new HashMap<>();
		if (where.containsKey("empSecty")) {
			String[] keys = { "empUid", "empSecty" };
			Object uid = where.get("empSecty");
			Object[] values = { uid, uid };
			where.put(utils.sqlOr(keys), values);
			where.remove("empSecty");
		} else if (where.containsKey("empId")) {
			where.put("orgnEmpId", where.get("empId"));
		}
		// Only "0" asks for departed employees; any other value, or none, becomes "1". The same
		// value goes into both the join condition and where.
		boolean isDepart = "0".equals(where.get("empState"));
		String empState = isDepart ? "0" : "1";
		String compId = (String) where.get("orgnComp");
		cond1.put( "empComp", compId);
		cond1.put( "empId", "orgnEmpId");
		cond1.put( "empState", empState);
		t.put("FF_EMPLOYEE", cond1);
		Map<String, String> cond2 = new HashMap<>();
		cond2.put( "deptComp", compId);
		cond2.put( "deptId", "orgnDept");
		t.put(FlowUtil.deptTable(), cond2);
		FlowUtil.likeCond(where, "empName");
		where.put("empState", empState);
		// 查部门时包括子部门
		if (where.containsKey("include")) {
			String key = utils.pHolder("orgnDept", "like");
			where.put(key, where.get("orgnDept") + "%");
			where.remove("orgnDept");
		}
		// 有某个职务的员工
		if (where.containsKey("orgnJob")) {
			// Filters on the job code inside the orgnJobs JSON through the jsonExt key, matched
			// against "1", the same form delJob uses.
			String key = utils.jsonExt("orgnJobs", where.get("orgnJob"));
			where.put(key, "1");
			where.remove("orgnJob");
		}
		return t;
	}
	/**
	 * Gathers distinct non-empty empAgent and empSecty uids across the list and resolves them in
	 * one getEmpsName query, using the first row's company for all rows. Unresolved uids get an
	 * empty name. Example: agents a and b plus secretary a give one lookup for [a, b].
	 */
	List<Map<String,String>> setAgentName(List<Map<String, String>> empList) {
		if (!empList.isEmpty()) {
			String[] keys = new String[]{"empAgent", "empSecty"};
			Set<String> set = new HashSet<>();
			for (Map<String,String> emp : empList) {
				for (String key : keys) {
					if (!utils.isEmpty(emp.get(key))) {
						set.add(emp.get(key));
					}
				}
			}
			log.debug("setAgentName...{}", set);
			// With no uids at all, the empAgentName and empSectyName fields are not added to any
			// row.
			if (!set.isEmpty()) {
				String compId = empList.get(0).get("empComp");
				Map<String, String> names = getEmpsName(compId, set);
				log.debug("getEmpsName...{}", names);
				String uid;
				String name;
				String[] vals = new String[]{"empAgentName", "empSectyName"};
				for (Map<String,String> emp : empList) {
					for (int i=0; i < keys.length; i++) {
						uid = emp.get(keys[i]);
						name = names.containsKey(uid) ? names.get(uid) : "";
						emp.put(vals[i], name);
					}
				}
			}
		}
		return empList;
	}
	/**
	 * orgnJobs is a JSON object keyed by job code; each value is replaced by the job name, written
	 * back as JSON, and joined with commas. Example: {"J1":"1","J2":"1"} with J1 Sales and J2
	 * Audit gives orgnJobNames "Sales,Audit", in the key order of json2Map's map.
	 */
	List<Map<String,String>> setJobsName(List<Map<String, String>> empList) {
		if (empList.isEmpty()) {
			return empList;
		}
		Object empComp = empList.get(0).get("empComp");
		Map<String, String> jobNames = getJobsName(empComp);
		Map<String,String> map;
		String jobs;
		for (Map<String,String> emp : empList) {
			jobs = emp.get("orgnJobs");
			if (jobs == null) {
				emp.put("orgnJobNames", "");
				continue;
			}
			map = utils.json2Map(jobs);
			for (String key : map.keySet()) {
				map.put(key, jobNames.get(key));
			}
			emp.put("orgnJobs", utils.obj2Str(map));
			jobs = String.join(",", map.values());
			emp.put("orgnJobNames", jobs);
		}
		return empList;
	}
	// 列出所有职位代码和名称
	private Map<String,String> getJobsName(Object jobComp) {
		// Loads every job of the company once per setJobsName call, keyed jobNo to jobName.
		Map<String, Object> cond = new HashMap<>();
		cond.put("jobComp", jobComp);
		String[] args = new String[]{null, "FF_JOB", "getJobList", "0"};
		List<Map<String, String>> list = aolai.findAll(cond, null, args);
		return utils.list2Map(list, "jobNo", "jobName");
	}
	// 列集合ID对应的姓名
	private Map<String, String> getEmpsName(Object empComp, Set<String> set) {
		// Maps empUid to empName within the company; with a null or empty set no IN filter is
		// added, so every employee of the company is returned.
		Map<String, Object> cond = new HashMap<>();
		cond.put("empComp", empComp);
		if (set!=null && !set.isEmpty()) {
			List<String> empSetList = new ArrayList<>(set);
			cond.put(utils.pHolder("empUid", "in"), empSetList);
		}
		String[] args = new String[]{null, "FF_EMPLOYEE", "getEmpName", "0"};
		List<Map<String, String>> list = aolai.findAll(cond, null, args);
		return utils.list2Map(list, "empUid", "empName");
	}

	/**
	 * Returns the first matching employee and throws FailedException with no message when nothing
	 * matches.
	 */
	public Map<String,Object> getEmpInfo() {
		Map<String, Object> where = utils.jsonParams(req);
		utils.setUserComp(req, where, "empComp");
		List<Map<String, String>> empList = getEmployee(where);
		if (empList.isEmpty()) {
			throw new FailedException();
		}
		return utils.success(empList.get(0));
	}
	// 查询某个员工
	List<Map<String, String>> getEmployee(Map<String, Object> where) {
		// Unpaged lookup over the getEmpCond join; it adds no names.
		Map<String, Map<String, String>> t = getEmpCond(where);
		return aolai.findAll(null, t, GET_EMPS, where, null);
	}

	/**
	 * Runs in one transaction, so if the employee insert fails after the FF_ORGN insert, both roll
	 * back. Rank defaults to the company's marked rank, and empUid defaults to the mobile number.
	 */
	@Transactional(rollbackFor = Throwable.class)
	public Map<String,String> addEmployee() {
		Map<String, Object> data = utils.jsonParams(req);
		Map<String, String> user = utils.userSelf(req);
		data.put("empComp", user.get("userComp"));
		data.put("empOpUid", user.get("userId"));
		if (!data.containsKey("empRank")) {
			data.put("empRank", getDefaultRank(data.get("empComp")));
		}
		if (!data.containsKey("empUid")) {
			data.put("empUid", data.get("empMobi"));
		}
		String mobi = (String) data.get("empMobi");
		if (!utils.isMobile(mobi)) {
			// Returns an error result instead of throwing, before any duplicate query or write.
			return utils.result("mobileRules");
		}
		sameEmpIf(data, "empUid");
		sameEmpIf(data, "empIdcard");
		sameEmpIf(data, "empMobi");
		if (!utils.isEmpty(data.get("empWorkId"))) {
			sameEmpIf(data, "empWorkId");
		}
		// empId is the mobile number parsed with Long.valueOf and base-62 encoded, so it relies on
		// isMobile having passed; two employees with the same mobile would get the same id, and
		// the empMobi duplicate check runs before this.
		data.put("empId", Digest.enBase62( Long.valueOf(mobi) ));
		return addEmployee(data);
	}
	/**
	 * Runs only when the field is present; a match on the sameIf condition over empId, the field
	 * and company throws "dataDuplicate_" plus the field, for example "dataDuplicate_empMobi".
	 */
	private void sameEmpIf(Map<String, Object> data, String field) {
		if (data.containsKey(field)) {
			String[] keys = new String[]{"empId", field, "empComp"};
			Map<String, Object> cond = utils.sameIf(data, keys);
			if (aolai.exists(null, "FF_EMPLOYEE", cond)) {
				log.debug("sameEmpIf...{}", cond);
				field = String.join("_", "dataDuplicate", field);
				throw new FailedException(field);
			}
		}
	}
	/**
	 * Inserts the FF_ORGN link first, then the employee; any non-success result throws. A
	 * FailedException keeps its message, while other exceptions are logged and reported as
	 * "doFailed".
	 */
	private Map<String,String> addEmployee(Map<String, Object> data) {
		Map<String, Object> orgn = new HashMap<>();
		orgn.put("orgnComp", data.get("empComp"));
		orgn.put("orgnDept", data.get("empDept"));
		orgn.put("orgnOpUid", data.get("empOpUid"));
		orgn.put("orgnState", "1"); // 认为记录都是在用的
		String jobs = null;
		if (data.containsKey("empJobs")) {
			jobs = utils.obj2Str( data.get("empJobs") );
		}
		orgn.put("orgnJobs", jobs == null ? "{}" : jobs);
		orgn.put("orgnEmpId", data.get("empId"));
		try {
			if (utils.isSuccess(aolai.addRecord(null, "FF_ORGN", orgn, true))) {
				if (utils.isSuccess(aolai.addRecord(null, "FF_EMPLOYEE", data))) {
					return utils.success();
				}
			}
			throw new FailedException();
		} catch (FailedException e) {
			throw new FailedException(e.getMessage());
		} catch (Exception e) {
			log.error("addEmployee...{}", e.getMessage());
		}
		throw new FailedException("doFailed");
	}


	/**
	 * empState is removed so state changes go through delEmployee. empUid is checked whenever it
	 * is present; idcard, mobile and work id are checked only when non-empty.
	 */
	@Transactional(rollbackFor = Throwable.class)
	public Map<String,String> setEmployee() {
		Map<String, Object> data = utils.jsonParams(req);
		if (data.containsKey("empState")) {
			data.remove("empState"); // 状态不在此修改
		}
		Map<String, String> user = utils.userSelf(req);
		data.put("empComp", user.get("userComp"));
		data.put("empOpUid", user.get("userId"));
		sameEmpIf(data, "empUid");
		if (!utils.isEmpty(data.get("empIdcard"))) {
			sameEmpIf(data, "empIdcard");
		}
		if (!utils.isEmpty(data.get("empMobi"))) {
			sameEmpIf(data, "empMobi");
		}
		if (!utils.isEmpty(data.get("empWorkId"))) {
			sameEmpIf(data, "empWorkId");
		}
		// Jobs are rewritten only on the FF_ORGN row for this employee in the given department, so
		// both fields are needed; a failed update throws and rolls back the transaction.
		if (data.containsKey("empJobs") && data.containsKey("empDept")) {
			Map<String, Object> where = new HashMap<>();
			where.put("orgnComp", data.get("empComp"));
			where.put("orgnEmpId", data.get("empId"));
			where.put("orgnDept", data.get("empDept"));
			Map<String, Object> fields = new HashMap<>();
			fields.put("orgnJobs", utils.obj2Str(data.get("empJobs")));
			if (utils.isFailed(aolai.update("FF_ORGN", fields, where))) {
				throw new FailedException();
			}
		}
		// The new agent is written to this employee's FF_WORK rows with workState "0", if any.
		if (data.containsKey("empAgent")) {
			Map<String, Object> fields = new HashMap<>();
			fields.put("workAgent", data.get("empAgent"));
			Map<String, Object> cond = new HashMap<>();
			cond.put("workComp", data.get("empComp"));
			cond.put("workEmpId", data.get("empId"));
			cond.put("workState", "0");
			// The result of this update is not checked.
			aolai.update("FF_WORK", fields, cond);
		}
		return aolai.update("FF_EMPLOYEE", data, utils.sameId(data, "emp"));
	}
	/**
	 * Soft delete: state "0" and a timestamp are set unless the caller supplies empState, in which
	 * case no timestamp is written. In both cases all of the employee's FF_ORGN rows are retired.
	 */
	public Map<String,String> delEmployee() {
		Map<String, Object> data = utils.jsonParams(req);
		Map<String, String> user = utils.userSelf(req);
		data.put("empComp", user.get("userComp"));
		data.put("empOpUid", user.get("userId"));
		if (!data.containsKey("empState")) {
			data.put("empState", "0");
			data.put("empDelete", utils.today("yyyy-MM-dd HH:mm:ss"));
		}
		// 删除员工则相应停用组织表里的记录
		Map<String, Object> cond = new HashMap<>();
		cond.put("orgnComp", data.get("empComp"));
		cond.put("orgnEmpId", data.get("empId"));
		delOrgn(cond);
		return aolai.update("FF_EMPLOYEE", data, utils.sameId(data, "emp"));
	}


	/**
	 * Lists the company's jobs, filtered by name, each with the number of people holding it.
	 */
	public Map<String,Object> getJobList() {
		Map<String, Object> where = utils.jsonParams(req);
		utils.setUserComp(req, where, "jobComp");
		FlowUtil.likeCond(where, "jobName");
		String[] args = new String[]{null, "FF_JOB", "getJobList", "0"};
		List<Map<String, String>> list = aolai.findAll(where, null, args);
		return utils.success( jobGroupCount(list, where.get("jobComp")) );
	}
	/**
	 * 统计每个职位的人数<br>
	 * 职位在组织表里统计
	 * @param list 职位列表
	 */
	private List<Map<String,String>> jobGroupCount(List<Map<String, String>> list, Object orgnComp) {
		// Runs one flowDao count per job, reusing cond with orgnJob overwritten on each pass; a
		// count that is not positive is stored as "0".
		if (!list.isEmpty()) {
			Map<String, Object> cond = new HashMap<>();
			cond.put("orgnComp", orgnComp);
			int cnt;
			for (Map<String,String> job : list) {
				cond.put("orgnJob", job.get("jobNo"));
				cnt = flowDao.groupEmpByJob(cond);
				job.put("jobCount", cnt > 0 ? String.valueOf(cnt) : "0");
			}
			log.debug("jobGroupCount...{}", list);
		}
		return list;
	}

	/**
	 * The duplicate check runs before jobNo is generated, so it only sees a jobNo the caller sent.
	 */
	public Map<String,String> addJob() {
		Map<String, Object> data = utils.jsonParams(req);
		Map<String, String> user = utils.userSelf(req);
		data.put("jobComp", user.get("userComp"));
		String[] keys = new String[]{"jobNo", "jobComp", "jobName"};
		if (aolai.exists("FF_JOB", utils.sameIf(data, keys))) {
			throw new FailedException("duplicateName");
		}
		data.put("jobOpUid", user.get("userId"));
		return addJob(data);
	}
	/**
	 * 添加职位
	 * <p>职位代码随机生成，插入异常时换个代码再试一次
	 * @param data 待插入的职位参数
	 * @return 结果
	 */
	private Map<String,String> addJob(Map<String, Object> data) {
		// The body runs at most twice, each time with a fresh uuid8 code. A FailedException is
		// rethrown at once without a retry, other exceptions are logged and retried, and two
		// failures end in "doFailed".
		for (int times = 2; times-->0; ) {
			data.put("jobNo", Digest.uuid8());
			try {
				return aolai.addRecord("FF_JOB", data);
			} catch (FailedException e) {
				throw new FailedException(e.getMessage());
			} catch (Exception e) {
				log.error("addJob...{}", e.getMessage());
			}
		}
		throw new FailedException("doFailed");
	}

	public Map<String,String> setJob() {
		Map<String, Object> data = utils.jsonParams(req);
		Map<String, String> user = utils.userSelf(req);
		data.put("jobComp", user.get("userComp"));
		if (data.containsKey("jobName")) {
			String[] keys = new String[]{"jobNo", "jobComp", "jobName"};
			if (aolai.exists("FF_JOB", utils.sameIf(data, keys))) {
				throw new FailedException("duplicateName");
			}
		}
		data.put("jobOpUid", user.get("userId"));
		// The row to update is selected by sameNo on the job prefix, with the company forced from
		// the session.
		return aolai.update("FF_JOB", data, utils.sameNo(data, "job"));
	}
	/**
	 * Refuses deletion when the job code appears in any FF_ORGN orgnJobs, FF_BIZ bizJobs or
	 * FF_NODE nodeRules of the company.
	 */
	public Map<String,String> delJob() {
		Map<String, Object> where = utils.jsonParams(req);
		Map<String, String> user = utils.userSelf(req);
		where.put("jobComp", user.get("userComp"));
		// 删除职位之前先检查是否在使用
		Map<String, Object> cond0 = new HashMap<>();
		cond0.put("orgnComp", where.get("jobComp"));
		cond0.put(utils.jsonExt("orgnJobs", where.get("jobNo")), "1");
		Map<String, Object> cond1 = new HashMap<>();
		cond1.put("bizComp", where.get("jobComp"));
		cond1.put(utils.jsonExt("bizJobs", where.get("jobNo")), "1");
		Map<String, Object> cond2 = new HashMap<>();
		cond2.put("nodeComp", where.get("jobComp"));
		// A plain text match, so it depends on the exact spacing. Example: code "ab12cd34" gives
		// %"nodeJob": "ab12cd34"%, and a rule stored without the space after the colon would not
		// match.
		String val = "%\"nodeJob\": \""+where.get("jobNo")+"\"%"; // JSON内容中有空格
		cond2.put(utils.pHolder("nodeRules", "like"), val);
		if(aolai.exists("FF_ORGN", cond0)
				|| aolai.exists("FF_BIZ", cond1)
				|| aolai.exists("FF_NODE", cond2) ) {
			throw new FailedException("cantRemove");
		}
		return aolai.delete("FF_JOB", where);
	}


	/**
	 * The company's default rank is the one with rankMark "1"; a findOne result holding "status"
	 * counts as not found and yields "".
	 */
	private String getDefaultRank(Object compId) {
		Map<String, Object> where = new HashMap<>();
		where.put("rankComp", compId);
		where.put("rankMark", "1");
		Map<String, String> result = aolai.findOne("FF_RANK", where);
		return result.containsKey("status") ? "" : result.get("rankId");
	}
	public Map<String,Object> getRankList() {
		Map<String, Object> where = utils.jsonParams(req);
		utils.setUserComp(req, where, "rankComp");
		FlowUtil.likeCond(where, "rankName");
		return utils.success( rankGroupCount(where) );
	}
	/**
	 * Same grouped counting as deptGroupCount, but a rank with no active employees gets "" rather
	 * than "0".
	 */
	private List<Map<String,String>> rankGroupCount(Map<String, Object> where) {
		log.debug("getRankList...{}",where);
		String[] args = new String[]{null, "FF_RANK", "getRankList", "0"};
		List<Map<String, String>> items = aolai.findAll(where, null, args);
		if (!items.isEmpty()) {
			Map<String, Object> cond = new HashMap<>();
			cond.put("empComp", where.get("rankComp"));
			cond.put("empState", "1");
			String[] keys = { "empRank" };
			List<Map<String, String>> list = aolai.groupCount(null, "FF_EMPLOYEE", keys, cond);
			Map<String, String> tmp = utils.list2Map(list, "empRank", "CNT");
			String cnt;
			for (Map<String, String> item : items) {
				cnt = tmp.get(item.get("rankId"));
				item.put("rankCount", cnt==null ? "" : cnt);
			}
		}
		return items;
	}
	/**
	 * Clearing the old default and inserting the new rank share one transaction, so a failed
	 * insert restores the previous default.
	 */
	@Transactional(rollbackFor = Throwable.class)
	public Map<String,String> addRank() {
		Map<String, Object> data = utils.jsonParams(req);
		Map<String, String> user = utils.userSelf(req);
		data.put("rankComp", user.get("userComp"));
		String[] keys = new String[]{"rankId", "rankComp", "rankName"};
		if (aolai.exists("FF_RANK", utils.sameIf(data, keys))) {
			throw new FailedException("duplicateName");
		}
		data.put("rankOpUid", user.get("userId"));
		// Clears every "1" mark in the company first, so the new row is left as the only marked
		// rank.
		clearDefaultRank(data);
		return addRank(data);
	}
	private void clearDefaultRank(Map<String, Object> data) {
		// Acts only when rankMark is exactly the string "1".
		if ("1".equals(data.get("rankMark"))) {
			Map<String, Object> cond = new HashMap<>();
			cond.put("rankComp", data.get("rankComp"));
			cond.put("rankMark", data.get("rankMark"));
			Map<String, Object> fields = new HashMap<>();
			fields.put("rankMark", "0");
			aolai.update("FF_RANK", fields, cond);
		}
	}
	/**
	 * rankId comes from getMaxCode with at least two digits: 7 gives "07", 123 gives "123". A
	 * retry recomputes the code, a FailedException is not retried, and two other failures give
	 * "doFailed".
	 */
	private Map<String,String> addRank(Map<String, Object> data) {
		Map<String, Object> cond = new HashMap<>();
		cond.put("rankComp", data.get("rankComp"));
		// 职级属于数据字典，编码可以使用顺序号
		int times = 2;
		while (times-- > 0) {
			int id = aolai.getMaxCode(null, "FF_RANK", "rankId", cond);
			data.put("rankId", String.format("%02d", id));
			try {
				return aolai.addRecord("FF_RANK", data);
			} catch (FailedException e) {
				throw new FailedException(e.getMessage());
			} catch (Exception e) {
				log.error("addRank...{}", e.getMessage());
			}
		}
		throw new FailedException("doFailed");
	}
	@Transactional(rollbackFor = Throwable.class)
	public Map<String,String> setRank() {
		Map<String, Object> data = utils.jsonParams(req);
		Map<String, String> user = utils.userSelf(req);
		data.put("rankComp", user.get("userComp"));
		if (data.containsKey("rankName")) {
			String[] keys = new String[]{"rankId", "rankComp", "rankName"};
			if (aolai.exists("FF_RANK", utils.sameIf(data, keys))) {
				throw new FailedException("duplicateName");
			}
		}
		data.put("rankOpUid", user.get("userId"));
		// When rankMark "1" is sent, every mark in the company, including this rank's, is cleared
		// before the update sets it again.
		clearDefaultRank(data);
		return aolai.update("FF_RANK", data, utils.sameId(data, "rank"));
	}
	/** 
	 * 删除职级
	 * <p>有员工使用该职级时无法删除
	 */
	public Map<String,String> delRank() {
		// Refuses deletion while any FF_EMPLOYEE row of the company uses the rank, whatever that
		// employee's state.
		Map<String, Object> where = utils.jsonParams(req);
		utils.setUserComp(req, where, "rankComp");
		Map<String, Object> cond = new HashMap<>();
		cond.put("empComp", where.get("rankComp"));
		cond.put("empRank", where.get("rankId"));
		if (aolai.exists("FF_EMPLOYEE", cond)) {
			throw new FailedException("cantRemove");
		}
		return aolai.delete("FF_RANK", where);
	}

}
