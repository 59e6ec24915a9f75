// Stand-in for the kd.bos platform: the host that boots the store and opens forms and lists with their plug-ins.
package kd.bos.standin;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * The one user is id 1 "admin" (account "100001"). Forms open from their metadata (see FormView for the controls
 * and operations a file may name); a form with a billFormId, or a generic list form such as bos_list showing an
 * entity, opens as a list. The views take the user's actions (FormView.input, click, select, answer, f7, pick, ...)
 * and record what they show, which is also printed, one line each.
 */
public final class Host {
    private static JobFormInfo lastJob;
    private static TaskInfo lastTask;

    private Host() {
    }

    /** Creates the tables of every metadata file and clears all data, open views, caches and jobs. */
    public static void boot() {
        Store.boot();
        SessionManager.clear();
        CacheFactory.clear();
        lastJob = null;
        lastTask = null;
        RequestContext.set(new RequestContext(1L, "admin", "100001"));
    }

    /** Puts a new object of the entity in the store; refs by id, entries as lists of maps. Returns its id. */
    public static Long put(String entity, Object... nameValuePairs) {
        return Store.put(entity, nameValuePairs);
    }

    /** Opens a form (a new record); a form whose file names a billFormId opens as a list. */
    public static <V extends FormView> V open(String formId) {
        Meta.Def def = Meta.def(formId);
        FormShowParameter p = def != null && def.billFormId != null ? new ListShowParameter() : new FormShowParameter();
        p.setFormId(formId);
        return open(p);
    }

    /** Opens a bill with the stored record of this id. */
    public static <V extends FormView> V open(String formId, Object pkId) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pkId);
        return open(p);
    }

    /** Opens the list of an entity (form bos_list with the entity's "list" plug-ins, controls and operations). */
    public static <V extends FormView> V openList(String entity) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(entity);
        return open(p);
    }

    /** Opens a form as the parameter says (BillShowParameter pkId: that record; ListShowParameter: a list). */
    @SuppressWarnings("unchecked")
    public static <V extends FormView> V open(FormShowParameter parameter) {
        return (V) FormView.open(parameter, null);
    }

    /** The user clicks the task of a job: its click class gets the view (null when closed), the job and the task. */
    public static ClickEventArgs clickTask(IFormView mainView, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
        try {
            AbstractTaskClick click = (AbstractTaskClick) Class.forName(jobFormInfo.getClickClassName())
                    .getDeclaredConstructor().newInstance();
            click.init(mainView, jobFormInfo, taskInfo);
            ClickEventArgs e = new ClickEventArgs();
            click.click(e);
            return e;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("task click " + jobFormInfo.getClickClassName() + " cannot be created", e);
        }
    }

    /** Host hook: JobForm dispatched a job. */
    public static void dispatched(JobFormInfo job, TaskInfo task) {
        lastJob = job;
        lastTask = task;
    }

    /** The last job dispatched, or null. */
    public static JobFormInfo lastJob() {
        return lastJob;
    }

    /** The task of the last job (ended once dispatch returns), or null. */
    public static TaskInfo lastTask() {
        return lastTask;
    }

    /** The bytes of a downloaded temp file (the url a view's downloads() lists). */
    public static byte[] file(String url) {
        return CacheFactory.file(url);
    }
}
