// Stand-in for the sibling tax module's declared tax types, each with its base tax code.
package kd.taxc.bdtaxr.common.mq;

public enum DeclareTaxType {
    ZZS, QYSDS, YHS, FCS, CZTDSYS, CZLJCLF, GHJF, GHCBJ, SLJSJJ, WHSYJSF, XFS, CJRJYBZJ, HBS;

    public String getBaseTaxCode() {
        return name().toLowerCase();
    }
}
