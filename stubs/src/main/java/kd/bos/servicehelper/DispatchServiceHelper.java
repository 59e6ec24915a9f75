// Stand-in for the kd.bos platform: calls services of other applications.
package kd.bos.servicehelper;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) { throw new UnsupportedOperationException(); }
}
