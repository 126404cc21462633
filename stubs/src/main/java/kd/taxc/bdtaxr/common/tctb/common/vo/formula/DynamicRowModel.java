// Stand-in for the sibling tax module's dynamic-row model: a row group number and its rows.
package kd.taxc.bdtaxr.common.tctb.common.vo.formula;

import java.util.List;
import java.util.Map;

public class DynamicRowModel {

    private String dynRowNo;
    private List<Map<String, String>> rowList;

    public String getDynRowNo() {
        return dynRowNo;
    }

    public List<Map<String, String>> getRowList() {
        return rowList;
    }
}
