/*
 * Unchecked exception mapped by @ResponseStatus to HTTP 500 when it leaves a Spring MVC handler,
 * carrying only a message.
 */
package bj.asin.bjeTokenDriver.exceptions.server;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Internal Server Error (Code: 500)
 */
@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
public class InternalException extends RuntimeException {

	/**
	 * Constructor.
	 */
	public InternalException(String message) {
		super(message);
	}
}
