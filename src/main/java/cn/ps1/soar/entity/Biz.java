package cn.ps1.soar.entity;

/**
 * 【业务】
 * |*|【流程配置】节点归属应用
 * |*|【组织架构】按既定的职位添加岗位授权
 * |*|【任务单】流程结束时计入任务量
 */
public class Biz {

    /**
     * Throws rather than staying empty, so even reflective instantiation fails; the class only
     * carries static constants.
     */
    private Biz() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Compile-time constant, so other classes inline its value; changing any string here needs
     * those callers recompiled.
     */
    public static final String KEY = "biz";

    /** 【BD】表名 **/
    public static final String TABLE    = "FF_BIZ";       // 【业务】BD表

    /** 【BD】字段名 **/
    public static final String NO       = "bizNo";        // 业务id  String.   PK
    public static final String COMP     = "bizComp";      // 业务公司号 String.
    public static final String FLOWNO   = "bizFlowNo";    // 流程id  String.
    public static final String MARK     = "bizMark";      // 业务简称 String.  form.NO & task.SN
    public static final String LEVEL    = "bizLevel";     // 业务等级 Integer  流程配置.用户任免
    public static final String SCOPE    = "bizScope";     // 业务范围 字符串   流程配置.表单字段
    public static final String JOBS     = "bizJobs";      // 业务岗位 字符串   流程配置.待阅抄送
    public static final String CHECK    = "bizCheck";     // 业务组长 字符串   流程配置.最终环节 本科室换-1
    public static final String STATE    = "bizState";     // 状态字段 Integer. 1已存 0已删
    public static final String OPUID    = "bizOpUid";     // 操作员id String.
    public static final String CREATE   = "bizCreate";    // 创建日期 Date.
    public static final String UPDATE   = "bizUpdate";    // 修改日期 Date.
}
