// Stand-in for the sibling tax module's declaration-data response: the form data and its dynamic rows.
package kd.taxc.bdtaxr.common.declare.model.response;

import java.util.List;

import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

public class DeclareResponseModel {

    private Object data;
    private List<DynamicRowModel> dynRowList;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public List<DynamicRowModel> getDynRowList() {
        return dynRowList;
    }
}
