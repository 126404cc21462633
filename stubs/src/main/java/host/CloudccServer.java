// Stand-in for the cloudcc / szyh tax-service supplier: an HTTP server on 127.0.0.1 that checks the request signature and answers from what it was sent.
package host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.taxc.tsate.common.constant.cloudcc.CloudccMessageSendConstant;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Requests carry Version, TimeStamp, SignatureNonce, AccessKeyID and, last, Signature in the query:
 * Signature = hex HMAC-MD5 of the query text before "&Signature=", keyed by hex MD5 of the
 * account's password. Replies are JSON {Code, Message, ...} with "200" for accepted.
 * A declaration becomes a task: the first status query reports it as being declared, the bureau
 * then checks it (the tax period must have ended before the declaration date, else the whole task
 * fails; no item's amount may be negative) and later queries report declared or failed, by FileNo
 * item by item. A payment must be for the declared total; totals under 1 need none.
 */
public class CloudccServer extends SupplierServer {

    private static final String ACCESS_ID = "tsate-demo";
    private static final String ACCESS_PASSWORD = "tsate-demo-password";

    /** The qingdao node (MessageService.send's out adapter): unsigned, takes a declaration message like dataSubmit, HTTP 400 when refused. */
    private static final String QINGDAO_PATH = "/qingdao/declare";
    private static final String TAX_NUMBER = "[0-9A-Z]{15}|[0-9A-Z]{18}|[0-9A-Z]{20}";

    private final AtomicLong seq = new AtomicLong(1000);
    private final Map<String, Declaration> tasks = new ConcurrentHashMap<>();
    private final Map<String, Integer> collections = new ConcurrentHashMap<>();
    private final Map<String, String> userIds = new ConcurrentHashMap<>();
    private final Map<String, String> orgIds = new ConcurrentHashMap<>();

    private static final class Declaration {
        String id, nsrsbh, type, skssqq, skssqz, sbDate, error;
        final Map<String, BigDecimal> amounts = new LinkedHashMap<>();
        final Map<String, String> errors = new HashMap<>();
        String declareStatus = CloudccMessageSendConstant.WAIT_STATUS[0];
        String payStatus = CloudccMessageSendConstant.PAY_INIT_STATUS[0];
        boolean polled;

        BigDecimal total() {
            return amounts.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        }
    }

    public static CloudccServer start() {
        return started(new CloudccServer());
    }

    @Override
    void handle(HttpExchange ex) throws IOException {
        String reply;
        boolean qingdao = QINGDAO_PATH.equals(ex.getRequestURI().getPath());
        int status = 200;
        try {
            String body = body(ex);
            if (qingdao) {
                Map<String, Object> r = submit(body, "requestId");
                status = "200".equals(r.get("Code")) ? 200 : 400;
                reply = JSON.toJSONString(r);
            } else if (!signed(ex.getRequestURI().getRawQuery())) {
                reply = JSON.toJSONString(fail("403", "签名校验失败"));
            } else if ("/externalCompany/companyDataFile".equals(ex.getRequestURI().getPath())) {
                send(ex, status, voucher(JSON.parseObject(body)));
                return;
            } else {
                reply = JSON.toJSONString(answer(ex.getRequestURI().getPath(), body));
            }
        } catch (RuntimeException e) {
            status = qingdao ? 400 : 200;
            reply = JSON.toJSONString(fail("400", "请求报文有误：" + e.getMessage()));
        }
        send(ex, status, reply);
    }

    private Map<String, Object> answer(String path, String body) {
        switch (path) {
            case "/submissionOfTaxMessage/dataSubmit":
                return submit(body, "requestId");
            case "/declareDataFile/submit":
                return submit(body, "FileNo");
            case "/declarationResultController/declareNumResultQuery":
                return status(body, false);
            case "/declarationResultController/declareFileNoResultQuery":
                return status(body, true);
            case "/deductionController/deductionDeclareNum":
                return pay(body);
            case "/taxCollection/submit":
                return collect(JSON.parseObject(body));
            case "/collectionResults/submit":
                return collectionResult(JSON.parseObject(body));
            case "/externalCompany/companyData":
                return voucherInfo(JSON.parseObject(body));
            case "/servyou/userService/userInit":
                return register(JSON.parseObject(body), "UserName", "UserId", "U", userIds, ".+");
            case "/servyou/orgService/orgInit":
                return register(JSON.parseObject(body), "OrgTaxNum", "OrgId", "O", orgIds, TAX_NUMBER);
            default:
                return fail("404", "接口不存在：" + path);
        }
    }

    private Map<String, Object> submit(String body, String idKey) {
        Element root = xml(body);
        Declaration d = new Declaration();
        d.nsrsbh = root.elementTextTrim("Nsrsbh");
        d.type = root.elementTextTrim("DeclareType");
        d.skssqq = root.elementTextTrim("Skssqq");
        d.skssqz = root.elementTextTrim("Skssqz");
        d.sbDate = root.elementTextTrim("SbDate");
        if (d.nsrsbh == null || !d.nsrsbh.matches(TAX_NUMBER)) {
            return fail("400", "纳税人识别号格式错误：" + d.nsrsbh);
        }
        LocalDate.parse(d.skssqq);
        LocalDate.parse(d.sbDate);
        Element amounts = root.element("TaxAmounts");
        for (Element amount : amounts == null ? new ArrayList<Element>() : amounts.elements("TaxAmount")) {
            String[] parts = amount.getTextTrim().split(":|####");
            if (parts.length != 2) {
                return fail("400", "税额格式错误：" + amount.getTextTrim());
            }
            d.amounts.merge(parts[0], new BigDecimal(parts[1]), BigDecimal::add);
        }
        d.id = "T" + seq.incrementAndGet();
        tasks.put(d.id, d);
        Map<String, Object> r = ok("申报已受理");
        r.put(idKey, d.id);
        return r;
    }

    private Map<String, Object> status(String body, boolean byFile) {
        Declaration d = tasks.get(xml(body).elementTextTrim("Sblsh"));
        if (d == null) {
            return fail("404", "申报任务不存在");
        }
        synchronized (d) {
            if (!d.polled) {
                d.polled = true;
            } else if (CloudccMessageSendConstant.WAIT_STATUS[0].equals(d.declareStatus)) {
                check(d);
            }
        }
        Document doc = DocumentHelper.createDocument();
        Element result = doc.addElement("Root").addElement("TaskResult").addElement("Result");
        if (!byFile) {
            fillStatus(result, d.declareStatus, d.payStatus, d.error, d.amounts);
        } else if (d.error != null && d.errors.isEmpty()) {
            result.addElement("ProcessCode").setText("2");
            result.addElement("ProcessMessage").setText(d.error);
        } else {
            result.addElement("ProcessCode").setText("1");
            result.addElement("ProcessMessage").setText("处理成功");
            Element taxTypes = result.addElement("TaxTypes");
            d.amounts.forEach((name, amount) -> fillItem(taxTypes.addElement("TaxType").addElement("DeclareTypes")
                    .addElement("DeclareType"), d, name, amount));
        }
        Map<String, Object> r = ok("查询成功");
        r.put("Data", doc.getRootElement().asXML());
        return r;
    }

    /** One item: failed by its own error once checked, else as the declaration, with nothing to pay under 1 once declared. */
    private static void fillItem(Element e, Declaration d, String name, BigDecimal amount) {
        String error = d.errors.get(name);
        boolean checked = !CloudccMessageSendConstant.WAIT_STATUS[0].equals(d.declareStatus);
        fillStatus(e, !checked ? d.declareStatus : error != null ? CloudccMessageSendConstant.FAIL_STATUS[0] : CloudccMessageSendConstant.SUCCESS_STATUS[0],
                checked && error == null && amount.compareTo(BigDecimal.ONE) < 0 ? CloudccMessageSendConstant.PAY_NOPAY_STATUS[0] : d.payStatus,
                error, Collections.singletonMap(name, amount));
    }

    private static void fillStatus(Element e, String declareStatus, String payStatus, String error, Map<String, BigDecimal> amounts) {
        e.addElement("DeclareStatusCode").setText(declareStatus);
        e.addElement("TaxStatusCode").setText(payStatus);
        if (error != null) {
            e.addElement("ErrorMessage").setText(error);
        }
        Element taxAmounts = e.addElement("TaxAmounts");
        amounts.forEach((name, amount) -> taxAmounts.addElement("TaxAmount").setText(name + ":" + amount.toPlainString()));
    }

    /** The bureau's check: the tax period must have ended before the declaration date; a negative item fails the declaration. */
    private static void check(Declaration d) {
        String period = LocalDate.parse(d.skssqz).isBefore(LocalDate.parse(d.sbDate)) ? null : "税款所属期未结束，不能申报";
        d.amounts.forEach((name, amount) -> {
            if (period == null && amount.signum() < 0) {
                d.errors.put(name, name + "金额不能为负数");
            }
        });
        d.error = period != null ? period : d.errors.values().stream().findFirst().orElse(null);
        if (d.error != null) {
            d.declareStatus = CloudccMessageSendConstant.FAIL_STATUS[0];
            return;
        }
        d.declareStatus = CloudccMessageSendConstant.SUCCESS_STATUS[0];
        if (d.total().compareTo(BigDecimal.ONE) < 0) {
            d.payStatus = CloudccMessageSendConstant.PAY_NOPAY_STATUS[0];
        }
    }

    private Map<String, Object> pay(String body) {
        Element root = xml(body);
        Declaration d = tasks.get(root.elementTextTrim("Sblsh"));
        if (d == null) {
            return fail("404", "申报任务不存在");
        }
        synchronized (d) {
            if (!CloudccMessageSendConstant.SUCCESS_STATUS[0].equals(d.declareStatus)) {
                return fail("400", "未申报成功，不能缴款");
            }
            if (!CloudccMessageSendConstant.PAY_INIT_STATUS[0].equals(d.payStatus)) {
                return fail("400", "当前缴款状态不能缴款：" + d.payStatus);
            }
            if (new BigDecimal(root.elementTextTrim("Amount")).compareTo(d.total()) != 0) {
                return fail("400", "缴款金额与申报税额不一致");
            }
            d.payStatus = CloudccMessageSendConstant.PAY_SUCCESS_STATUS[0];
        }
        Map<String, Object> r = ok("缴款成功");
        r.put("requestId", d.id);
        return r;
    }

    private Map<String, Object> collect(JSONObject body) {
        String org = body.getString("orgTaxNum");
        if (collections.putIfAbsent(org, 0) != null) {
            return fail("400", "采集任务处理中");
        }
        Map<String, Object> r = ok("采集任务已受理");
        Map<String, Object> data = new HashMap<>();
        data.put("taskId", "C" + seq.incrementAndGet());
        r.put("data", data);
        return r;
    }

    /** The collected approvals are the declare types this taxpayer has declared here, with periods. */
    private Map<String, Object> collectionResult(JSONObject body) {
        String org = body.getString("orgTaxNum");
        Integer asked = collections.computeIfPresent(org, (k, v) -> v + 1);
        if (asked == null) {
            return fail("404", "无采集任务");
        }
        if (asked == 1) {
            return fail("301", "采集中");
        }
        collections.remove(org);
        List<Map<String, String>> data = new ArrayList<>();
        for (Declaration d : tasks.values()) {
            if (org.equals(d.nsrsbh) && d.error == null && !CloudccMessageSendConstant.WAIT_STATUS[0].equals(d.declareStatus)) {
                Map<String, String> row = new HashMap<>();
                row.put("declareType", d.type);
                row.put("skssqq", d.skssqq);
                row.put("skssqz", d.skssqz);
                data.add(row);
            }
        }
        Map<String, Object> r = ok("采集成功");
        r.put("data", data);
        return r;
    }

    private List<Declaration> paid(JSONObject body) {
        List<Declaration> list = new ArrayList<>();
        for (Declaration d : tasks.values()) {
            if (d.nsrsbh.equals(body.getString("orgTaxNum")) && d.skssqz.startsWith(body.getString("declareDate"))
                    && CloudccMessageSendConstant.PAY_SUCCESS_STATUS[0].equals(d.payStatus)) {
                list.add(d);
            }
        }
        return list;
    }

    private Map<String, Object> voucherInfo(JSONObject body) {
        if (paid(body).isEmpty()) {
            return fail("404", "无完税凭证");
        }
        Map<String, Object> r = ok("查询成功");
        r.put("ftpPath", "voucher/" + body.getString("orgTaxNum") + "-" + body.getString("declareDate") + ".pdf");
        return r;
    }

    /** A PDF file: its header, the binary marker line (bytes that are no UTF-8 text), then the voucher's lines. */
    private byte[] voucher(JSONObject body) {
        StringBuilder sb = new StringBuilder("完税凭证\n纳税人识别号：").append(body.getString("orgTaxNum")).append('\n');
        for (Declaration d : paid(body)) {
            sb.append(d.type).append(' ').append(d.skssqq).append('~').append(d.skssqz).append('\n');
            d.amounts.forEach((name, amount) -> sb.append(name).append(':').append(amount.toPlainString()).append('\n'));
        }
        byte[] head = {'%', 'P', 'D', 'F', '-', '1', '.', '4', '\n', '%', (byte) 0xE2, (byte) 0xE3, (byte) 0xCF, (byte) 0xD3, '\n'};
        byte[] text = sb.toString().getBytes(StandardCharsets.UTF_8);
        byte[] file = Arrays.copyOf(head, head.length + text.length);
        System.arraycopy(text, 0, file, head.length, text.length);
        return file;
    }

    /** User / org init: no id finds or assigns the key's id; a given id is kept unless another key has it. */
    private Map<String, Object> register(JSONObject body, String keyName, String idName, String prefix, Map<String, String> ids, String format) {
        String key = body.getString(keyName);
        if (key == null || !key.matches(format)) {
            return fail("400", keyName + "格式错误：" + key);
        }
        String id = body.getString(idName);
        synchronized (ids) {
            if (id == null || id.isEmpty()) {
                id = ids.computeIfAbsent(key, k -> prefix + seq.incrementAndGet());
            } else if (ids.containsValue(id) && !id.equals(ids.get(key))) {
                return fail("409", idName + "已被占用：" + id);
            } else {
                ids.put(key, id);
            }
        }
        Map<String, Object> r = ok("同步成功");
        r.put(idName, id);
        return r;
    }

    private static boolean signed(String rawQuery) {
        int at = rawQuery == null ? -1 : rawQuery.indexOf("&Signature=");
        if (at < 0 || !("&" + rawQuery + "&").contains("&AccessKeyID=" + ACCESS_ID + "&")) {
            return false;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(ACCESS_PASSWORD.getBytes(StandardCharsets.UTF_8));
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(hex(digest).getBytes(StandardCharsets.UTF_8), "HmacMD5"));
            String expected = hex(mac.doFinal(rawQuery.substring(0, at).getBytes(StandardCharsets.UTF_8)));
            return expected.equals(URLDecoder.decode(rawQuery.substring(at + 11), "UTF-8"));
        } catch (Exception e) {
            return false;
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static Element xml(String body) {
        try {
            return DocumentHelper.parseText(body).getRootElement();
        } catch (Exception e) {
            throw new IllegalArgumentException("XML: " + e.getMessage());
        }
    }

    private static Map<String, Object> ok(String message) {
        return fail("200", message);
    }

    private static Map<String, Object> fail(String code, String message) {
        Map<String, Object> r = new HashMap<>();
        r.put("Code", code);
        r.put("Message", message);
        return r;
    }
}
