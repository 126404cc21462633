/*
 * Holds the string constants used to talk to the remote tax service: endpoint paths, key names for
 * request and response fields, a list of field names that need encryption, and the two financial
 * report type codes. None of it runs logic. Other classes read these values, so editing a string
 * changes what every caller sends or looks up at once.
 */
package kd.taxc.tsate.msmessage.service.qxy.constant;

import java.util.Arrays;
import java.util.List;

/**
 * Every member is a public static final value and there is no instance state, so the class never
 * needs to be instantiated.
 */
public class QxyApiConstant {

    /**
     * Every endpoint path below is this prefix joined to a literal, which makes each one a
     * compile-time constant. Changing the prefix moves every path, but classes that use these
     * constants copy the value when compiled and must be rebuilt to see the change.
     */
    public static final String API_VESION = "/v2";
    //创建企业信息接口
    public static final String CREATE_COMPANYINFO_SB = API_VESION + "/public/org/createInfo";
    //修改企业信息接口
    public static final String UPDATE_COMPANY_INFO_SB = API_VESION + "/public/org/updateInfo";
    //查询任务信息
    public static final String QUERY_TASKINFO = API_VESION + "/tax/qys/queryTaskTaxInfo";
    //数据写入
    public static final String WRITE_TAX_DATA = API_VESION + "/tax/qys/writeTaxData";
    // 三方数据写入
    public static final String WRITE_FI_DATA = API_VESION + "/tax/qys/writeFiData";
    //申报任务下发
    public static final String LOAD_DECLARE_TASK = API_VESION + "/tax/qys/loadDeclareTask";
    //申报作废任务下发
    public static final String LOAD_CANCEL_DECLARE_TASK = API_VESION + "/tax/qys/loadCancelDeclareTask";
    //下载税票任务下发
    public static final String LOAD_PAYMENT_TASK = API_VESION + "/tax/qys/loadPaymentTask";
    //下载完结证明任务下发
    public static final String LOAD_WSZM_TASK = API_VESION + "/tax/qys/loadWszmTask";
    // 下载申报表PDF回执
    public static final String LOAD_PDF_TASK = API_VESION + "/tax/qys/loadPdfTask";
    // 下载申报表PDF回执
    public static final String LOAD_WQ_PDF_TASK = API_VESION + "/tax/qys/loadWqPdfTask";
    //根据任务id查询任务状态
    public static final String QUERY_TASK_IDS_INFO = API_VESION + "/tax/qys/queryTaskIdsInfo";
    //查询纳税人税收优惠信息
    public static final String QUERY_TAX_INCENTIVES = API_VESION + "/tax/qys/queryTaxIncentives";
    //批量取消任务
    public static final String TASK_CANCEL = API_VESION + "/tax/qxy/taskCancel";

    //加载申报表信息任务下发
    public static final String LOAD_DECLAREINFO_TASK = API_VESION + "/tax/qys/loadDeclareInfoTask";
    //查询任务结果
    public static final String QUERY_TASK_TAXINFO = API_VESION + "/tax/qys/queryTaskTaxInfo";

    //加载企业申报状态
    public static final String LOAD_TAX_INFO = API_VESION + "/public/org/loadOrgTaxInfo";
    //检查是否已读取过三方数据
    public static final String HAS_READ_SJ_INFO = API_VESION + "/public/org/hasReadSJInfo";

    //查询网签企业信息
    public static final String QUERY_ORG_INFO = API_VESION + "/public/org/queryOrgInfo";

    //历史记账下载任务下发
    public static final String LOAD_HISTORY_TASK = API_VESION + "/collect/beginFinTask";
    //查询历史申报数据
    public static final String QUERY_HISTORY_INFO = API_VESION + "/collect/tax/getTaxInfo";

    /**
     * The key constants from here down are matched exactly and case-sensitively by the code that
     * uses them, so the spelling of the string value counts, not the constant name.
     */
    public final static String API_FIELD_AGG_ORGID = "aggOrgId";//代理记账机构

    public final static String API_FIELD_AGG_ORGNMAE = "aggOrgName";//代理记账机构名称

    public final static String YZPZZL_DM = "yzpzzlDm";//应征凭证种类代码

    public final static String TASK_ID = "taskId";

    public final static String ZSPM_DM = "zspmDm";//征收品目代码

    public final static String SSQ_Q = "ssqQ";//所属期起

    public final static String SSQ_Z = "ssqZ";//所属期止

    public final static String ZLBSXL_DM = "zlbsxlDm";

    public final static String TEMPLATE_CODE = "templateCode";

    public final static String YEAR = "year";
    public final static String PERIOD = "period";
    public final static String NSRSHH = "nsrsbh";
    public final static String ZGSWJGMC = "zgswjgmc";
    public final static String IS_FPRZ = "isFprz";

    public final static String ENCRYPTION_TYPE = "encryptionType";

    //多租户id
    public static final String REQ_ID = "reqId";

    public static final String CODE = "code";

    public static final String SUCCESS = "success";

    public static final String MESSAGE = "message";

    public static final String DATA = "data";

    public static final String BUSSINESS_STATYS = "businessStatus";
    public static final String WSPZ_URL_KEY = "wszmOssUrl";
    public static final String SBBFILE_URL_KEY = "screenshot";

    /**
     * This is a fixed-size, shared list from Arrays.asList. Calling set would change it for every
     * user, while add or remove throws UnsupportedOperationException. Lookups with contains are
     * case-sensitive.
     */
    public static final List<String> NEED_ENCRYPT_FIELDS = Arrays.asList(
            "gdsdlzh", "gdsdlmm", "zrrsfzh", "gryhm", "gryhmm", "sjhm", "bssjhm"
    );


    /**
     * 财报的两个dmType
     */
    public static final List<String> CB_TYPES = Arrays.asList(
            "CWBBSB", "CWBBNDSB"
    );


}
