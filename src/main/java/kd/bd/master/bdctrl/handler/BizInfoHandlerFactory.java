/*
 * Maps a handle type to one shared handler instance: "0" to the assign handler and "1" to the
 * generate handler, registered once at class load. getHandler returns null for any other type.
 * Because instances are shared, their bizInfoIdToMaterialIdMap state is shared across callers.
 */
package kd.bd.master.bdctrl.handler;

import java.util.HashMap;
import java.util.Map;

/**
 * 业务信息处理器工厂
 * 实现策略模式，根据处理类型分发到对应的处理器
 *
 */
public class BizInfoHandlerFactory {

    private static final Map<String, AbstractBizInfoHandler> HANDLER_MAP = new HashMap<>();

    static {
        // 注册所有处理器
        registerHandler(new AssignBizInfoHandler());
        registerHandler(new GenerateBizInfoHandler());
    }

    /**
     * 注册处理器
     */
    private static void registerHandler(AbstractBizInfoHandler handler) {
        HANDLER_MAP.put(handler.getHandleType(), handler);
    }

    /**
     * 获取处理器
     *
     * @param handleType 处理类型
     * @return 对应的处理器
     */
    public static AbstractBizInfoHandler getHandler(String handleType) {
        return HANDLER_MAP.get(handleType);
    }
}
