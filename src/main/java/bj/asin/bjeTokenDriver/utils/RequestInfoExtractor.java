/*
 * Builds a RequestInfo pair from an HTTP request: the calling page, taken from Referer or else
 * Origin, and the client address, taken from the first X-Forwarded-For entry or else the socket's
 * remote address.
 */
package bj.asin.bjeTokenDriver.utils;

import javax.servlet.http.HttpServletRequest;

/**
 * Extrait d'une requête HTTP le site appelant et l'adresse IP du client
 */
public class RequestInfoExtractor {

    public static RequestInfo extractInfo(HttpServletRequest request) {
        String referer = request.getHeader("Referer");
        if (referer == null || referer.isBlank()) {
            // The referer stays null when neither header is sent.
            referer = request.getHeader("Origin");
        }
        String clientIp = request.getHeader("X-Forwarded-For");
        if (clientIp != null && !clientIp.isBlank()) {
            // Only the first comma-separated entry is kept and trimmed: a header of " a , b" gives
            // "a".
            clientIp = clientIp.split(",")[0].trim();
        } else {
            clientIp = request.getRemoteAddr();
        }
        return new RequestInfo(referer, clientIp);
    }

    public static class RequestInfo {
        private final String referer;
        private final String clientIp;

        public RequestInfo(String referer, String clientIp) {
            this.referer = referer;
            this.clientIp = clientIp;
        }

        public String getReferer() { return referer; }
        public String getClientIp() { return clientIp; }
    }
}
