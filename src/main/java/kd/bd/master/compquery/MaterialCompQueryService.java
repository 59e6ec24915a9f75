package kd.bd.master.compquery;

import java.util.List;
import java.util.function.IntConsumer;

/**
 * 物料综合查询服务
 */
public class MaterialCompQueryService {

    /**
     * 查询物料在各使用组织下的业务信息状态，同一物料的行相邻
     *
     * @param param    查询参数
     * @param progress 进度（百分比）回调
     * @return 结果行
     */
    public List<CompQueryResultRow> query(CompQueryParam param, IntConsumer progress) {
        throw new UnsupportedOperationException();
    }
}
