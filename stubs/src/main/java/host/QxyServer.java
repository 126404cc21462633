// Stand-in for the qxy open platform and the tax bureau behind it: an HTTP server on 127.0.0.1 that checks signed requests and answers from what it was sent.
package host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.ttk.agg.openapi.sdk.AggOpenAPI;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import javax.crypto.Cipher;

import org.apache.commons.io.IOUtils;

/**
 * Requests are POSTed JSON signed as AggOpenAPI.sign with APP_KEY / APP_SECRET; a wrong signature
 * gets HTTP 401. Replies are {success, code ("SUCCESS", "2000" on /v2/collect), message, reqId, data}.
 * The bureau's records (tax-type approvals and declarations per taxpayer, and the orgs registered
 * earlier) come from the resource qxy/bureau.json. A request that starts work becomes a task: the
 * first status query reports it running, the next one does the work and reports done or failed.
 * Login fields arrive RSA-encrypted with this server's public key. File URLs are served here.
 */
public class QxyServer extends SupplierServer {

    public static final String APP_KEY = "tsate-qxy-demo";
    public static final String APP_SECRET = "tsate-qxy-demo-secret";

    private static final List<String> ENCRYPTED = Arrays.asList("gdsdlzh", "gdsdlmm", "zrrsfzh", "gryhm", "gryhmm", "sjhm", "bssjhm");
    private static final List<String> FIN_REPORTS = Arrays.asList("CWBBSB", "CWBBNDSB");

    private final KeyPair keys;
    private final AtomicLong seq = new AtomicLong(7000);
    private final JSONObject bureau;
    private final Map<String, JSONObject> orgs = new ConcurrentHashMap<>();
    private final Map<String, Task> tasks = new ConcurrentHashMap<>();
    private final Map<String, String> files = new ConcurrentHashMap<>();
    private final Map<String, String> phones = new ConcurrentHashMap<>();

    private static final class Task {
        final JSONObject json = new JSONObject(true);
        final String org;
        final Function<Task, String> work;
        int polls;

        Task(String id, String org, Function<Task, String> work) {
            this.org = org;
            this.work = work;
            json.put("taskId", id);
            json.put("businessStatus", "1");
            json.put("detail", new JSONArray());
        }

        JSONArray detail() {
            return json.getJSONArray("detail");
        }
    }

    private QxyServer() throws IOException, GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        try (InputStream in = QxyServer.class.getClassLoader().getResourceAsStream("qxy/bureau.json")) {
            bureau = JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8), Feature.OrderedField);
        }
        for (String nsrsbh : bureau.keySet()) {
            JSONObject taxpayer = bureau.getJSONObject(nsrsbh);
            if (taxpayer.containsKey("aggOrgId")) {
                JSONObject org = new JSONObject(true);
                org.put("aggOrgId", taxpayer.getString("aggOrgId"));
                org.put("nsrsbh", nsrsbh);
                org.put("loginOk", true);
                orgs.put(org.getString("aggOrgId"), org);
            }
        }
    }

    public static QxyServer start() {
        try {
            return started(new QxyServer());
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Base64 X.509 form of the key the login fields are encrypted with. */
    public String publicKey() {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    @Override
    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/files/")) {
            String file = files.get(path.substring("/files/".length()));
            send(ex, file == null ? 404 : 200, file == null ? "" : file);
            return;
        }
        String body = body(ex);
        String key = ex.getRequestHeaders().getFirst(AggOpenAPI.HEADER_APP_KEY);
        String time = ex.getRequestHeaders().getFirst(AggOpenAPI.HEADER_TIMESTAMP);
        int status = 200;
        JSONObject answer;
        if (!APP_KEY.equals(key) || time == null
                || !AggOpenAPI.sign(APP_SECRET, key, time, path, body).equals(ex.getRequestHeaders().getFirst(AggOpenAPI.HEADER_SIGN))) {
            status = 401;
            answer = fail("SIGN_ERROR", "签名校验失败");
        } else {
            try {
                answer = answer(path, JSON.parseObject(body, Feature.OrderedField));
            } catch (RuntimeException e) {
                answer = fail("PARAM_ERROR", "请求报文有误：" + e);
            }
        }
        answer.put("reqId", "R" + seq.incrementAndGet());
        if (path.startsWith("/v2/collect/") && answer.getBooleanValue("success")) {
            answer.put("code", "2000");
        }
        send(ex, status, answer.toJSONString());
    }

    private JSONObject answer(String path, JSONObject req) {
        if ("/v2/public/org/createInfo".equals(path) || "/v2/public/org/updateInfo".equals(path)) {
            return saveOrg(req, "/v2/public/org/createInfo".equals(path));
        }
        if ("/v2/tax/qys/queryTaskIdsInfo".equals(path) || "/v2/tax/qys/queryTaskTaxInfo".equals(path)) {
            return queryTask(req);
        }
        if ("/v2/collect/beginFinTask".equals(path)) {
            return beginCollect(req);
        }
        if ("/v2/collect/tax/getTaxInfo".equals(path)) {
            return collectResult(req);
        }
        if (path.startsWith("/v2/sjhm/")) {
            return phone(path, req);
        }
        JSONObject org = orgs.get(String.valueOf(req.getString("aggOrgId")));
        if (org == null) {
            return fail("ORG_NOT_FOUND", "企业不存在：" + req.getString("aggOrgId"));
        }
        switch (path) {
            case "/v2/public/org/queryOrgInfo":
                JSONObject info = new JSONObject(true);
                info.put("aggOrgId", org.getString("aggOrgId"));
                info.put("nsrsbh", org.getString("nsrsbh"));
                info.put("sfzxxDtos", org.containsKey("sfzxxDtos") ? org.getJSONArray("sfzxxDtos") : new JSONArray());
                return ok(info);
            case "/AGG/getWebUrl":
                JSONObject page = new JSONObject(true);
                page.put("url", url() + "/web/" + req.getString("pageName") + "?aggOrgId=" + org.getString("aggOrgId"));
                return ok(page);
            case "/v2/tax/qys/getInitData":
                return initData(org, req);
            default:
                Function<Task, String> work = work(path, org, req);
                return work == null ? fail("NOT_FOUND", "接口不存在：" + path) : newTask(org, work);
        }
    }

    /** The work a task-starting path does once the task runs: null = done, else the failure text. */
    private Function<Task, String> work(String path, JSONObject org, JSONObject req) {
        switch (path) {
            case "/v2/public/org/loadOrgTaxInfo":
                return t -> loggedIn(org, () -> {
                    JSONArray approvals = new JSONArray();
                    String today = LocalDate.now().toString();
                    for (Object a : taxpayer(org).getJSONArray("sfzxxDtos")) {
                        if (((JSONObject) a).getString("yxqz").compareTo(today) >= 0) {
                            approvals.add(a);
                        }
                    }
                    org.put("sfzxxDtos", approvals);
                    return null;
                });
            case "/v2/tax/qys/loadDeclareInfoTask":
                return t -> loggedIn(org, () -> declareStates(t, org, YearMonth.of(req.getIntValue("year"), req.getIntValue("period"))));
            case "/v2/tax/qys/loadInitDataTask":
                return t -> loggedIn(org, () -> null);
            case "/v2/tax/qys/loadWszmTask":
                return t -> loggedIn(org, () -> eachForm(t, org, req.getJSONArray("zsxmDtos"), (d, item) -> {
                    if (!d.getBooleanValue("paid")) {
                        return "税款未缴纳，无完税证明：" + d.getString("yzpzzlDm");
                    }
                    item.put("wszmOssUrl", file(org, d, "完税证明", "wszm"));
                    return null;
                }));
            case "/v2/tax/qys/loadPdfTask":
                return t -> loggedIn(org, () -> eachForm(t, org, req.getJSONArray("zsxmList"), (d, item) -> {
                    item.put("screenshot", file(org, d, "申报表", "sbb"));
                    return null;
                }));
            case "/v2/tax/qys/loadWqPdfTask":
                return t -> loggedIn(org, () -> {
                    JSONObject form = new JSONObject();
                    form.put("yzpzzlDm", req.getString("yzpzzlDms"));
                    form.put("ssqQ", req.getString("skssqq"));
                    form.put("ssqZ", req.getString("skssqz"));
                    return eachForm(t, org, new JSONArray(Arrays.asList(form)), (d, item) -> {
                        String sbrq = d.getString("sbrq");
                        if (sbrq.compareTo(req.getString("sbrqq")) < 0 || sbrq.compareTo(req.getString("sbrqz")) > 0) {
                            return "申报日期不在查询范围内：" + sbrq;
                        }
                        item.put("screenshot", file(org, d, "申报表", "sbb"));
                        return null;
                    });
                });
            case "/v2/tax/qys/loadPaymentTask":
                return t -> loggedIn(org, () -> eachForm(t, org, req.getJSONArray("detail"), (d, item) -> {
                    if (d.getBooleanValue("paid")) {
                        return "该属期税款已缴纳";
                    }
                    if (new BigDecimal(d.getString("ybtse")).compareTo(item.getBigDecimal("taxAmount")) != 0) {
                        return "缴款金额与申报应补退税额不一致：" + d.getString("ybtse");
                    }
                    d.put("paid", true);
                    return null;
                }));
            case "/v2/tax/qys/loadCancelDeclareTask":
                return t -> loggedIn(org, () -> eachForm(t, org, new JSONArray(Arrays.asList(req)), (d, item) -> {
                    if (d.getBooleanValue("paid")) {
                        return "已缴款的申报不能作废";
                    }
                    taxpayer(org).getJSONArray("declarations").remove(d);
                    return null;
                }));
            case "/v2/tax/qys/writeTaxData":
            case "/v2/tax/qys/writeFiData":
                return t -> loggedIn(org, () -> {
                    for (Map.Entry<String, Object> e : req.entrySet()) {
                        if (e.getKey().endsWith("Data") && e.getValue() != null && !String.valueOf(e.getValue()).trim().isEmpty()) {
                            JSONObject item = new JSONObject(true);
                            item.put("code", "2000");
                            item.put("screenshot", file(t.json.getString("taskId") + ".txt", String.valueOf(e.getValue())));
                            t.detail().add(item);
                            return null;
                        }
                    }
                    return "申报数据为空";
                });
            default:
                return null;
        }
    }

    private JSONObject saveOrg(JSONObject req, boolean create) {
        JSONObject login = create ? req.getJSONObject("orgTaxLogin") : req;
        JSONObject plain = new JSONObject(true);
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            for (String field : Arrays.asList("dq", "sflx", "gdsdlfs", "gdsdlzh", "gdsdlmm", "zrrsfzh", "gryhm", "gryhmm", "sjhm", "bssjhm")) {
                String value = login == null ? null : login.getString(field);
                plain.put(field, value == null || !ENCRYPTED.contains(field) ? value
                        : new String(cipher.doFinal(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8));
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return fail("DECRYPT_ERROR", "登录信息解密失败：" + e.getMessage());
        }
        JSONObject org;
        if (create) {
            String nsrsbh = req.getString("nsrsbh");
            if (nsrsbh == null || !bureau.containsKey(nsrsbh)) {
                return fail("ORG_NOT_FOUND", "税务机关无此纳税人：" + nsrsbh);
            }
            org = orgs.values().stream().filter(o -> nsrsbh.equals(o.getString("nsrsbh"))).findFirst().orElse(null);
            if (org == null) {
                org = new JSONObject(true);
                org.put("aggOrgId", "AGG" + seq.incrementAndGet());
                org.put("nsrsbh", nsrsbh);
                orgs.put(org.getString("aggOrgId"), org);
            }
        } else {
            org = orgs.get(String.valueOf(req.getString("aggOrgId")));
            if (org == null) {
                return fail("ORG_NOT_FOUND", "企业不存在：" + req.getString("aggOrgId"));
            }
        }
        org.put("aggOrgName", req.getString("aggOrgName"));
        org.put("login", plain);
        org.put("loginOk", false);
        JSONObject saved = org;
        JSONObject data = newTask(org, t -> {
            String error = loginError(plain);
            saved.put("loginOk", error == null);
            return error;
        }).getJSONObject("data");
        data.put("aggOrgId", org.getString("aggOrgId"));
        return ok(data);
    }

    /** What the bureau's login check says about the decrypted login, null when it passes. */
    private static String loginError(JSONObject login) {
        if (blank(login.getString("dq"))) {
            return "登录地区不能为空";
        }
        if (!Arrays.asList("01", "02", "03").contains(login.getString("sflx"))) {
            return "身份类型不正确：" + login.getString("sflx");
        }
        if ("1".equals(login.getString("gdsdlfs"))) {
            return blank(login.getString("gdsdlzh")) || blank(login.getString("gdsdlmm")) ? "企业账号或密码为空，登录失败" : null;
        }
        if ("2".equals(login.getString("gdsdlfs"))) {
            return blank(login.getString("gryhm")) || blank(login.getString("gryhmm")) ? "个人账号或密码为空，登录失败" : null;
        }
        return "登录方式不正确：" + login.getString("gdsdlfs");
    }

    private JSONObject newTask(JSONObject org, Function<Task, String> work) {
        String id = "TASK" + seq.incrementAndGet();
        tasks.put(id, new Task(id, org.getString("aggOrgId"), work));
        JSONObject data = new JSONObject(true);
        data.put("taskId", id);
        return ok(data);
    }

    private JSONObject queryTask(JSONObject req) {
        Task task = tasks.get(String.valueOf(req.getString("taskId")));
        if (task == null || !task.org.equals(req.getString("aggOrgId"))) {
            return fail("TASK_NOT_FOUND", "任务不存在：" + req.getString("taskId"));
        }
        synchronized (task) {
            if (task.polls++ == 1) {
                String error = task.work.apply(task);
                task.json.put("businessStatus", error == null ? "3" : "2");
                task.json.put("message", error == null ? "任务执行成功" : error);
                if (error != null) {
                    JSONObject item = new JSONObject(true);
                    item.put("code", "3000");
                    item.put("message", error);
                    task.detail().clear();
                    task.detail().add(item);
                }
            }
            return ok(JSON.parseObject(task.json.toJSONString(), Feature.OrderedField));
        }
    }

    /** The forms due in the month before the declaring month, with their bureau state. */
    private String declareStates(Task t, JSONObject org, YearMonth declaringMonth) {
        YearMonth month = declaringMonth.minusMonths(1);
        JSONObject taxpayer = taxpayer(org);
        for (Object o : taxpayer.getJSONArray("sfzxxDtos")) {
            JSONObject approval = (JSONObject) o;
            int months = "月".equals(approval.getString("nsqxMc")) ? 1 : "季".equals(approval.getString("nsqxMc")) ? 3
                    : "半年".equals(approval.getString("nsqxMc")) ? 6 : "年".equals(approval.getString("nsqxMc")) ? 12 : 0;
            if (months == 0 || month.getMonthValue() % months != 0) {
                continue;
            }
            String from = month.minusMonths(months - 1L).atDay(1).toString();
            String to = month.atEndOfMonth().toString();
            if (approval.getString("yxqq").compareTo(to) > 0 || approval.getString("yxqz").compareTo(from) < 0) {
                continue;
            }
            JSONObject d = declaration(taxpayer, approval.getString("yzpzzlDm"), from, to);
            JSONObject item = new JSONObject(true);
            item.put("yzpzzlDm", approval.getString("yzpzzlDm"));
            item.put("zspmMc", approval.getString("zspmMc"));
            item.put("taxProjectName", approval.getString("zsxmMc"));
            item.put("fromDate", from);
            item.put("toDate", to);
            item.put("endDate", declaringMonth.atDay(15).toString());
            item.put("dqysb", file("dqysb_" + org.getString("nsrsbh") + "-" + approval.getString("yzpzzlDm") + "-" + to + ".txt", "当期应申报\n纳税人识别号："
                    + org.getString("nsrsbh") + "\n申报表：" + approval.getString("yzpzzlDm") + "\n所属期：" + from + "~" + to + "\n申报期限：" + item.getString("endDate") + "\n"));
            item.put("state", d == null ? 0 : 1);
            item.put("paystate", d != null && d.getBooleanValue("paid") ? 1 : 0);
            if (d != null) {
                item.put("voucherDate", d.getString("sbrq"));
                item.put("bqybtseSj", d.getString("ybtse"));
                item.put("qcSbOssUrl", file(org, d, "申报表", "sbb"));
                if (d.getBooleanValue("paid")) {
                    item.put("qcJkOssUrl", file(org, d, "完税证明", "wszm"));
                }
            }
            t.detail().add(item);
        }
        return null;
    }

    /** Runs the check on the declaration of each form {yzpzzlDm, ssqQ/fromDate, ssqZ/toDate}. */
    private String eachForm(Task t, JSONObject org, JSONArray forms, java.util.function.BiFunction<JSONObject, JSONObject, String> check) {
        for (Object o : forms == null ? new JSONArray() : forms) {
            JSONObject form = (JSONObject) o;
            String from = form.containsKey("ssqQ") ? form.getString("ssqQ") : form.getString("fromDate");
            String to = form.containsKey("ssqZ") ? form.getString("ssqZ") : form.getString("toDate");
            JSONObject d = declaration(taxpayer(org), form.getString("yzpzzlDm"), from, to);
            if (d == null) {
                return "未查询到申报记录：" + form.getString("yzpzzlDm") + " " + from + "~" + to;
            }
            JSONObject item = new JSONObject(true);
            item.put("code", "2000");
            item.put("yzpzzlDm", d.getString("yzpzzlDm"));
            item.put("fromDate", from);
            item.put("toDate", to);
            item.put("taxAmount", form.get("taxAmount"));
            String error = check.apply(d, item);
            if (error != null) {
                return error;
            }
            t.detail().add(item);
        }
        return t.detail().isEmpty() ? "未指定申报表" : null;
    }

    private JSONObject initData(JSONObject org, JSONObject req) {
        String before = YearMonth.of(req.getIntValue("year"), req.getIntValue("period")).minusMonths(1).atDay(1).toString();
        JSONObject last = null;
        for (Object o : taxpayer(org).getJSONArray("declarations")) {
            JSONObject d = (JSONObject) o;
            if (d.getString("yzpzzlDm").equals(req.getString("yzpzzlDm")) && d.getString("toDate").compareTo(before) < 0
                    && (last == null || d.getString("toDate").compareTo(last.getString("toDate")) > 0)) {
                last = d;
            }
        }
        if (last == null) {
            return fail("NO_DATA", "无期初数据：" + req.getString("yzpzzlDm"));
        }
        JSONObject data = new JSONObject(true);
        data.put("initData", last.getJSONObject("data"));
        return ok(data);
    }

    private JSONObject beginCollect(JSONObject req) {
        String nsrsbh = req.getString("nsrsbh");
        JSONObject org = orgs.values().stream().filter(o -> String.valueOf(nsrsbh).equals(o.getString("nsrsbh"))).findFirst().orElse(null);
        if (!APP_KEY.equals(req.getString("appKey")) || org == null) {
            return fail("3000", org == null ? "企业未注册：" + nsrsbh : "appKey不正确");
        }
        String from = req.getString("cjyfq");
        String to = req.getString("cjyfz");
        return newTask(org, t -> {
            JSONArray tax = new JSONArray();
            JSONArray fin = new JSONArray();
            for (Object o : taxpayer(org).getJSONArray("declarations")) {
                JSONObject d = (JSONObject) o;
                String month = d.getString("toDate").substring(0, 7).replace("-", "");
                if (month.compareTo(from) >= 0 && month.compareTo(to) <= 0) {
                    JSONObject rpt = new JSONObject(true);
                    rpt.put("yzpzzlDm", d.getString("yzpzzlDm"));
                    rpt.put("ssqq", d.getString("fromDate"));
                    rpt.put("ssqz", d.getString("toDate"));
                    rpt.put("taxRq", d.getString("sbrq"));
                    rpt.put("resultData", new JSONArray(Arrays.asList(d.getJSONObject("data"))));
                    (FIN_REPORTS.contains(d.getString("yzpzzlDm")) ? fin : tax).add(rpt);
                }
            }
            JSONObject sb = new JSONObject(true);
            sb.put("taxRptList", tax);
            sb.put("finRptList", fin);
            JSONObject result = new JSONObject(true);
            result.put("sb", sb);
            t.json.put("result", result);
            return null;
        });
    }

    /** /v2/collect answers: status 1 while running, then 3 with statusDetails.main 3 and the result. */
    private JSONObject collectResult(JSONObject req) {
        Task task = tasks.get(String.valueOf(req.getString("taskId")));
        JSONObject org = task == null ? null : orgs.get(task.org);
        if (org == null || !org.getString("nsrsbh").equals(req.getString("nsrsbh"))) {
            return fail("3000", "任务不存在：" + req.getString("taskId"));
        }
        JSONObject data = new JSONObject(true);
        data.put("taskId", task.json.getString("taskId"));
        synchronized (task) {
            if (task.polls++ == 0) {
                data.put("status", 1);
                data.put("statusMsg", "采集中");
                return ok(data);
            }
            if (!task.json.containsKey("result")) {
                task.work.apply(task);
            }
        }
        JSONObject details = new JSONObject();
        details.put("main", 3);
        data.put("status", 3);
        data.put("statusDetails", details);
        data.put("statusMsg", "采集完成");
        data.put("result", task.json.getJSONObject("result"));
        return ok(data);
    }

    private JSONObject phone(String path, JSONObject req) {
        String x = req.getString("phoneNoX");
        String a = req.getString("phoneNoA");
        String bound = x == null ? null : phones.get(x);
        switch (path) {
            case "/v2/sjhm/bindAxn":
                if (blank(x) || blank(a) || (bound != null && !bound.equals(a))) {
                    return fail("BIND_ERROR", "虚号已绑定其他号码或号码为空");
                }
                phones.put(x, a);
                return ok(null);
            case "/v2/sjhm/unbind":
                return a != null && a.equals(bound) && phones.remove(x, a) ? ok(null) : fail("BIND_ERROR", "虚号未与该号码绑定");
            case "/v2/sjhm/updateNoA":
                if (bound == null || !bound.equals(req.getString("oldNoA")) || blank(a)) {
                    return fail("BIND_ERROR", "虚号未与原号码绑定");
                }
                phones.put(x, a);
                return ok(null);
            default:
                return fail("NOT_FOUND", "接口不存在：" + path);
        }
    }

    private String loggedIn(JSONObject org, java.util.function.Supplier<String> work) {
        return org.getBooleanValue("loginOk") ? work.get() : "企业登录校验未通过，请先维护正确的登录信息";
    }

    private JSONObject taxpayer(JSONObject org) {
        return bureau.getJSONObject(org.getString("nsrsbh"));
    }

    private static JSONObject declaration(JSONObject taxpayer, String yzpzzlDm, String from, String to) {
        for (Object o : taxpayer.getJSONArray("declarations")) {
            JSONObject d = (JSONObject) o;
            if (d.getString("yzpzzlDm").equals(yzpzzlDm) && d.getString("fromDate").equals(from) && d.getString("toDate").equals(to)) {
                return d;
            }
        }
        return null;
    }

    /** A text file made from the declaration, served at the returned URL. */
    private String file(JSONObject org, JSONObject d, String title, String kind) {
        String text = title + "\n纳税人识别号：" + org.getString("nsrsbh") + "\n申报表：" + d.getString("yzpzzlDm")
                + "\n所属期：" + d.getString("fromDate") + "~" + d.getString("toDate") + "\n申报日期：" + d.getString("sbrq")
                + "\n应补（退）税额：" + d.getString("ybtse") + "\n缴款状态：" + (d.getBooleanValue("paid") ? "已缴款" : "未缴款") + "\n";
        return file(kind + "_" + org.getString("nsrsbh") + "-" + d.getString("yzpzzlDm") + "-" + d.getString("toDate") + ".txt", text);
    }

    private String file(String name, String text) {
        String safe = name.replaceAll("[^A-Za-z0-9_.-]", "");
        files.put(safe, text);
        return url() + "/files/" + safe;
    }

    private static JSONObject ok(Object data) {
        return reply(true, "SUCCESS", "成功", data);
    }

    private static JSONObject fail(String code, String message) {
        return reply(false, code, message, null);
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
