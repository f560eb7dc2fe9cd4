/*
 * Runs a workflow's tasks and their per-node work rows across FF_TASK, FF_WORK, FF_NODE, FF_INFORM
 * and FF_CHOSE through AolaiService, taking input from the request JSON. The helpers
 * newTaskParams, getWorkParams and taskParams build that parameter map and stamp the signed-in
 * user's company and id onto it, so scoping comes from the session instead of the body.
 * Package-level helpers share and mutate one params map across calls; for example, getReadyTask
 * writes workEmpId and taskFlowNo back for later steps to read. Listing methods build a condition
 * map plus an ordered table map whose join entries link work, task, inform and node rows.
 */
package cn.ps1.soar.service;

import cn.ps1.aolai.service.AolaiService;
import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.FailedException;

import java.util.ArrayList;
import java.util.HashMap;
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
public class TaskService {
	private static Logger log = LoggerFactory.getLogger(TaskService.class);
	/***
	 * @title aolai service
	 */
	@Autowired
    private AolaiService aolai;
	
	@Autowired
    private UtilsService utils;
	
	@Autowired
	private HttpServletRequest req;
	
	/**
	 * Request keys that workTaskCond reads for paging and for task-id and node-type filters.
	 */
	private static final String PAGE_SIZE="pageSize";
	private static final String PAGE_NO  ="pageNo";
	private static final String TASK_IDS ="taskIds";
	private static final String NODE_TYPES="nodeTypes";
	
	//待办任务处理表单数据字段
	private static final String[] WORK_FIELDS={
		"workComment","workESign","workEmpId","workEmpName","workAgent","workUid","workNote"
	};
	
	//删除的任务状态0\4\5
	private static final String[] CAN_DELETE={"5","0","4"};
	
	//已处理1\2\4
	private static final String[] WORK_DONE={"2","4","1"};
	
	//委托人代理人操作
	private static final String[] WORK_OP={"workUid","workAgent"};
	/**
	 * Paired with sqlOr and bound to the current user id twice, so a task matches when either
	 * taskUid or taskSecty is that user; WORK_OP does the same for workUid/workAgent.
	 */
	private static final String[] TASK_OP={"taskUid","taskSecty"};
	
	
	/***
	 * @title init a new task params
	 */
	Map<String, Object> initTaskParams(){
		// For a new task (no taskId), taskMode must convert to a map that holds every key
		// configured under taskMode, or FailedException is thrown; its modeName becomes taskTitle
		// and the mode is stored back as a string. For an existing task, the client's taskMode is
		// removed.
		Map<String, Object> params=newTaskParams();
		if(!params.containsKey("taskId")){
			//一定要解析
			Object obj=params.get("taskMode");
			Map<String, String> mode=utils.obj2Map(obj);
			// The config value splits on commas or semicolons, so "a,b;c" gives three required
			// keys.
			String[] keys=ConfUtil.getValid("taskMode").split(",|;");
			if(!utils.availParams(mode,keys)){
				throw new FailedException();
			}
			params.put("taskTitle", mode.get("modeName"));
			params.put("taskMode", utils.obj2Str(obj));
		}else{
			params.remove("taskMode");
		}
		return params;
	}
	
	/***
	 * @title add a base params from json string
	 */
	Map<String, Object> newTaskParams(){
	  // The put calls come after jsonParams, so empSecty and taskComp always hold the session
	  // user's id and company, whatever the body sent.
	  Map<String, Object> params=utils.jsonParams(req);
	  //无需前台参数
	  Map<String, String> user=utils.userSelf(req);
	  //taskSecty委托人操作，所以以empSecty为准确
	  params.put("empSecty", user.get("userId"));
	  params.put("taskComp", user.get("userComp"));
	  return params;
	}
	/***
	 * @title save work nodes
	 */
	Map<String, String> saveWorkNodes(Map<String,Object> params,List<Map<String, String>> workNodes){
		// An empty node list throws isLostWay before anything is written.
		if(workNodes.isEmpty()){
			throw new FailedException("isLostWay");
		}
		List<Map<String,Object>> workItems=new ArrayList<>();
		// The task id, the acting node number and the acting approver all come from params; they
		// decide which row receives the submitted form fields.
		Object workId=params.get("taskId");
		Object workNo=params.get("workNodeNo");
		Object approver=params.get("workEmpId");
		for(Map<String, String> node:workNodes){
			// workUpdate is removed from the source map before it is copied, so it is never part
			// of the inserted row.
			node.remove("workUpdate");
			Map<String, Object> theNode=utils.map2Obj(node);
			String nodeNo=node.get("workNodeNo");
			// A node without workNodeNo is treated as a node definition, not an existing work row:
			// it gets the task id, its nodeNo as workNodeNo, its nodeComp and workIdx "0", which
			// is the index the task joins filter on.
			if(nodeNo==null){
				nodeNo=node.get("nodeNo");
				theNode.put("workTaskId", workId);
				theNode.put("workNodeNo", nodeNo);
				theNode.put("workComp", node.get("nodeComp"));
				theNode.put("workIdx", "0");
				node.put("workTaskId", String.valueOf(workId));
			}
			String workEmpId=node.get("workEmpId");
			// Submitted form values go only to the row whose node number and workEmpId both match
			// the acting node and approver; every other row just gets "" for a field it lacks.
			for(String key:WORK_FIELDS){
				//避免前台篡改表单数据,操作节点的审批人
				if(nodeNo.equals(workNo)&&approver!=null&&approver.equals(workEmpId)){
					if(params.containsKey(key)){
						theNode.put(key, params.get(key));
					}else if(node.get(key)==null){
						theNode.put(key, "");
					}
				}else if(node.get(key)==null){
					theNode.put(key, "");
				}
			}
			// A missing trace is set to the acting nodeNo and empId as a string; deleteWorking
			// later matches rows on these two trace fields.
			String trace=node.get("workTrace");
			if(trace==null){
				Map<String, Object> map=new HashMap<>();
				map.put("nodeNo",params.get("workNodeNo"));
				map.put("empId",params.get("workEmpId"));
				theNode.put("workTrace", utils.obj2Str(map));
			}
			workItems.add(theNode);
		}
		log.debug("> saveWorkNodes...{}",workItems);
		// All rows go in a single batchAdd into FF_WORK, and a failed result throws doFailed.
		if(utils.isFailed(aolai.batchAdd(null, "FF_WORK",workItems,null,true))){
			throw new FailedException("doFailed");
		}
		return utils.success();
	}
	
	/****
	 * @title add a new task and return taskId
	 */
	Map<String,String> addNewTask(Map<String,Object> params,Map<String, String> sponsor,String taskState){
		// The sponsor supplies the name and uid; taskSecty is set only when the session user's
		// empSecty equals the sponsor's empSecty.
		params.put("taskEmpName", sponsor.get("empName"));
		params.put("taskUid", sponsor.get("empUid"));
		params.put("taskState", taskState);
		//taskSecty is ahead to empSecty 
		Object userId=params.get("empSecty");
		if(userId.equals(sponsor.get("empSecty"))){
			params.put("taskSecty", userId);
		}
		log.debug("> addNewTask...{}",params);
		return aolai.addRecord(null, "FF_TASK",params,true);
	}
	
	Map<String, String> getTaskInfo(Map<String, Object> where){
		// The lookup condition is built by sameId with the "task" prefix and run as the named
		// query getTaskInfo.
		Map<String, Object> cond=utils.sameId(where, "task");
		return aolai.findOne(null, "FF_TASK", cond,"getTaskInfo");
	}
	
	/***
	 * @title get current work task info
	 */
	Map<String, String> getReadyTask(Map<String,Object> params){
		// With no state given, only pending (state "0") work rows are looked up.
		return getReadyTask(params,"0");
	}
	Map<String, String> getReadyTask(Map<String,Object> params,String workState){
		// Finds the work row, joined to its task and node, for this task and node number in the
		// given state. The session user (workAgent, set by getWorkParams) must be its workUid or
		// workAgent. No row throws denyAccess; otherwise the first row by ascending taskId is used
		// and its workEmpId and taskFlowNo are copied into params.
		Map<String, Object> where=utils.sameId(params, "task");
		where.put("workNodeNo", params.get("workNodeNo"));
		where.put("workState", workState);
		//事务中写死邮箱本身，此时无需邮箱用户
		Object uid=params.get("workAgent");
		// Both branches of the OR bind the same id, one per WORK_OP column.
		Object[] values={uid,uid};
		where.put(utils.sqlOr(WORK_OP), values);
		Map<String, Map<String, String>> tables=workTables(where);
		Map<String, String> sort=new HashMap<>();
		sort.put("taskId", "ASC");
		List<Map<String, String>> list=aolai.findAll(null,tables,"getTaskList",where,sort);
		if(list.isEmpty()){
			throw new FailedException("denyAccess");
		}
		Map<String, String> task=list.get(0);
		params.put("workEmpId", task.get("workEmpId"));
		params.put("taskFlowNo", task.get("taskFlowNo"));
		return task;
	}
	
	/***
	 * @title update task state
	 */
	Map<String, String> setTaskState(Map<String,Object> params){
		//update task state
		batchInformSb(params);
		// batchInformSb runs first because it may put taskInform=1 into params, which then goes
		// out as an update field; the update is limited by a "<" condition on taskState against
		// "2".
		Map<String, Object> where=utils.sameId(params, "task");
		where.put(utils.pHolder("taskState", "<"), "2");
		return aolai.update(null, "FF_TASK", params,where);
	}
	
	/****
	 * @title batch  informed sb of task
	 */
	private void batchInformSb(Map<String,Object> params){
		// An empty informSb list returns early without setting taskInform; otherwise one FF_INFORM
		// row per employee records the task's company, id and taskNodeNo.
		List<Map<String, String>> empList=utils.obj2List(params.get("informSb"));
		if(empList.isEmpty()){
			return;
		}
		List<Map<String,Object>> items=new ArrayList<>();
		for(Map<String, String> emp:empList){
			Map<String, Object> item=new HashMap<>();
			item.put("informComp", params.get("taskComp"));
			item.put("informTaskId", params.get("taskId"));
			item.put("informNodeNo", params.get("taskNodeNo"));
			item.put("informEmpId",emp.get("empId"));
			item.put("informEmpUid",emp.get("empUid"));
			items.add(item);
		}
		if(utils.isFailed(aolai.batchAdd(null, "FF_INFORM", items,params.get("i18n"),true))){
			throw new FailedException();
		}
		// The flag is set only after the batch insert succeeded, because a failure throws first.
		params.put("taskInform", "1");
	}
	
	/***
	 * @title is jointly approvers completed or not?
	 */
	boolean jointlyCompleted(Map<String, String> jointlyNode){
		// A null node counts as not completed. Completion means no work row of the task is still
		// in state "0" or "1" for this node.
		if(jointlyNode==null){
			return false;
		}
		//works not done return false;
		Map<String, Object> where=workIf(jointlyNode);
		String[] values={"0","1"};//0,1
		where.put(pHolderIn("workState"), values);
		String nodeNo = jointlyNode.get("nodeNo");
		// With nodeStyle "3", child nodes are checked instead: for nodeNo "20", rows "201" and
		// "2015" match the like pattern, but "20" itself is excluded.
		if("3".equals(jointlyNode.get("nodeStyle"))){
			where.put(utils.pHolder("workNodeNo", "like"), nodeNo+"%");
			where.put(utils.pHolder("workNodeNo", "!="), nodeNo);
		}else{
			where.put(utils.pHolder("workNodeNo","="), nodeNo);
		}
		return !aolai.exists(null, "FF_WORK", where);
	}
	
	<T> Map<String, Object> workIf(Map<String, T> params){
		// Maps task keys to work columns (taskComp to workComp, taskId to workTaskId); the type
		// parameter lets both String and Object maps pass.
		Map<String, Object> where=new HashMap<>();
		where.put("workComp", params.get("taskComp"));
		where.put("workTaskId", params.get("taskId"));
		return where;
	}
	
	/***
	 * @title cancel task or finish task
	 */
	@Transactional(rollbackFor=Throwable.class)
	public Map<String, String> cancelTask(){
		//taskId,taskComp,taskState,requestParams....
		Map<String, Object> where=taskParams();
		// The requested state is saved before taskState is overwritten with "1" for the
		// active-task check.
		Object taskState=where.get("taskState");
		//only active task can be force stop by sponsor
		where.put("taskState", "1");
		// The user id comes from a request attribute, not from the JSON body.
		Object userId=req.getAttribute("userId");
		Map<String, Object> cond=workIf(where);
		Object[] values={userId,userId};
		cond.put(utils.sqlOr(WORK_OP), values);
		cond.put("workState", "0");
		// The caller may proceed as sponsor/secretary of an active task, or as workUid/workAgent
		// of a pending work row in it; with neither, invalidParams is returned and nothing
		// changes.
		if(!aolai.exists(null, "FF_TASK", where)&&!aolai.exists(null, "FF_WORK", cond)){
			return utils.invalidParams();
		}
		Map<String, Object> fields=new HashMap<>();
		//任务管理员操作设置任务状态为5
		//任务执行人操作设置为6
		taskState=("6".equals(taskState))?taskState:"5";
		fields.put("taskState", taskState);
		aolai.update(null, "FF_TASK", fields,utils.sameId(where, "task"));
		//任务管理员完成或终止，任务状态 5 或则 6
		//待审批执行人，任务状态 in(6,0)
		fields.put("workState", "5");
		//当前操作人
		fields.put("workUid", userId);
		// Every still-pending work row of the task moves to state "5" and records the caller as
		// workUid.
		Map<String, Object> workWhere=workIf(where);
		workWhere.put("workState", "0");
		aolai.update(null, "FF_WORK", fields,workWhere);
		return utils.success();
	}
	
	/***
	 * @title undo work or task at last
	 */
	@Transactional(rollbackFor=Throwable.class)
	public Map<String, String> undoTask(){
		// When a node number is given, only the caller's own node action is withdrawn; otherwise
		// the whole task goes back to draft.
		Map<String, Object> params=getWorkParams();
		if(params.containsKey("workNodeNo")){
			return undoWork(params);
		}
		// Pending work rows are deleted before the task state is set to "0"; any failure throws,
		// and the transaction rolls back.
		deleteWorking(params);
		Map<String, Object> fields=new HashMap<>();
		fields.put("taskState", "0");
		if(utils.isFailed(aolai.update(null, "FF_TASK",fields,taskParams()))){
			throw new FailedException();
		}
		return utils.success();
	}
	
	/***
	 * @title undo current work to last work
	 * @param params
	 * @return
	 */
	public Map<String, String> undoWork(Map<String, Object> params){
		// The caller must have a completed (state "2") row at this node, or denyAccess is thrown;
		// this call also fills params.workEmpId for the condition below.
		Map<String, String> task=getReadyTask(params,"2");
		Map<String, Object> fields=new HashMap<>();
		// That completed row is set back to pending (state "0").
		fields.put("workState", "0");
		Map<String,Object> cond=workIf(params);
		cond.put("workEmpId", params.get("workEmpId"));
		cond.put("workNodeNo", params.get("workNodeNo"));
		cond.put("workState", "2");
		if(utils.isFailed(aolai.update(null, "FF_WORK", fields, cond))){
			return utils.invalidParams();
		}
		
		//任意节点审批人(nodeIssue==3)为最后一个时
		if("3".equals(task.get("nodeIssue"))){
			List<Map<String, String>> approvers=getNodeApprovers(params,"0");
			if(approvers.size()==1){
				throw new FailedException("lostChance");
			}
		}
		
		//if all approvers are lost,cancel is denyed
		deleteWorking(params);
		return utils.success();
	}
	
	/***
	 * @title delete drafted unread works
	 */
	private void deleteWorking(Map<String, Object> params){
		// Selects rows of this task with a non-empty workEmpId, narrowed by trace empId and nodeNo
		// when params has them.
		Map<String, Object> cond=workIf(params);
		cond.put(utils.pHolder("workEmpId", "!="), "");
		if(params.containsKey("workEmpId")){
			cond.put(utils.jsonExt("workTrace","empId"),params.get("workEmpId"));
		}
		if(params.containsKey("workNodeNo")){
			cond.put(utils.jsonExt("workTrace","nodeNo"),params.get("workNodeNo"));
		}
		cond.put("workState", "0");
		if(utils.isFailed(aolai.delete(null, "FF_WORK", cond))){
			throw new FailedException("lostChance");
		}
		// The state filter is switched to "!= 0": any remaining row with the same trace has moved
		// on, so the undo is refused with lostChance.
		cond.put(utils.pHolder("workState", "!="), "0");
		cond.remove("workState");
		if(aolai.exists(null, "FF_WORK", cond)){
			throw new FailedException("lostChance");
		}
	}
	
	/***
	 * @title params get from request
	 * @return
	 */
	Map<String, Object> getWorkParams(){
		// Company and workAgent are overwritten from the session, so later filters on workAgent
		// use the real user.
		Map<String, Object> params=utils.jsonParams(req);
		Map<String, String> user=utils.userSelf(req);
		//这里taskComp为了准备数据
		params.put("taskComp", user.get("userComp"));
		//无需传递邮箱用户参数，防止事务中有人恶意修改审批人
		params.put("workAgent", user.get("userId"));
		return params;
	}
	
	/***
	 * @title get task list
	 */
	public Map<String, Object> getTaskList(){
		// The first workTaskCond builds paging and filter conditions; the second adds user and
		// state conditions to the same map and picks the tables. Results are newest first, capped
		// by ConfUtil.limitRows().
		Map<String, Object> params=utils.jsonParams(req);
		Map<String, Object> where=workTaskCond(params);
		Map<String, Map<String, String>> tables=workTaskCond(params,where);
		Map<String, String> order=new LinkedHashMap<>();
		order.put("taskCreate", "DESC");
		log.debug("> getTaskList...{}",tables);
		Map<String, Object> result=aolai.queryList(null,tables,"getTaskList",where,order,ConfUtil.limitRows());
		return utils.success(result);
	}
	
	/**
	 * Paging is applied only when pageSize is present. A comma string in nodeType wins over the
	 * nodeTypes list: "1,3" becomes ["1","3"].
	 */
	private Map<String, Object> workTaskCond(Map<String, Object> params){
		Map<String, Object> where = new HashMap<>();
		if(params.containsKey(PAGE_SIZE)){
			where.put("pageNo", params.get(PAGE_NO));
			where.put("pageSize", params.get(PAGE_SIZE));
		}
		if(!utils.isEmpty(params.get(TASK_IDS))){
			where.put(pHolderIn("taskId"), params.get(TASK_IDS));
		}
		if(params.containsKey("nodeType")){
			String nodeType=String.valueOf(params.get("nodeType"));
			where.put(pHolderIn("nodeType"), nodeType.split(","));
		}else if(!utils.isEmpty(params.get(NODE_TYPES))){
			where.put(pHolderIn("nodeType"), params.get(NODE_TYPES));
		}
		putJsonExtParams(params,where);
		return where;
	}
	
	/**
	 * Goes through the same path as getTaskList; the inform tables are chosen when the request
	 * carries taskInform "1".
	 */
	public Map<String, Object> getInformTasks(){
		return getTaskList();
	}
	
	public Map<String, Object> getInformList(){
		// The body is the condition, with informComp forced to the user's company, and FF_INFORM
		// is joined to FF_EMPLOYEE on company and informEmpId.
		Map<String, Object> where=utils.jsonParams(req);
		utils.setUserComp(req,where,"informComp");
		Map<String,Map<String,String>> tables=new HashMap<>();
		tables.put("FF_INFORM", null);
		Map<String, String> cond=new HashMap<>();
		cond.put("empComp", "informComp");
		cond.put("empId", "informEmpId");
		tables.put("FF_EMPLOYEE",cond);
		return utils.success(aolai.findAll(null, tables, "getInformList", where, null));
	}
	
	private void putJsonExtParams(Map<String, Object> params,Map<String, Object> where){
		// Every request key containing "json_extract" is copied unchanged as a condition key.
		for(Map.Entry<String, Object> e:params.entrySet()){
			if(e.getKey().contains("json_extract")){
				where.put(e.getKey(), e.getValue());
			}
		}
	}
	
	/**
	 * Scopes the list to the user's company; a request with neither taskState nor workState throws
	 * FailedException.
	 */
	private Map<String, Map<String, String>> workTaskCond(Map<String, Object> params,Map<String, Object> where){
		Map<String, String> user=utils.userSelf(req);
		where.put("taskComp",user.get("userComp"));
		where.put("taskUrgent", params.get("taskUrgent"));
		Object taskState=params.get("taskState");
		Object workState=params.get("workState");
		if(utils.isEmpty(taskState)&&utils.isEmpty(workState)){
			//error invalid param
			throw new FailedException();
		}
		//in table work and task
		String uid=user.get("userId");
		String[] values={uid,uid};
		// Work-driven list: "0" gives pending rows on active tasks, "2" gives rows in states 1, 2
		// or 4 within the workUpdate period, and any other value applies the period only. All of
		// these use nodeStyle "0" and require the user as workUid or workAgent.
		if(utils.isEmpty(taskState)){
			if("0".equals(workState)){
				where.put("workState", "0");
				where.put("taskState", "1");
			}else if("2".equals(workState)){
				setTaskPeriod(params, where, "workUpdate");
				where.put(pHolderIn("workState"), WORK_DONE);
			}else{
				if(utils.isEmpty(workState)){
					throw new FailedException();
				}
				setTaskPeriod(params, where, "workUpdate");
			}
			where.put("nodeStyle", "0");
			where.put(utils.sqlOr(WORK_OP),values);
			return workTables(where);
		}
		// Task-driven list: "0" excludes workState "2", "all" filters by the creation period only,
		// and any other value is matched exactly and also filtered by that period.
		if("0".equals(taskState)){
			where.put(utils.pHolder("workState", "!="), "2");
		}else if("all".equals(taskState)){
			setTaskPeriod(params, where, "taskCreate");
		}else{
			if(utils.isEmpty(taskState)){
				throw new FailedException();
			}
			where.put("taskState", taskState);
			setTaskPeriod(params, where, "taskCreate");
		}
		// The inform view matches notified rows by informEmpUid; otherwise the user must be the
		// task's taskUid or taskSecty.
		if("1".equals(params.get("taskInform"))){
			where.put("informEmpUid", user.get("userId"));
			return informTables(where);
		}else{
			where.put(utils.sqlOr(TASK_OP),values);
			return taskTables(where);
		}
	}
	
	private String pHolderIn(String key){
		return utils.pHolder(key, "in");
	}
	
	/***
	 * @title set task crate between
	 */
	private void setTaskPeriod(Map<String,Object> params,Map<String,Object> where,String time){
		// A start date not in yyyy-MM-dd form falls back to utils.prevMonth("",3) with "01"
		// appended; a valid one gets " 00:00:00" appended.
		String startDate=(String) params.get("startDate");
		String endDate=(String) params.get("endDate");
		if(!utils.isDatetime(startDate, "yyyy-MM-dd")){
			startDate=utils.prevMonth("",3)+"01";
		}else{
			startDate=startDate+" 00:00:00";
		}
		where.put(utils.pHolder(time,">="),startDate);
		// The end date gets " 23:59:59" so that the whole day is included; a missing end leaves no
		// upper bound, and a malformed one throws.
		if(utils.isDatetime(endDate, "yyyy-MM-dd")){
			where.put(utils.pHolder(time, "<="), endDate+" 23:59:59");
		}else if(endDate!=null){
			throw new FailedException();
		}
		log.debug("setTaskPeriod...{}",where);
	}
	
	/**
	 * The LinkedHashMap keeps the join order: FF_WORK first with no join map, then FF_TASK, then
	 * FF_NODE. Join values are either another table's column name or a fixed value such as the
	 * company id.
	 */
	private Map<String, Map<String, String>> workTables(Map<String, Object> where){
		Map<String, Map<String, String>> tables=new LinkedHashMap<>();
		String taskComp=(String) where.get("taskComp");
		tables.put("FF_WORK",null);
		Map<String, String> taskJoin=new HashMap<>();
		taskJoin.put("taskComp",taskComp);
		taskJoin.put("taskId","workTaskId");
		tables.put("FF_TASK",taskJoin);
		return workJoinNode(taskComp, tables,(String) where.get("nodeStyle"));
	}
	
	/**
	 * Chain: FF_INFORM, then FF_TASK on company and task id, then FF_WORK at the task's current
	 * node for the informed employee, then FF_NODE.
	 */
	private Map<String, Map<String, String>> informTables(Map<String, Object> where){
		Map<String, Map<String, String>> tables=new LinkedHashMap<>();
		tables.put("FF_INFORM",null);
		Map<String, String> cond=new HashMap<>();
		cond.put("taskComp","informComp");
		cond.put("taskId","informTaskId");
		tables.put("FF_TASK",cond);
		String taskComp=(String) where.get("taskComp");
		taskJoinWork(taskComp, tables, "informEmpId");
		return workJoinNode(taskComp, tables,(String) where.get("nodeStyle"));
	}
	
	/**
	 * Chain: FF_TASK, then its FF_WORK row at the current node, then FF_NODE; the where map here
	 * carries no nodeStyle, so null is passed.
	 */
	private Map<String, Map<String, String>> taskTables(Map<String, Object> where){
		Map<String, Map<String, String>> tables=new LinkedHashMap<>();
		tables.put("FF_TASK",null);
		String taskComp=(String) where.get("taskComp");
		taskJoinWork(taskComp, tables);
		return workJoinNode(taskComp, tables,(String) where.get("nodeStyle"));
	}
	
	private void taskJoinWork(String workComp,Map<String, Map<String, String>> tables){
		taskJoinWork(workComp, tables,null);
	}
	/**
	 * Links the task to the work row of its current node (taskNodeNo) with workIdx "0"; workEmpId
	 * is added only when a column name is given.
	 */
	private void taskJoinWork(String workComp,Map<String, Map<String, String>> tables,String empIdKey){
		Map<String, String> workJoin=new HashMap<>();
		workJoin.put("workComp",workComp);
		//task join work and node
		workJoin.put("workNodeNo","taskNodeNo");
		workJoin.put("workTaskId","taskId");
		workJoin.put("workIdx","0");
		if(empIdKey!=null) {
			workJoin.put("workEmpId",empIdKey);
		}
		tables.put("FF_WORK",workJoin);
	}
	
	/**
	 * The node is matched by number and flow, with company and nodeStyle as fixed values.
	 */
	private Map<String, Map<String, String>> workJoinNode(String nodeComp,Map<String, Map<String, String>> tables,String nodeStyle){
		Map<String, String> nodeJoin=new HashMap<>();
		nodeJoin.put("nodeComp",nodeComp);
		nodeJoin.put("nodeStyle",nodeStyle);
		nodeJoin.put("nodeNo","workNodeNo");
		nodeJoin.put("nodeFlowNo","taskFlowNo");
		tables.put("FF_NODE",nodeJoin);
		return tables;
	}
	
	/***
	 * @title get task info more than basic
	 */
	public Map<String, Object> getTaskInfo(){
		// The existence check uses taskParams, so the caller must be the task's taskUid or
		// taskSecty before the row is loaded by id.
		Map<String, Object> where=taskParams();
		if(aolai.exists(null,"FF_TASK",where)){
			Map<String, Object> cond=utils.sameId(where, "task");
			return utils.success(aolai.findOne(null, "FF_TASK",cond));
		}else{
			throw new FailedException();
		}
	}
	
	@Transactional(rollbackFor=Throwable.class)
	public Map<String, String> delTask(){
		// Deletion is allowed only for task states 5, 0 or 4; otherwise invalidParams is returned.
		Map<String, Object> where=taskParams();
		where.put(pHolderIn("taskState"), CAN_DELETE);
		if(!aolai.exists(null,"FF_TASK",where)){
			return utils.invalidParams();
		}
		// The task row is deleted first, then every work row of that task.
		aolai.delete(null,"FF_TASK",utils.sameId(where, "task"));
		aolai.delete(null, "FF_WORK",workIf(where));
		return utils.success();
	}
	
	/**
	 * The request body becomes the condition, scoped to the user's company and to tasks where the
	 * user is taskUid or taskSecty.
	 */
	private Map<String, Object> taskParams(){
		Map<String, Object> where=utils.jsonParams(req);
		Map<String, String> user=utils.userSelf(req);
		where.put("taskComp",user.get("userComp"));
		String uid=user.get("userId");
		String[] values={uid,uid};
		where.put(utils.sqlOr(TASK_OP),values);
		return where;
	}
	
	public Map<String, Object> getWorkNodes(){
		// Rows with an empty workEmpId are excluded; results are ordered by latest update, then by
		// latest creation.
		Map<String, Object> where=utils.jsonParams(req);
		utils.setUserComp(req,where,"workComp");
		where.put(utils.pHolder("workEmpId", "!="),"");
		Map<String, String> order=new LinkedHashMap<>();
		order.put("workUpdate", "DESC");
		order.put("workCreate", "DESC");
		String[] args={null,"FF_WORK",null,"0"};
		return utils.success(aolai.findAll(where, order,args));
	}
	
	/***
	 * @title get current node approvers list
	 * @param params
	 * @return
	 */
	List<Map<String, String>> getNodeApprovers(Map<String,Object> params){
		// By default, only completed (state "2") rows are returned.
		return getNodeApprovers(params,"2");
	}
	/**
	 * Returns work rows at the node named by choseNodeNo, in the given state, with workIdx 0.
	 */
	List<Map<String, String>> getNodeApprovers(Map<String,Object> params,String workState){
		Map<String, Object> where=workIf(params);
		where.put("workNodeNo", params.get("choseNodeNo"));
		where.put("workState", workState);
		where.put("workIdx", 0);
		return aolai.findList("FF_WORK", where);
	}
	
	/****
	 * @title set approvers can see the task
	 * @return
	 */
	public Object saveApprovers(){
		// An empty list, or any item missing choseTaskId, choseNodeNo or choseEmpId, returns
		// invalidParams before anything is inserted; each item gets the session company and
		// choseState "1".
		Map<String, Object> params=utils.jsonParams(req);
		List<Map<String, Object>> items=utils.obj2List(params.get("items"));
		if(items.isEmpty()){
			return utils.invalidParams();
		}
		String[] keys={"choseTaskId","choseNodeNo","choseEmpId"};
		String compId=utils.setUserComp(req, params, "choseComp");
		for(Map<String, Object> item:items){
			if(!utils.availParams(item, keys)){
				return utils.invalidParams();
			}
			item.put("choseComp", compId);
			item.put("choseState", "1");
		}
		return aolai.batchAdd(null, "FF_CHOSE", items,params.get("i18n"),true);
	}
	
	/***
	 * @title get chose approvers
	 */
	List<Map<String, String>> choseApprovers(Map<String, String> node){
		// Lists active (choseState "1") chosen approvers for the node's company, task and node,
		// joined to employees and sorted by empId.
		Map<String,Map<String,String>> tables=new HashMap<>();
		tables.put("FF_CHOSE", null);
		Map<String, String> empJoin=new HashMap<>();
		empJoin.put("empComp", "choseComp");
		empJoin.put("empId", "choseEmpId");
		// The empUid join value comes from the node's workUid.
		empJoin.put("empUid",node.get("workUid"));
		tables.put("FF_EMPLOYEE", empJoin);
		Map<String, Object> cond=new HashMap<>();
		cond.put("choseComp", node.get("nodeComp"));
		cond.put("choseTaskId", node.get("taskId"));
		cond.put("choseNodeNo", node.get("nodeNo"));
		cond.put("choseState", "1");
		Map<String, String> sort=new HashMap<>();
		sort.put("empId", "ASC");
		return aolai.findAll(null, tables, "choseApprovers", cond,sort);
	}
	
}
