package kd.bd.master.compquery;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 物料组件查询并发限流器（基于分布式 Session-Less 缓存）
 *
 * <p>限流规则：
 * <ol>
 *   <li>单用户限流：同一用户在同一时刻仅允许 1 个查询任务执行</li>
 *   <li>全局限流：系统在同一时刻最多允许 {@value #GLOBAL_LIMIT} 个查询任务并发执行</li>
 * </ol>
 *
 * <p>实现方式：使用 {@link DistributeSessionlessCache} 分布式缓存实现限流。
 * 计数通过缓存集合中的元素数量判断，缓存条目带过期时间（防止进程异常退出后永久占用）。
 *
 * <p>调用方使用示例：
 * <pre>
 *   String taskId = UUID.randomUUID().toString();
 *   CompQueryRateLimiter.RateLimitResult result = CompQueryRateLimiter.tryAcquire(userId, taskId);
 *   if (result != CompQueryRateLimiter.RateLimitResult.ALLOWED) {
 *       // 限流拒绝逻辑
 *       return;
 *   }
 *   try {
 *       // 执行查询
 *   } finally {
 *       CompQueryRateLimiter.release(taskId, userId);
 *   }
 * </pre>
 *
 */
public class CompQueryRateLimiter {

    private static final Log LOGGER = LogFactory.getLog(CompQueryRateLimiter.class);

    /** 分布式缓存实例 */
    private static final DistributeSessionlessCache cache =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(
                    "bd_material_compquery_ratelimit");

    /** 全局最大并发任务数 */
    public static final int GLOBAL_LIMIT = 3;

    /** 单用户缓存集合 key */
    private static final String TYPE_USER = "bd_material_compquery_user";

    /** 全局缓存集合 key */
    private static final String TYPE_GLOBAL = "bd_material_compquery_global";

    /**
     * 并发计数缓存条目的过期时间（单位：秒）。
     * 设为 30 分钟，防止异常退出后计数永久残留。
     */
    private static final int CACHE_TIMEOUT = 30 * 60;

    /**
     * 限流检查结果枚举。
     */
    public enum RateLimitResult {

        /** 通过，允许执行查询 */
        ALLOWED,
        /** 单用户并发超限：该用户已有查询任务在执行 */
        USER_LIMIT_EXCEEDED,
        /** 全局并发超限：系统查询任务总数已达上限 */
        GLOBAL_LIMIT_EXCEEDED
    }

    /**
     * 尝试获取查询执行许可并注册当前任务。
     *
     * <p>单用户判断：缓存集合中是否存在该 userId；若存在，说明该用户已有任务在执行，直接拒绝。
     * 全局判断：缓存集合中的条目总数；若 ≥ {@link #GLOBAL_LIMIT}，直接拒绝。
     *
     * <p>当返回 {@link RateLimitResult#ALLOWED} 时，本方法会将 userId 加入单用户集合、
     * taskId 加入全局集合，标记任务开始执行。调用方必须在任务结束（无论成功/失败）后
     * 通过 {@link #release(String, long)} 释放资源，建议使用 try-finally 保证释放。
     * 检查与注册在本进程内同步执行，同一进程的并发请求不会同时通过检查。
     *
     * @param userId 请求发起人 ID
     * @param taskId 当前查询任务 ID（由调用方生成）
     * @return 限流检查结果，仅 {@link RateLimitResult#ALLOWED} 时允许执行
     */
    public static synchronized RateLimitResult tryAcquire(long userId, String taskId) {
        // Both keys come from the current request's account, so acquire and release must run under
        // the same account context or they address different sets.
        String userCacheKey = buildKey(TYPE_USER);
        String globalCacheKey = buildKey(TYPE_GLOBAL);
        String userKey = String.valueOf(userId);

        // 1. 单用户限流检查：若该用户已在执行列表中则拒绝
        String[] activeUsers = cache.getSetValues(userCacheKey);
        // A null set is treated as empty, meaning no user currently holds a slot.
        if (activeUsers != null) {
            for (String activeUser : activeUsers) {
                if (userKey.equals(activeUser)) {
                    return RateLimitResult.USER_LIMIT_EXCEEDED;
                }
            }
        }

        // 2. 全局限流检查：全局集合元素数量未达上限才允许
        String[] activeIds = cache.getSetValues(globalCacheKey);
        // The count is the number of distinct task ids in the set. With GLOBAL_LIMIT 3, a fourth
        // task is rejected while three ids are registered.
        int globalCount = (activeIds != null) ? activeIds.length : 0;
        if (globalCount >= GLOBAL_LIMIT) {
            return RateLimitResult.GLOBAL_LIMIT_EXCEEDED;
        }

        // 3. 两项检查均通过，向分布式集合注册本次任务
        cache.addToSet(userCacheKey, new String[]{userKey}, CACHE_TIMEOUT);
        // Both sets get CACHE_TIMEOUT (1800 seconds), so entries left after a crash expire.
        // Because this is a set, re-adding an existing taskId does not raise the count.
        cache.addToSet(globalCacheKey, new String[]{taskId}, CACHE_TIMEOUT);

        return RateLimitResult.ALLOWED;
    }

    /**
     * 释放查询任务的并发占用。
     *
     * <p>必须在任务结束（无论成功/失败/异常）时调用，建议在 try-finally 块中调用，
     * 防止缓存计数永久占用。
     *
     * @param taskId 查询任务 ID
     * @param userId 请求发起人 ID
     */
    public static void release(String taskId, long userId) {
        // A null taskId means the caller registered nothing, so neither the task nor the user
        // entry is removed.
        if (taskId == null) {
            return;
        }
        // Failures are only logged, so release never throws out of a caller's finally block and
        // hides the task's own outcome.
        try {
            String userCacheKey = buildKey(TYPE_USER);
            String globalCacheKey = buildKey(TYPE_GLOBAL);
            // 将当前任务的并发计数标记从集合中移除
            cache.removeSetValues(userCacheKey, new String[]{String.valueOf(userId)});
            cache.removeSetValues(globalCacheKey, new String[]{taskId});
        } catch (Exception e) {
            LOGGER.error("CompQueryRateLimiter.release failed, taskId={}, userId={}",
                    taskId, userId, e);
        }
    }

    /**
     * 根据 key 类型构建带账套ID隔离的缓存 key，避免不同账套间限流数据污染。
     *
     * @param type 限流类型（用户/全局）
     * @return 分布式缓存 key（仅作为缓存中元素集合的标识名）
     */
    private static String buildKey(String type) {
        // For example, account "100" gives "100:bd_material_compquery_user". With no account id
        // the bare type is used, so all such requests share one set.
        String accountId = RequestContext.get().getAccountId();
        if (accountId == null || accountId.isEmpty()) {
            return type;
        }
        return accountId + ":" + type;
    }
}
