// Stand-in for the kd.bos platform: base of background tasks.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public void feedbackCustomdata(Map<String, Object> data) { throw new UnsupportedOperationException(); }

    public void feedbackProgress(int percent) { throw new UnsupportedOperationException(); }
}
