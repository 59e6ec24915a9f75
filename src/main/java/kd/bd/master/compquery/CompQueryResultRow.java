/*
 * Holds one result line of the comprehensive query: one material in one use organization, with a
 * status code per business-information entity and a joined description of anomalies.
 * `MaterialCompQueryService.row` fills it, and `statuses` reads the status fields back to apply
 * the filter-method choice.
 */
package kd.bd.master.compquery;

/**
 * 物料综合查询结果行：一个物料在一个使用组织下的各业务信息状态
 * 状态码：-1 正常，0 异常数据，1 重复数据，2 未审核，3 已禁用，4 无职能，5 未开启，6 无数据
 */
public class CompQueryResultRow {

    /**
     * Rows of the same material are adjacent, in material-code order, and within a material they
     * are ordered by organization code.
     */
    private Long materialId;
    private String materialName;
    /** 型号 */
    private String modelNumber;
    /** 控制策略 */
    private String ctrlStrategy;
    /**
     * Status of the material itself; a value of 6 makes every business-information status that has
     * records become 0.
     */
    private String materialStatus;
    /**
     * Each status field of an entity that was not selected stays null and is skipped when
     * filtering.
     */
    private Long useOrgId;
    private String purchaseStatus;
    private String saleStatus;
    private String inventoryStatus;
    /** 生产状态 */
    private String mftStatus;
    /** 质检状态 */
    private String inspectStatus;
    /** 核算状态 */
    private String calcStatus;
    /**
     * Filled only when `mpdm_materialplan` is selected; plan info skips the organization-function
     * and switch checks, so it never takes 4 or 5.
     */
    private String planStatus;
    /** 异常描述 */
    private String abnormalDesc;

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public String getMaterialName() {
        return materialName;
    }

    public void setMaterialName(String materialName) {
        this.materialName = materialName;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getCtrlStrategy() {
        return ctrlStrategy;
    }

    public void setCtrlStrategy(String ctrlStrategy) {
        this.ctrlStrategy = ctrlStrategy;
    }

    public String getMaterialStatus() {
        return materialStatus;
    }

    public void setMaterialStatus(String materialStatus) {
        this.materialStatus = materialStatus;
    }

    public Long getUseOrgId() {
        return useOrgId;
    }

    public void setUseOrgId(Long useOrgId) {
        this.useOrgId = useOrgId;
    }

    public String getPurchaseStatus() {
        return purchaseStatus;
    }

    public void setPurchaseStatus(String purchaseStatus) {
        this.purchaseStatus = purchaseStatus;
    }

    public String getSaleStatus() {
        return saleStatus;
    }

    public void setSaleStatus(String saleStatus) {
        this.saleStatus = saleStatus;
    }

    public String getInventoryStatus() {
        return inventoryStatus;
    }

    public void setInventoryStatus(String inventoryStatus) {
        this.inventoryStatus = inventoryStatus;
    }

    public String getMftStatus() {
        return mftStatus;
    }

    public void setMftStatus(String mftStatus) {
        this.mftStatus = mftStatus;
    }

    public String getInspectStatus() {
        return inspectStatus;
    }

    public void setInspectStatus(String inspectStatus) {
        this.inspectStatus = inspectStatus;
    }

    public String getCalcStatus() {
        return calcStatus;
    }

    public void setCalcStatus(String calcStatus) {
        this.calcStatus = calcStatus;
    }

    public String getPlanStatus() {
        return planStatus;
    }

    public void setPlanStatus(String planStatus) {
        this.planStatus = planStatus;
    }

    public String getAbnormalDesc() {
        return abnormalDesc;
    }

    public void setAbnormalDesc(String abnormalDesc) {
        this.abnormalDesc = abnormalDesc;
    }
}
