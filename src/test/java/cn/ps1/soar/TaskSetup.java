package cn.ps1.soar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * Shared setup of the task tests, through the routes: departments 01 (type 1) with 0101 (type 2)
 * under it and 02 (type 1); employees named by the last digit of their uid (the mobile number):
 * 1 in 01 and 4 in 0101 and 5 in 02 hold the job, 2 (the sponsor) and 3 are in 0101.
 */
@ExtendWith(OutputCaptureExtension.class)
abstract class TaskSetup extends ApiTest {

    static final String BOSS = "13800000001", SPON = "13800000002", THIRD = "13800000003", MATE = "13800000004",
            FAR = "13800000005";

    /** empUid to empId */
    protected final Map<String, String> ids = new HashMap<>();
    protected String job;
    private int modes;

    @BeforeEach
    void org() throws Exception {
        ok("addDivn", "admin", Map.of("deptName", "HQ", "deptPid", "0", "deptType", "1"));
        ok("addDivn", "admin", Map.of("deptName", "Sales", "deptPid", "01", "deptType", "2"));
        ok("addDivn", "admin", Map.of("deptName", "Far", "deptPid", "0", "deptType", "1"));
        ok("addJob", "admin", Map.of("jobName", "Manager"));
        job = this.<List<Map<String, String>>>ok("getJobList", "admin", "{}").get(0).get("jobNo");
        ok("addRank", "admin", Map.of("rankName", "R1", "rankMark", "1"));
        String[][] emps = {{BOSS, "01", "1"}, {SPON, "0101", ""}, {THIRD, "0101", ""}, {MATE, "0101", "1"}, {FAR, "02", "1"}};
        for (String[] e : emps) {
            Map<String, Object> body = new HashMap<>(Map.of("empName", e[0].substring(10), "empMobi", e[0], "empDept", e[1]));
            if (!e[2].isEmpty()) {
                body.put("empJobs", Map.of(job, "1"));
            }
            ok("addEmployee", "admin", body);
        }
        Map<String, List<Map<String, String>>> list = ok("getEmpList", "admin", "{}");
        list.get("items").forEach(e -> ids.put(e.get("empUid"), e.get("empId")));
    }

    /** A new top mode (which brings its business and flow) whose flow gets the nodes; its flowNo. */
    protected String flow(Object... nodes) throws Exception {
        ok("addMode", "admin", Map.of("modeName", "m" + ++modes, "modePid", "0"));
        String flowNo = String.format("flowNo%02d", modes);
        ok("saveNodes", "admin", Map.of("nodeFlowNo", flowNo, "nodeItems", List.of(nodes)));
        return flowNo;
    }

    /** Root 01 (sequential), 0101 approved by 1, 0102 by 3. */
    protected String seq() throws Exception {
        return flow(n("01", "1", "0", null), n("0101", "0", "0", List.of(who(BOSS))), n("0102", "0", "0", List.of(who(THIRD))));
    }

    protected Map<String, Object> n(String no, String style, String issue, Object rules) {
        String parent = no.length() == 2 ? "0" : no.substring(0, no.length() - 2);
        Map<String, Object> node = new HashMap<>(Map.of("nodeNo", no, "nodeParent", parent, "nodeStyle", style,
                "nodeName", "n" + no, "nodeIssue", issue));
        if (rules != null) {
            node.put("nodeRules", rules);
        }
        return node;
    }

    protected Map<String, String> who(String uid) {
        return Map.of("employee", ids.get(uid));
    }

    protected Map<String, Object> job(String scope, String val) {
        return Map.of("nodeJob", job, "nodeScope", Map.of(scope, val));
    }

    /** The body of newWorkTask / saveTask by the sponsor. */
    protected Map<String, Object> task(String flowNo, Object form) {
        Map<String, String> mode = Map.of("modeId", flowNo.substring(6), "modeName", "m" + flowNo.substring(6));
        return new HashMap<>(Map.of("taskEmpId", ids.get(SPON), "taskDept", "0101", "taskFlowNo", flowNo,
                "taskMode", mode, "taskFormData", form));
    }

    protected String start(String flowNo, Object form) throws Exception {
        return ok("newWorkTask", SPON, task(flowNo, form));
    }

    protected Map<String, Object> tid(String taskId) {
        return Map.of("taskId", taskId);
    }

    protected Map<String, Object> work(String taskId, String nodeNo) {
        return Map.of("taskId", taskId, "workNodeNo", nodeNo);
    }

    protected void approve(String uid, String taskId, String nodeNo) throws Exception {
        ok("approveNode", uid, work(taskId, nodeNo));
    }

    protected Map<String, String> info(String taskId) throws Exception {
        return ok("getTaskInfo", SPON, tid(taskId));
    }

    /** The task's work rows: "node/approver's digit[/workIdx when not 0]" to workState. */
    protected Map<String, String> works(String taskId) throws Exception {
        Map<String, String> map = new HashMap<>();
        List<Map<String, String>> rows = ok("getWorkNodes", "admin", Map.of("workTaskId", taskId));
        for (Map<String, String> w : rows) {
            String idx = "0".equals(w.get("workIdx")) ? "" : "/" + w.get("workIdx");
            map.put(w.get("workNodeNo") + "/" + w.get("workEmpName") + idx, w.get("workState"));
        }
        return map;
    }

    /** Whether the gateway printed a message to uid holding text. */
    protected boolean told(CapturedOutput out, String uid, String text) {
        return messages(out, uid, text) > 0;
    }

    /** How many gateway messages to uid held text. */
    protected long messages(CapturedOutput out, String uid, String text) {
        return out.getOut().lines().filter(l -> l.startsWith("[gateway] message: ")
                && l.contains("\"uid\": \"" + uid + "\"") && l.contains(text)).count();
    }
}
