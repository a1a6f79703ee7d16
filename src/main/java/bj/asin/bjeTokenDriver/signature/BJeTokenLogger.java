/*
 * Records one log row for each completed signing session, marked with status SIGN_END and sync
 * status NEW, and stamped with the software version and the request's client origin.
 */
package bj.asin.bjeTokenDriver.signature;

import bj.asin.bjeTokenDriver.entities.BJETokenSignLog;
import bj.asin.bjeTokenDriver.entities.enums.SynchronizationStatus;
import bj.asin.bjeTokenDriver.models.enums.ProcessStep;
import bj.asin.bjeTokenDriver.payload.Version;
import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;
import bj.asin.bjeTokenDriver.payload.enums.SignType;
import bj.asin.bjeTokenDriver.repositories.BJETokenSignLogRepository;
import bj.asin.bjeTokenDriver.utils.Util;

import javax.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class BJeTokenLogger {

    private final BJETokenSignLogRepository tokenSignLogRepository;
    private final HttpServletRequest request;

    /**
     * The builder is built twice: once to print the row to standard output and once to save it.
     * The printed and the stored objects are therefore separate instances with the same field
     * values.
     */
    public void logSign(AssuranceLevel assuranceLevel, SignType signType,
                        String alias, int nbDocSign, int nbTotal) {
        BJETokenSignLog.BJETokenSignLogBuilder bjeTokenSignLog = BJETokenSignLog.builder()
                .nbDocSign(nbDocSign).nbDocTotal(nbTotal).cn(alias)
                .signMode(signType).status(ProcessStep.SIGN_END).assuranceLevel(assuranceLevel)
                .synchronizationStatus(SynchronizationStatus.NEW)
                .softVersion(new Version().getVersionCode())
                .origin(Util.getClientOrigin(request));
        System.out.println(bjeTokenSignLog.build().toString());
        tokenSignLogRepository.save(bjeTokenSignLog.build());
    }
}
