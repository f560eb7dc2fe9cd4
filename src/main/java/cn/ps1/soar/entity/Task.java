package cn.ps1.soar.entity;

/**
 * 【流程】机关 BD
 * |*|【前置驱动】获取待办菜单 流程驱动
 * |*|【返回顺位】定格顺序节点 已办跳转
 * |*|【确认任免】是否为起草单位 任免共有单
 * |*|【任务处理】查询待办 获取任务详情
 * |*|【权限清单】可有权追溯之前环节
 * |*|【库存清单】按人头计待办
 * |*|【记录逆更】完结状态值 跳过首节点
 * |*|【线路节点】规避偏移 重复调用
 */
public class Task {

    /**
     * Throws to block instantiation, even via reflection.
     */
    private Task() {
        throw new IllegalStateException("Utility class");
    }

    public static final String KEY = "task";

    /** 【BD】表名 **/
    public static final String TABLE    = "FF_TASK";      // 【流程】流程表

    /** 【BD】字段名 **/
    public static final String ID       = "taskId";       // 流程id  String.  UUID.PK 不用流程no
    public static final String COMP     = "taskComp";     // 公司名称 String.
    public static final String MODE     = "taskMode";     // 服务模式 String.  模型id
    public static final String NODENO   = "taskNodeNo";   // 当前节点 String.
    public static final String FLOWNO   = "taskFlowNo";   // 流程no   String.
    public static final String EMPID    = "taskEmpId";    // empId.adminId / empId.null=>匿名授权 / empId.p=>两段延时码 / empId.u=>撤回
    public static final String EMPNAME  = "taskEmpName";  // empName.唯一/后期弱依赖编码标识
    public static final String DEPT     = "taskDept";     // dept.code:void复用/后期务必占位
    public static final String TITLE    = "taskTitle";    // 任务标题 String.
    public static final String SECTY    = "taskSecty";    // 秘书账号 String.
    public static final String URGENT   = "taskUrgent";   // 紧急程度 Integer. 0一般 1急 2必须
    public static final String INFORM   = "taskInform";   // 状态记录 Integer. 0待阅 1已阅
    /**
     * Progress runs from 0 to 3, and voided (3) sorts above done (2), so a ">= 2" test counts
     * voided tasks as finished.
     */
    public static final String STATE    = "taskState";    // 进度状态 Integer. 0起草 1执行中 2已完成 3已作废
    public static final String UID      = "taskUid";
    /**
     * Stored as a Date; list views render it as yyyy-MM-dd, which drops the time of day.
     */
    public static final String CREATE   = "taskCreate";   // 创建日期 Date.    List -> 'yyyy-MM-dd'
    public static final String UPDATE   = "taskUpdate";   // 修改日期 Date.

    /** 附加字段 **/
    public static final String FORMDATA = "taskFormData"; // 表单数据 String.
}
