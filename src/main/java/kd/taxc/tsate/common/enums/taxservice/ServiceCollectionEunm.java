/*
 * Resolves a "msgtype_version" identification string to the fully qualified name of a collection
 * class by a linear search over the constants. With one constant, only "declare_3" resolves;
 * anything else yields the empty string.
 */
package kd.taxc.tsate.common.enums.taxservice;

/**
 * Collection class per "msgtype_version" identification.
 */
public enum ServiceCollectionEunm {
    DECLARE_3("declare_3", "kd.taxc.tsate.msmessage.collection.declare.SbbCollectionForMultiModel");

    private final String identification;
    private final String className;

    ServiceCollectionEunm(String identification, String className) {
        this.identification = identification;
        this.className = className;
    }

    /**
     * The class name for the identification, or "" when none.
     */
    public static String getClassNameByIdentification(String identification) {
        for (ServiceCollectionEunm value : values()) {
            // equals is called on the constant's own field, so a null argument returns "" rather
            // than throwing. Matching is exact and case-sensitive: "DECLARE_3" finds nothing.
            if (value.identification.equals(identification)) {
                return value.className;
            }
        }
        return "";
    }
}
