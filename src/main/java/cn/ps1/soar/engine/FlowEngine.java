/*
 * Walks a tree of flow nodes, kept flat in flowNodes and linked by nodeNo and nodeParent, to
 * decide which approval nodes become active. findFirstNode starts a new task from the first node
 * and descends by nodeStyle until it reaches approver nodes (style "0"). confirmNode records one
 * employee's approval and climbs back through the parents to find what comes next. Both paths
 * write workState into the shared node maps and append each touched node to workNodes, while nodes
 * still waiting for a chosen approver go to candidates and an unfinished co-sign goes to
 * jointlyNode. setWaitingNode then reads workNodes to report the task's current node.
 */
package cn.ps1.soar.engine;

import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.FailedException;
import cn.ps1.aolai.utils.SpringContext;
import cn.ps1.soar.service.EventEmitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * 业务流程引擎
 */
public class FlowEngine {

    /**
     * Replaced by the constructor's list. Its maps are edited in place, so each workState change
     * is also seen by the caller.
     */
    private List<Map<String, String>> flowNodes = new ArrayList<>();
    /**
     * Appended to in visit order by addWorkNode. The same map can appear more than once, for
     * example first with "1" and later with "2", and its current workState is the last one
     * written.
     */
    private List<Map<String, String>> workNodes = new ArrayList<>();
    /**
     * Each entry holds normalNode, the list of candidates and parentType for an approver node that
     * had several candidates and no chosen approver yet. No work node is added for it.
     */
    private List<Map<String, Object>> candidates = new ArrayList<>();
    private Map<String, Object> formData = new HashMap<>();
    /**
     * Holds the nodeNo of each style "5" parent that was completed by its first finished child.
     */
    private Set<String> skipNodes = new HashSet<>();
    /**
     * Set when a co-sign is still open: the node itself when nodeIssue is "3", or a style "3"
     * parent whose other children are still in state "0" or "1".
     */
    private Map<String, String> jointlyNode = null;

    /**
     * Resolved once, when the class is loaded, so the Spring context must be ready before the
     * first FlowEngine is used.
     */
    private static EventEmitter event = (EventEmitter) SpringContext.getBean("eventEmitter");

    private static UtilsService utils = (UtilsService) SpringContext.getBean("utilsService");

    /**
     * Becomes true only in pickNextNode, when the climb reaches a node whose nodeParent is "0".
     */
    private boolean isSucceed = false;
    private Object userLang = "ZH";

    /**
     * 寻找首节点
     */
    public void findFirstNode() {
        if (flowNodes.isEmpty()) {
            throw new FailedException("nodeNotExist");
        }
        // Assumes the first element of flowNodes is the root. It starts as if under a sequential
        // parent, so the root is given parentType "1".
        pickWorkNode(flowNodes.get(0), "1");
    }

    /**
     * 筛选审批节点
     *
     * @param theNode 节点
     */
    private void pickWorkNode(Map<String, String> theNode, String pStyle) {
        String style = theNode.get("nodeStyle");
        if ("0".equals(style)) {
            pickCandidates(theNode, pStyle);
            return;
        }
        // Group nodes are stored inactive ("1"). Only approver nodes, through setNodeApprover, get
        // "0".
        addWorkNode(theNode, "1"); //非同级节点，设置为未激活
        List<Map<String, String>> childs = getChildNode(theNode);
        // isLostWay always throws, so the childs.get calls below are never reached with an empty
        // list.
        if (childs.isEmpty()) {
            isLostWay();
        }
        if ("1".equals(style)) { // 顺序，只提取第一个节点
            pickWorkNode(childs.get(0), style);
        } else if ("2".equals(style)) {  // 多选一，根据自定义函数选择一个
            // For example, with three children an actionIdx of 1 picks the second child, while -1
            // or 3 throws "isLostWay". The choice depends on formData.
            int actionIdx = event.getActionIdx(theNode, formData);
            if (actionIdx == -1 || actionIdx >= childs.size()) isLostWay();
            pickWorkNode(childs.get(actionIdx), style);
        } else if ("3".equals(style) || "5".equals(style)) { // 同级，提取所有节点
            for (Map<String, String> child : childs) {
                pickWorkNode(child, style);
            }
        }
    }

    /**
     * 提取审批人
     *
     * @param node 节点
     */
    private void pickCandidates(Map<String, String> node, String pStyle) {
        List<Map<String, String>> candidateList = event.getCandidatesBy(node, formData);
        // One candidate goes straight onto the node itself. With none, the final branch throws.
        if (candidateList.size() == 1) {
            setNodeApprover(node, candidateList.get(0)); // 设置审批人员
        } else if (candidateList.size() > 1) {
            String issue = node.get("nodeIssue");
            if ("1".equals(issue) || "2".equals(issue)) {
                // Only nodeIssue "1" or "2" asks for chosen approvers. Any other value activates
                // every candidate.
                List<Map<String, String>> list = event.choseApprovers(node);
                if (list.isEmpty()) {
                    Map<String, Object> candidate = new HashMap<>();
                    candidate.put("normalNode", node);
                    candidate.put("candidates", candidateList);
                    candidate.put("parentType", pStyle);
                    candidates.add(candidate);
                    // The node is left out of workNodes until approvers are chosen, so the caller
                    // must check getCandidates.
                    return;
                } else {
                    candidateList = list;
                }
            }
            for (Map<String, String> approver : candidateList) {
                // Each approver gets its own copy of the node. The copies go to workNodes but not
                // to flowNodes, so the node itself in flowNodes stays unchanged.
                Map<String, String> sameNode = new HashMap<>(node);
                setNodeApprover(sameNode, approver); // 设置同类节点审批人员
            }
        } else {
            isLostWay();
        }
    }

    /**
     * 设置节点审批人
     *
     * @param node
     * @param emp
     */
    public void setNodeApprover(Map<String, String> node, Map<String, String> emp) {
        node.put("workEmpId", emp.get("empId"));
        node.put("workEmpName", emp.get("empName"));
        node.put("workUid", emp.get("empUid"));
        // Copies empAgent, empMobi, empMail and empWechat into workAgent, workMobi, workMail and
        // workWechat.
        String[] keys = {"Agent", "Mobi", "Mail", "Wechat"};
        for (String key : keys) {
            node.put("work" + key, emp.get("emp" + key));
        }
        addWorkNode(node, "0"); //添加审批节点并激活审批
    }

    /**
     * 审批控制
     *
     * @param params
     */
    public void confirmNode(Map<String, Object> params) {
        Object workNo = params.get("workNodeNo");
        for (Map<String, String> node : flowNodes) {
            // Several rows can share one nodeNo, one for each approver, and all of them are
            // visited.
            if (!node.get("nodeNo").equals(workNo)) continue;
            String workState = node.get("workState");
            if (params.get("workEmpId").equals(node.get("workEmpId"))) {
                if ("0".equals(workState)) { // 可以选择职能替代
                    event.setAgentEmpty(params, node.get("workUid"));
                    // The loop goes on after advancing, so the other approvers' rows for the same
                    // nodeNo are still marked below.
                    pickNextNode(node);
                } else if ("3".equals(workState)) {
                    throw new FailedException("lostChance"); //机会已经丧失
                }
            } else {
                // For an or-sign the first approver takes the node: every other active row with
                // this nodeNo becomes "3", and their later confirm throws "lostChance". Co-sign
                // rows (nodeIssue "3") stay active.
                if ("0".equals(workState) && !"3".equals(node.get("nodeIssue"))) { // 避免某些同级会签节点被撤回审批权限
                    addWorkNode(node, "3");
                }
            }
        }
        // Nothing was changed, for example because the nodeNo or employee matched no row, so the
        // call fails.
        if (workNodes.isEmpty()) {
            throw new FailedException();
        }
    }

    /**
     * 提取下一个激活节点
     *
     * @param theNode 节点
     */
    private void pickNextNode(Map<String, String> theNode) {
        addWorkNode(theNode, "2"); //设置节点审批状态为已审批完成
        // A workTrace of type "3" hands the node to one named employee's row. That row is
        // activated and climbing stops here.
        Map<String, String> relatedNode = getRelatedNode(theNode);
        if (relatedNode != null) {
            addWorkNode(relatedNode, "0");
            return;
        } else if ("3".equals(theNode.get("nodeIssue")) && !jointlyApproved(theNode)) {
            jointlyNode = theNode;
            return;
        }
        Map<String, String> parent = getParentNode(theNode);
        if (parent == null) {
            // No parent was found. The flow has finished only if this node sat directly under the
            // root ("0").
            isSucceed = "0".equals(theNode.get("nodeParent")); //顶级节点已完成
            return;
        }
        String pStyle = parent.get("nodeStyle");
        if ("1".equals(pStyle)) {
            List<Map<String, String>> nodes = getChildNode(parent);
            String prevNo = theNode.get("nodeNo");
            for (int i = 0; i < nodes.size() - 1; i++) {
                String nodeNo = nodes.get(i).get("nodeNo");
                Map<String, String> nextNode = nodes.get(i + 1);
                // The nodeNo check skips neighbours that share a nodeNo. For example, with
                // children A, A, B, finishing A moves on to B, not to the second A.
                if (prevNo.equals(nodeNo) && !prevNo.equals(nextNode.get("nodeNo"))) { //存在下一个节点
                    pickWorkNode(nextNode, pStyle);
                    return;
                }
            }
            // The last child has finished, so the sequence ends. Either the parent is directly
            // under the root and the flow succeeds, or the climb goes on from the parent.
            isSucceed = "0".equals(parent.get("nodeParent")); //父级为根节点
            if (isSucceed) {
                addWorkNode(parent, "2"); //设置业务节点已完成
            } else {
                pickNextNode(parent);
            }
        } else if ("2".equals(pStyle)) {
            // Only one branch was ever activated, so its finishing completes the choice node.
            pickNextNode(parent);
        } else if ("3".equals(pStyle)) {
            if (jointlyApproved(parent, theNode)) {
                pickNextNode(parent);
            } else {
                jointlyNode = parent;
            }
        } else if ("5".equals(pStyle) && "1".equals(parent.get("workState"))) {
            addSkipNode(parent.get("nodeNo"));
            pickNextNode(parent);
        }
    }

    /**
     * 处理同级节点会签
     *
     * @param parent  父级节点
     * @param theNode 会签的那个节点
     * @return
     */
    private boolean jointlyApproved(Map<String, String> parent, Map<String, String> theNode) {
        String parentNo = parent.get("nodeNo");
        String nodeNo = theNode.get("nodeNo");
        for (Map<String, String> node : flowNodes) {
            String state = node.get("workState");
            // Counts only the other children of the parent still in state "0" or "1". Children in
            // "2" or "3" count as done.
            if (node.get("nodeParent").equals(parentNo) && !node.get("nodeNo").equals(nodeNo) && (
                    "0".equals(state) || "1".equals(state))) { // 此父级下仍然存在没有审批完成的节点
                return false;
            }
        }
        return true;
    }

    /**
     * 处理会签节点
     *
     * @param theNode 会签的那个节点
     * @return
     */
    private boolean jointlyApproved(Map<String, String> theNode) {
        String nodeNo = theNode.get("nodeNo");
        for (Map<String, String> node : flowNodes) {
            String state = node.get("workState");
            // theNode is already "2" when this runs, so only the other rows with the same nodeNo
            // can keep the co-sign open.
            if (node.get("nodeNo").equals(nodeNo) && ("0".equals(state) || "1".equals(state))) { // 此节点下仍然存在没有审批完成的节点
                return false;
            }
        }
        return true;
    }

    /**
     * 获取所有子节点
     *
     * @param parentNode 父级节点
     * @return 所有子级节点
     */
    private List<Map<String, String>> getChildNode(Map<String, String> parentNode) {
        List<Map<String, String>> list = new ArrayList<>();
        String parentNo = parentNode.get("nodeNo");
        for (Map<String, String> node : flowNodes) {
            // Children keep their order in flowNodes, and a style "1" sequence relies on that
            // order.
            if (node.get("nodeParent").equals(parentNo)) {
                list.add(node);
            }
        }
        return list;
    }

    /**
     * 获取父级节点
     *
     * @param theNode 节点
     * @return 父级节点
     */
    private Map<String, String> getParentNode(Map<String, String> theNode) {
        // A null result is treated by pickNextNode as reaching the top.
        return utils.findIn(flowNodes, "nodeNo", theNode.get("nodeParent"));
    }

    /**
     * 获取同级节点
     *
     * @param theNode 节点
     * @return 同级节点
     */
    private Map<String, String> getRelatedNode(Map<String, String> theNode) {
        String trace = theNode.get("workTrace");
        if (trace != null) {
            // The trace is JSON holding type, nodeNo and empId. The node must match both nodeNo
            // and workEmpId.
            Map<String, String> map = utils.json2Map(trace);
            if ("3".equals(map.get("type"))) {
                for (Map<String, String> node : flowNodes) {
                    if (map.get("nodeNo").equals(node.get("nodeNo")) &&
                            map.get("empId").equals(node.get("workEmpId"))) {
                        return node;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 添加工作流程节点
     *
     * @param theNode   节点
     * @param workState 审批状态
     */
    public void addWorkNode(Map<String, String> theNode, String workState) {
        // The state is written into the shared map before appending, so any earlier entry of the
        // same map in workNodes shows it too.
        theNode.put("workState", workState);
        workNodes.add(theNode);
    }

    /**
     * 设置任务激活节点
     */
    public void setWaitingNode(Map<String, Object> params) {
        // Falls back to the first work node. Otherwise it takes the last one still "0" or "1".
        // workNodes must not be empty here.
        Map<String, String> theNode = workNodes.get(0);
        for (Map<String, String> node : workNodes) {
            String state = node.get("workState");
            if ("0".equals(state) || "1".equals(state)) {
                theNode = node;
            }
        }
        // taskState is set only on success. Otherwise the caller's value is left as it was.
        if (isSucceed) {
            params.put("taskState", "2");
        }
        params.put("taskNodeNo", theNode.get("nodeNo"));
    }

    public FlowEngine(Map<String, Object> formData, List<Map<String, String>> flowNodes) {
        this.formData = formData;
        this.flowNodes = flowNodes;
    }

    /**
     * Always throws. Callers rely on it never returning.
     */
    public void isLostWay() {
        throw new FailedException("isLostWay");
    }

    public boolean isSucceed() {
        return this.isSucceed;
    }

    public boolean addSkipNode(String nodeNo) {
        return this.skipNodes.add(nodeNo);
    }

    public Set<String> getSkipNodes() {
        return skipNodes;
    }

    public List<Map<String, String>> getFlowNodes() {
        return flowNodes;
    }

    public List<Map<String, String>> getWorkNodes() {
        return this.workNodes;
    }

    public List<Map<String, Object>> getCandidates() {
        return candidates;
    }

    public Map<String, String> getJointlyNode() {
        return jointlyNode;
    }

    public Object getUserLang() {
        return userLang;
    }

    public void setUserLang(Object userLang) {
        this.userLang = userLang;
    }

}
