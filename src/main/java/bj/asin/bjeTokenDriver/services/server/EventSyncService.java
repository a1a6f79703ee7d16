/*
 * Pushes pending local rows to the server in four groups. Consent configs, site permissions and
 * signature histories each go in a single batch through send, and sign logs go in pages of 100
 * through syncSignLogs. Every request uses the RestTemplate qualified restTemplateWithJwt, posts
 * to serverUrl plus a fixed path, and carries the machine id. The server's acknowledgement decides
 * each row's status, which is saved back, so a later run picks up only rows still pending.
 * forceSynchronization sets the order and sums the accepted rows, while getPendingSyncCount counts
 * what a run would send.
 */
package bj.asin.bjeTokenDriver.services.server;

import bj.asin.bjeTokenDriver.dtos.request.ConsentConfigBatchRequest;
import bj.asin.bjeTokenDriver.dtos.request.EventBatchRequest;
import bj.asin.bjeTokenDriver.dtos.request.SignatureHistoryBatchRequest;
import bj.asin.bjeTokenDriver.dtos.request.SitePermissionBatchRequest;
import bj.asin.bjeTokenDriver.dtos.response.EventAckResponse;
import bj.asin.bjeTokenDriver.dtos.response.SyncAckResponse;
import bj.asin.bjeTokenDriver.entities.BJETokenSignLog;
import bj.asin.bjeTokenDriver.entities.consent.ConsentConfig;
import bj.asin.bjeTokenDriver.entities.consent.SignatureHistory;
import bj.asin.bjeTokenDriver.entities.consent.SitePermission;
import bj.asin.bjeTokenDriver.entities.enums.SynchronizationStatus;
import bj.asin.bjeTokenDriver.repositories.BJETokenSignLogRepository;
import bj.asin.bjeTokenDriver.repositories.ConsentConfigRepository;
import bj.asin.bjeTokenDriver.repositories.SignatureHistoryRepository;
import bj.asin.bjeTokenDriver.repositories.SitePermissionRepository;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Envoie au serveur les données locales en attente (statut NEW ou FAILED) : configurations de
 * consentement, permissions des sites, historiques de signature et journaux de signature.
 * Chaque ligne passe à SYNCED, ou à FAILED si le serveur la refuse ou si l'envoi échoue.
 */
@Service
@Slf4j
public class EventSyncService {

    /**
     * Page size for sign logs. Each page is one request, so a large backlog goes out in several
     * calls.
     */
    private static final int SIGN_LOG_BATCH_SIZE = 100;

    private final RestTemplate restTemplate;
    private final MachineIDService machineIDService;
    private final ConsentConfigRepository consentConfigRepository;
    private final SitePermissionRepository sitePermissionRepository;
    private final SignatureHistoryRepository signatureHistoryRepository;
    private final BJETokenSignLogRepository signLogRepository;
    private final ObjectMapper objectMapper;

    /**
     * Base URL to which the paths starting with /api/sync are appended, so a trailing slash here
     * would produce a double slash.
     */
    @Value("${etoken.server.url}")
    private String serverUrl;

    public EventSyncService(@Qualifier("restTemplateWithJwt") RestTemplate restTemplate,
                            MachineIDService machineIDService,
                            ConsentConfigRepository consentConfigRepository,
                            SitePermissionRepository sitePermissionRepository,
                            SignatureHistoryRepository signatureHistoryRepository,
                            BJETokenSignLogRepository signLogRepository,
                            ObjectMapper objectMapper) {
        this.restTemplate = restTemplate;
        this.machineIDService = machineIDService;
        this.consentConfigRepository = consentConfigRepository;
        this.sitePermissionRepository = sitePermissionRepository;
        this.signatureHistoryRepository = signatureHistoryRepository;
        this.signLogRepository = signLogRepository;
        this.objectMapper = objectMapper;
    }

    /**
     * Nombre de lignes en attente de synchronisation, toutes tables confondues
     */
    public long getPendingSyncCount() {
        // Sums the sizes of the four pending lists. Pageable.unpaged() makes the sign log query
        // return every pending row instead of one page.
        return consentConfigRepository.findPendingSync().size()
                + sitePermissionRepository.findPendingSync().size()
                + signatureHistoryRepository.findPendingSync().size()
                + signLogRepository.findPendingSync(Pageable.unpaged()).size();
    }

    /**
     * Envoie toutes les lignes en attente
     *
     * @return Nombre de lignes synchronisées
     */
    public int forceSynchronization() {
        // The same machine id goes into every batch of this run.
        String machineId = machineIDService.getMachineID();
        // The three single-batch tables are sent first, one after another, each whatever the
        // others' outcome. A failed send marks its rows FAILED and returns 0 rather than throwing.
        int synced = syncConsentConfigs(machineId) + syncSitePermissions(machineId) + syncSignatureHistories(machineId);

        List<BJETokenSignLog> logs;
        // The loop always reads page 0, because rows saved as SYNCED drop out of the pending
        // query. For example, 250 pending logs go out as 100, 100 and 50, and then an empty read
        // ends the loop.
        while (!(logs = signLogRepository.findPendingSync(PageRequest.of(0, SIGN_LOG_BATCH_SIZE))).isEmpty()) {
            // syncSignLogs marks a whole page alike, so sent is either logs.size() or 0.
            int sent = syncSignLogs(machineId, logs);
            synced += sent;
            // Une ligne refusée reste en attente : on s'arrête pour ne pas la renvoyer en boucle
            if (sent < logs.size()) {
                break;
            }
        }
        log.info("Synchronisation: {} lignes synchronisées", synced);
        return synced;
    }

    private int syncConsentConfigs(String machineId) {
        // Each row's local id is sent so that the server can name refused rows in failedLocalIds.
        List<ConsentConfig> configs = consentConfigRepository.findPendingSync();
        if (configs.isEmpty()) {
            return 0;
        }
        ConsentConfigBatchRequest batch = ConsentConfigBatchRequest.builder()
                .machineId(machineId)
                .configs(configs.stream().map(c -> ConsentConfigBatchRequest.ConsentConfigData.builder()
                        .localId(c.getId())
                        .defaultConsentDurationMinutes(c.getDefaultConsentDurationMinutes())
                        .createdAt(c.getCreatedAt())
                        .updatedAt(c.getUpdatedAt())
                        .build()).collect(Collectors.toList()))
                .build();
        // The method references give send the id to match against the acknowledgement and the
        // setter for the status, so one generic routine serves every table.
        return send("/api/sync/consent-configs", batch, configs, ConsentConfig::getId,
                ConsentConfig::setSynchronizationStatus, consentConfigRepository);
    }

    private int syncSitePermissions(String machineId) {
        List<SitePermission> permissions = sitePermissionRepository.findPendingSync();
        if (permissions.isEmpty()) {
            return 0;
        }
        // permissionType is sent as its enum name string.
        SitePermissionBatchRequest batch = SitePermissionBatchRequest.builder()
                .machineId(machineId)
                .permissions(permissions.stream().map(p -> SitePermissionBatchRequest.SitePermissionData.builder()
                        .localId(p.getId())
                        .domain(p.getDomain())
                        .permissionType(p.getPermissionType().name())
                        .consentDurationMinutes(p.getConsentDurationMinutes())
                        .lastConsentGiven(p.getLastConsentGiven())
                        .createdAt(p.getCreatedAt())
                        .updatedAt(p.getUpdatedAt())
                        .build()).collect(Collectors.toList()))
                .build();
        return send("/api/sync/site-permissions", batch, permissions, SitePermission::getId,
                SitePermission::setSynchronizationStatus, sitePermissionRepository);
    }

    private int syncSignatureHistories(String machineId) {
        List<SignatureHistory> histories = signatureHistoryRepository.findPendingSync();
        if (histories.isEmpty()) {
            return 0;
        }
        // assuranceLevel and signType may be absent and are then sent as null; the other enums and
        // fields are copied as read.
        SignatureHistoryBatchRequest batch = SignatureHistoryBatchRequest.builder()
                .machineId(machineId)
                .histories(histories.stream().map(h -> SignatureHistoryBatchRequest.SignatureHistoryData.builder()
                        .localId(h.getId())
                        .signatureDate(h.getSignatureDate())
                        .sourceSite(h.getSourceSite())
                        .documentNames(h.getDocumentNames())
                        .assuranceLevel(h.getAssuranceLevel() != null ? h.getAssuranceLevel().name() : null)
                        .signType(h.getSignType() != null ? h.getSignType().name() : null)
                        .sessionId(h.getSessionId())
                        .documentHash(h.getDocumentHash())
                        .certificateAlias(h.getCertificateAlias())
                        .userIp(h.getUserIp())
                        .consentGiven(h.getConsentGiven())
                        .signatureSuccess(h.getSignatureSuccess())
                        .errorMessage(h.getErrorMessage())
                        .fileSizeBytes(h.getFileSizeBytes())
                        .pageUrl(h.getPageUrl())
                        .documentType(h.getDocumentType())
                        .createdAt(h.getCreatedAt())
                        .build()).collect(Collectors.toList()))
                .build();
        return send("/api/sync/signature-histories", batch, histories, SignatureHistory::getId,
                SignatureHistory::setSynchronizationStatus, signatureHistoryRepository);
    }

    /**
     * Les journaux de signature partent comme événements SIGN_LOG ; l'accusé ne liste pas
     * d'identifiants, le lot entier est donc synchronisé ou en échec.
     */
    private int syncSignLogs(String machineId, List<BJETokenSignLog> logs) {
        SynchronizationStatus status;
        try {
            // The batch is built inside the try, so a JSON failure in toEvent marks the page
            // FAILED, just as a network error would.
            EventBatchRequest batch = EventBatchRequest.builder()
                    .machineId(machineId)
                    .events(logs.stream().map(this::toEvent).collect(Collectors.toList()))
                    .build();
            // The acknowledgement holds counts and an ingestion id but no per-row ids, so one
            // success covers every log in the page.
            EventAckResponse ack = restTemplate.postForObject(serverUrl + "/api/sync/events", batch, EventAckResponse.class);
            // A null body counts as failure: throwing jumps to the catch, which marks the page
            // FAILED.
            if (ack == null) {
                throw new IllegalStateException("Accusé de réception vide");
            }
            log.debug("Événements reçus par le serveur: {} (ingestion {})", ack.getEventsReceived(), ack.getIngestionId());
            status = SynchronizationStatus.SYNCED;
        } catch (Exception e) {
            log.warn("Échec de la synchronisation des journaux de signature: {}", e.getMessage());
            status = SynchronizationStatus.FAILED;
        }
        // The status is written to every row and saved even when sending failed, so FAILED rows
        // remain for a later run.
        for (BJETokenSignLog signLog : logs) {
            signLog.setSynchronizationStatus(status);
        }
        signLogRepository.saveAll(logs);
        // For example, a page of 100 returns 100 when accepted and 0 otherwise, which is exactly
        // what the caller's loop compares against.
        return status == SynchronizationStatus.SYNCED ? logs.size() : 0;
    }

    /**
     * clientId takes the log's localId, eventData takes the whole entity serialized to JSON text,
     * and eventTimestamp takes the text form of createdAt.
     */
    private EventBatchRequest.EventData toEvent(BJETokenSignLog signLog) {
        try {
            return EventBatchRequest.EventData.builder()
                    .clientId(signLog.getLocalId())
                    .eventType("SIGN_LOG")
                    .eventData(objectMapper.writeValueAsString(signLog))
                    .eventTimestamp(signLog.getCreatedAt().toString())
                    .build();
        } catch (JsonProcessingException e) {
            // Wrapped as unchecked so it can leave the stream lambda; syncSignLogs catches it like
            // any other send failure.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Envoie un lot et reporte l'accusé de réception sur chaque ligne : FAILED pour les
     * identifiants refusés, ou pour toutes si l'envoi échoue ; SYNCED sinon.
     */
    private <T> int send(String path, Object batch, List<T> rows, Function<T, Long> localId,
                         BiConsumer<T, SynchronizationStatus> setStatus, CrudRepository<T, ?> repository) {
        // A null set means there is no usable acknowledgement: it stays null when the post throws
        // or the body is empty, and every row then becomes FAILED.
        Set<Long> failedIds = null;
        try {
            SyncAckResponse ack = restTemplate.postForObject(serverUrl + path, batch, SyncAckResponse.class);
            if (ack == null) {
                throw new IllegalStateException("Accusé de réception vide");
            }
            // A missing failedLocalIds list means nothing was refused. For example, rows 1, 2 and
            // 3 with failedLocalIds [2] make 1 and 3 SYNCED and 2 FAILED, and send returns 2.
            failedIds = new HashSet<>(ack.getFailedLocalIds() != null ? ack.getFailedLocalIds() : Collections.emptyList());
            log.debug("{}: {} reçus, {} traités", path, ack.getReceivedCount(), ack.getProcessedCount());
        } catch (Exception e) {
            log.warn("Échec de la synchronisation {}: {}", path, e.getMessage());
        }
        int synced = 0;
        for (T row : rows) {
            // The ids are Long, and contains compares them with equals, so boxed ids match by
            // value.
            boolean accepted = failedIds != null && !failedIds.contains(localId.apply(row));
            setStatus.accept(row, accepted ? SynchronizationStatus.SYNCED : SynchronizationStatus.FAILED);
            synced += accepted ? 1 : 0;
        }
        // All rows are saved in one call after every status is set. An exception here is not
        // caught and propagates to forceSynchronization, unlike a failed post.
        repository.saveAll(rows);
        return synced;
    }
}
