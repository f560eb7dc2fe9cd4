package cn.ps1.soar.entity;

/**
 * 【消息】抄送的快照数据
 * |*|【流程配置】抄送随流程
 */
public class Inform {

    /**
     * Throws so no instance is created, even via reflection.
     */
    private Inform() {
        throw new IllegalStateException("Utility class");
    }

    /** 【BD】表名 **/
    public static final String TABLE   = "FF_INFORM";     // 【消息】BD表

    /** 【BD】字段名 **/
    public static final String COMP    = "informComp";    // 消息公司 String.
    public static final String TASKID  = "informTaskId";  // 任务id  String.
    public static final String NODENO  = "informNodeNo";  // 节点id  String.
    public static final String EMPID   = "informEmpId";   // 用户id  String.
    public static final String EMPUID  = "informEmpUid";  // 用户账号 String.
    public static final String REVIEW  = "informReview";  // 消息摘要 String.
    /**
     * Zero means deleted while reading moves 1 to 2, so an unread query must match 1, not any
     * nonzero value.
     */
    public static final String STATE   = "informState";   // 状态字段 Integer. 0已删 1待阅 2已阅
    public static final String OPUID   = "informOpUid";   // 操作员id String.
    public static final String CREATE  = "informCreate";  // 创建时间 Date.
    /**
     * Holds the read time, so it follows the change from 1 to 2 rather than general edits.
     */
    public static final String UPDATE  = "informUpdate";  // 阅读时间 Date.
}
