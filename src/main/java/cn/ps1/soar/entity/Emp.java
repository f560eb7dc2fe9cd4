package cn.ps1.soar.entity;

/**
 * 【组织】公司用户 BD
 * |*|【组织架构】员工信息
 * |*|【岗位任免】岗位表
 * |*|【任务单】用户接单
 * |*|【菜单配置】渲染菜单、状态值传给前台渲染菜单 密码修改 访问审批历史
 * |*|【应用通知】刷新组织缓存重新锚定相关任务单的授权拥有者
 */
public class Emp {

    /**
     * Throws so no instance exists, even through reflection.
     */
    private Emp() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Compile-time constant; callers inline "emp", so a changed value takes effect only once they
     * are recompiled.
     */
    public static final String KEY = "emp";

    /** 【BD】表名 **/
    public static final String TABLE    = "FF_EMPLOYEE";  // 【用户】BD表

    /** 【BD】字段名 **/
    public static final String COMP     = "empComp";      // 公司名称 String.
    public static final String ID       = "empId";        // 用户id  String.  PK
    public static final String UID      = "empUid";       // 用户账号 String.
    public static final String NAME     = "empName";      // 用户姓名 String.
    public static final String MOBI     = "empMobi";      // 用户手机 String.        [热替换]
    public static final String DEPT     = "empDept";      // 所属部门 String.    需要根据 code失效废弃 [热替换]
    public static final String CITY     = "empCity";      // 用户城市 String.    需要根据 code失效废弃 [热替换]
    public static final String GENDER   = "empGender";    // 用户性别 Integer.
    public static final String WORKID   = "empWorkId";    // 用户工号 String.        [热替换]
    public static final String IDCARD   = "empIdcard";    // 用户证件 String.        [热替换]
    public static final String RANK     = "empRank";      // 用户职级 String.    需要根据id失效废弃 [热替换]
    public static final String MAIL     = "empMail";      // 用户邮箱 String.        [热替换]
    public static final String WECHAT   = "empWechat";    // 用户微信 String.        [热替换]
    public static final String AGENT    = "empAgent";     // 用户代理 String.    需要根据id失效废弃 [热替换]
    public static final String SECTY    = "empSecty";     // 用户秘书 String.    需要根据id失效废弃 [热替换]
    public static final String AGENTNAME= "empAgentName"; // 代理用户 String.
    public static final String SECTYNAME= "empSectyName"; // 秘书用户 String.
    public static final String ACCNO    = "empAccNo";     // 银联账号 String.        [热替换]
    /**
     * Values start at 1, and no deleted value 0 is listed, unlike most STATE fields in this
     * package.
     */
    public static final String STATE    = "empState";     // 状态字段 Integer. 最新的任命状态 1在职 2批准下岗 3批准调岗
    public static final String OPUID    = "empOpUid";     // 操作员id String.
    public static final String CREATE   = "empCreate";    // 创建日期 Date.
    public static final String UPDATE   = "empUpdate";    // 修改日期 Date.

    /** 映射字段 **/
    public static final String JOBS     = "empJobs";      // 岗位字段 String.
    public static final String INFO     = "empInfo";      // 细节字段 String.        [热替换]
    public static final String DEPART   = "empDepart";    // 编码字段 String.        [热替换]
    public static final String DELETE   = "empDelete";    // 拟删字段 String.        [热替换]
}
