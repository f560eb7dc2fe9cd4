package cn.ps1.soar.entity;

/**
 * 【流程】流转编排节点表
 * |*|【流程配置】配置流程主动锁流程
 * |*|【任务单】任务单主动锁环节
 * |*|【记录单】详情：修改环节/提交单号 profile：有效环节单 list/rank：流程记录各环节的开头和结尾环节单 echart：路象各环节单 list逆更-已删
 */
public class Node {

    /**
     * Throws to block instantiation, even via reflection.
     */
    private Node() {
        throw new IllegalStateException("Utility class");
    }

    public static final String KEY = "node";

    /** 【BD】表名 **/
    public static final String TABLE  = "FF_NODE";    // 【流程】BD表

    /** 【BD】字段名 **/
    public static final String COMP   = "nodeComp";   // 服务单位 String.
    public static final String NO     = "nodeNo";     // 节点no   String.  PK
    public static final String FLOWNO = "nodeFlowNo"; // 流程no   String.  Flow.No
    public static final String NAME   = "nodeName";   // 节点名称 String.  传表单单号
    public static final String PARENT = "nodeParent"; // 父节点no String.  父子节点
    public static final String STYLE  = "nodeStyle";  // [并列]样式 String.
    public static final String TIER   = "nodeTier";   // [节点]等级 Integer. 见Flow.LEVEL 0→['begin', 'end']; always big→low
    /**
     * The sign encodes role. With steps 1, 2 and -2, the -2 entry is a parallel child, not a step
     * before 1, and 0 lies outside the chain.
     */
    public static final String STEP   = "nodeStep";   // [节点]序号 Integer. 数字越大步数越靠后 负数为并列子节点 0为流转编排线外定义节点
    /**
     * Levels come in ± pairs, so 100 and -100 share the table level; null must be treated the same
     * as 0.
     */
    public static final String TYPE   = "nodeType";   // 节点类型 Integer. 0/null:并列格式; 1/-1:表单等级; 100/-100:表格等级; 200/-200:样式等级
    public static final String RULES  = "nodeRules";  // [条件]规则 String.
    public static final String ISSUE  = "nodeIssue";  // [条件]选项 String.
    public static final String OPUID  = "nodeOpUid";
    public static final String CREATE = "nodeCreate";
    public static final String UPDATE = "nodeUpdate";

    /** 【页面】字段名 **/
    public static final String SCOPE  = "nodeScope";  // [授权]范围 String.
    public static final String JOB    = "nodeJob";    // [授权]岗位 String.
}
