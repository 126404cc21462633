// Stand-in for the sibling tax module's declaration model version enum.
package kd.taxc.bdtaxr.common.enums.tpo;

public enum ModelVersionEnum {
    MODEL3("3");

    private final String version;

    ModelVersionEnum(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
