/*
 * Drives a workflow task through its approval steps in one request: saving drafts, starting tasks,
 * approving, rejecting, probing and handing over nodes, and previewing a flow. Each public entry
 * point reads its parameters through the task or biz service, resolves the sponsoring employee,
 * and builds a FlowEngine over the flow's nodes and form data. The engine decides the work nodes,
 * which are then saved and notified, and the task is passed to followProcess when the engine
 * reports success. The flowEngine field is the shared state: initFlowEngine or flowPreview must
 * set it before the private helpers read it. Candidate approvers come from each node's JSON rules,
 * matched against the organisation's employees.
 */
package cn.ps1.soar.service;

import cn.ps1.aolai.service.AolaiService;
import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Digest;
import cn.ps1.aolai.utils.FailedException;
import cn.ps1.soar.dao.FlowDao;
import cn.ps1.soar.engine.FlowEngine;
import cn.ps1.soar.utils.FlowUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.annotation.RequestScope;

@Service
@RequestScope
public class EventEmitter {
  private static Logger log = LoggerFactory.getLogger(EventEmitter.class);

  @Autowired private AolaiService aolai;
  @Autowired private UtilsService utils;
  @Autowired private BizService bizSvc;
  @Autowired private FlowService flowSvc;
  @Autowired private OrgnService orgnSvc;
  @Autowired private TaskService taskSvc;
  @Autowired private FlowDao flowDao;
  @Autowired private HttpServletRequest req;

  /**
   * Set per entry call by initFlowEngine or flowPreview; the candidate, matching and node-handling
   * helpers below expect it to be non-null.
   */
  private FlowEngine flowEngine;

  /**
   * Saves a task without starting its flow. taskFormData is stored as a string, and checkReadyTask
   * either gives a new task an id or checks that an existing one may be edited. The task is then
   * added with state "0".
   */
  public Map<String, Object> saveTask() {
    var params = taskSvc.initTaskParams();
    var sponsor = getSponsorInfo(params);
    setJsonData(params, "taskFormData");
    checkReadyTask(params);
    taskSvc.addNewTask(params, sponsor, "0");

    return utils.success(params.get("taskId"));
  }

  /**
   * Runs in one transaction, so a FailedException from sponsor lookup, candidate matching or state
   * checks rolls back every write. The sponsor is put into the form data as empInfo so node rules
   * can read it.
   */
  @Transactional(rollbackFor = Throwable.class)
  public Object newWorkTask() {
    var params = taskSvc.initTaskParams();
    var sponsor = getSponsorInfo(params);
    if (params.containsKey("taskMode")) {
      setJsonData(params, "taskMode");
    }
    var formData = setJsonData(params, "taskFormData");
    formData.put("empInfo", sponsor);
    initFlowEngine(params, formData);

    return startTask(params, sponsor);
  }

  /**
   * Leaves the string form in params and returns a map view. A String value is parsed as JSON and
   * left unchanged; any other value is serialized back into params and then converted to a map.
   */
  private Map<String, Object> setJsonData(Map<String, Object> params, String fieldKey) {
    var obj = params.get(fieldKey);
    if(obj instanceof String) {
      return utils.json2Map(obj);
    }
    params.put(fieldKey, utils.obj2Str(obj));
    return utils.obj2Map(obj);
  }

  /**
   * Looks up the sponsor by taskEmpId, narrowed by company, department, language and, when
   * present, empSecty. A missing taskEmpId throws, no match throws denyAccess, and when several
   * employees match the first one is used.
   */
  private <T> Map<String, String> getSponsorInfo(Map<String, T> params) {
    var where = new HashMap<String, Object>();
    if (!params.containsKey("taskEmpId")) {
      throw new FailedException();
    }
    where.put("orgnEmpId", params.get("taskEmpId"));
    if (params.containsKey("empSecty")) {
      where.put("empSecty", params.get("empSecty"));
    }
    where.put("i18n", params.get("i18n"));
    where.put("orgnComp", params.get("taskComp"));
    where.put("orgnDept", params.get("taskDept"));
    var empList = orgnSvc.getEmpBy(where);
    if (empList.isEmpty()) {
      throw new FailedException("denyAccess");
    }
    return empList.get(0);
  }

  /**
   * handleNode passes null form data here because it only walks the existing work nodes of the
   * flow.
   */
  private void initFlowEngine(Map<String, Object> params, Map<String, Object> formData) {
    flowEngine = new FlowEngine(formData, flowSvc.getFlowNodes(params));
    flowEngine.setUserLang(params.get("i18n"));
  }

  /**
   * The first node must be found before candidates can be listed. If the caller still has to
   * choose approvers, the candidate list is returned and nothing is saved. Work nodes are saved
   * before the waiting node is set and the task row is added, and followProcess runs with state
   * "2" only when the engine reports success.
   */
  private Map<String, Object> startTask(Map<String, Object> params, Map<String, String> sponsor) {
    flowEngine.findFirstNode();
    var result = getCandidates(params);
    if (result != null) {
      return result;
    }

    // CHOSE nodeNo
    if (checkReadyTask(params)) {
      incrApproveIdx(params);
    }

    var workNodes = flowEngine.getWorkNodes();
    taskSvc.saveWorkNodes(params, workNodes);
    flowEngine.setWaitingNode(params);
    taskSvc.addNewTask(params, sponsor, "1");
    flowSvc.notifyAll(workNodes);
    if (flowEngine.isSucceed()) {
      params.put("taskState", "2");
      flowSvc.followProcess(params);
    }

    return utils.success(params.get("taskId"));
  }

  /**
   * A non-null result is the success response carrying the nodes that still need a manual choice,
   * returned when the request has no selection. Null means the caller may go on. A selection that
   * does not fit the candidates throws.
   */
  private Map<String, Object> getCandidates(Map<String, Object> params) {
    var candidates = flowEngine.getCandidates();
    if (!candidates.isEmpty()) {
      var selectee = params.get("candidates");
      if (selectee == null) {
        return utils.success(candidates);
      }
      if(!matchCandidate(candidates, selectee)) {
        throw new FailedException();
      }
    }
    return null;
  }

  /**
   * Each candidate node must appear in the selection under its nodeNo. If the selected empId is
   * one of the node's candidates it becomes the approver. Otherwise each listed approver found
   * among the candidates gets one, and none found fails. A node missing from the selection is not
   * counted: with 2 candidate nodes and 1 matched, approverCount is 1 and the result is false.
   */
  private boolean matchCandidate(List<Map<String, Object>> candidates, Object selectee) {
    List<Map<String, Object>> nodes = utils.obj2List(selectee);
    if (candidates.size() != nodes.size()) {
      return false;
    }

    int approverCount = 0;
    for (var candidate : candidates) {
      Map<String, String> node = utils.obj2Map(candidate.get("normalNode"));
      List<Map<String, String>> empList = utils.obj2List(candidate.get("candidates"));
      var nodeNo = node.get("nodeNo");
      var params = utils.findIn(nodes, "nodeNo", nodeNo);
      if (params == null) {
        continue;
      }
      var emp = utils.findIn(empList, "empId", params.get("empId"));
      if(emp == null) {
        List<String> list = utils.obj2List(params.get("approvers"));
        int count = 0;
        for(var empId: list) {
          emp = utils.findIn(empList, "empId", empId);
          if(emp == null) {
            continue;
          }
          // Each approver gets its own copy of the node map, so several setNodeApprover calls do
          // not share one map.
          flowEngine.setNodeApprover(new HashMap<>(node), emp);
          count++;
        }
        if(count == 0) {
          return false;
        }
      } else {
        flowEngine.setNodeApprover(node, emp);
      }
      approverCount++;
    }

    return candidates.size() == approverCount;
  }

  /**
   * A new task gets the id Digest.uuid8() followed by taskEmpId, and the method returns false. For
   * an existing task, empSecty must equal the stored taskUid or taskSecty and the stored state
   * must be 0, 4 or 5, or it throws; then it returns true.
   */
  private boolean checkReadyTask(Map<String, Object> params) {
    if (params.get("taskId") == null) {
      params.put("taskId", Digest.uuid8() + params.get("taskEmpId"));
      return false;
    }
    var taskInfo = taskSvc.getTaskInfo(params);
    var userId = params.get("empSecty");
    if (!userId.equals(taskInfo.get("taskUid"))
        && !userId.equals(taskInfo.get("taskSecty"))) {
      throw new FailedException("", "taskUid");
    }
    var taskState = taskInfo.get("taskState");
    if (!"0".equals(taskState)
        && !"5".equals(taskState)
        && !"4".equals(taskState)) {
      throw new FailedException("", "taskState");
    }

    return true;
  }

  /**
   * Reads the sponsor from empInfo in the form data. The user language comes from flowEngine, so
   * an engine must already exist.
   */
  public List<Map<String, String>> getCandidatesBy(Map<String, String> node, Map<String, Object> formData) {
    Map<String, String> sponsor = utils.obj2Map(formData.get("empInfo"));
    return getCandidates(node, sponsor);
  }

  //规则集 引擎 规则树。。。
  private List<Map<String, String>> getCandidates(Map<String, String> node, Map<String, String> sponsor) {
    var deptId = sponsor.get("deptId");
    List<Map<String, Object>> rules = utils.json2List(node.get("nodeRules"));
    var list = new ArrayList<Map<String, String>>();
    for (var rule : rules) {
      var where = new HashMap<String, Object>();
      where.put("i18n", flowEngine.getUserLang());
      if (rule.containsKey("employee")) {
        var empId = rule.get("employee");
        if(utils.findIn(list, "empId", empId) == null) {
          where.put("empComp", node.get("nodeComp"));
          where.put("empId", rule.get("employee"));
          list.addAll(orgnSvc.getEmployee(where));
        }
        continue;
      }
      where.put("orgnComp", node.get("nodeComp"));
      where.put("orgnJob", rule.get("nodeJob"));
      var empList = orgnSvc.getEmpBy(where);
      if (empList.isEmpty()) {
        continue;
      }
      log.debug("approver...{}", empList.get(0));
      Map<String, String> scope = utils.obj2Map(rule.get("nodeScope"));
      // Each scope key is tested on its own, so an approver who passes two keys reaches
      // addCandidate twice; addCandidate merges the repeat.
      for (var key : scope.keySet()) {
        for (var approver : empList) {
          var dept = approver.get("deptId");
          if(("all".equals(key) && !deptId.startsWith(dept))
          || (!"all".equals(key) && !matchRules(scope, key, approver, deptId))) {
            continue;
          }
          addCandidate(list, approver, rule.get("nodeJob"));
          log.debug("approver...{}", approver);
        }
      }
    }
    log.debug("Candidates...{}", list);
    return orgnSvc.setJobsName(list);
  }

  /**
   * deptLevel compares the length of deptId divided by FlowUtil.leafW() with the tier; with leafW
   * 2, "010203" is tier 3. deptType "0" accepts any type, and sameDept needs the sponsor's
   * department. Any other key must equal the approver's field compared as a string.
   */
  private boolean matchRules(Map<String, String> scope, String key, Map<String, String> emp,
                             String deptId) {
    var val = String.valueOf(scope.get(key));
    if("deptLevel".equals(key)) {
      int tier = Integer.parseInt(val);
      return emp.get("deptId").length() / FlowUtil.leafW() == tier;
    }
    if("deptType".equals(key)) {
      return "0".equals(val) || emp.get(key).equals(val);
    }
    if("sameDept".equals(key)) {
      return deptId.equals(emp.get("deptId"));
    }
    if(scope.containsKey(key) && val.equals(emp.get(key))) {
      return true;
    }
    return false;
  }

  /**
   * Keeps one entry per empId: a new approver is added as given, and a repeat reuses the stored
   * entry. orgnJobs becomes a JSON map of job ids set to "1", so someone found through two jobs
   * ends up with both keys.
   */
  private void addCandidate(List<Map<String, String>> list, Map<String, String> approver, Object job) {
    Map<String, String> jobs = new HashMap<>();
    var candidate = utils.findIn(list, "empId", approver.get("empId"));
    if (candidate == null) {
      list.add(approver);
    } else {
      approver = candidate;
      jobs = utils.json2Map(approver.get("orgnJobs"));
    }
    jobs.put((String)job, "1");
    approver.put("orgnJobs", utils.obj2Str(jobs));
  }

  /**
   * Each "{field} operator value" fragment whose operator part passes isValidExpr gets the form
   * value put in its place. Numbers go in bare and other values in single quotes. The fragments
   * are joined with the rules' joint word quoted by spaces, flowDao evaluates the result, and any
   * exception returns -1.
   */
  public int getActionIdx(Map<String, String> node, Map<String, Object> form) {
    Map<String, Object> rules = utils.json2Map(node.get("nodeRules"));
    var jt = new StringJoiner(utils.quote(rules.get("joint"), " "));
    List<String> event = utils.obj2List(rules.get("event"));
    for (var ev : event) {
      // "{amount} > 100" splits into "" and "amount} > 100", and then into "amount" and " > 100".
      // A piece with no closing brace, such as the text before the first "{", gives one element
      // and is skipped.
      var arr = ev.split("\\{ *");
      for (var str : arr) {
        var key = str.split(" *\\}");
        if (key.length == 1) {
          continue;
        }
        if (isValidExpr(key[1])) {
          var val = getFormValue(form, key[0]);
          // A non-empty value must be word characters, or letters, digits, % and CJK characters.
          // Anything else drops that fragment, while an empty value is kept.
          if (!"".equals(val)
              && !utils.isMatch(val, "\\w+")
              && !utils.isMatch(val, "[%0-9a-zA-Z\\u4e00-\\u9fa5]+")) {
            continue;
          }
          if (utils.isNumeric(val)) {
            jt.add(val + key[1]);
          } else {
            jt.add(utils.quote(val, "'") + key[1]);
          }
        }
      }
    }
    log.debug("> getActionIdx...{}", event);
    try {
      return flowDao.getActionIdx(jt.toString());
    } catch (Exception e) {
      log.warn("> getActionIdx...{}", event);
      return -1;
    }
  }

  /**
   * Follows a dotted path such as "a.b" through nested maps. A missing key, a non-map on the way
   * or a null at the end gives "".
   */
  private String getFormValue(Object obj, String keyStr) {
    String[] keys = keyStr.split("\\.");
    for (var key : keys) {
      log.debug("> getFormValue...{}", obj);
      if (obj instanceof Map) {
        Map<String, Object> map = utils.obj2Map(obj);
        obj = map.get(key);
      } else {
        obj = null;
      }
    }
    return obj == null? "": String.valueOf(obj);
  }

  /**
   * Every space-separated token must be one of these: a ConfUtil.SQL_EXPR entry (compared in lower
   * case), a number, a word that may be wrapped in quotes or %, or a quoted run of letters,
   * digits, % or CJK characters. One bad token rejects the expression, and empty text is accepted.
   */
  private boolean isValidExpr(String expr) {
    if (expr.length() > 0) {
      var arr = expr.split(" +");
      for (var str : arr) {
        if (str.length() != 0
            && !utils.findIn(ConfUtil.SQL_EXPR, str.toLowerCase())
            && !utils.isNumeric(str)
            && !utils.isMatch(str, "['%]*\\w+[%']*")
            && !utils.isMatch(str, "'[%0-9a-zA-Z\\u4e00-\\u9fa5]+'")) {
          log.error("invalid expr...{}", str);
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Rebuilds the engine from the ready task's stored form data and sponsor, then approves the
   * caller's node in one transaction.
   */
  @Transactional(rollbackFor = Throwable.class)
  public Object approveNode() {
    var params = taskSvc.getWorkParams();
    var task = taskSvc.getReadyTask(params);
    // getSponsorInfo reads i18n from the map it is given, so the request language is copied onto
    // the task first.
    task.put("i18n", (String)params.get("i18n"));
    var sponsor = getSponsorInfo(task);
    Map<String, Object> formData = utils.json2Map(task.get("taskFormData"));
    formData.put("empInfo", sponsor);
    initFlowEngine(params, formData);

    return approveNode(params, task);
  }

  /**
   * Follows the same path as startTask but confirms the current node instead of finding the first
   * one. After the state is saved and parallel branches are skipped, a true result from
   * taskSvc.jointlyCompleted throws isRollback. That aborts the transaction and undoes the writes
   * above.
   */
  private Object approveNode(Map<String, Object> params, Map<String, String> task) {
    flowEngine.confirmNode(params);
    var result = getCandidates(params);
    if (result != null) {
      return result;
    }

    var workNodes = flowEngine.getWorkNodes();
    taskSvc.saveWorkNodes(params, workNodes);
    flowEngine.setWaitingNode(params);
    taskSvc.setTaskState(params);
    skipParallelNodes(params);
    if(taskSvc.jointlyCompleted(flowEngine.getJointlyNode())) {
      throw new FailedException("isRollback");
    }
    flowSvc.notifyAll(workNodes);
    if (flowEngine.isSucceed()) {
      task.put("taskState", "2");
      flowSvc.followProcess(task);
    }

    return utils.success();
  }

  /**
   * Among the task's nodes still in state 0, those the engine flagged are set to state 3. Nothing
   * happens when no node was flagged.
   */
  private void skipParallelNodes(Map<String, Object> where) {
    var skipNodes = flowEngine.getSkipNodes();
    if (!skipNodes.isEmpty()) {
      log.debug("> skipParallelNodes...{}", skipNodes);
      where = utils.sameId(where,"task");
      where.put("stateReady", "0");
      where.put("stateSkip", "3");
      where.put("skipNodes", skipNodes);
      flowDao.skipParallelNodes(flowSvc.workJoinNode(), where);
    }
  }

  /**
   * handleNode with state "4" closes the caller's node and flags the parent of every other pending
   * node for skipping. rejectNode then sets the task to 4 and follows it up.
   */
  @Transactional(rollbackFor = Throwable.class)
  public Object rejectNode() {
    var params = taskSvc.getWorkParams();
    var task = taskSvc.getReadyTask(params);
    handleNode(params, "4");

    return rejectNode(params, task);
  }

  /**
   * Among pending nodes (workState "0"), finds the one whose workEmpId and nodeNo match the
   * request and adds it to the engine with the new state. workAgent is cleared when it equals that
   * node's workUid. If no node matches, it throws isLostWay.
   */
  private Map<String, String> handleNode(Map<String, Object> params, String workState) {
    initFlowEngine(params, null);
    var workNo = params.get("workNodeNo");
    var empId = params.get("workEmpId");
    Map<String, String> theNode = null;
    for (var node: flowEngine.getFlowNodes()) {
      if(!"0".equals(node.get("workState"))) {
        continue;
      }
      if (empId.equals(node.get("workEmpId"))
          && node.get("nodeNo").equals(workNo)) {
        setAgentEmpty(params, node.get("workUid"));
        flowEngine.addWorkNode(node, workState);
        theNode = node;
      } else if("4".equals(workState)) {
        flowEngine.addSkipNode(node.get("nodeParent"));
      }
    }
    if(theNode == null) {
      throw new FailedException("isLostWay");
    }
    return theNode;
  }

  private Object rejectNode(Map<String, Object> params, Map<String, String> task) {
    var workNodes = flowEngine.getWorkNodes();
    taskSvc.saveWorkNodes(params, workNodes);
    params.put("taskState", "4");
    taskSvc.setTaskState(params);
    skipParallelNodes(params);
    task.put("taskState", "4");
    flowSvc.followProcess(task);

    return utils.success();
  }

  public void setAgentEmpty(Map<String, Object> params, String opUid) {
    var agent = params.get("workAgent");
    if(agent != null && agent.equals(opUid)) {
      params.put("workAgent", "");
    }
  }

  /**
   * Raises the approve index on the FF_WORK row of choseNodeNo, limited by the task's work
   * conditions from taskSvc.workIf.
   */
  private int incrApproveIdx(Map<String, Object> params) {
    var where = taskSvc.workIf(params);
    where.put("workNodeNo", params.get("choseNodeNo"));
    return flowDao.incrApproveIdx("FF_WORK", where);
  }

  /**
   * Exactly one node approver is required. The caller's node is closed with state "1" and its
   * approve index raised. The new node is added as pending with trace type "3", then saved and
   * notified.
   */
  @Transactional(rollbackFor = Throwable.class)
  public Object probeNode() {
    var params = taskSvc.getWorkParams();
    taskSvc.getReadyTask(params);
    var nodes = taskSvc.getNodeApprovers(params);
    if (nodes.isEmpty() || nodes.size() > 1) {
      throw new FailedException();
    }
    handleNode(params, "1");
    incrApproveIdx(params);
    for (var newNode : nodes) {
      setTraceInfo(newNode, "3", params);
      flowEngine.addWorkNode(newNode, "0");
    }
    return handover(params);
  }

  /**
   * workTrace records, as JSON, the node number, employee and operation type the new node came
   * from. workNote falls back to workComment, and the comment and e-sign fields are cleared for
   * the next approver.
   */
  private void setTraceInfo(Map<String, String> newNode, String opType, Map<String, Object> params) {
    var trace = new HashMap<String, Object>();
    trace.put("nodeNo", params.get("workNodeNo"));
    trace.put("empId", params.get("workEmpId"));
    trace.put("type", opType);
    newNode.put("workTrace", utils.obj2Str(trace));
    var workNote = params.get("workNote");
    if (utils.isEmpty(workNote)) {
      workNote = params.get("workComment");
    }
    newNode.put("workNote", (String) workNote);
    newNode.put("workComment", "");
    newNode.put("workESign", "");
  }

  /**
   * The three handover variants differ only in the state given to the caller's node and the trace
   * type: front is 1/3, behind 2/1 and forgo 3/0.
   */
  @Transactional(rollbackFor = Throwable.class)
  public Object frontNode() {
    return handover("1", "3");
  }

  @Transactional(rollbackFor = Throwable.class)
  public Object behindNode() {
    return handover("2", "1");
  }

  @Transactional(rollbackFor = Throwable.class)
  public Object forgoNode() {
    return handover("3", "0");
  }

  /**
   * Closes the caller's pending node with workState, then adds a copy of it assigned to the
   * employee named in params.
   */
  private Object handover(String workState, String opType) {
    var params = taskSvc.getWorkParams();
    taskSvc.getReadyTask(params);
    var theNode = handleNode(params, workState);
    cloneNodeApprover(theNode, params, opType);

    return handover(params);
  }

  private Object handover(Map<String, Object> params) {
    var workNodes = flowEngine.getWorkNodes();
    taskSvc.saveWorkNodes(params, workNodes);
    flowSvc.notifyAll(workNodes);
    return utils.success();
  }

  /**
   * Handing a node to oneself throws. The named employee must exist in the node's company, or the
   * call fails before any approver is set.
   */
  private void cloneNodeApprover(Map<String, String> theNode, Map<String, Object> params, String opType) {
    var approver = params.get("employee");
    if (approver.equals(params.get("workEmpId"))) {
      throw new FailedException("", "employee");
    }
    Map<String, String> newNode = utils.obj2Map(theNode);
    setTraceInfo(newNode, opType, params);
    var where = new HashMap<String, Object>();
    where.put("i18n", flowEngine.getUserLang());
    where.put("empComp", newNode.get("nodeComp"));
    where.put("empId", approver);
    var empList = orgnSvc.getEmployee(where);
    if (empList.isEmpty()) {
      throw new FailedException();
    }
    flowEngine.setNodeApprover(newNode, empList.get(0));
  }

  public Map<String, Object> getBizFlows() {
    var params = bizSvc.getBizParams();
    return utils.success(getBizFlows(params));
  }

  /**
   * Writes orgnComp into the caller's map from bizComp and finds the matching employees. Flows are
   * then filtered by the biz number fields and, when it is non-empty, by bizState.
   */
  private Map<String, String> getBizFlows(Map<String, Object> where) {
    where.put("orgnComp", where.get("bizComp"));
    var empList = orgnSvc.getEmpBy(where);
    var params = utils.sameNo(where, "biz");
    if (!utils.isEmpty(where.get("bizState"))) {
      params.put("bizState", where.get("bizState"));
    }
    return bizSvc.getBizFlows(params, empList);
  }

  public Map<String, Object> getBizModes() {
    var params = bizSvc.getBizParams();
    var bizMap = getBizFlows(params);
    return utils.success(bizSvc.getBizModes(bizMap, params));
  }

  /**
   * Lists approvers without saving anything. An existing task supplies its flow number and
   * sponsor; otherwise taskFlowNo, taskEmpId and taskDept are required. The engine, built with no
   * form data or nodes, only carries the language that getCandidates reads. Only nodes with
   * nodeStyle "0" are listed.
   */
  public Object flowPreview() {
    var params = taskSvc.newTaskParams();
    Map<String, String> sponsor;
    if (params.containsKey("taskId")) {
      var task = taskSvc.getTaskInfo(params);
      params.put("taskFlowNo", task.get("taskFlowNo"));
      sponsor = getSponsorInfo(task);
    } else {
      var keys = new String[]{"taskFlowNo", "taskEmpId", "taskDept"};
      if (!utils.availParams(params, keys)) {
        throw new FailedException();
      }
      sponsor = getSponsorInfo(params);
    }
    var nodes = flowSvc.getFlowNodes(params);
    flowEngine = new FlowEngine(null, null);
    flowEngine.setUserLang(params.get("i18n"));
    var list = new ArrayList<Map<String, Object>>();
    for (var node : nodes) {
      if(!"0".equals(node.get("nodeStyle"))) {
        continue;
      }
      Map<String, Object> item = utils.map2Obj(node);
      var approvers = getCandidates(node, sponsor);
      item.put("candidates", getApprovers(approvers));
      list.add(item);
    }

    return utils.success(list);
  }

  /**
   * Cuts each candidate down to department name, employee name, job names, id and uid for display.
   */
  private List<Map<String, String>> getApprovers(List<Map<String, String>> candidates) {
    var approvers = new ArrayList<Map<String, String>>();
    for(var item: candidates) {
      var emp = new HashMap<String, String>();
      emp.put("deptName", item.get("deptName"));
      emp.put("empName", item.get("empName"));
      emp.put("orgnJobNames", item.get("orgnJobNames"));
      emp.put("empId", item.get("empId"));
      emp.put("empUid", item.get("empUid"));
      approvers.add(emp);
    }

    return approvers;
  }

  /**
   * Only a node with a taskId is looked up; otherwise the result is an empty list.
   */
  public List<Map<String, String>> choseApprovers(Map<String, String> node) {
    if (node.get("taskId") != null) {
      return taskSvc.choseApprovers(node);
    }
    return new ArrayList<>();
  }
}
