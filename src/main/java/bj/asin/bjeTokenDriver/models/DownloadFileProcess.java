/*
 * Describes an HTTP request that fetches a file: target URL, HTTP method and request headers. It
 * is Serializable, and null fields are left out when Jackson writes it as JSON.
 */
package bj.asin.bjeTokenDriver.models;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.Map;

import org.springframework.http.HttpMethod;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class DownloadFileProcess implements Serializable {

    /**
     * One value per header name, since this is a string-to-string map.
     */
    private Map<String, String> headers;
    private String url;
    private HttpMethod method;

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public void setMethod(HttpMethod method) {
        this.method = method;
    }
    public Map<String, String> getHeaders() {
        return headers;
    }
    public String getUrl() {
        return url;
    }
    public HttpMethod getMethod() {
        return method;
    }

    
    
}
