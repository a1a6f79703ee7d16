/*
 * Fixed name, version string and versionCode of the driver, exposed through getters.
 */
package bj.asin.bjeTokenDriver.payload;

/**
 * Version of this driver, as published in the software list: versionCode is the number that
 * BJeTokenSchedule compares with the latest published build.
 */
public class Version {
    private final String name = "BJ eToken Driver";
    private final String version = "1.0.0";
    /**
     * Because the field is final and initialised here, every instance reports 100; the number
     * changes only by editing this line.
     */
    private final int versionCode = 100;

    public String getName() {
        return this.name;
    }

    public String getVersion() {
        return this.version;
    }

    public int getVersionCode() {
        return this.versionCode;
    }
}
