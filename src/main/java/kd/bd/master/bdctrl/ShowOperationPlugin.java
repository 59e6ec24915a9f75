/*
 * Shows the results of one material assignment batch, read from the log table
 * "bd_material_assign_result", in the "listresults" entry, and exports them as a CSV file. When
 * the form is created, it reads the batch id from the custom parameters and loads the log rows.
 * Material rows come first, followed by other business objects ordered by their position in
 * MATERIAL_BUSINESS_LIST, and the form shows at most MAXROW rows. The batch id and a large-data
 * flag are kept in the page cache for the export button, which asks for confirmation only when the
 * display was cut short. Export pages through the whole batch to rebuild the name maps, then
 * streams every row to a temporary CSV that is handed to the temp file cache for download.
 * getResultMessage reads idNumMap and orgIdNameMap, so initInfoData or buildNameMapping must fill
 * them before any message is built.
 */
package kd.bd.master.bdctrl;

import com.alibaba.fastjson.JSON;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.master.bdctrl.vo.MaterialAssignResult;
import kd.bd.master.helper.bdctrl.MaterialAssignHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ShowOperationPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(ShowOperationPlugin.class);

    /**
     * Keys of the four entry fields, in the column order used both for table rows and CSV headers.
     */
    public static final String FIELD_NAME = "name";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_ENTITYNAME = "entityname";
    public static final String FIELD_MESSAGE = "message";
    /**
     * Key of the export button, also reused as the confirm callback id so confirmCallBack can
     * recognise its own dialog.
     */
    public static final String EXPORTDATA = "exportdata";
    /** 最大显示行数 */
    public static final int MAXROW = 10000;
    /**
     * Resource project passed to every ResManager.loadKDString call in this plugin.
     */
    private static final String SYSTEM_TYPE = "bd-master-formplugin";

    /**
     * Maps a data id to a material number. It is rebuilt by initInfoData for the screen and by
     * buildNameMapping for export; ids with no entry fall back to their numeric text in messages.
     */
    private Map<Long, String> idNumMap;

    /**
     * Maps an organisation id to its name, covering both use orgs and target orgs; ids with no
     * entry fall back to their numeric text.
     */
    private Map<Long, String> orgIdNameMap;

    /**
     * Used only to turn an entity id into the display name shown in the entity column and inside
     * messages.
     */
    private final MaterialAssignHelper materialAssignHelper = new MaterialAssignHelper();

    @Override
    public void initialize() {
        super.initialize();
        // Without this registration, beforeClick and click are never raised for the export button.
        this.addClickListeners(EXPORTDATA);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * Builds the whole result table once, when the form creates its data. It reads the log rows,
     * orders them, preloads names, turns each row into one or more display rows, caches the batch
     * id and flags truncation.
     */
    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
        FormShowParameter param = this.getView().getFormShowParameter();
        // The caller must pass "batchId" as a Long custom parameter; if it is missing, unboxing
        // throws NullPointerException, and another numeric type throws ClassCastException.
        Map<String, Object> customParams = param.getCustomParams();

        // 从日志表中获取执行结果
        long batchId = (Long) customParams.get("batchId");
        List<MaterialAssignResult> result = new ArrayList<>();
        List<MaterialAssignResult> bizInfoList = new ArrayList<>();

        // 最大100w行数据
        LogORM orm = LogORM.create();
        QFilter qFilter = new QFilter("batchid", "=", batchId);
        // Counts the batch first so the query below can be given an explicit row range; the count
        // is capped at 1,000,000 to bound memory use.
        int count = orm.count("bd_material_assign_result", qFilter.toArray());
        count = Math.min(count, 1000000);
        // Reads rows 0 to count and sorts them into two lists. Material rows go straight to result
        // in log order, and all other entities wait in bizInfoList to be ordered.
        try (DataSet logDataSet = orm.queryDataSet("bd_material_assign_result",
                "handlertype,status,entityid,dataid,useorgid,targetorgidstr,messagetype,errorinfo,operation",
                qFilter.toArray(), 0, count)) {
            while (logDataSet.hasNext()) {
                Row r = logDataSet.next();
                String entityId = r.getString("entityid");
                if ("bd_material".equals(entityId)) {
                    result.add(new MaterialAssignResult(r));
                } else {
                    bizInfoList.add(new MaterialAssignResult(r));
                }
            }
        }

        // 将物料的业务对象排序放入列表
        Map<String, Integer> indexMap = new HashMap<>();
        // Maps each entity id to its index in MATERIAL_BUSINESS_LIST. An entity missing from the
        // list gets Integer.MAX_VALUE, so it sorts after all listed ones. Because a stream sort is
        // stable, rows with equal keys keep their log order.
        for (int i = 0; i < BdCtrlConsts.MATERIAL_BUSINESS_LIST.size(); i++) {
            indexMap.put(BdCtrlConsts.MATERIAL_BUSINESS_LIST.get(i), i);
        }
        // Appends the ordered business rows after the material rows, giving the final display
        // order.
        result.addAll(
                bizInfoList.stream()
                        .sorted(Comparator.comparingInt(item -> indexMap.getOrDefault(item.getEntityId(), Integer.MAX_VALUE)))
                        .collect(Collectors.toList()));

        // 批量创建块的数据
        TableValueSetter tableValueSetter = new TableValueSetter();
        // The order of addField must match the argument order of every addRow call below.
        tableValueSetter.addField(FIELD_NAME);
        tableValueSetter.addField(FIELD_STATUS);
        tableValueSetter.addField(FIELD_ENTITYNAME);
        tableValueSetter.addField(FIELD_MESSAGE);

        // 初始化名称缓存
        this.initInfoData(result);

        int displayRowCount = 0;
        boolean reachedLimit = false;

        // Expands each log row into display rows while counting toward MAXROW. Once reachedLimit
        // is set, no further row is added, even though the outer loop may keep visiting results.
        for (MaterialAssignResult r : result) {
            String status = r.getStatus();
            String messageType = r.getMessageType();
            Long dataId = r.getDataId();
            Long useOrgId = r.getUseOrgId();
            String handlerType = r.getHandlerType();
            Set<Long> targetOrgIds = r.getTargetOrgIds();
            String entityId = r.getEntityId();
            String operation = r.getOperation();
            // Material rows are always shown as the assignment type, overriding whatever
            // handlerType the log row holds.
            String handlerTypeName = getHandlerTypeName(handlerType);
            String errorInfo = r.getErrorInfo();

            // 作业类型只有分配
            if ("bd_material".equals(entityId)) {
                handlerType = "0";
                handlerTypeName = ResManager.loadKDString("分配", "ShowOperationPlugin_1", SYSTEM_TYPE, new Object[0]);
            }

            // 业务对象名称
            String entityNumberName = materialAssignHelper.getEntityName(entityId);
            // These four message types describe the row as a whole, so they produce a single
            // display row with no target org. Any other type produces one row per target org; for
            // example, type "100" with three target orgs gives three rows.
            if ("101".equals(messageType) || "202".equals(messageType)
                    || "199".equals(messageType) || "102".equals(messageType)) {
                // 这几种情况只显示一行
                if (reachedLimit) {
                    // The limit is checked before adding, so the table never grows past MAXROW.
                    break;
                }
                String resultInfo = getResultMessage(dataId, useOrgId, null, entityNumberName, operation, messageType, errorInfo);
                // 写入表格
                tableValueSetter.addRow(handlerType, status, entityNumberName, resultInfo);
                displayRowCount++;
                // The flag is raised as soon as the count reaches MAXROW, before knowing whether
                // more rows would follow.
                if (displayRowCount >= MAXROW) {
                    reachedLimit = true;
                }
            } else {
                // 其他情况，业务数据变化 * targetSet
                for (Long targetOrgId : targetOrgIds) {
                    if (reachedLimit) {
                        break;
                    }
                    String resultInfo = getResultMessage(dataId, useOrgId, targetOrgId, entityNumberName, operation, messageType, errorInfo);
                    // 写入表格
                    tableValueSetter.addRow(handlerType, status, entityNumberName, resultInfo);
                    displayRowCount++;
                    if (displayRowCount >= MAXROW) {
                        reachedLimit = true;
                    }
                }
            }
        }
        // 设置页面缓存
        this.getPageCache().put("batchId", String.valueOf(batchId));
        // isLargeData is what makes beforeClick ask for confirmation; download reads batchId from
        // the page cache because the in-memory result list is not kept.
        if (reachedLimit) {
            this.getPageCache().put("isLargeData", Boolean.TRUE.toString());
            // The %1s placeholder receives MAXROW, so the tip shows the number 10000.
            this.getView().showTipNotification(String.format(ResManager.loadKDString(
                    "明细数据过多，只展示前%1s条，如需查看所有，请导出数据后查看。", "ShowOperationPlugin_19", SYSTEM_TYPE, new Object[0]), MAXROW));
        }
        ((AbstractFormDataModel) this.getView().getModel())
                .batchCreateNewEntryRow("listresults", tableValueSetter);

    }

    /**
     * For a truncated display, this cancels the click, so click() does not run. It shows a Yes/No
     * dialog instead, and confirmCallBack starts the export. Otherwise the click passes through
     * and click() exports at once.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Boolean.parseBoolean returns false for null, so a form that never set the flag skips the
        // dialog.
        if (EXPORTDATA.equals(key) && Boolean.parseBoolean(this.getPageCache().get("isLargeData"))) {
            evt.setCancel(true);
            this.getView().showConfirm(
                    String.format(ResManager.loadKDString("导出数据，点击确定开始执行。", "ShowOperationPlugin_20", SYSTEM_TYPE, new Object[0])),
                    MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(EXPORTDATA, this));

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Both checks are needed: the answer must be Yes, and the dialog must be the export one
        // opened by beforeClick.
        if (MessageBoxResult.Yes.equals(e.getResult()) && EXPORTDATA.equals(e.getCallBackId())) {
            this.download();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (EXPORTDATA.equals(key)) {
            this.download();
        }
    }

    /**
     * Exports every row of the cached batch without the MAXROW or 1,000,000 caps. It rebuilds the
     * name maps for the full batch, writes a UTF-8 CSV to a temp file, uploads it and starts the
     * browser download.
     */
    private void download() {
        String batchIdStr = this.getPageCache().get("batchId");
        // Returns silently if afterCreateNewData never cached a batch id.
        if (batchIdStr == null) {
            return;
        }

        long batchId = Long.parseLong(batchIdStr);
        LogORM orm = LogORM.create();
        QFilter[] batchFilter = new QFilter("batchid", "=", batchId).toArray();

        // Recounted here without a cap, so the export covers the whole batch; an empty batch
        // produces no file and no message.
        long totalCount = orm.count("bd_material_assign_result", batchFilter);
        if (totalCount == 0) {
            return;
        }
        // 分批大小
        final int DB_BATCH_SIZE = 100000;

        // 第一步：遍历阶段 - 收集 dataId 和组织id（用于加载名称映射）
        buildNameMapping(orm, batchFilter, totalCount, DB_BATCH_SIZE);
        // Kept outside the try so that finally can delete the file whatever step fails.
        File csvFile = null;
        try {
            String[] headName = getCsvHeadNames();
            csvFile = File.createTempFile(this.getClass().getSimpleName(), ".csv");
            // 使用 try-with-resources 确保 BufferedWriter 关闭
            try (BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(csvFile), StandardCharsets.UTF_8))) {
                // A leading byte order mark lets spreadsheet programs detect UTF-8, so the
                // non-ASCII headers and messages display correctly.
                writer.write('\ufeff');
                // 写入csv文件头
                writeCsvLine(writer, headName);
                // 写入csv文件数据
                writeCsvData(orm, batchFilter, totalCount, DB_BATCH_SIZE, writer);
            }

            // Runs only after the try-with-resources has closed the writer, so the file is fully
            // flushed before it is read.
            uploadAndDownload(csvFile);
        } catch (Exception e) {
            // Any failure in writing or uploading is logged with its stack trace and shown to the
            // user as a generic export failure.
            log.error("文件下载异常：" + e.getMessage(), e);
            this.getView().showErrorNotification(ResManager.loadKDString("导出失败。", "ShowOperationPlugin_22", SYSTEM_TYPE, new Object[0]));
        } finally {
            // The temp file is removed on success and failure alike; by then its contents are
            // either in the file cache or not needed.
            if (csvFile != null && csvFile.exists()) {
                csvFile.delete();
            }
        }
    }

    /**
     * Pages through the batch in dbBatchSize slices, collecting data ids and every use and target
     * org id, then replaces both name maps. For example, totalCount 250,000 with size 100,000 runs
     * three queries, at offsets 0, 100,000 and 200,000.
     */
    private void buildNameMapping(LogORM orm, QFilter[] batchFilter, long totalCount, int dbBatchSize) {
        Set<Long> materIds = new HashSet<>();
        Set<Long> allOrgIds = new HashSet<>();
        // 分批遍历，收集 ID
        for (int offset = 0; offset < totalCount; offset += dbBatchSize) {
            try (DataSet ds = orm.queryDataSet("bd_material_assign_result", "dataid,useorgid,targetorgidstr", batchFilter,
                    offset, dbBatchSize)) {
                while (ds.hasNext()) {
                    Row r = ds.next();
                    materIds.add(r.getLong("dataid"));
                    allOrgIds.add(r.getLong("useorgid"));
                    // targetorgidstr holds a JSON array of ids. Each element is parsed through
                    // toString, so numbers and numeric strings both work; a null parse result adds
                    // nothing.
                    Set<Object> targetSet = JSON.parseObject(r.getString("targetorgidstr"), Set.class);
                    if (targetSet != null) {
                        for (Object id : targetSet) {
                            allOrgIds.add(Long.parseLong(id.toString()));
                        }
                    }
                }
            }
            // ds 在循环内 close，释放内存
        }

        // 预加载名称映射
        idNumMap = new HashMap<>(materIds.size());
        // Both maps are replaced, not merged, so names left over from the on-screen load are
        // discarded.
        orgIdNameMap = new HashMap<>(allOrgIds.size());

        // Only ids that exist in bd_material get a number; any other data id keeps its numeric
        // fallback in messages.
        QFilter qf = new QFilter("id", "in", materIds);
        Map<Object, DynamicObject> materialMap = BusinessDataServiceHelper.loadFromCache("bd_material",
                "id, number", qf.toArray());
        for (DynamicObject material : materialMap.values()) {
            idNumMap.put((Long) material.getPkValue(), material.getString("number"));
        }

        QFilter qfOrg = new QFilter("id", "in", allOrgIds);
        Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org",
                "id, name", qfOrg.toArray());
        for (DynamicObject org : orgMap.values()) {
            orgIdNameMap.put((Long) org.getPkValue(), org.getString("name"));
        }
    }

    /**
     * Uses the display names of the entry fields in the current locale as CSV headers, in the same
     * column order that writeSingleResultToCsv writes.
     */
    private String[] getCsvHeadNames() {
        // 获取CSV头部列表
        return new String[] {
                ((FieldEdit) this.getControl(FIELD_NAME)).getDisplayName().getLocaleValue(),
                ((FieldEdit) this.getControl(FIELD_STATUS)).getDisplayName().getLocaleValue(),
                ((FieldEdit) this.getControl(FIELD_ENTITYNAME)).getDisplayName()
                        .getLocaleValue(),
                ((FieldEdit) this.getControl(FIELD_MESSAGE)).getDisplayName()
                        .getLocaleValue() };
    }

    /**
     * Reads the batch page by page and writes each page as soon as it is read, so only one page of
     * results is held in memory. Ordering is applied within each page only, so a material row from
     * a later page is written after business rows from earlier pages.
     */
    private void writeCsvData(LogORM orm, QFilter[] batchFilter, long totalCount, int dbBatchSize,
                              BufferedWriter writer) throws IOException {
        final String selectFields = "handlertype,status,entityid,dataid,useorgid,targetorgidstr,messagetype,errorinfo,operation";

        // 将物料的业务对象排序放入列表
        Map<String, Integer> indexMap = new HashMap<>();
        for (int i = 0; i < BdCtrlConsts.MATERIAL_BUSINESS_LIST.size(); i++) {
            indexMap.put(BdCtrlConsts.MATERIAL_BUSINESS_LIST.get(i), i);
        }
        List<MaterialAssignResult> materialList = new ArrayList<>();
        List<MaterialAssignResult> bizInfoList = new ArrayList<>();

        for (int offset = 0; offset < totalCount; offset += dbBatchSize) {
            try (DataSet ds = orm.queryDataSet("bd_material_assign_result", selectFields, batchFilter, offset,
                    dbBatchSize)) {
                while (ds.hasNext()) {
                    Row r = ds.next();
                    // 转成 MaterialAssignResult 对象
                    String entityId = r.getString("entityid");
                    if ("bd_material".equals(entityId)) {
                        materialList.add(new MaterialAssignResult(r));
                    } else {
                        bizInfoList.add(new MaterialAssignResult(r));
                    }
                }
            }

            // List.sort is stable, so rows of the same entity keep their log order within the
            // page.
            bizInfoList.sort(Comparator.comparingInt(item -> indexMap.getOrDefault(item.getEntityId(), Integer.MAX_VALUE)));

            materialList.addAll(bizInfoList);

            // 遍历每行，写入 CSV
            for (MaterialAssignResult r : materialList) {
                writeSingleResultToCsv(r, writer);
            }

            // Clearing both lists after writing frees the page before the next query and stops
            // rows from being written twice.
            materialList.clear();
            bizInfoList.clear();
        }
    }

    /**
     * Writes one log row as one or more CSV lines. Unlike the screen, the status becomes "success"
     * only for "1" and "fail" otherwise, and the handler column holds the localized type name
     * instead of its code.
     */
    private void writeSingleResultToCsv(MaterialAssignResult r, BufferedWriter writer) throws IOException {
        String status = "1".equals(r.getStatus()) ? "success" : "fail";
        String messageType = r.getMessageType();
        Long dataId = r.getDataId();
        Long useOrgId = r.getUseOrgId();
        String handlerType = r.getHandlerType();
        Set<Long> targetOrgIds = r.getTargetOrgIds();
        String entityId = r.getEntityId();
        String operation = r.getOperation();
        String errorInfo = r.getErrorInfo();

        // 作业类型只有分配
        if ("bd_material".equals(entityId)) {
            // Material rows are forced to the assignment type before the name is looked up,
            // matching the screen.
            handlerType = "0";
        }
        String handlerTypeName = getHandlerTypeName(handlerType);

        // 业务对象名称
        String entityNumberName = materialAssignHelper.getEntityName(entityId);
        // Same split as on screen: these four types give one line, and the others give one line
        // per target org. No row limit applies here.
        if ("101".equals(messageType) || "202".equals(messageType)
                || "199".equals(messageType) || "102".equals(messageType)) {
            String resultInfo = getResultMessage(dataId, useOrgId, null, entityNumberName, operation, messageType, errorInfo);
            writeCsvLine(writer, handlerTypeName, status, entityNumberName, resultInfo);

        } else {
            // 其他情况，业务数据变化 * targetSet
            for (Long targetOrgId : targetOrgIds) {
                String resultInfo = getResultMessage(dataId, useOrgId, targetOrgId, entityNumberName, operation, messageType, errorInfo);
                writeCsvLine(writer, handlerTypeName, status, entityNumberName, resultInfo);
            }
        }
    }

    /**
     * Joins the values with commas after escaping each one and ends the line with the platform
     * line separator.
     */
    private void writeCsvLine(BufferedWriter writer, String... values) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(escapeCsvField(values[i]));
        }
        writer.write(sb.toString());
        writer.newLine();
    }

    /**
     * Returns an empty string for null. A field containing a comma, quote, CR or LF is wrapped in
     * quotes with inner quotes doubled; for example, a"b,c becomes "a""b,c". Other fields are
     * written unchanged.
     */
    private String escapeCsvField(String field) {
        if (field == null) {
            return "";
        }
        // 只有当字段包含逗号、引号、换行符时才进行转义
        if (field.contains(",") || field.contains("\"") || field.contains("\n") || field.contains("\r")) {
            // 替换：双引号 -> 两个双引号，并用双引号包裹
            return "\"" + field.replace("\"", "\"\"") + "\"";
        }
        return field;
    }

    /**
     * Names the file with the localized prefix, the month and day, and the epoch milliseconds,
     * which keeps repeated exports distinct. The file is stored in the temp file cache with a
     * timeout of 60 * 60, and the view downloads it through the returned URL.
     */
    private void uploadAndDownload(File csvFile) throws IOException {
        try (FileInputStream is = new FileInputStream(csvFile)) {
            SimpleDateFormat dateformat = new SimpleDateFormat("_MMdd");
            String name = ResManager.loadKDString("处理结果", "ShowOperationPlugin_21", SYSTEM_TYPE,
                    new Object[0]) + dateformat.format(new Date()) + "_" + new Date().getTime();
            String tempFileUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name + ".csv",
                    is, 60 * 60);
            this.getView().download(tempFileUrl);
        }
    }

    /**
     * Fills both name maps from the rows already loaded for display, using one query for material
     * numbers and one for org names. getTargetOrgIds must not return null here, or addAll throws.
     */
    private void initInfoData(List<MaterialAssignResult> result) {
        // 生成物料id和编码的map，组织id和名称的map
        idNumMap = new HashMap<>(result.size());
        orgIdNameMap = new HashMap<>(result.size());

        // 生成物料id和组织id列表
        Set<Long> materIds = new HashSet<>(result.size());
        Set<Long> orgIds = new HashSet<>(result.size());
        result.forEach(r -> {
            materIds.add(r.getDataId());
            orgIds.addAll(r.getTargetOrgIds());
            orgIds.add(r.getUseOrgId());
        });
        QFilter qf = new QFilter("id", "in", materIds);
        Map<Object, DynamicObject> materialMap = BusinessDataServiceHelper.loadFromCache("bd_material",
                "id, number", qf.toArray());
        for (DynamicObject material : materialMap.values()) {
            idNumMap.put((Long) material.getPkValue(), material.getString("number"));
        }
        QFilter qfOrg = new QFilter("id", "in", orgIds);
        Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org",
                "id, name", qfOrg.toArray());
        for (DynamicObject org : orgMap.values()) {
            orgIdNameMap.put((Long) org.getPkValue(), org.getString("name"));
        }
    }

    /**
     * Builds the localized message for one display row, with materials and orgs shown by name
     * where the maps hold one. A null targetOrgId turns into the text "null", so it is passed only
     * for the single-row types, whose messages do not use it. A null messageType makes the switch
     * throw NullPointerException.
     */
    private String getResultMessage(Long dataId, Long useOrgId, Long targetOrgId, String entityName, String operation,
                                    String messageType, String errorInfo) {

        String materialNumber = idNumMap.getOrDefault(dataId, String.valueOf(dataId));
        String targetOrgName = orgIdNameMap.getOrDefault(targetOrgId, String.valueOf(targetOrgId));
        String useOrgName = orgIdNameMap.getOrDefault(useOrgId, String.valueOf(useOrgId));

        switch (messageType) {
            case "000":
            case "100":
                return ResManager.loadKDString("“{0}”分配给“{1}”成功。", "ShowOperationPlugin_3", SYSTEM_TYPE,
                        new Object[] { materialNumber, targetOrgName });
            case "200":
                return ResManager.loadKDString("“{0}”生成“{1}”的{2}成功。", "ShowOperationPlugin_4", SYSTEM_TYPE,
                        new Object[] { materialNumber, targetOrgName, entityName });
            case "101":
                return ResManager.loadKDString("分配“{0}”的{1}失败：", "ShowOperationPlugin_5", SYSTEM_TYPE,
                        new Object[] { useOrgName, entityName }) +
                        ResManager.loadKDString("无{0}的分配权限。", "ShowOperationPlugin_6", SYSTEM_TYPE,
                                new Object[] { entityName });
            case "102":
                return ResManager.loadKDString("“{0}”分配{1}失败：", "ShowOperationPlugin_7", SYSTEM_TYPE,
                        new Object[] { materialNumber, entityName }) +
                        ResManager.loadKDString(
                                "“{0}”的{1}的管控策略非“自由分配”或“逐级分配”，不支持同步分配{2}。",
                                "ShowOperationPlugin_8", SYSTEM_TYPE,
                                new Object[] { useOrgName, materialNumber, entityName });
            case "201":
                // For this type, errorInfo is a JSON array of operation codes. Each code becomes a
                // permission message, and they are joined with spaces; for example, ["0","2"]
                // gives the add and audit permission messages. Unknown codes add empty strings.
                List<String> operationList = JSON.parseArray(errorInfo, String.class);
                String errMsg = operationList.stream()
                        .map(o -> getPerssionError(o, targetOrgName, entityName))
                        .collect(Collectors.joining(" "));
                return ResManager.loadKDString("“{0}”生成{1}失败：", "ShowOperationPlugin_16", SYSTEM_TYPE,
                        new Object[]{materialNumber, entityName}) +
                        errMsg;

            case "202":
                return ResManager.loadKDString(
                        "“{0}”的分配组织“{1}”的默认管控策略非“私有”，不支持同步生成目标组织的{2}。",
                        "ShowOperationPlugin_10", SYSTEM_TYPE,
                        new Object[] { materialNumber, useOrgName, entityName });
            case "203":
                return ResManager.loadKDString(
                        "“{0}”的目标组织“{1}”的默认管控策略非“私有”，不支持同步生成目标组织的{2}。",
                        "ShowOperationPlugin_11", SYSTEM_TYPE,
                        new Object[] { materialNumber, targetOrgName, entityName });
            case "204":
                return ResManager.loadKDString("“{0}”生成“{1}”的{2}失败：", "ShowOperationPlugin_9", SYSTEM_TYPE,
                        new Object[] { materialNumber, targetOrgName, entityName }) +
                        ResManager.loadKDString("“{0}”的{1}的管控策略非“私有”，不支持同步生成目标组织的{2}。",
                                "ShowOperationPlugin_12", SYSTEM_TYPE,
                                new Object[] { useOrgName, materialNumber, entityName });
            case "299":
                return ResManager.loadKDString("“{0}”生成“{1}”的{2}失败：", "ShowOperationPlugin_9", SYSTEM_TYPE,
                        new Object[] { materialNumber, targetOrgName, entityName }) + errorInfo;
            case "199":
                return ResManager.loadKDString("“{0}”分配{1}失败：", "ShowOperationPlugin_17", SYSTEM_TYPE,
                        new Object[] { materialNumber, entityName }) +
                        errorInfo;
            case "205":
                return ResManager.loadKDString("“{0}”生成{1}失败：", "ShowOperationPlugin_16", SYSTEM_TYPE,
                        new Object[]{materialNumber, entityName}) +
                        ResManager.loadKDString(
                                "组织“{0}”不允许创建{1}，请联系管理员在“基础数据管控策略”的“控制规则”处添加创建组织。",
                                "ShowOperationPlugin_18", SYSTEM_TYPE,
                                new Object[] { targetOrgName, entityName });
            // Any message type not listed gives an empty message, but the row is still shown.
            default:
                return "";
        }
    }

    /**
     * Only "1" maps to the generate label; "0" and every other value map to the assign label. A
     * null value makes the switch throw NullPointerException.
     */
    private String getHandlerTypeName(String handlerType) {
        switch (handlerType) {
            case "0":
                return ResManager.loadKDString("分配", "ShowOperationPlugin_1", SYSTEM_TYPE, new Object[0]);
            case "1":
                return ResManager.loadKDString("生成", "ShowOperationPlugin_2", SYSTEM_TYPE,
                        new Object[0]);
            default:
                return ResManager.loadKDString("分配", "ShowOperationPlugin_1", SYSTEM_TYPE,
                        new Object[0]);
        }
    }

    /**
     * Maps operation code "0", "1" or "2" to the missing add, submit or audit permission message
     * for the target org and entity. Any other code returns an empty string.
     */
    private String getPerssionError(String operation, String targetOrgName, String entityName) {
        switch (operation) {
            case "0":
                return ResManager.loadKDString("无{0}下“{1}”的“新增”权限，请联系管理员。", "ShowOperationPlugin_13", SYSTEM_TYPE, new Object[]{targetOrgName, entityName});
            case "1":
                return ResManager.loadKDString("无{0}下“{1}”的“提交”权限，请联系管理员。", "ShowOperationPlugin_14", SYSTEM_TYPE, new Object[]{targetOrgName, entityName});
            case "2":
                return ResManager.loadKDString("无{0}下“{1}”的“审核”权限，请联系管理员。", "ShowOperationPlugin_15", SYSTEM_TYPE, new Object[]{targetOrgName, entityName});
            default:
                return "";
        }
    }
}
