// Stand-in for the kd.bos platform: which org tree to build.
package kd.bos.org.model;

public class OrgTreeParam {

    private long id;
    private OrgTreeBuildType treeBuildType;
    private Long orgViewId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public OrgTreeBuildType getTreeBuildType() {
        return treeBuildType;
    }

    public void setTreeBuildType(OrgTreeBuildType treeBuildType) {
        this.treeBuildType = treeBuildType;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }
}
