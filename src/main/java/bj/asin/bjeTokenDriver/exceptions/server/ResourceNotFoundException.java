/*
 * Unchecked exception that Spring MVC turns into a 404 response through @ResponseStatus when it
 * escapes a handler.
 */
package bj.asin.bjeTokenDriver.exceptions.server;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Exception levée lorsqu'une ressource est introuvable (Code: 404).
 */
@ResponseStatus(HttpStatus.NOT_FOUND)
public class ResourceNotFoundException extends RuntimeException {

	/**
	 * Constructor.
	 */
	public ResourceNotFoundException(String message) {
		super(message);
	}

	/**
	 * Constructor naming the resource, the field searched and its value.
	 */
	public ResourceNotFoundException(String resource, String field, Object value) {
		// For example, ("User", "id", 5) gives the message "User not found with id : '5'".
		super(String.format("%s not found with %s : '%s'", resource, field, value));
	}
}
