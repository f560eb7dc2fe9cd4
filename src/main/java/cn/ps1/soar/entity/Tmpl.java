package cn.ps1.soar.entity;

/**
 * 【模版】无TASKID参数 用于独立页面
 * |*|【设计模型】页面渲染模板
 */
public class Tmpl {

    /**
     * Throws to block instantiation, even via reflection.
     */
    private Tmpl() {
        throw new IllegalStateException("Utility class");
    }

    public static final String KEY = "tmpl";

    /** 【BD】表名 **/
    public static final String TABLE   = "FF_TMPL";     // 【表单】模板表

    /** 【BD】字段名 **/
    public static final String COMP    = "tmplComp";    // 模板公司 String.
    public static final String NO      = "tmplNo";      // 模板号码 String.  PK
    public static final String MODELID = "tmplModelId"; // 模型id Integer.
    public static final String OPUID   = "tmplOpUid";   // 操作员id String.
    /**
     * Uses the same 1 kept, 0 deleted scheme as Form.STATE.
     */
    public static final String STATE   = "tmplState";   // 状态字段 Integer. 1存着 0删了
    public static final String CREATE  = "tmplCreate";  // 创建时间 Date.
    public static final String UPDATE  = "tmplUpdate";  // 修改时间 Date.
}
