/*
 * Carries everything needed to sign one uploaded document: the multipart file, the certificate
 * alias, the signature type and optional appearance data (position, image, signature pad), plus
 * the current ProcessStep. Five string fields are marked @JsonIgnore on both the field and the
 * setter. They never appear in JSON output and cannot be set from JSON input, so they can only be
 * filled in by code through their setters. The validation annotations mark which inputs a request
 * must supply.
 */
package bj.asin.bjeTokenDriver.payload;

import bj.asin.bjeTokenDriver.models.Position;
import bj.asin.bjeTokenDriver.models.enums.ProcessStep;
import bj.asin.bjeTokenDriver.payload.enums.SignType;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.springframework.web.multipart.MultipartFile;

public class SignProcess {

    /**
     * Required by validation, but kept out of JSON because a MultipartFile comes from a multipart
     * form part, not from a JSON property.
     */
    @NotNull
    @JsonIgnore
    private MultipartFile file;

    @NotBlank
    private String certificateAlias;
    private Position position;
    /**
     * Required; position, image, signaturePad and step carry no constraint and may be null.
     */
    @NotNull
    private SignType type;

    private String image;
    @NotBlank
    private String buildDir;
    private SignaturePad signaturePad;

    /**
     * Not ignored, so the current stage is written to JSON and can also be read from JSON.
     */
    private ProcessStep step;

    @JsonIgnore
    private String filename;

    @JsonIgnore
    private String padFilename;

    @JsonIgnore
    private String id;

    @JsonIgnore
    private String outFilename;

    @JsonIgnore
    private String originalName;

    @JsonSetter
    public void setFile(MultipartFile file) {
        this.file = file;
    }

    public void setCertificateAlias(final String certificateAlias) {
        this.certificateAlias = certificateAlias;
    }

    public void setPosition(final Position position) {
        this.position = position;
    }

    public void setType(final SignType type) {
        this.type = type;
    }

    public void setImage(final String image) {
        this.image = image;
    }

    public void setBuildDir(final String buildDir) {
        this.buildDir = buildDir;
    }

    public void setSignaturePad(final SignaturePad signaturePad) {
        this.signaturePad = signaturePad;
    }

    public void setStep(final ProcessStep step) {
        this.step = step;
    }

    @JsonIgnore
    public void setFilename(final String filename) {
        this.filename = filename;
    }

    @JsonIgnore
    public void setPadFilename(final String padFilename) {
        this.padFilename = padFilename;
    }

    @JsonIgnore
    public void setId(final String id) {
        this.id = id;
    }

    @JsonIgnore
    public void setOutFilename(final String outFilename) {
        this.outFilename = outFilename;
    }

    @JsonIgnore
    public void setOriginalName(final String originalName) {
        this.originalName = originalName;
    }

    public MultipartFile getFile() {
        return this.file;
    }

    public String getCertificateAlias() {
        return this.certificateAlias;
    }

    public Position getPosition() {
        return this.position;
    }

    public SignType getType() {
        return this.type;
    }

    public String getImage() {
        return this.image;
    }

    public String getBuildDir() {
        return this.buildDir;
    }

    public SignaturePad getSignaturePad() {
        return this.signaturePad;
    }

    public ProcessStep getStep() {
        return this.step;
    }

    public String getFilename() {
        return this.filename;
    }

    public String getPadFilename() {
        return this.padFilename;
    }

    public String getId() {
        return this.id;
    }

    public String getOutFilename() {
        return this.outFilename;
    }

    public String getOriginalName() {
        return this.originalName;
    }

    public SignProcess() {
    }

    /**
     * Takes all thirteen fields in their declaration order; swapping two adjacent String arguments
     * compiles silently, so check the order at call sites.
     */
    public SignProcess(final MultipartFile file, final String certificateAlias, final Position position,
                       final SignType type, final String image, final String buildDir,
                       final SignaturePad signaturePad, final ProcessStep step, final String filename,
                       final String padFilename, final String id, final String outFilename,
                       final String originalName) {
        this.file = file;
        this.certificateAlias = certificateAlias;
        this.position = position;
        this.type = type;
        this.image = image;
        this.buildDir = buildDir;
        this.signaturePad = signaturePad;
        this.step = step;
        this.filename = filename;
        this.padFilename = padFilename;
        this.id = id;
        this.outFilename = outFilename;
        this.originalName = originalName;
    }

}
