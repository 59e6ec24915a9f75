// Stand-in for the kd.bos platform: custom base data assigned per org.
package kd.bos.bd.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class BaseDataCustomService {

    public static Map<Long, List<Long>> getCustomOrgDataInfo(String entityType, Set<Long> orgIds, List<Long> dataIds, Long useOrgId) { throw new UnsupportedOperationException(); }
}
