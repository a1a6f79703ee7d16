/*
 * Serves files from StorageService as downloads under /medias. Each handler first checks every
 * path segment with isPlainName, builds a relative storage path and loads it. It then returns the
 * file as an octet-stream attachment. Any failure to find or open the file becomes
 * ResourceNotFoundException. The /medias/sign/{dir} route returns a zip of a signing output
 * directory and builds the archive through storeBuildSignDir when it is not stored yet.
 */
package bj.asin.bjeTokenDriver.web;

import bj.asin.bjeTokenDriver.exceptions.server.ResourceNotFoundException;
import bj.asin.bjeTokenDriver.exceptions.server.StorageFileNotFoundException;
import bj.asin.bjeTokenDriver.storages.StorageService;

import java.io.IOException;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@CrossOrigin(origins = "*", allowedHeaders = "*")
public class FreeController {

    private final StorageService storageService;

    public FreeController(StorageService storageService) {
        this.storageService = storageService;
    }

    /**
     * Accepts only a single path segment. It rejects null, empty, "." and "..", slash, backslash,
     * colon and NUL. For example, "a.pdf" passes, while "../x" fails because of the '/' and "C:x"
     * fails because of the colon.
     */
    private static boolean isPlainName(String segment) {
        return segment != null && !segment.isEmpty()
                && !segment.equals(".") && !segment.equals("..")
                && segment.indexOf('/') < 0 && segment.indexOf('\\') < 0
                && segment.indexOf(':') < 0 && segment.indexOf('\0') < 0;
    }

    /**
     * The .+ pattern lets the filename variable keep dots, as in report.pdf.
     */
    @RequestMapping(value = "/medias/{type}/{filename:.+}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<FileSystemResource> getImageFile(@PathVariable("type") String type,
                                                           @PathVariable("filename") String filename) {
        // Validation happens before any storage access, and a rejected segment gets the same
        // not-found error as a missing file.
        if (!isPlainName(type) || !isPlainName(filename)) {
            throw new ResourceNotFoundException("file", filename, "resource");
        }
        try {
            // Example: type "docs" and filename "a.pdf" load "docs/a.pdf".
            Resource image = storageService.loadAsResource(type + "/" + filename);

            HttpHeaders header = new HttpHeaders();
            header.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + filename + "\"");
            header.add("Content-Type", "application/octet-stream");

            // getFile requires a resource backed by a real file. When it is not, the resulting
            // IOException becomes a not-found error.
            return new ResponseEntity<>(new FileSystemResource(image.getFile()), header, HttpStatus.OK);
        } catch (StorageFileNotFoundException | IOException ex) {
            ex.printStackTrace();

            throw new ResourceNotFoundException("file", filename, "resource");
        }
    }

    @RequestMapping(value = "/medias/{type}/{dir}/{filename:.+}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<FileSystemResource> getFileFromStorage(@PathVariable("type") String type,
                                                              @PathVariable("dir") String dir,
                                                           @PathVariable("filename") String filename) {
        if (!isPlainName(type) || !isPlainName(dir) || !isPlainName(filename)) {
            throw new ResourceNotFoundException("file", filename, "resource");
        }
        try {
            // Example: "docs", "2024" and "a.pdf" load "docs/2024/a.pdf".
            Resource image = storageService.loadAsResource(type + "/" + dir + "/" + filename);

            HttpHeaders header = new HttpHeaders();
            header.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + filename + "\"");
            header.add("Content-Type", "application/octet-stream");

            return new ResponseEntity<>(new FileSystemResource(image.getFile()), header, HttpStatus.OK);
        } catch (StorageFileNotFoundException | IOException ex) {
            ex.printStackTrace();
            throw new ResourceNotFoundException("file", filename, "resource");
        }
    }

    @RequestMapping(value = "/medias/sign/{dir}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<FileSystemResource> downloadDir(@PathVariable("dir") String dir) {
        if (!isPlainName(dir)) {
            throw new ResourceNotFoundException("file", dir, "resource");
        }
        Resource image;
        try {
            // Example: dir "abc" looks for "sign/out/abc.zip".
            image = storageService.loadAsResource("sign/out/" + dir + ".zip");
        } catch (StorageFileNotFoundException ex) {
            // Only the exact message "File not exists" triggers building the archive. Any other
            // not-found message ends in ResourceNotFoundException.
            if (!ex.getMessage().equals("File not exists")) {
                ex.printStackTrace();

                throw new ResourceNotFoundException("file", dir, "resource");
            } else {
                // L'archive n'existe pas encore : on la construit
                try {
                    // Builds the archive for this directory and serves that result in place of the
                    // stored zip.
                    image = storageService.storeBuildSignDir(dir);
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new ResourceNotFoundException("file", dir, "resource");
                }
            }
        }
        try {
            HttpHeaders header = new HttpHeaders();
            // The download name repeats the validated dir with .zip appended, for example abc.zip.
            header.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + dir + ".zip\"");
            header.add("Content-Type", "application/octet-stream");

            return new ResponseEntity<>(new FileSystemResource(image.getFile()), header, HttpStatus.OK);
        } catch (IOException e) {
            throw new ResourceNotFoundException("file", dir, "resource");
        }
    }

}
