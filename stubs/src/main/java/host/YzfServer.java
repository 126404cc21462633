// Stand-in for the yzf tax-service supplier: an HTTP server on 127.0.0.1 answering YzfDirectDeclareService's paths from what it was sent.
package host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Requests are JSON; a declaration's content is key=value lines, each key once; replies {success, code, message, data} with code "1" not started, "2" running,
 * "3" failed, "4" done. A company registers once per nsrsbh and gets an id; every other path needs
 * a registered qyid. A declaration becomes task 5 (done); a payment must carry the declared amount
 * (task 8); a void ends both and is task 11, running until the next status query finds it done; certificate and
 * screenshot files are made from the declaration and served under /file/; a verification task
 * (2) holds the tax type and period it was sent. A messageId starting with "retry" gets "001"
 * once on each task path (status, declare, pay, undo).
 */
public class YzfServer extends SupplierServer {

    private static final Set<String> TASK_PATHS = new HashSet<>(Arrays.asList("/task/status", "/declare", "/pay", "/undo"));

    private int seq = 1000;
    private final Map<String, String> companies = new HashMap<>();
    private final Map<String, JSONObject> declarations = new HashMap<>();
    private final Map<String, JSONObject> tasks = new HashMap<>();
    private final Map<String, String> files = new HashMap<>();
    private final Set<String> retried = new HashSet<>();

    public static YzfServer start() {
        return started(new YzfServer());
    }

    @Override
    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/file/")) {
            String file = files.get(path);
            send(ex, file == null ? 404 : 200, file == null ? "no such file" : file);
            return;
        }
        JSONObject r;
        try {
            r = answer(path, JSON.parseObject(body(ex)));
        } catch (RuntimeException e) {
            r = reply(false, "3", "请求报文有误：" + e.getMessage(), null);
        }
        send(ex, 200, r.toJSONString());
    }

    private synchronized JSONObject answer(String path, JSONObject req) {
        String messageId = req.getString("messageId");
        if (messageId != null && messageId.startsWith("retry") && TASK_PATHS.contains(path) && retried.add(path + "|" + messageId)) {
            return reply(false, "001", "系统繁忙，请重试", null);
        }
        String nsrsbh = req.getString("nsrsbh");
        if ("/company/add".equals(path)) {
            if (nsrsbh == null || req.getString("username") == null) {
                return reply(false, "3", "缺少纳税人识别号或登录账号", null);
            }
            return reply(true, "4", "注册成功", companies.computeIfAbsent(nsrsbh, k -> "YZF" + ++seq));
        }
        String qyid = req.getString("qyid");
        if (qyid == null || !qyid.equals(companies.get(nsrsbh))) {
            return reply(false, "3", "企业未注册：" + qyid, null);
        }
        String bid = req.getString("businessId");
        JSONObject declaration = declarations.get(bid);
        switch (path) {
            case "/company/modify":
                return reply(true, "4", "企业信息已更新", qyid);
            case "/task/status":
                return status(req, bid);
            case "/declare":
                return declare(req, bid);
            case "/verification/add":
                return verification(req);
            default:
                break;
        }
        if (declaration == null || declaration.getBooleanValue("voided")) {
            return reply(false, "3", "无申报记录：" + bid, null);
        }
        switch (path) {
            case "/pay":
                return pay(req, bid, declaration);
            case "/undo":
                declaration.put("voided", true);
                tasks.remove(bid + "|5");
                tasks.remove(bid + "|8");
                tasks.put(bid + "|11", task("2", null));
                return reply(true, "2", "作废处理中", null);
            case "/certificate/add":
                return certificates(bid, req.getString("pzType"), declaration);
            case "/certificate/urls":
                JSONObject certificates = tasks.get(bid + "|" + req.getString("pzType"));
                return certificates == null ? reply(false, "3", "无凭证下载任务", null)
                        : reply(true, "4", "查询成功", certificates.get("data"));
            case "/force/add":
                declaration.put("forceCodes", req.get("forceCodes"));
                return reply(true, "4", "强制申报项已保存", null);
            default:
                return reply(false, "3", "接口不存在：" + path, null);
        }
    }

    private JSONObject status(JSONObject req, String bid) {
        String type = req.getString("type");
        JSONObject task = tasks.get("2".equals(type) ? req.getString("nsrsbh") + "|2" : bid + "|" + type);
        if (task == null) {
            return reply(true, "1", "任务未开始", null);
        }
        if ("11".equals(type) && "2".equals(task.getString("state"))) {
            task.put("state", "4");
        }
        String state = task.getString("state");
        return reply(!"3".equals(state), state, task.getString("message"), task.get("data"));
    }

    private JSONObject declare(JSONObject req, String bid) {
        if (bid == null || req.getString("content") == null || req.getString("content").trim().isEmpty()) {
            return reply(false, "3", "申报报文为空", null);
        }
        Set<String> keys = new HashSet<>();
        for (String line : req.getString("content").split("\n")) {
            String key = line.split("=", 2)[0].trim();
            if (!key.isEmpty() && !keys.add(key)) {
                return reply(false, "3", "申报报文项重复：" + key, null);
            }
        }
        req.put("voided", false);
        declarations.put(bid, req);
        tasks.remove(bid + "|8");
        tasks.remove(bid + "|11");
        JSONObject data = screenshots("sb", bid, "申报截图", req);
        tasks.put(bid + "|5", task("4", data));
        return reply(true, "4", "申报成功", data);
    }

    private JSONObject pay(JSONObject req, String bid, JSONObject declaration) {
        BigDecimal amount = req.getBigDecimal("amount");
        BigDecimal declared = declaration.getBigDecimal("ybtse");
        if (amount == null || declared == null || amount.compareTo(declared) != 0) {
            JSONObject failed = task("3", null);
            failed.put("message", "缴款金额与申报税额不一致：" + amount + " / " + declared);
            tasks.put(bid + "|8", failed);
            return reply(false, "3", failed.getString("message"), null);
        }
        JSONObject data = screenshots("kk", bid, "缴款截图", declaration);
        tasks.put(bid + "|8", task("4", data));
        return reply(true, "4", "缴款成功", data);
    }

    private JSONObject certificates(String bid, String pzType, JSONObject declaration) {
        JSONArray list = new JSONArray();
        JSONObject file = new JSONObject(true);
        file.put("url", url() + file("/file/" + pzType + "-" + bid + ".txt", pzType, declaration));
        file.put("typeDesc", "txt");
        list.add(file);
        tasks.put(bid + "|" + pzType, task("4", list));
        return reply(true, "4", "下载成功", list);
    }

    /** The taxpayer's approval: the tax type sent, its period code (1 month .. 4 year, 5 once) from skssqq-skssqz. */
    private JSONObject verification(JSONObject req) {
        String type = req.getString("declareType");
        if (type == null || req.getString("skssqq") == null || req.getString("skssqz") == null) {
            return reply(false, "3", "缺少税种或所属期", null);
        }
        long months = ChronoUnit.MONTHS.between(LocalDate.parse(req.getString("skssqq")),
                LocalDate.parse(req.getString("skssqz")).plusDays(1));
        JSONObject row = new JSONObject(true);
        row.put("zsxmmc", type);
        row.put("zspmmc", type);
        row.put("nsqx", months == 1 ? "1" : months == 3 ? "2" : months == 6 ? "3" : months == 12 ? "4" : "5");
        row.put("zsfsmc", "自行申报");
        row.put("yxqq", req.getString("skssqq"));
        row.put("yxqz", req.getString("skssqz"));
        JSONObject data = new JSONObject(true);
        data.put("nsrsbh", req.getString("nsrsbh"));
        data.put("sfzhdxxList", new JSONArray().fluentAdd(row));
        tasks.put(req.getString("nsrsbh") + "|2", task("4", data));
        return reply(true, "4", "下载任务已受理", null);
    }

    private JSONObject screenshots(String kind, String bid, String title, JSONObject declaration) {
        JSONObject data = new JSONObject(true);
        data.put("imageUrlList", new JSONArray().fluentAdd(url() + file("/file/" + kind + "-" + bid + ".txt", title, declaration)));
        data.put("forceCodeList", declaration.get("forceCodes") == null ? new JSONArray() : declaration.get("forceCodes"));
        return data;
    }

    private String file(String path, String title, JSONObject declaration) {
        files.put(path, title + "\n纳税人识别号：" + declaration.getString("nsrsbh") + "\n申报表：" + declaration.getString("declareType")
                + " " + declaration.getString("skssqq") + "~" + declaration.getString("skssqz") + "\n应补退税额："
                + declaration.getString("ybtse") + "\n" + declaration.getString("content"));
        return path;
    }

    private static JSONObject task(String state, Object data) {
        JSONObject task = new JSONObject(true);
        task.put("state", state);
        task.put("data", data);
        return task;
    }
}
