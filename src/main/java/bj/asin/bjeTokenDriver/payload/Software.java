/*
 * Groups the downloadable SoftwareVersion entries published for one operating system.
 * Serializable, so the list it holds should also contain serializable elements.
 */
package bj.asin.bjeTokenDriver.payload;

import java.io.Serializable;
import java.util.List;

public class Software implements Serializable {
    private String os;
    private List<SoftwareVersion> files;


    public void setOs(final String os) {
        this.os = os;
    }

    public void setFiles(final List<SoftwareVersion> files) {
        this.files = files;
    }

    public String getOs() {
        return this.os;
    }

    public List<SoftwareVersion> getFiles() {
        return this.files;
    }

    public Software() {
    }

    public Software(final String os, final List<SoftwareVersion> files) {
        this.os = os;
        this.files = files;
    }

    /**
     * Prints the list through its own toString, which calls each SoftwareVersion's toString.
     */
    @Override
    public String toString() {
        return "Software(os=" + this.getOs() + ", files=" + this.getFiles() + ")";
    }
}
