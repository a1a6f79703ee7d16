/*
 * Carries a signing job. It names where to fetch the document, the certificate alias and its
 * password, and the signature type, with an optional position and image. Step, output file name
 * and output path can also be recorded on it. The javax.validation annotations take effect only
 * when an instance is validated, for example a @Valid request body. Null fields are dropped from
 * JSON.
 */
package bj.asin.bjeTokenDriver.models;

import bj.asin.bjeTokenDriver.models.enums.ProcessStep;
import bj.asin.bjeTokenDriver.payload.enums.SignType;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class NetSignProcess implements Serializable {

    /**
     * Must be present; it supplies the URL, method and headers used to download the document.
     */
    @NotNull
    private DownloadFileProcess downloadFileProcess;

    @NotBlank
    private String certificateAlias;

    /**
     * No constraint applies; whenever it is set, the NON_NULL rule still includes it in JSON
     * output.
     */
    private String password;
  
    /**
     * Optional, with no constraint, unlike downloadFileProcess, certificateAlias and type.
     */
    private Position position;
   
    @NotNull
    private SignType type;
    private String image;

    /**
     * The step and the two output fields carry no constraints, so a new request may leave them
     * null.
     */
    private ProcessStep step;
    private String outFilename;
    private String outPath;

    public void setDownloadFileProcess(DownloadFileProcess downloadFileProcess) {
        this.downloadFileProcess = downloadFileProcess;
    }
    public void setCertificateAlias(String certificateAlias) {
        this.certificateAlias = certificateAlias;
    }
    public void setPassword(String password) {
        this.password = password;
    }
    public void setPosition(Position position) {
        this.position = position;
    }
    public void setType(SignType type) {
        this.type = type;
    }
    public void setImage(String image) {
        this.image = image;
    }
    public void setStep(ProcessStep step) {
        this.step = step;
    }
    public void setOutFilename(String outFilename) {
        this.outFilename = outFilename;
    }
    public void setOutPath(String outPath) {
        this.outPath = outPath;
    }
    public DownloadFileProcess getDownloadFileProcess() {
        return downloadFileProcess;
    }
    public String getCertificateAlias() {
        return certificateAlias;
    }
    public String getPassword() {
        return password;
    }
    public Position getPosition() {
        return position;
    }
    public SignType getType() {
        return type;
    }
    public String getImage() {
        return image;
    }
    public ProcessStep getStep() {
        return step;
    }
    public String getOutFilename() {
        return outFilename;
    }
    public String getOutPath() {
        return outPath;
    }

    
}
