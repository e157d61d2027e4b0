/*
 * Prepares shared services at startup and can run one cloud-query task whose outcome sets the
 * process exit code. run sets up the analysis thread pools, the screenshot configuration and, when
 * a MongoDB URL is set, the cache collections, then calls runTask if --param is present. runTask
 * queries first, and the clipping step reuses the CloudQueryParam that the query step returns
 * through refQueryParam. It then pairs query and clip results per query item and has each item's
 * plugin save its pair into the output SQLite file.
 */
package com.garralin.cloudquery.excutor;

import com.alibaba.fastjson.JSONObject;
import com.garralin.cloudquery.CloudQueryResult;
import com.garralin.cloudquery.base.CloudQueryBase;
import com.garralin.cloudquery.base.param.CloudQueryParam;
import com.garralin.cloudquery.support.Nginx;
import com.garralin.cloudquery.util.MongoHelper;
import com.garralin.cloudquery.util.ObjectReference;
import com.garralin.cloudquery.util.SqlliteConnTool;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.stereotype.Component;

/**
 * 启动时初始化线程池、截图服务及mongo缓存;命令行给出--param时执行一次云查询任务:
 * --id 任务id, --param 云查询参数json, --out 结果sqlite文件
 */
@Component
public class CloudQueryRunner implements ApplicationRunner, ExitCodeGenerator {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    @Autowired
    AnalyzeHelper analyzeHelper;
    @Autowired
    MongoHelper mongoHelper;

    /**
     * The #{null} default hands null to analyzeHelper.init when the property is unset, instead of
     * a number.
     */
    @Value("${cloudquery.thread.query:#{null}}")
    Integer threadCountQuery;
    @Value("${cloudquery.thread.clip:#{null}}")
    Integer threadCountClip;
    @Value("${cloudquery.screenshot.file:}")
    String screenshotFile;
    @Value("${cloudquery.mongo.url:}")
    String mongoUrl;
    @Value("${cloudquery.mongo.core:0}")
    int mongoCore;
    @Value("${cloudquery.mongo.max:0}")
    int mongoMax;
    /**
     * A comma-separated list; an unset property yields no names, and each name is trimmed before
     * createCollection.
     */
    @Value("${cloudquery.mongo.collections:}")
    String[] mongoCollections;

    /**
     * These task options go straight to clipimg; a blank clipService or txtMark reaches it as
     * null.
     */
    @Value("${cloudquery.task.clipService:}")
    String clipService;
    @Value("${cloudquery.task.clipMode:#{null}}")
    Integer clipMode;
    @Value("${cloudquery.task.txtMark:}")
    String txtMark;
    @Value("${cloudquery.task.compress:false}")
    Boolean compress;
    @Value("${cloudquery.task.quality:true}")
    Boolean quality;
    @Value("${cloudquery.task.base64:false}")
    Boolean base64;
    @Value("${cloudquery.task.singleThread:true}")
    Boolean singleThread;

    /**
     * Stays 0 unless a task ran and was rejected; Spring reads it through getExitCode when the
     * application exits.
     */
    private int exitCode = 0;

    @Override
    public void run(ApplicationArguments args) {
        analyzeHelper.init(threadCountQuery, threadCountClip);
        // A screenshot configuration that fails to load is only logged, and startup goes on.
        if (StringUtils.isNotBlank(screenshotFile) && !Nginx.init(screenshotFile)) {
            logger.error("截图服务配置读取失败:" + screenshotFile);
        }
        if (StringUtils.isNotBlank(mongoUrl)) {
            mongoHelper.init(mongoUrl, mongoCore, mongoMax);
            // 初始化失败时不启用缓存,任务照常执行
            if (mongoHelper.available) {
                for (String collection : mongoCollections) {
                    mongoHelper.createCollection(collection.trim());
                }
            }
        }
        if (args.containsOption("param")) {
            // A missing --id or --out arrives as null; a rejected task maps to exit code 1.
            exitCode = runTask(option(args, "id"), option(args, "param"), option(args, "out")) ? 0 : 1;
        }
    }

    @Override
    public int getExitCode() {
        return exitCode;
    }

    /**
     * 查询、截图并将各分析项结果保存到out;参数被拒绝时输出原因并返回false,不生成文件
     */
    public boolean runTask(String id, String param, String out) {
        // These are out parameters: ref receives the query step's rejection message, and
        // refQueryParam receives the parsed query parameter that clipping reuses.
        ObjectReference ref = new ObjectReference();
        ObjectReference refQueryParam = new ObjectReference();
        List<CloudQueryResult> queryResults = analyzeHelper.query(id, param, singleThread, ref, refQueryParam);

        Map<String, Boolean> mapHasQueryResult = new HashMap<>();
        Map<String, CloudQueryBase> mapQueryBase = new HashMap<>();
        // Keeps items in first-seen order: query items in query order, then items that only
        // clipping produced. Slot 0 holds the query result and slot 1 the clip result.
        Map<String, CloudQueryResult[]> items = new LinkedHashMap<>();
        if (queryResults != null) {
            for (CloudQueryResult result : queryResults) {
                items.computeIfAbsent(result.getQueryitem(), k -> new CloudQueryResult[2])[0] = result;
                // 不支持查询的分析项不设标记,仍进行截图
                if (!Boolean.FALSE.equals(result.getNeedQuery())) {
                    // This is true only when the query succeeded and returned rows, so a
                    // successful query with an empty list records false. A null needQuery counts
                    // as needing a query.
                    mapHasQueryResult.put(result.getQueryitem(), Boolean.TRUE.equals(result.getStatus())
                            && result.getResults() != null && !result.getResults().isEmpty());
                }
                if (result.getCloudQuery() != null) {
                    // Lets clipping reuse the plugin instance that the query step used.
                    mapQueryBase.put(result.getQueryitem(), result.getCloudQuery());
                }
            }
        }
        ObjectReference clipRef = new ObjectReference();
        List<CloudQueryResult> clipResults = analyzeHelper.clipimg(id, (CloudQueryParam) refQueryParam.getObj(), param,
                StringUtils.trimToNull(clipService), clipMode,
                StringUtils.isBlank(txtMark) ? null : JSONObject.parseObject(txtMark), compress, quality,
                singleThread, mapHasQueryResult, mapQueryBase, base64, clipRef);
        // A task is rejected only when both steps return null; if just one step was rejected, the
        // other step's results are still saved.
        if (queryResults == null && clipResults == null) {
            System.out.println("云查询任务被拒绝:" + ref.getMsg() + ";" + clipRef.getMsg());
            return false;
        }
        if (clipResults != null) {
            for (CloudQueryResult result : clipResults) {
                items.computeIfAbsent(result.getQueryitem(), k -> new CloudQueryResult[2])[1] = result;
            }
        }

        // 任务不要求查询时(options不含1),以无需查询的结果保存,各分析项的截图照常写入
        Integer options = JSONObject.parseObject(param).getInteger("options");
        CloudQueryResult noQuery = null;
        // Example: options 3 has bit 1 set, so no placeholder is made; options 2 gets the
        // placeholder; a missing options key gets none.
        if (options != null && (options & 1) != 1) {
            noQuery = new CloudQueryResult();
            noQuery.setStatus(false);
            noQuery.setNeedQuery(false);
        }
        SqlliteConnTool db = new SqlliteConnTool(out);
        for (Map.Entry<String, CloudQueryResult[]> item : items.entrySet()) {
            CloudQueryResult queryResult = item.getValue()[0];
            CloudQueryResult clipResult = item.getValue()[1];
            // The query result's plugin wins and the clip result's plugin is the fallback; an item
            // with neither is printed but not saved.
            CloudQueryBase plugin = queryResult != null && queryResult.getCloudQuery() != null ? queryResult.getCloudQuery()
                    : clipResult != null ? clipResult.getCloudQuery() : null;
            if (plugin != null) {
                // noQuery is used only when the item has no query result at all, and it stays null
                // unless options lacks bit 1.
                plugin.save(db, queryResult != null ? queryResult : noQuery, clipResult);
            }
            // Prints one summary line per item, with - for a step that gave no result and 0 for
            // missing rows or images.
            System.out.println(String.format("%s 查询:%s %s 行数:%d 截图:%s %s 图片字节:%d/%d", item.getKey(),
                    queryResult == null ? "-" : queryResult.getStatus(), queryResult == null ? "" : StringUtils.defaultString(queryResult.getMessage()),
                    queryResult == null || queryResult.getResults() == null ? 0 : queryResult.getResults().size(),
                    clipResult == null ? "-" : clipResult.getStatus(), clipResult == null ? "" : StringUtils.defaultString(clipResult.getMessage()),
                    clipResult == null || clipResult.getClipImgByte() == null ? 0 : clipResult.getClipImgByte().length,
                    clipResult == null || clipResult.getTypeImgByte() == null ? 0 : clipResult.getTypeImgByte().length));
        }
        // Releases the output database only after every item has been saved.
        db.dispose();
        return true;
    }

    private static String option(ApplicationArguments args, String name) {
        List<String> values = args.getOptionValues(name);
        // A flag given without a value yields an empty list, which is treated like an absent
        // option and returns null.
        return values == null || values.isEmpty() ? null : values.get(0);
    }
}
