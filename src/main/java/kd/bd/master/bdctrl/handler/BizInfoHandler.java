package kd.bd.master.bdctrl.handler;

import java.util.List;
import java.util.Set;

import kd.bd.master.bdctrl.vo.MaterialAssignResult;
import kd.bos.entity.basedata.BaseDataResponse;

/**
 * 业务信息处理器接口
 *
 */
public interface BizInfoHandler {

    /**
     * 获取处理类型
     *
     * @return 处理类型
     */
    String getHandleType();

    /**
     * 执行业务处理
     *
     * @param useOrg         使用组织ID
     * @param targetOrgIds   目标组织ID集合
     * @param dataIds        数据ID集合
     * @param bizInfoList    业务信息列表
     * @param operation      操作类型
     * @param appId          应用ID
     * @return 处理结果列表
     */
    List<MaterialAssignResult> execute(Long useOrg, Set<Long> targetOrgIds,
                                       Set<Long> dataIds, List<String> bizInfoList,
                                       String operation, String appId);

    /**
     * 处理响应结果
     *
     * @param useOrg      使用组织ID
     * @param entityId    实体ID
     * @param targetOrgIds 目标组织ID集合
     * @param dataIds     数据ID集合
     * @param response    BaseData响应
     * @return 处理结果列表
     */
    List<MaterialAssignResult>  handleBaseDataResponse(Long useOrg, String entityId,
                                                       Set<Long> targetOrgIds, Set<Long> dataIds,
                                                       BaseDataResponse response);

}
