/*
 * Describes one downloadable build: name, size, the mda5 string, a human-readable version, a
 * numeric versionCode, a publication date and a download url. Jackson reads and writes publishedAt
 * as a string in month/day/four-digit-year form rather than as a timestamp.
 */
package bj.asin.bjeTokenDriver.payload;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.util.Date;

public class SoftwareVersion implements Serializable {

    private String name;
    /**
     * Stored as an int, so it cannot hold values above Integer.MAX_VALUE.
     */
    private int size;
    private String mda5;
    private String version;
    /**
     * Kept separate from the version string, giving versions a number that can be compared
     * directly.
     */
    private int versionCode;
    /**
     * The pattern puts two-digit month first, then two-digit day, then four-digit year, separated
     * by slashes. Any input in another order or layout fails to parse.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "MM/dd/yyyy")
    private Date publishedAt;
    private String url;


    public void setName(final String name) {
        this.name = name;
    }

    public void setSize(final int size) {
        this.size = size;
    }

    public void setMda5(final String mda5) {
        this.mda5 = mda5;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    public void setVersionCode(final int versionCode) {
        this.versionCode = versionCode;
    }

    /**
     * Repeats the field's format on the setter, so deserialization through the setter uses the
     * same pattern.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "MM/dd/yyyy")
    public void setPublishedAt(final Date publishedAt) {
        this.publishedAt = publishedAt;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public String getName() {
        return this.name;
    }

    public int getSize() {
        return this.size;
    }

    public String getMda5() {
        return this.mda5;
    }

    public String getVersion() {
        return this.version;
    }

    public int getVersionCode() {
        return this.versionCode;
    }

    public Date getPublishedAt() {
        return this.publishedAt;
    }

    public String getUrl() {
        return this.url;
    }

    public SoftwareVersion() {
    }

    public SoftwareVersion(final String name, final int size, final String mda5, final String version,
                           final int versionCode, final Date publishedAt, final String url) {
        this.name = name;
        this.size = size;
        this.mda5 = mda5;
        this.version = version;
        this.versionCode = versionCode;
        this.publishedAt = publishedAt;
        this.url = url;
    }

    /**
     * publishedAt is printed with Date's default toString, not with the JSON pattern.
     */
    @Override
    public String toString() {
        return "SoftwareVersion(name=" + this.getName() + ", size=" + this.getSize() + ", mda5=" + this.getMda5() + ", version=" + this.getVersion() + ", versionCode=" + this.getVersionCode() + ", publishedAt=" + this.getPublishedAt() + ", url=" + this.getUrl() + ")";
    }
}
