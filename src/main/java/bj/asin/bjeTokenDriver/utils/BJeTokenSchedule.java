/*
 * Runs an hourly background check for a newer Windows release of the application, and a routine
 * that moves pending sign logs to a synchronized state. The update check keeps its state in
 * java.util.prefs, so the throttling survives restarts. That state is the time of the last check,
 * the earliest time for the next alert and the newest version code seen. When a newer build is
 * found, it calls BjEtokenDriverApplication.triggerUpdateAvailable and mutes further alerts for
 * one day.
 */
package bj.asin.bjeTokenDriver.utils;

import bj.asin.bjeTokenDriver.BjEtokenDriverApplication;
import bj.asin.bjeTokenDriver.entities.BJETokenSignLog;
import bj.asin.bjeTokenDriver.entities.enums.SynchronizationStatus;
import bj.asin.bjeTokenDriver.payload.Software;
import bj.asin.bjeTokenDriver.payload.SoftwareVersion;
import bj.asin.bjeTokenDriver.payload.Version;
import bj.asin.bjeTokenDriver.repositories.BJETokenSignLogRepository;

import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
@Configuration
@EnableScheduling
@EnableAsync
public class BJeTokenSchedule {

    private static final Logger log = LoggerFactory.getLogger(BJeTokenSchedule.class);
    private final Preferences prefs;
    private final RestTemplate restTemplate;
    private final BJETokenSignLogRepository logRepository;

    public BJeTokenSchedule(Preferences prefs, @Qualifier("restTemplate") RestTemplate restTemplate, BJETokenSignLogRepository logRepository) {
        this.prefs = prefs;
        this.restTemplate = restTemplate;
        this.logRepository = logRepository;
    }

    @Async
    @Scheduled(cron = "0 0 * * * *") // Exécute la méthode toutes les heures
    public void checkerUpdate() {
        // Récupérer la date de la dernière vérification depuis les préférences
        Instant lastDate = Instant.parse(prefs.get("last_check_bjetoken_version", Instant.parse("2025-03-05T08:00:00.037Z").toString()));

        // Récupérer la date de la prochaine alerte de mise à jour depuis les préférences
        Instant nextDateAlert = Instant.parse(prefs.get("next_bjetoken_version_alert", Instant.parse("2025-03-05T08:00:00.037Z").toString()));

        // Comparer la date de la prochaine alerte avec la date actuelle
        boolean isNextDateAlertPassed = nextDateAlert.isBefore(Instant.now());

        // Calculer la différence entre la date de la dernière vérification et la date actuelle en minutes
        long minutes = Duration.between(lastDate, Instant.now()).toMinutes();

        // Both gates must hold: the muted-until instant must be in the past, and more than 60
        // whole minutes must separate now from the last check. toMinutes truncates, so a gap of
        // 61m30s gives 61 and passes.
        if (isNextDateAlertPassed && minutes > 60) {
            // Envoyer une requête GET à l'URL BJETOKEN_SOFT_URL
            ResponseEntity<List<Software>> res  = restTemplate.exchange(BjEtokenDriverApplication.BJETOKEN_SOFT_URL, HttpMethod.GET, null, new ParameterizedTypeReference<List<Software>>() {});
            List<Software> softwares = res.getBody();
            // requireNonNull turns a missing response body into a NullPointerException, which
            // aborts this run without touching the stored preferences.
            for (Software software : Objects.requireNonNull(softwares)) {
                // Only the first entry whose OS name contains "windows", in any case, is examined,
                // because the return below ends the method. If no such entry exists, the
                // last-check time stays unchanged and the next hourly run queries the server
                // again.
                if (software.getOs().toLowerCase().contains("windows")) {
                    // Sorting ascending by version code puts the newest release last, e.g. codes
                    // [3, 12, 7] become [3, 7, 12], and 12 is compared with the running build's
                    // code.
                    software.getFiles().sort(Comparator.comparingInt(SoftwareVersion::getVersionCode));
                    // Comparer la dernière version publiée avec la version de l'application
                    if (software.getFiles().get(software.getFiles().size() - 1).getVersionCode() > new Version().getVersionCode()) {
                        log.info("Mise a jour disponible");
                        BjEtokenDriverApplication.triggerUpdateAvailable();

                        // Mettre à jour la prochaine alerte de mise à jour
                        prefs.put("bjetoken_version_available", String.valueOf(software.getFiles().get(software.getFiles().size() - 1).getVersionCode()));
                        // During the following day, later runs fail the first gate and skip the
                        // HTTP call, even though the last-check time is refreshed below.
                        prefs.put("next_bjetoken_version_alert", Instant.now().plus(Duration.ofDays(1)).toString());
                    }

                    // Mettre à jour la date de la dernière vérification
                    prefs.put("last_check_bjetoken_version", Instant.now().toString());
                    return;
                }
            }
        }
    }

    /**
     * Changes every NEW log to SYNC in batches of 100, and does anything at all only when Util
     * reports that the internet is available.
     */
    public void syncLogs() {
        if (Util.isInternetAvailable()) {
            int page = 0; // Start at the first page
            int size = 100; // Number of items per page
            Page<BJETokenSignLog> tokenSignLogPage = logRepository.findAllBySynchronizationStatus(SynchronizationStatus.NEW, PageRequest.of(page, size));

            while (tokenSignLogPage.hasContent()) { // There are logs left to mark
                List<BJETokenSignLog> bjeTokenSignLogs = tokenSignLogPage.getContent();
                bjeTokenSignLogs.forEach(bjeTokenSignLog -> {
                    bjeTokenSignLog.setSynchronizationStatus(SynchronizationStatus.SYNC);
                });
                logRepository.saveAll(bjeTokenSignLogs);

                // The page index stays at 0 because saved records no longer match NEW, so the
                // first page of the same query holds the next batch; advancing the index would
                // skip records. For example, 250 NEW logs are processed as 100, 100 and 50, then
                // an empty page ends the loop.
                tokenSignLogPage = logRepository.findAllBySynchronizationStatus(SynchronizationStatus.NEW, PageRequest.of(page, size)); // Prepare to fetch the next page
            }
        }
    }
}
