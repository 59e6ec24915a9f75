/*
 * Tests the `bd_showoperationresult` form and the assignment background task. `result` stores
 * `bd_material_assign_result` rows under one batch id and `open` shows the form for that batch.
 * The grid, its 10000-row cap and the CSV export are then read back. The task tests drive job
 * clicks and close callbacks from an org-selection form, and check that
 * `MaterialBizInfoLargeAssignmentTask` reports failure when any parameter is missing or names a
 * closed page.
 */
package kd.bd.master.bdctrl;

import static kd.bd.master.Fixture.org1;
import static kd.bd.master.Fixture.root;
import static kd.bd.master.bdctrl.MaterialAssignTest.SAL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;

import kd.bd.master.Fixture;
import kd.bd.master.bdctrl.task.MaterialBizInfoLargeAssignmentTask;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.FormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.standin.Host;

class ShowOperationTest {

    /**
     * Each call creates its own material numbered from status and type, so `result(1L, "0", "1",
     * …, "000", …)` names M1000; `orgs` is a bracketed list of target org ids.
     */
    static void result(long batch, String handler, String status, String entity, String type, String error, String orgs) {
        Host.put("bd_material_assign_result", "batchid", batch, "handlertype", handler, "status", status, "entityid",
                entity, "dataid", Fixture.material("M" + status + type, root), "useorgid", root, "targetorgidstr", orgs,
                "messagetype", type, "errorinfo", error);
    }

    /**
     * The form loads only the result rows whose batch id matches the `batchId` custom param.
     */
    static FormView open(long batch) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bd_showoperationresult");
        p.setCustomParam("batchId", batch);
        return Host.open(p);
    }

    static List<String> csv(FormView form) {
        // Decodes the first download as UTF-8 and splits it into lines, so the header line still
        // carries the byte-order mark.
        return new String(Host.file(form.downloads().get(0)), StandardCharsets.UTF_8).lines().collect(Collectors.toList());
    }

    @Test
    void resultForm() {
        Fixture.boot();
        String org = "[" + org1 + "]";
        result(1L, "0", "1", "bd_material", "000", null, org);
        result(1L, "1", "0", SAL, "299", "编码重复,\"M1\"", org);
        // A 201 row's error holds a JSON list of codes; ["0","2"] becomes two missing-permission
        // lines, for add and for audit.
        result(1L, "1", "0", SAL, "201", "[\"0\",\"2\"]", org);
        // A row with no error still gets a full message, built from the handler type and the
        // entity.
        result(1L, "0", "0", "bd_materialpurchaseinfo", "101", null, org);
        FormView form = open(1L);
        assertEquals(List.of("0 1 物料 “M1000”分配给“华东公司”成功。", "0 0 采购信息 分配“总部”的采购信息失败：无采购信息的分配权限。",
                "1 0 销售信息 “M0299”生成“华东公司”的销售信息失败：编码重复,\"M1\"",
                "1 0 销售信息 “M0201”生成销售信息失败：无华东公司下“销售信息”的“新增”权限，请联系管理员。 无华东公司下“销售信息”的“审核”权限，请联系管理员。"),
                form.getModel().getEntryEntity("listresults").stream().map(r -> String.join(" ", r.getString("name"),
                        r.getString("status"), r.getString("entityname"), r.getString("message"))).collect(Collectors.toList()));
        form.click("exportdata");
        List<String> lines = csv(form);
        // The header row starts with a byte-order mark.
        assertEquals("\ufeff作业类型,状态,业务对象,处理结果", lines.get(0));
        assertEquals("分配,success,物料,“M1000”分配给“华东公司”成功。", lines.get(1));
        // A field with a comma or quote is wrapped in quotes and its inner quotes are doubled; the
        // expected 5 lines are the header plus the 4 rows.
        assertEquals("生成,fail,销售信息,\"“M0299”生成“华东公司”的销售信息失败：编码重复,\"\"M1\"\"\"", lines.get(3));
        assertEquals(5, lines.size());
    }

    @Test
    void rowCap() {
        Fixture.boot();
        // One stored row with 10001 targets expands to one grid row per target org, one more than
        // the grid keeps.
        result(2L, "0", "1", "bd_material", "000", null, LongStream.rangeClosed(1, 10001).boxed().collect(Collectors.toList()).toString());
        FormView form = open(2L);
        assertEquals(10000, form.getModel().getEntryEntity("listresults").size());
        form.click("exportdata");
        // Exporting first asks for confirmation, so nothing is downloaded until the Yes answer.
        assertTrue(form.downloads().isEmpty());
        form.answer(MessageBoxResult.Yes);
        assertEquals(List.of("tip: 明细数据过多，只展示前10000条，如需查看所有，请导出数据后查看。"), form.notices());
        // The export is not capped: header plus 10001 rows gives 10002 lines.
        assertEquals(10002, csv(form).size());
    }

    @Test
    void taskClickAndCallBack() {
        Fixture.boot();
        FormView orgs = MaterialAssignTest.fromList("tbl_material_assign", root, Fixture.material("M1", root));
        // Assigning with business info runs as a background job, which `Host.lastJob()` and
        // `Host.lastTask()` then return.
        orgs.input("handlerassign", true);
        orgs.select("billlistap", org1);
        orgs.click("btnok");
        JobFormInfo job = Host.lastJob();
        // Clicking the job's own finished task clears it, while a click with no page does not.
        assertTrue(Host.clickTask(orgs, job, Host.lastTask()).isClearTask());
        Host.clickTask(orgs, job, new TaskInfo());
        assertFalse(Host.clickTask(null, job, new TaskInfo()).isClearTask());
        TaskInfo task = new TaskInfo();
        // An ended task is clicked once with no data and once with failure data in the `isSucess`
        // field.
        task.setTaskEnd(true);
        Host.clickTask(orgs, job, task);
        task.setData("{\"isSucess\":false}");
        Host.clickTask(orgs, job, task);
        orgs.callBack(job.getCloseCallBack(), null);
        orgs.callBack(job.getCloseCallBack(), Map.of("taskinfo", "{\"taskEnd\":false}"));
        // The clicks and callbacks open two result forms and one progress form, in that order.
        assertEquals(List.of("bd_showoperationresult", "bd_showoperationresult", "sch_taskprogress"),
                orgs.shown().stream().map(FormShowParameter::getFormId).collect(Collectors.toList()));
        // The only notice is the one about the page that started the task being closed.
        assertEquals(List.of("message: 启动任务的页面已经关闭，不能再打开进度界面。"), orgs.notices());
    }

    @Test
    void taskRefusesBadParameters() {
        Fixture.boot();
        String page = Host.openList("bd_material").getPageId();
        // Each of the five parameters is removed in turn; page-id parameters are also tried with a
        // value that names no open page.
        Map<String, Object> valid = Map.of("dataListPageId", page, "orgListPageId", page, "assignOrgId", root,
                "appId", "basedata", "bizInfoList", List.of(SAL));
        for (String key : valid.keySet()) {
            Map<String, Object> params = new HashMap<>(valid);
            params.remove(key);
            assertRefused(params);
            if (key.endsWith("PageId")) {
                params.put(key, "closed");
                assertRefused(params);
            }
        }
    }

    /**
     * Runs the task in the current request context and expects `isSucess` false in its task data;
     * `params` is the assertion message, so a failure shows which set was accepted.
     */
    static void assertRefused(Map<String, Object> params) {
        MaterialBizInfoLargeAssignmentTask task = new MaterialBizInfoLargeAssignmentTask();
        task.execute(RequestContext.get(), params);
        assertTrue(task.getTaskInfo().getData().contains("\"isSucess\":false"), params.toString());
    }
}
