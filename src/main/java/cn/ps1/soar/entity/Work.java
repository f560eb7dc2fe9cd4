package cn.ps1.soar.entity;

/**
 * 【环节】节点处理记录
 * |*|【岗位任免】离职人员后期不删
 * |*|【审批单】记录审批过程
 * |*|【记录单】list/rank：返回顺位回溯时接口处理迭代链接位置
 */
public class Work {

    /**
     * Throws to block instantiation, even via reflection.
     */
    private Work() {
        throw new IllegalStateException("Utility class");
    }

    public static final String KEY = "work";

    /** 【BD】表名 **/
    public static final String TABLE   = "FF_WORK";       // 【环节】BD表

    /** 【BD】字段名 **/
    public static final String COMP    = "workComp";      // 公司名称 String.
    /**
     * Four fields form the key, so one employee can hold several rows on one node of one task,
     * told apart by IDX.
     */
    public static final String NODENO  = "workNodeNo";    // 节点id  String.   PK
    public static final String TASKID  = "workTaskId";    // 流程id  String.   PK
    public static final String IDX     = "workIdx";       // 序号    Integer.  PK
    public static final String EMPID   = "workEmpId";     // 用户id  String.   PK
    public static final String EMPNAME = "workEmpName";   // empId->arr
    public static final String AGENT   = "workAgent";     // 代理账号 String.
    public static final String COMMENT = "workComment";   // 评语记录 Integer. 弃用 switch调试 0.待批 1.同意 2.拒绝 3.作废
    public static final String ESIGN   = "workESign";     // 电签id  String.
    public static final String TRACE   = "workTrace";     // 处理轨迹
    public static final String NOTE    = "workNote";      // 通过意见 String.
    /**
     * Only 1 marks the latest row; handled rows keep 2 and deleted rows 0, so reading the current
     * entry filters on 1.
     */
    public static final String STATE   = "workState";     // 状态字段 Integer. 0已删 1最新 2已处理
    public static final String UID     = "workUid";
    public static final String OPUID   = "workOpUid";     // 操作员id String.
    public static final String CREATE  = "workCreate";    // 创建时间 Date.
    public static final String UPDATE  = "workUpdate";    // 更新时间 Date.
}
