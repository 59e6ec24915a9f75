// Stand-in for the kd.bos platform: the user and account of the current request.
package kd.bos.context;

public class RequestContext {

    private static RequestContext current;

    private final long currUserId;
    private final String userName;
    private final String accountId;

    public RequestContext(long currUserId, String userName, String accountId) {
        this.currUserId = currUserId;
        this.userName = userName;
        this.accountId = accountId;
    }

    public static RequestContext get() {
        return current;
    }

    /** Host hook: makes this the current context. */
    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getUserName() {
        return userName;
    }

    public String getAccountId() {
        return accountId;
    }
}
