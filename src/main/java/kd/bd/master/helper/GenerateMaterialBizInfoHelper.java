/*
 * Checks the metadata database for an entity design record with the given number; the callback
 * returns true when the result set has at least one row.
 */
package kd.bd.master.helper;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

/**
 * 生成物料业务信息
 */
public class GenerateMaterialBizInfoHelper {

    /**
     * 实体是否存在（实体设计表中有其记录）
     */
    public static boolean isExtistEntity(String entityNumber) {
        SqlBuilder sql = new SqlBuilder().append("select fid from T_META_ENTITYDESIGN where fnumber = ?", entityNumber);
        return DB.query(DBRoute.meta, sql, rs -> rs.next());
    }
}
