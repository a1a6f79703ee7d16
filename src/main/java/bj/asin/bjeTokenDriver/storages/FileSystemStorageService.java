/*
 * Maps storage operations onto one root folder, taken from storage.location and made absolute and
 * normalised once. Every relative name is resolved against root, every write first creates missing
 * parent folders and replaces any existing file, and IO errors leave as UncheckedIOException
 * unless the method declares IOException. The signing flow is: buildSignDir creates sign/<dir>,
 * files are stored into it, then storeBuildSignDir zips them into sign/out and returns the zip as
 * a Resource.
 */
package bj.asin.bjeTokenDriver.storages;

import bj.asin.bjeTokenDriver.exceptions.server.StorageFileNotFoundException;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.stereotype.Service;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * Files of the driver under one root folder: uploaded PDFs in pdfs/, images in images/, signed
 * documents in sign/&lt;dir&gt;/ and their zip archives in sign/out/.
 */
@Service
@Slf4j
public class FileSystemStorageService implements StorageService {

    private final Path root;

    public FileSystemStorageService(@Value("${storage.location}") String location) {
        // Normalising once gives every resolve and the relativize in loadAll the same base. A
        // relative location depends on the working directory at startup.
        this.root = Paths.get(location).toAbsolutePath().normalize();
    }

    @Override
    public void init() {
        try {
            // Only these three folders are created up front; others, such as requests/<name> and
            // sign/<name>, are created when they are first built.
            for (String dir : new String[]{"pdfs", "images", "sign/out"}) {
                Files.createDirectories(root.resolve(dir));
            }
            log.info("Stockage local: {}", root);
        } catch (IOException e) {
            throw new UncheckedIOException("Impossible de créer le stockage " + root, e);
        }
    }

    @Override
    public void store(BufferedImage image, String filename) {
        try {
            // Always written as PNG, whatever extension the filename has.
            ImageIO.write(image, "png", createParents(root.resolve("images").resolve(filename)).toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void store(MultipartFile file, String filename) {
        // The type "." resolves to root itself, so the file lands directly in the storage folder.
        store(file, ".", filename);
    }

    @Override
    public void store(MultipartFile file, String type, String filename) {
        // try-with-resources closes the upload stream once the copy ends or fails.
        try (InputStream in = file.getInputStream()) {
            storeFile(in, type, filename);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void storeFile(File file, String type, String filename) {
        try {
            // REPLACE_EXISTING makes a second store under the same name overwrite the first;
            // without it Files.copy throws FileAlreadyExistsException.
            Files.copy(file.toPath(), createParents(root.resolve(type).resolve(filename)), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void storeFile(InputStream inputStream, String type, String filename) {
        try {
            // The same overwrite rule applies here; the caller keeps ownership of the stream and
            // must close it.
            Files.copy(inputStream, createParents(root.resolve(type).resolve(filename)), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void createThumbnail(MultipartFile file, String targetPath, int width) throws IOException {
        BufferedImage source = ImageIO.read(file.getInputStream());
        // Integer arithmetic keeps the aspect ratio and truncates. For example, an 800x600 image
        // at width 200 gives 600 * 200 / 800 = 150.
        int height = source.getHeight() * width / source.getWidth();
        BufferedImage thumbnail = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        thumbnail.getGraphics().drawImage(source.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
        // targetPath is resolved against root, not against images/.
        ImageIO.write(thumbnail, "png", createParents(root.resolve(targetPath)).toFile());
    }

    @Override
    public Stream<Path> loadAll() {
        try {
            // Depth 1 lists only direct children; root itself is dropped and the rest are returned
            // relative to root. The stream is not closed here, so the caller owns it.
            return Files.walk(root, 1).filter(path -> !path.equals(root)).map(root::relativize);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Path load(String filename) {
        // Only resolves the path; it neither checks that the file exists nor creates anything.
        return root.resolve(filename);
    }

    @Override
    public Resource loadAsResource(String filename) {
        try {
            Resource resource = new UrlResource(load(filename).toUri());
            // A missing or unreadable file raises StorageFileNotFoundException, which maps to a
            // 404 response.
            if (resource.exists() && resource.isReadable()) {
                return resource;
            }
            throw new StorageFileNotFoundException("File not exists");
        } catch (MalformedURLException e) {
            throw new StorageFileNotFoundException("Could not read file: " + filename, e);
        }
    }

    @Override
    public Path loadImage(String filename) {
        return load("images/" + filename);
    }

    @Override
    public Resource loadAsImageResource(String filename) {
        return loadAsResource("images/" + filename);
    }

    @Override
    public void deleteImage(String filename) {
        delete(loadImage(filename).toString());
    }

    @Override
    public void deleteAll() {
        // Root itself is removed as well, not just its contents.
        FileSystemUtils.deleteRecursively(root.toFile());
    }

    @Override
    public void deleteExcel(String date) {
        delete(load("excels/" + date).toString());
    }

    /**
     * Deletes a file or a whole folder; null, for a process that was never signed, does nothing.
     */
    @Override
    public void delete(String filenameDir) {
        if (filenameDir == null) {
            return;
        }
        try {
            // Works on files and folders alike; a path that does not exist is not an error, and
            // deleteRecursively simply returns false.
            FileSystemUtils.deleteRecursively(root.resolve(filenameDir));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Path buildRequestPDF(String name) {
        // createDirectories succeeds when the folder already exists, so a repeated call is
        // harmless and returns the same path.
        return createDirectory(load("requests/" + name));
    }

    @Override
    public Path buildSignDir(String name) {
        return createDirectory(load("sign/" + name));
    }

    /**
     * Zips the files of sign/&lt;dir&gt; into sign/out/&lt;dir&gt;.zip.
     */
    @Override
    public Resource storeBuildSignDir(String dir) throws IOException {
        Path signDir = load("sign/" + dir);
        List<Path> files;
        // The walk is recursive, so files in subfolders are zipped under their relative path; the
        // stream is closed by try-with-resources.
        try (Stream<Path> walk = Files.walk(signDir)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        // The parents are created before writing, so sign/out exists even if init never ran.
        Path zip = createParents(load("sign/out/" + dir + ".zip"));
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (Path file : files) {
                // Zip entry names must use forward slashes, so Windows backslashes are replaced.
                out.putNextEntry(new ZipEntry(signDir.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, out);
                out.closeEntry();
            }
        }
        // Returned through loadAsResource, so the caller receives a readable resource for the new
        // zip.
        return loadAsResource("sign/out/" + dir + ".zip");
    }

    private Path createDirectory(Path dir) {
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path createParents(Path file) throws IOException {
        // Creates the whole missing chain of folders, for example sign/out for sign/out/x.zip.
        Files.createDirectories(file.getParent());
        return file;
    }
}
