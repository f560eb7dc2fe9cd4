package cn.ps1.soar.entity;

/**
 * 【组织】职位岗位映射
 * |*|【模型编辑】传递给定位器安检无授权的下一步
 * |*|【组织架构】岗位变化时迁移岗位权限
 * |*|【流程配置】指定岗位授权
 * |*|【应用通知】修改生效时间
 */
public class Job {

    /**
     * Throws to block instantiation, even via reflection.
     */
    private Job() {
        throw new IllegalStateException("Utility class");
    }

    public static final String KEY = "job";

    /** 【BD】表名 */
    public static final String TABLE   = "FF_JOB";       // 岗位配置BD表

    /** 【BD】字段名 */
    public static final String COMP    = "jobComp";      // 岗位公司 String.
    public static final String NO      = "jobNo";        // 岗位no   String.  PK
    public static final String NAME    = "jobName";      // 岗位名称 String.
    public static final String STATE   = "jobState";     // 岗位状态 Integer.
    public static final String OPUID   = "jobOpUid";     // 操作员id String.
    public static final String CREATE  = "jobCreate";    // 创建日期 Date.
    public static final String UPDATE  = "jobUpdate";    // 修改日期 Date.

    /** 页面字段 */
    public static final String COUNT   = "jobCount";     // 拟存字段 Integer.
}
