// Stand-in for the kd.bos platform: starts background jobs from a form.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;

public class JobForm {

    public static void dispatch(JobFormInfo info, IFormView view) { throw new UnsupportedOperationException(); }
}
