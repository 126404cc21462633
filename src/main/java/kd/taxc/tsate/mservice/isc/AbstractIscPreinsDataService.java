/*
 * Imports integration-cloud preset data as an upgrade step by reading the first resource path a
 * subclass lists in dtsPath() and sending its text to the "isc"/"iscb" IscResourceService
 * "importResource" business service. The upgrade framework calls afterExecuteSqlWithResult, which
 * runs doPreinit and copies its success flag and message into an UpgradeResult. doPreinit depends
 * on readTextResource for the file text. The getSuccess, getFail and getResult helpers build
 * UpgradeResult objects from the values given, and subclasses supply name() and dtsPath().
 */
package kd.taxc.tsate.mservice.isc;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 服务的相关操作类
 * 服务-预置集成云数据
 */
public abstract class AbstractIscPreinsDataService implements IUpgradeService {
    private static final Log LOGGER = LogFactory.getLog(AbstractIscPreinsDataService.class);

    /**
     * 必须重写
     * 日志\错误信息 中显示的名称
     *
     * @return 集成云配置名称
     */
    public abstract String name();

    /**
     * 服务的dts资源地址
     *
     * @return 资源路径
     */
    public abstract List<String> dtsPath();

    /**
     * 执行导入结果
     * <p>
     * 返回结果
     * success:
     * 导入成功为 true，否则为 false
     * message:
     * 成功信息或错误信息
     *
     * @return 执行结果
     */
    public ApiResult doPreinit() {
        // The result starts as a failure and becomes true only after the import call returns
        // without throwing, so every early branch leaves it false.
        ApiResult result = new ApiResult();
        result.setSuccess(false);
        // The failure message is name() plus a space, followed by whichever reason is appended
        // below; it is used only when the result is not successful.
        StringBuilder error = new StringBuilder(name());
        error.append(" ");
        //1、获取dts文件内容，只取第一个路径
        LOGGER.info(ResManager.loadKDString("%1$s step1 获取dts资源", "AbstractIscPreinsDataService_12", "taxc-tsate-mservice", name()));
        // A null or empty list fails here; when several paths are given, only index 0 is read and
        // the rest are ignored.
        if (dtsPath() == null || dtsPath().size() < 1) {
            error.append(ResManager.loadKDString("dts文件路径不存在,服务名：%1$s", "AbstractIscPreinsDataService_13", "taxc-tsate-mservice", name()));
        } else {
            String dtsPath = dtsPath().get(0);
            LOGGER.info(ResManager.loadKDString("资源路径：%1$s", "AbstractIscPreinsDataService_14", "taxc-tsate-mservice", dtsPath));
            // readTextResource returns an empty string both when the resource is missing and when
            // reading fails, so both cases end up in the "file empty" branch below.
            String dtsContent = readTextResource(dtsPath);
            if (StringUtils.isEmpty(dtsContent)) {
                error.append(ResManager.loadKDString("tsate 预置集成云数据 dts文件为空,服务名：%1$s", "AbstractIscPreinsDataService_15", "taxc-tsate-mservice", name()));
            } else {
                LOGGER.info(ResManager.loadKDString("资源读取成功（文本长度：%1$s）", "AbstractIscPreinsDataService_16", "taxc-tsate-mservice", dtsContent.length()));

                //2、调用iscb服务导入数据
                try {
                    LOGGER.info(ResManager.loadKDString("%1$s step2 调用集成云微服务导入资源", "AbstractIscPreinsDataService_17", "taxc-tsate-mservice", name()));
                    // The whole file text is passed as the single argument; any exception the
                    // remote call throws is caught below and its message is appended to the error
                    // text.
                    DispatchServiceHelper.invokeBizService("isc", "iscb", "IscResourceService", "importResource", new Object[]{dtsContent});
                    result.setSuccess(true);
                    LOGGER.info(ResManager.loadKDString("导入完成", "AbstractIscPreinsDataService_18", "taxc-tsate-mservice"));
                } catch (Exception e) {
                    error.append(e.getMessage());
                    LOGGER.error(e.getMessage());
                }
            }
        }
        if (!result.getSuccess()) {
            result.setMessage(error.toString());
        } else {
            result.setMessage(ResManager.loadKDString("%1$s执行成功", "AbstractIscPreinsDataService_10", "taxc-tsate-mservice", name()));
        }

        return result;
    }

    /**
     * The upgrade hook runs the same import for every call and sets only the success flag and the
     * log; errorInfo and el stay unset.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult up = new UpgradeResult();
        ApiResult doResult = doPreinit();
        if (!doResult.getSuccess()) {
            up.setSuccess(false);
            up.setLog(doResult.getMessage());
        } else {
            up.setSuccess(true);
            up.setLog(doResult.getMessage());
        }
        // The full UpgradeResult is serialized with fastjson so the log shows both the flag and
        // the message.
        LOGGER.info(ResManager.loadKDString("输出结果:%1$s", "AbstractIscPreinsDataService_11", "taxc-tsate-mservice", JSON.toJSONString(up)));
        return up;
    }

    /**
     * 文本文件读取，以文本字符串返回
     *
     * @param resourcePath 资源path
     * @return 文本字符串
     */
    public String readTextResource(String resourcePath) {
        StringBuilder content = new StringBuilder();
        // The resource is looked up through the class loader of the runtime subclass, so the path
        // is relative to the classpath root. A missing resource makes requireNonNull throw, which
        // the catch below handles. The reader uses the platform default charset and is closed by
        // try-with-resources.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(Objects.requireNonNull(this.getClass().getClassLoader()
                .getResource(resourcePath)).openStream()))) {
            String line = null;
            while ((line = br.readLine()) != null) {
                // Every line, including the last, gets "\n", so a file holding "a\r\nb" comes back
                // as "a\nb\n".
                content.append(line).append("\n");
            }
        } catch (Exception e) {
            StringBuilder error = new StringBuilder();
            error.append(ResManager.loadKDString("tsate集成云dts预置服务-读取资源失败，", "AbstractIscPreinsDataService_19", "taxc-tsate-mservice"));
            error.append(ResManager.loadKDString("资源路径：%1$s；", "AbstractIscPreinsDataService_20", "taxc-tsate-mservice", resourcePath));
            error.append(ResManager.loadKDString("异常原因：%1$s", "AbstractIscPreinsDataService_21", "taxc-tsate-mservice", e.getMessage()));
            LOGGER.error(error.toString());
        }
        return content.toString();
    }

    /**
     * 包装成功结果
     *
     * @param log 日志
     * @param el  错误log
     * @return 升级结果
     */
    public UpgradeResult getSuccess(String log, String el) {
        // errorInfo is always null for this overload.
        return getResult(true, log, null, el);
    }

    /**
     * 包装成功结果
     *
     * @param log      日志
     * @param errorInfo 错误
     * @param el       错误log
     * @return 升级结果
     */
    public UpgradeResult getSuccess(String log, String errorInfo, String el) {
        return getResult(true, log, errorInfo, el);
    }

    /**
     * 包装错误结果
     *
     * @param log      日志
     * @param errorInfo 错误
     * @param el       错误log
     * @return 升级结果
     */
    public UpgradeResult getFail(String log, String errorInfo, String el) {
        return getResult(false, log, errorInfo, el);
    }

    /**
     * All four fields are copied exactly as given, so any null argument stays null in the result.
     */
    public UpgradeResult getResult(Boolean success, String log, String errorInfo, String el) {
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setLog(log);
        upgradeResult.setSuccess(success);
        upgradeResult.setErrorInfo(errorInfo);
        upgradeResult.setEl(el);
        return upgradeResult;
    }
}
