/*
 * Typed by the channel's response row bean T. buildBodys takes a header made by newGroupInstance
 * together with the rows and the tax org id. buildBody takes one row, a data map and the checklist
 * collection. doDataQuery and doFileQuery take the task type and report through ApiResult.
 */
package kd.taxc.tsate.msmessage.service.sbsxxz;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.service.sbsxxz.dao.SbsxxzBaseRespVo;

/**
 * 申报事项下载数据处理：查询通道数据，组装申报清册分组（表头 + checklist 分录）并保存
 */
public interface ISbsxxzBaseDataHandler<T extends SbsxxzBaseRespVo> {

    ApiResult doDataQuery(String taskType, SBMessageBaseVo vo);

    ApiResult doFileQuery(String taskType, SBMessageBaseVo vo);

    DynamicObject newGroupInstance(SBMessageBaseVo vo);

    DynamicObject buildBodys(DynamicObject groupInstance, List<T> resp, Long taxOrgId);

    DynamicObject buildBody(Map<String, Object> dataMap, DynamicObjectCollection checklist, T vo);

    void savaData(DynamicObject groupInstance);
}
