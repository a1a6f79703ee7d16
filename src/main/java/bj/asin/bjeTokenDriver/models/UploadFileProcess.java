/*
 * Extends the download request description with string form fields and the name of the field that
 * carries the file. URL, method and headers are inherited, and null fields are omitted from JSON.
 */
package bj.asin.bjeTokenDriver.models;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class UploadFileProcess extends DownloadFileProcess {

    /**
     * Plain string-to-string form fields, one value per name.
     */
    private Map<String, String> body;

    private String fileFieldName;

    public void setBody(Map<String, String> body) {
        this.body = body;
    }

    public void setFileFieldName(String fileFieldName) {
        this.fileFieldName = fileFieldName;
    }

    public Map<String, String> getBody() {
        return body;
    }

    public String getFileFieldName() {
        return fileFieldName;
    }


}
