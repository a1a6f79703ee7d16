/*
 * Declares the storage operations used across the application. It saves images, multipart uploads,
 * files and streams under a name chosen by the caller, which some methods group under a type
 * argument. It reads entries back as paths or Spring resources, deletes them, and builds request
 * and signing directories.
 */
package bj.asin.bjeTokenDriver.storages;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.springframework.core.io.Resource;
import org.springframework.web.multipart.MultipartFile;

public interface StorageService {

    void init();

    void store(BufferedImage image, String filename);
    void store(MultipartFile file, String filename);
    void store(MultipartFile file, String type, String filename);
    void storeFile(File file, String type, String filename);
    void storeFile(InputStream inputStream, String type, String filename);

    /**
     * Only createThumbnail and storeBuildSignDir declare IOException, so every other method must
     * report failures as unchecked exceptions or not at all.
     */
    void createThumbnail(MultipartFile file, String targetPath, int width) throws IOException;

    Stream<Path> loadAll();

    Path load(String filename);

    Resource loadAsResource(String filename);
    Path loadImage(String filename);
    Resource loadAsImageResource(String filename);

    void deleteImage(String filename);

    void deleteAll();

    void deleteExcel(String date);

    void delete(String filenameDir);
    Path buildRequestPDF(String name);

    Path buildSignDir(String name);

    Resource storeBuildSignDir(String dir) throws IOException;
}
