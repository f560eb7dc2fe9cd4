/*
 * Serves enumeration records in FF_ENUM, sends approval notices to a gateway, and copies users and
 * departments from a directory service into the caller's company. The no-argument enum methods
 * read the JSON body of the current request through enumParams and delegate to the map-taking
 * overloads. notifyAll and followProcess build one message map per recipient and post it through
 * sendMessage. syncUsers and syncDepts fetch a JSON list through directory and upsert one row per
 * entry via aolai.addRecord. All of these read the caller from the injected request, so they run
 * only while a request is in progress.
 */
package cn.ps1.soar.service;

import cn.ps1.aolai.service.AolaiService;
import cn.ps1.aolai.service.HttpsService;
import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Digest;
import cn.ps1.soar.utils.FlowUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 枚举参数、消息通知、组织同步
 */
@Service
public class ZeroService {

	private static Logger log = LoggerFactory.getLogger(ZeroService.class);

	@Autowired private AolaiService aolai;
	@Autowired private HttpsService https;
	@Autowired private UtilsService utils;
	@Autowired private HttpServletRequest req;
	@Autowired private Environment env;

	/**
	 * Every enum route starts from this map: the JSON body plus the enumComp field that
	 * utils.setUserComp sets from the request. Reads and writes therefore carry the enumComp key
	 * taken from the caller's request.
	 */
	private Map<String, Object> enumParams() {
		Map<String, Object> params = utils.jsonParams(req);
		utils.setUserComp(req, params, "enumComp");
		return params;
	}

	public Map<String, String> addEnumInfo() {
		return addEnumInfo(enumParams());
	}
	// 键和值都必填，同一个键可以有多个值
	public Map<String, String> addEnumInfo(Map<String, Object> data) {
		// The required keys come from the addEnumInfo setting, split on commas or semicolons. If
		// any key is absent, invalidParams is returned and nothing is written.
		String[] keys = ConfUtil.getValid("addEnumInfo").split(",|;");
		if (!utils.availParams(data, keys)) {
			return utils.invalidParams();
		}
		// The caller's userId is stored as the operator of the row.
		data.put("enumOpUid", utils.userSelf(req).get("userId"));
		return aolai.addRecord("FF_ENUM", data, true);
	}

	public Map<String, String> delEnumInfo() {
		return delEnumInfo(enumParams());
	}
	public Map<String, String> delEnumInfo(Map<String, Object> where) {
		// The condition map is also the WHERE of the delete, so the delete is refused unless every
		// key named by the delEnumInfo setting is present.
		String[] keys = ConfUtil.getValid("delEnumInfo").split(",|;");
		if (!utils.availParams(where, keys)) {
			return utils.invalidParams();
		}
		return aolai.delete("FF_ENUM", where);
	}

	// 某个键的所有值
	public Map<String, ?> getEnumType() {
		Map<String, Object> where = enumParams();
		// Without enumKey this route would list every enum of the company, so it returns
		// invalidParams instead.
		if (utils.isEmpty(where.get("enumKey"))) {
			return utils.invalidParams();
		}
		return utils.success(aolai.findAll(where, enumOrder(), enumArgs()));
	}

	public Map<String, Object> getEnumList() {
		return utils.success(aolai.findAll(enumParams(), enumOrder(), enumArgs()));
	}
	/**
	 * A LinkedHashMap keeps the insertion order, so rows sort by enumKey first and then by
	 * enumVal.
	 */
	private Map<String, String> enumOrder() {
		Map<String, String> order = new LinkedHashMap<>();
		order.put("enumKey", "ASC");
		order.put("enumVal", "ASC");
		return order;
	}
	private String[] enumArgs() {
		return new String[]{null, "FF_ENUM", "getEnumList", "0"};
	}

	public Map<String, ?> getEnumInfo() {
		Map<String, String> result = getEnumInfo(enumParams());
		// The overload returns either the row or a map that already carries status, for example
		// invalidParams or a not-found result. Only a plain row is wrapped in success.
		return result.containsKey("status") ? result : utils.success(result);
	}
	// 一条枚举，没有时返回带status的结果
	public Map<String, String> getEnumInfo(Map<String, Object> where) {
		if (utils.isEmpty(where.get("enumKey"))) {
			return utils.invalidParams();
		}
		return aolai.findOne("FF_ENUM", where);
	}

	public Map<String, Object> testBy() {
		return utils.success(utils.jsonParams(req));
	}

	/**
	 * 通知新激活的审批人
	 */
	public boolean notifyAll(Object comp, List<Map<String, String>> approvers) {
		// The flag starts true and is ANDed with each send. With three approvers where the second
		// post fails, the result is false, but &= still evaluates sendMessage for the third. An
		// empty list returns true.
		boolean sent = true;
		for (Map<String, String> node : approvers) {
			Map<String, Object> msg = new HashMap<>();
			msg.put("comp", comp);
			// The work and node fields of the record are renamed to the short keys of the message.
			msg.put("empId", node.get("workEmpId"));
			msg.put("uid", node.get("workUid"));
			msg.put("mobile", node.get("workMobi"));
			msg.put("mail", node.get("workMail"));
			msg.put("wechat", node.get("workWechat"));
			msg.put("taskId", node.get("workTaskId"));
			msg.put("flowNo", node.get("nodeFlowNo"));
			msg.put("nodeNo", node.get("nodeNo"));
			msg.put("text", "待审批：" + node.get("nodeName"));
			sent &= sendMessage(msg);
		}
		return sent;
	}

	/**
	 * 知会发起人：任务已完成（2）或被驳回（4）
	 */
	public boolean followProcess(Map<String, ?> task) {
		Map<String, Object> msg = new HashMap<>();
		msg.put("comp", task.get("taskComp"));
		msg.put("uid", task.get("taskUid"));
		msg.put("taskId", task.get("taskId"));
		msg.put("taskState", task.get("taskState"));
		// Only "2" reads as completed; every other state, such as "4", gets the rejected text.
		String state = "2".equals(task.get("taskState")) ? "已完成：" : "已驳回：";
		msg.put("text", state + task.get("taskTitle"));
		return sendMessage(msg);
	}

	private boolean sendMessage(Map<String, Object> msg) {
		// The gateway address is read from the soar.gateway.url property on each call. A null
		// reply from httpsPost counts as a failed send.
		String url = env.getProperty("soar.gateway.url");
		boolean sent = https.httpsPost(url, utils.obj2Str(msg)) != null;
		log.debug("sendMessage...{} {}", sent, msg);
		return sent;
	}

	private List<Map<String, String>> directory(String path, String comp) {
		// The company is URL-encoded as UTF-8. For path "/users" and company "A B", the URL ends
		// in "/users?comp=A+B".
		String url = env.getProperty("soar.directory.url") + path + "?comp="
				+ URLEncoder.encode(comp, StandardCharsets.UTF_8);
		String body = https.httpsGet(url);
		// A null body becomes null so that the sync methods can answer doFailed.
		return body == null ? null : utils.json2List(body);
	}

	/**
	 * 从目录同步本公司的用户：员工表及组织表
	 */
	@Transactional(rollbackFor = Throwable.class)
	public Map<String, String> syncUsers() {
		Map<String, String> user = utils.userSelf(req);
		String comp = user.get("userComp");
		List<Map<String, String>> users = directory("/users", comp);
		if (users == null) {
			return utils.failed("doFailed");
		}
		int count = 0;
		for (Map<String, String> item : users) {
			String mobi = item.get("mobile");
			// Entries whose mobile fails isMobile are skipped and not counted.
			if (!utils.isMobile(mobi)) {
				continue;
			}
			Map<String, Object> emp = new HashMap<>();
			emp.put("empComp", comp);
			// The employee id is the base62 form of the mobile number read as a long, so the same
			// mobile yields the same empId on every sync.
			emp.put("empId", Digest.enBase62(Long.valueOf(mobi)));
			// When the directory gives no uid, the mobile number stands in as the user id.
			emp.put("empUid", utils.isEmpty(item.get("uid")) ? mobi : item.get("uid"));
			emp.put("empName", item.get("name"));
			emp.put("empMobi", mobi);
			emp.put("empMail", item.get("mail"));
			emp.put("empDept", item.get("dept"));
			emp.put("empState", "1");
			emp.put("empOpUid", user.get("userId"));
			// The employee row and its organisation row are written together. Because of
			// rollbackFor Throwable, any exception later in the loop undoes all rows of this sync.
			aolai.addRecord("FF_EMPLOYEE", emp, true);
			Map<String, Object> orgn = new HashMap<>();
			orgn.put("orgnComp", comp);
			orgn.put("orgnDept", item.get("dept"));
			orgn.put("orgnEmpId", emp.get("empId"));
			orgn.put("orgnState", "1");
			orgn.put("orgnOpUid", user.get("userId"));
			aolai.addRecord("FF_ORGN", orgn, true);
			count++;
		}
		// The count covers only the entries that passed the mobile check.
		return utils.success(String.valueOf(count));
	}

	/**
	 * 从目录同步本公司的部门
	 */
	public Map<String, String> syncDepts() {
		Map<String, String> user = utils.userSelf(req);
		String comp = user.get("userComp");
		List<Map<String, String>> depts = directory("/depts", comp);
		if (depts == null) {
			return utils.failed("doFailed");
		}
		// All parent ids are gathered before the loop. A department is then a leaf ("1") only when
		// no entry names its id as pid, whatever the order of the list.
		List<String> pids = depts.stream().map(d -> d.get("pid")).toList();
		for (Map<String, String> item : depts) {
			String id = item.get("id");
			Map<String, Object> dept = new HashMap<>();
			dept.put("deptComp", comp);
			dept.put("deptId", id);
			// An empty pid marks a top department, stored with parent "0".
			dept.put("deptPid", utils.isEmpty(item.get("pid")) ? "0" : item.get("pid"));
			dept.put("deptName", item.get("name"));
			dept.put("deptType", item.get("type"));
			// The level is the id length divided by the code width per level, using integer
			// division. With a width of 2, id "0102" gives level 2.
			dept.put("deptLevel", id.length() / FlowUtil.leafW());
			dept.put("deptLeaf", pids.contains(id) ? "0" : "1");
			dept.put("deptState", "1");
			dept.put("deptOpUid", user.get("userId"));
			aolai.addRecord(FlowUtil.deptTable(), dept, true);
		}
		return utils.success(String.valueOf(depts.size()));
	}
}
