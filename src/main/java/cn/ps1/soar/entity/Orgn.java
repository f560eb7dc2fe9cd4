package cn.ps1.soar.entity;

/**
 * 【组织】岗位定义表
 * |*|【任务处理】条件定位器随流程配置岗位授权 状态值保存工作量
 * |*|【库存清单】总台账
 */
public class Orgn {

    /**
     * Throws to block instantiation, even via reflection.
     */
    private Orgn() {
        throw new IllegalStateException("Utility class");
    }

    /** 【BD】表名 **/
    public static final String TABLE   = "FF_ORGN";      // 【岗位】BD表

    /** 【BD】字段名 **/
    public static final String COMP    = "orgnComp";     // 岗位组织 String.
    public static final String DEPT    = "orgnDept";     // 执行部门 String.  定位任务单和配置岗位同部门授权
    public static final String EMPID   = "orgnEmpId";    // 操作员id String.
    public static final String JOBS    = "orgnJobs";     // 岗位no   String.  Job.NO
    public static final String JOBNAMES= "orgnJobNames"; // 岗位中文 List
    /**
     * Despite the STATE name, this is an expected task count, so it can exceed 1 and is not a
     * saved or deleted flag.
     */
    public static final String STATE   = "orgnState";    // 预计任务数 Integer.
    public static final String OPUID   = "orgnOpUid";    // 操作员id String.
    public static final String CREATE  = "orgnCreate";   // 创建日期 Date.
    public static final String UPDATE  = "orgnUpdate";   // 修改日期 Date.

    /** 【页面】字段名 **/
    public static final String JOB     = "orgnJob";      // 映射岗位
}
