package kd.taxc.tsate.common.upgrade;

/**
 * A data upgrade step of the module.
 */
public interface ITsateUpgradService {

    String getName();

    void upgrade(String id);
}
