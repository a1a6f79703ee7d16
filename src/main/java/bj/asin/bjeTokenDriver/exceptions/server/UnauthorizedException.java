/*
 * Unchecked exception carrying only a message, which Spring MVC answers with status 401 when it
 * leaves a handler.
 */
package bj.asin.bjeTokenDriver.exceptions.server;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Exception levée lorsqu'une authentification échoue (Code: 401).
 */
@ResponseStatus(HttpStatus.UNAUTHORIZED)
public class UnauthorizedException extends RuntimeException {

	/**
	 * Constructor.
	 */
	public UnauthorizedException(String message) {
		super(message);
	}
}
