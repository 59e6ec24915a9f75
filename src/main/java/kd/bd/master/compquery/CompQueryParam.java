/*
 * Carries the filter choices for the material comprehensive query from the form to
 * `MaterialCompQueryService.query`, which reads every field through these plain getters and
 * setters. The creating organization is required. An id list, when non-empty, replaces the code
 * range. Empty use organizations or filter methods mean no restriction.
 */
package kd.bd.master.compquery;

import java.util.List;
import java.util.Set;

/**
 * 物料综合查询参数
 */
public class CompQueryParam {

    /** 创建组织 */
    private Long createOrgId;
    /** 物料ID列表 */
    private List<Long> materialIds;
    /** 物料编码从 */
    private Long materialFromId;
    /**
     * When both are set, this code takes precedence over `materialFromId`; the id is used only to
     * look up a code when this is null.
     */
    private String materialFromNumber;
    /** 物料编码至 */
    private Long materialToId;
    /**
     * When this and `materialToId` both resolve to null, the range ends at the start code, so
     * giving only a start selects that single code.
     */
    private String materialToNumber;
    /** 使用组织 */
    private Set<Long> useOrgIds;
    /** 查询方法多选 */
    private Set<String> filterMethods;
    /** 选中的业务信息实体 */
    private List<String> selectedBizEntities;

    public Long getCreateOrgId() {
        return createOrgId;
    }

    public void setCreateOrgId(Long createOrgId) {
        this.createOrgId = createOrgId;
    }

    public List<Long> getMaterialIds() {
        return materialIds;
    }

    public void setMaterialIds(List<Long> materialIds) {
        this.materialIds = materialIds;
    }

    public Long getMaterialFromId() {
        return materialFromId;
    }

    public void setMaterialFromId(Long materialFromId) {
        this.materialFromId = materialFromId;
    }

    public String getMaterialFromNumber() {
        return materialFromNumber;
    }

    public void setMaterialFromNumber(String materialFromNumber) {
        this.materialFromNumber = materialFromNumber;
    }

    public Long getMaterialToId() {
        return materialToId;
    }

    public void setMaterialToId(Long materialToId) {
        this.materialToId = materialToId;
    }

    public String getMaterialToNumber() {
        return materialToNumber;
    }

    public void setMaterialToNumber(String materialToNumber) {
        this.materialToNumber = materialToNumber;
    }

    public Set<Long> getUseOrgIds() {
        return useOrgIds;
    }

    public void setUseOrgIds(Set<Long> useOrgIds) {
        this.useOrgIds = useOrgIds;
    }

    public Set<String> getFilterMethods() {
        return filterMethods;
    }

    public void setFilterMethods(Set<String> filterMethods) {
        this.filterMethods = filterMethods;
    }

    public List<String> getSelectedBizEntities() {
        return selectedBizEntities;
    }

    public void setSelectedBizEntities(List<String> selectedBizEntities) {
        this.selectedBizEntities = selectedBizEntities;
    }
}
