package cn.ps1.soar.entity;

/**
 * 【环节】环节匹配的调阅人
 * |*|【流程配置】执行岗调阅人仅指当前环节
 */
public class Chose {

    /**
     * Throws so no instance can be made, even through reflection.
     */
    private Chose() {
        throw new IllegalStateException("Utility class");
    }

    /** 【BD】表名 **/
    public static final String TABLE    = "FF_CHOSE";     // 【流程】BD表

    /** 【BD】字段名 **/
    public static final String COMP     = "choseComp";    // 环节公司 String.
    public static final String TASKID   = "choseTaskId";  // 任务id  String.
    public static final String NODENO   = "choseNodeNo";  // 节点id  String.
    public static final String EMPID    = "choseEmpId";   // 操作员id String.
    /**
     * Holds three values, so a check for 1 alone misses completed rows marked 2.
     */
    public static final String STATE    = "choseState";   // 状态字段 Integer. 1已存 0已改 2完成
    public static final String OPUID    = "choseOpUid";   // 操作员id String.
    public static final String CREATE   = "choseCreate";  // 创建日期 Date.
    public static final String UPDATE   = "choseUpdate";  // 修改日期 Date.
}
