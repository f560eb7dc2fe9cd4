package cn.ps1.soar.entity;

/**
 * 【组织】职位定义表
 * |*|【岗位任免】定岗时指定指定添加或调整职级的职员 任免持有人（既定职位）
 * |*|【库存清单】人可虚不可亏 每日冒泡 定期结算
 */
public class Rank {

    /**
     * Throws to block instantiation, even via reflection.
     */
    private Rank() {
        throw new IllegalStateException("Utility class");
    }

    public static final String KEY = "rank";

    /** 【BD】表名 */
    public static final String TABLE   = "FF_RANK";      // 【职位】配置表

    /** 【BD】字段名 */
    public static final String COMP    = "rankComp";     // 职位公司 String.
    public static final String ID      = "rankId";       // 职位id   String.  PK
    public static final String NAME    = "rankName";     // 职级名称 String.
    public static final String MARK    = "rankMark";     // 职级标识 String.
    public static final String STATE   = "rankState";    // 职位状态 Integer.
    public static final String OPUID   = "rankOpUid";    // 操作员id String.
    public static final String CREATE  = "rankCreate";   // 创建日期 Date.
    public static final String UPDATE  = "rankUpdate";   // 修改日期 Date.

    /** 页面字段 */
    public static final String COUNT   = "rankCount";    // 拟存字段 Integer.
}
