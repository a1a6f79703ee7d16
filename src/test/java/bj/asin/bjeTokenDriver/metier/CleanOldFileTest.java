/*
 * Starts the application and runs CleanOldFile.deleteOldFile against files made under the storage
 * root with back-dated modification times. Lot folders under sign/ and zips under sign/out/ dated
 * 25 hours back must go, while those dated 1 hour back stay. The sign/out folder must itself
 * survive even when its own time is 48 hours old.
 */
package bj.asin.bjeTokenDriver.metier;

import static org.assertj.core.api.Assertions.assertThat;

import bj.asin.bjeTokenDriver.metier.schedules.CleanOldFile;
import bj.asin.bjeTokenDriver.storages.StorageService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class CleanOldFileTest {

    @Autowired
    private CleanOldFile cleanOldFile;
    @Autowired
    private StorageService storageService;

    @Test
    void filesOlderThan24HoursGoFromSignButTheOutFolderStays() throws Exception {
        Path oldDir = file("sign/old-lot/a_sign.pdf", 25);
        Path recentDir = file("sign/recent-lot/b_sign.pdf", 1);
        Path oldZip = file("sign/out/old-lot.zip", 25);
        Path recentZip = file("sign/out/recent-lot.zip", 1);
        // sign/out is aged only after the zips are written, because writing into it would reset
        // its time to now.
        age(storageService.load("sign/out"), 48);

        cleanOldFile.deleteOldFile();

        assertThat(oldDir).doesNotExist();
        assertThat(oldZip).doesNotExist();
        assertThat(recentDir).exists();
        assertThat(recentZip).exists();
        assertThat(storageService.load("sign/out")).isDirectory();
    }

    /**
     * Makes the file and gives it, and its folder when new, the age in hours; returns its folder
     * under sign/, or the file itself under sign/out/.
     */
    private Path file(String name, int hours) throws Exception {
        Path file = storageService.load(name);
        Files.createDirectories(file.getParent());
        Files.write(file, new byte[]{1});
        age(file, hours);
        // A file directly under a folder named out is returned itself, since the assertions
        // concern the zip. Otherwise its lot folder is aged as well and returned.
        if (file.getParent().getFileName().toString().equals("out")) {
            return file;
        }
        // The folder is aged after the file was written, because creating the file updates the
        // folder's modified time.
        age(file.getParent(), hours);
        return file.getParent();
    }

    private static void age(Path path, int hours) throws Exception {
        // The age is set relative to now. 25 hours sits one hour past the 24-hour limit, and 1
        // hour sits well inside it.
        Files.setLastModifiedTime(path, FileTime.from(Instant.now().minus(Duration.ofHours(hours))));
    }
}
