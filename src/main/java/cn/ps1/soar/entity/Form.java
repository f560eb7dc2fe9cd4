package cn.ps1.soar.entity;

/**
 * 【模版】控件配置参数
 * |*|【流程配置】生成表单选项
 */
public class Form {

    /**
     * Throws so the class cannot be instantiated, even by reflection.
     */
    private Form() {
        throw new IllegalStateException("Utility class");
    }

    public static final String KEY = "form";

    /** 【BD】表名 **/
    public static final String TABLE = "FF_FORM";     // 【表单】控件表

    /** 【BD】字段名 **/
    public static final String COMP  = "formComp";    // 表单公司 String.
    public static final String NO    = "formNo";      // 表单号码 String.  PK
    /**
     * Indexes 0 and 1 are reserved, so only values above 1 give an insert position; 2 is the first
     * one.
     */
    public static final String IDX   = "formIdx";     // 表单列表 Integer. 0表单 1授权 >1插入位置
    public static final String STATE = "formState";   // 状态字段 Integer. 1存着 0删了
    public static final String CREATE= "formCreate";  // 创建时间 Date.
    public static final String OPUID = "formOpUid";   // 操作员   String.
}
