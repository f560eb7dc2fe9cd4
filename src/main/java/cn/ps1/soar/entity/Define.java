package cn.ps1.soar.entity;

/**
 * 【配置】公司级枚举定义
 * |*|【本地缓存】从配置表获取枚举
 * |*|【流程配置】提供下拉菜单
 * |*|【审批单】用户添加审批单时映射表单字段
 */
public class Define {

    /**
     * Throws so the class cannot be instantiated, even by reflection.
     */
    private Define() {
        throw new IllegalStateException("Utility class");
    }

    /** 【BD】表名 **/
    public static final String TABLE = "FF_ENUM";       // 公司枚举配置表

    /** 【BD】字段名 **/
    public static final String COMP  = "enumComp";      // 公司 String.
    /**
     * KEY and VAL are both marked PK, which reads as a composite key: one key may hold several
     * values.
     */
    public static final String KEY   = "enumKey";       // 键  String.   PK
    public static final String VAL   = "enumVal";       // 值  String.   PK 创建流程单时移除的字段
    public static final String TAG   = "enumTag";       // 标签 Integer.  创建流程单时未映射的表单字段
    public static final String NOTE  = "enumNote";      // 简介 String.
    public static final String CREATE= "enumCreate";    // 创建时间 Date
    public static final String OPUID = "enumOpUid";     // 操作员 String
    public static final String UPDATE= "enumUpdate";    // 修改时间 Date
}
