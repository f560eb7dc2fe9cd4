/*
 * Serves workflow node definitions for the requesting user's company and builds the joined node
 * queries and notifications used while a task runs through those nodes. The public endpoints read
 * JSON parameters and the current user from the injected request and put the user's company into
 * the condition before querying. When a company has no nodes, reading falls back to the template
 * nodes of company "0", flow "flowNo00". Saving validates every node and then replaces the flow's
 * whole node set in one transaction. The package-level helpers feed task handling with node lists
 * joined to task and work records, and pass notifications on to ZeroService.
 */
package cn.ps1.soar.service;

import cn.ps1.aolai.service.AolaiService;
import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.soar.utils.FlowUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 流程接口
 */

@Service
public class FlowService {

    @Autowired
    private AolaiService aolai;

    @Autowired
    private UtilsService utils;

    @Autowired
    private ZeroService zeroSvc;

    /**
     * Each public endpoint reads its parameters and user from this request, so those methods only
     * work while an HTTP request is being handled.
     */
    @Autowired
    private HttpServletRequest req;

    /**
     * 流程节点表
     *
     * @return 节点列表
     */
    public Map<String, Object> getNodeList() {

        final Map<String, Object> where = utils.jsonParams(req);
        final Map<String, String> user = utils.userSelf(req);
        where.put("nodeComp", user.get("userComp"));

        return utils.success(getNodeList(where));
    }

    // 无公司流程节点时，取默认流程（公司"0"）的节点
    private List<Map<String, String>> getNodeList(final Map<String, Object> where) {

        final String[] args = new String[]{null, "FF_NODE", "", "0"};
        List<Map<String, String>> items = aolai.findAll(where, null, args);

        if (items.isEmpty()) {

            // The caller's map is changed in place, so the original company and flow number are
            // saved first and written back onto the template rows.
            final String nodeComp = (String) where.get("nodeComp");
            final String flowNo = (String) where.get("nodeFlowNo");

            where.put("nodeComp", "0");
            where.put("nodeFlowNo", "flowNo00");
            items = aolai.findAll(where, null, args);

            // For example, if company C1 has no nodes for flow F2, it gets the template rows
            // relabelled as nodeComp C1 and nodeFlowNo F2.
            for (Map<String, String> item : items) {
                item.put("nodeComp", nodeComp);
                item.put("nodeFlowNo", flowNo);
            }
        }

        return items;
    }

    /**
     * 保存（新增且删除原有）流程节点信息
     *
     * @return 操作结果
     */
    @Transactional(rollbackFor = Exception.class)
    public Map<String, String> saveNodes() {

        final Map<String, Object> data = utils.jsonParams(req);
        final Map<String, String> user = utils.userSelf(req);
        data.put("nodeComp", user.get("userComp"));

        final Map<String, Object> where = FlowUtil.flowCond(data, "node", "task");
        // If any FF_TASK row matches this flow, the save is refused, so the node layout of a flow
        // with tasks stays fixed.
        if (aolai.exists(null, "FF_TASK", where)) {
            return utils.failed("cantUpdate");
        }

        // The required keys come from the "saveNodeInfo" setting, which may be separated by commas
        // or semicolons.
        final String[] keys = ConfUtil.getValid("saveNodeInfo").split(",|;");
        final List<Map<String, Object>> nodes = utils.obj2List(data.get("nodeItems"));

        for (Map<String, Object> node : nodes) {
            // One invalid node rejects the whole request before anything is deleted.
            if (!utils.availParams(node, keys) || !setNodeTier(node)) {
                return utils.invalidParams();
            }
            node.put("nodeComp", data.get("nodeComp"));
            node.put("nodeFlowNo", data.get("nodeFlowNo"));
            node.put("nodeOpUid", user.get("userId"));
            node.put("nodeRules", utils.obj2Str(node.get("nodeRules")));
            // An existing creation time is kept, so re-saving a node only updates nodeUpdate.
            if (utils.isEmpty(node.get("nodeCreate"))) {
                node.put("nodeCreate", utils.today("yyyy-MM-dd HH:mm:ss"));
            }
            node.put("nodeUpdate", utils.today("yyyy-MM-dd HH:mm:ss"));
        }

        Map<String, Object> cond = FlowUtil.flowCond(data, "node", "node");
        // The delete runs before the batch insert, and both share the transaction, so an exception
        // restores the old nodes.
        aolai.delete(null, "FF_NODE", cond);
        return aolai.batchAdd(null, "FF_NODE", nodes, null, false);
    }

    // 根据父结点编号pNo，校验当前结点编号 nodeNo 是否有效（层级是否为父结点层级+1），如有效就设置层级值
    private boolean setNodeTier(Map<String, Object> node) {

        // Each tier uses two characters of the node code, and a parent code of one character or
        // fewer counts as root tier 0. For example, parent "01" is tier 1, so node "0102" (tier 2)
        // passes and node "010203" (tier 3) fails.
        int pTier = 0;
        String pNo = (String) node.get("nodeParent");
        if(pNo.length()>1) {
            pTier = pNo.length() / 2;
        }

        String nodeNo = (String) node.get("nodeNo");
        int nodeTier = nodeNo.length() / 2;
        if (nodeTier != pTier + 1) {
            return false;
        }
        node.put("nodeTier", nodeTier);

        return true;
    }

    /**
     * 通知节点所有下游人员
     *
     * @param nodes 流程节点列表
     * @return 操作结果
     */
    boolean notifyAll(final List<Map<String, String>> nodes) {

        List<Map<String, String>> empList = new ArrayList<>();

        for (Map<String, String> node : nodes) {
            // Only nodes whose nodeStyle and workState are both "0" go into the notification list.
            if ("0".equals(node.get("nodeStyle")) && "0".equals(node.get("workState"))) {
                empList.add(node);
            }
        }

        // The company is taken from the first node, so callers must pass at least one node.
        return zeroSvc.notifyAll(nodes.get(0).get("nodeComp"), empList);
    }

    /**
     * 知会发起人流程进度
     *
     * @param taskInfo 任务信息
     * @return 是否成功
     */
    boolean followProcess(final Map<String, ?> taskInfo) {
        return zeroSvc.followProcess(taskInfo);
    }

    //Work join Node
    String workJoinNode() {
        return "FF_WORK JOIN FF_NODE";
    }

    /**
     * 获取流程节点列表
     *
     * @param params 获取流程节点所需参数
     * @return 节点列表
     */
    List<Map<String, String>> getFlowNodes(final Map<String, Object> params) {

        final Map<String, Object> where = FlowUtil.flowCond(params, "task", "node");
        where.put("taskId", params.get("taskId"));

        // The rows are sorted by node code ascending and then by workState descending.
        final Map<String, Map<String, String>> tables = nodesCond(params.get("taskId"));
        final Map<String, String> order = new HashMap<>();
        order.put("nodeNo", "ASC");
        order.put("workState", "DESC");

        return aolai.findAll(null, tables, "getFlowNodes", where, order);
    }

    // 流程节点列表 关联 任务表及节点流转记录表（workIdx为0）
    private Map<String, Map<String, String>> nodesCond(final Object taskId) {

        // Insertion order is kept, so FF_NODE stays the base table with FF_TASK and FF_WORK joined
        // after it.
        final Map<String, Map<String, String>> tables = new LinkedHashMap<>();

        tables.put("FF_NODE", null);

        // A null task id becomes an empty string in both join conditions.
        final String workTaskId = taskId == null ? "" : String.valueOf(taskId);

        Map<String, String> cond1 = new HashMap<>();
        cond1.put("taskComp", "nodeComp");
        cond1.put("taskFlowNo", "nodeFlowNo");
        cond1.put("taskId", workTaskId);
        tables.put("FF_TASK", cond1);

        // Work records are matched to nodes by company and node code, limited to this task and to
        // workIdx "0".
        Map<String, String> cond2 = new HashMap<>();
        cond2.put("workComp", "nodeComp");
        cond2.put("workNodeNo", "nodeNo");
        cond2.put("workTaskId", workTaskId);
        cond2.put("workIdx", "0");
        tables.put("FF_WORK", cond2);

        return tables;
    }

}
