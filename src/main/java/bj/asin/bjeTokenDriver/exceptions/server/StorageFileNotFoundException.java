/*
 * Unchecked exception mapped to 404 by @ResponseStatus. FileSystemStorageService throws it when a
 * file is missing or unreadable, or when its path cannot become a URL.
 */
package bj.asin.bjeTokenDriver.exceptions.server;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Exception levée lorsqu'un fichier du stockage local est absent ou illisible (Code: 404).
 */
@ResponseStatus(HttpStatus.NOT_FOUND)
public class StorageFileNotFoundException extends RuntimeException {

	/**
	 * Constructor.
	 */
	public StorageFileNotFoundException(String message) {
		super(message);
	}

	/**
	 * Constructor.
	 */
	public StorageFileNotFoundException(String message, Throwable cause) {
		// Keeps the underlying cause, such as a MalformedURLException, in the exception chain.
		super(message, cause);
	}
}
