package cn.ps1.soar.entity;

/**
 * 【模型】服务模式
 * |*|【设计模型】页面渲染模板
 * |*|【流程配置】关联拟自动生成节点的样式模型
 * |*|【Activiti】开展事务的逻辑组件
 */
public class Mode {

    /**
     * Throws to block instantiation, even via reflection.
     */
    private Mode() {
        throw new IllegalStateException("Utility class");
    }

    public static final String KEY = "mode";

    /** 【BD】表名 **/
    public static final String TABLE   = "FF_MODE";    // 【模型】BD表

    /** 【BD】字段名 **/
    public static final String ID      = "modeId";     // 模型id  String.   PK
    public static final String PID     = "modePid";    // 父模型id String.  颗粒度越大 爹id 子id是自己主键id 长度如UUID
    public static final String COMP    = "modeComp";   // 模型公司 String.
    public static final String NAME    = "modeName";   // 模型名称 String.
    public static final String TYPE    = "modeType";   // [服务]类型 String.  传给前台组装模版
    /**
     * The sign carries meaning: 0 is the top tier, positives are tiered, and only service modes go
     * negative, so taking abs() changes the category.
     */
    public static final String TIER    = "modeTier";   // [模型]层级 Integer. 0大 >0有层级 <0无层级 服务模式才负数
    public static final String TAG     = "modeTag";    // [模型]标签 Integer. 0节点流水模型 1节点定义模型
    public static final String IDX     = "modeIdx";    // [模型]序列 Integer. 0初代版本 >0子版本号
    public static final String ICON    = "modeIcon";   // [模型]标识 String.
    /**
     * The stored names are "modeInForm" and "modeInTmpl" with inner capitals, so literal lookups
     * must match that case.
     */
    public static final String INFORM  = "modeInForm"; // [模型]必填 String.  可以和数据字典或者其它地方互斥
    public static final String INTMPL  = "modeInTmpl"; // [模型]有表 Integer. 0.无 1.有  用于节点类型 标记各模型是否需模版处理
    public static final String INFLOW  = "modeInFlow"; // [模型]有流 Integer. 0.无 1.有  用于任务单 标记模型是否需流程处理
    public static final String FORMNO  = "modeFormNo"; // 表单no  String.
    public static final String TMPLNO  = "modeTmplNo"; // 模版no  String.
    public static final String BIZNO   = "modeBizNo";  // 业务no  String. [扩充]流程审批维度
    public static final String STATE   = "modeState";  // 状态字段 Integer.
    public static final String OPUID   = "modeOpUid";  // 操作员id String.
    public static final String CREATE  = "modeCreate"; // 创建日期 Date.
    public static final String UPDATE  = "modeUpdate"; // 修改日期 Date.
}
