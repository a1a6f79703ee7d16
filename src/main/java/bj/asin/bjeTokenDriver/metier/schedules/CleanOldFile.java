/*
 * Deletes files and folders older than 24 hours from the storage "sign" directory once an hour.
 * Inside "sign", the top-level "out" subfolder is walked into rather than removed as a whole.
 * deleteOldFile resolves the path and catches every exception, so a failed run only logs.
 * cleanDirectory picks entries by last-modified time, and deleteRecursively empties a folder
 * before deleting it, adding up how many entries were removed.
 */
package bj.asin.bjeTokenDriver.metier.schedules;

import bj.asin.bjeTokenDriver.storages.StorageService;

import java.io.File;
import java.nio.file.Path;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@Slf4j
@RequiredArgsConstructor
public class CleanOldFile {

    private final StorageService storageService;

    /**
     * Spring six-field cron: second 0, minute 0, every hour.
     */
    @Scheduled(cron = "0 0 * * * *")
    public void deleteOldFile() {
        try {
            Path signPath = storageService.load("sign");
            if (signPath.toFile().exists()) {
                log.info("Début du nettoyage du dossier: {}", signPath.toAbsolutePath());
                
                int deletedCount = cleanDirectory(signPath.toFile(), true);
                
                log.info("Nettoyage terminé. {} fichiers/dossiers supprimés", deletedCount);
            } else {
                log.warn("Le dossier sign n'existe pas: {}", signPath.toAbsolutePath());
            }
        } catch (Exception e) {
            log.error("Erreur lors du nettoyage des fichiers", e);
        }
    }

    /**
     * Returns 0 when listFiles gives null, which happens for a non-directory or an I/O error.
     */
    private int cleanDirectory(File directory, boolean isRootSignDirectory) {
        File[] files = directory.listFiles();
        if (files == null) {
            return 0;
        }

        long currentTime = System.currentTimeMillis();
        // 24*60*60*1000 = 86,400,000 ms, which fits in int arithmetic before being subtracted from
        // the long time.
        long twentyFourHoursAgo = currentTime - (24 * 60 * 60 * 1000); 
        int deletedCount = 0;
        
        for (File file : files) {
            // Le sous-dossier "out" de la racine est parcouru au lieu d'être supprimé en bloc
            if (isRootSignDirectory && file.isDirectory() && "out".equals(file.getName())) {
                // Passing false means folders named "out" deeper down are judged by age like any
                // other entry.
                deletedCount += cleanDirectory(file, false);
            }            
            else if (file.lastModified() < twentyFourHoursAgo) {
                deletedCount += deleteRecursively(file);
            }
        }
        
        return deletedCount;
    }


    private int deleteRecursively(File file) {
        int deletedCount = 0;
        
        // Children are deleted first because File.delete fails on a non-empty directory.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deletedCount += deleteRecursively(child);
                }
            }
        }
        
        // Folders count toward the total as well as files; failed deletions are logged but not
        // counted.
        if (file.delete()) {
            log.debug("Fichier supprimé: {}", file.getAbsolutePath());
            deletedCount++;
        } else {
            log.warn("Impossible de supprimer le fichier: {}", file.getAbsolutePath());
        }
        
        return deletedCount;
    }
}
