/*
 * Collects the declaration main form data for a message under the name "declareData". It loads the
 * declaration by the message's numeric business id and stores the whole form data under "allData".
 * It then puts each dynamic row group into the same map under its row number, with every '#'
 * turned into '_'. Each row map also gains short keys cut after the last '#' of its formula keys,
 * so readers can use either the full or the short key.
 */
package kd.taxc.tsate.msmessage.collection.declare;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.msmessage.collection.datacollection.DataCollectionService;
import kd.taxc.tsate.msmessage.domain.MessageSend;

import org.apache.commons.collections.CollectionUtils;

public class DeclareFormDataCollection extends DataCollectionService {

    @Override
    public String getName() {
        return "declareData";
    }

    /**
     * 申报主表通用数据收集服务
     *
     * @param messageSend    消息发送参数
     * @param collectionData 消息请求数据
     * @return 处理后的消息请求数据
     */
    @Override
    public Map<Object, Object> dataCollection(MessageSend messageSend, Map<Object, Object> collectionData) {
        DeclareResponseModel declareResponseModel = DeclarationMainFormBusniess.queryDeclareDataById(messageSend.getLongBusinessid());
        collectionData.put("allData", declareResponseModel.getData());

        // 调整动态行数据格式
        List<DynamicRowModel> dynRowList = declareResponseModel.getDynRowList();
        if (CollectionUtils.isEmpty(dynRowList)) {
            return collectionData;
        }
        for (DynamicRowModel rowModel : dynRowList) {
            // 动态行编号中的 # 替换为 _
            String dynRowNo = rowModel.getDynRowNo();
            // replaceAll takes a regular expression, but '#' has no special meaning there, so
            // every '#' is replaced; for example "A#1#B" becomes "A_1_B".
            dynRowNo = dynRowNo.replaceAll("#", "_");

            List<Map<String, String>> rowList = rowModel.getRowList();
            for (Map<String, String> rowData : rowList) {
                // Short keys go into a separate map first, because adding them to rowData while
                // iterating its entries could throw ConcurrentModificationException.
                Map<String, String> dealRowData = new HashMap<>(16);
                for (Map.Entry<String, String> dataEntry : rowData.entrySet()) {
                    // 取最后一个 # 之后的部分作为键
                    String formulaKey = dataEntry.getKey();
                    // lastIndexOf gives -1 when there is no '#', so the substring starts at 0 and
                    // the key is kept whole; "x#y#amount" becomes "amount".
                    formulaKey = formulaKey.substring(formulaKey.lastIndexOf("#") + 1);
                    dealRowData.put(formulaKey, dataEntry.getValue());
                }
                // The short keys are added beside the original keys, not in place of them; if two
                // formula keys share a suffix, the one iterated last wins.
                rowData.putAll(dealRowData);
            }
            // The same list object is stored, so the widened row maps are what the caller
            // receives.
            collectionData.put(dynRowNo, rowList);
        }
        return collectionData;
    }
}
