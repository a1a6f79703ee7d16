/*
 * Request body naming one certificate alias and one build directory to be applied to a batch of
 * process ids. The Bean Validation annotations only take effect where the object is validated, for
 * example through @Valid. The no-argument constructor and setters let Jackson fill it from JSON.
 */
package bj.asin.bjeTokenDriver.payload;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

public class ExecuteSignProcess {
    @NotBlank
    private String certificateAlias;
    @NotBlank
    private String buildDir;
    @NotNull
    private String[] processIds;


    public void setCertificateAlias(final String certificateAlias) {
        this.certificateAlias = certificateAlias;
    }

    public void setBuildDir(final String buildDir) {
        this.buildDir = buildDir;
    }

    public void setProcessIds(final String[] processIds) {
        this.processIds = processIds;
    }

    public String getCertificateAlias() {
        return this.certificateAlias;
    }

    public String getBuildDir() {
        return this.buildDir;
    }

    /**
     * Returns the stored array itself, so changes made by a caller show up in this object.
     */
    public String[] getProcessIds() {
        return this.processIds;
    }

    public ExecuteSignProcess() {
    }

    public ExecuteSignProcess(final String certificateAlias, final String buildDir,
                              final String[] processIds) {
        this.certificateAlias = certificateAlias;
        this.buildDir = buildDir;
        this.processIds = processIds;
    }

}
