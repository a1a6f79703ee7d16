/*
 * Unchecked exception whose @ResponseStatus makes Spring MVC answer HTTP 400 when it escapes a
 * handler, keeping only the given message.
 */
package bj.asin.bjeTokenDriver.exceptions.server;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Exception levée lorsqu'une erreur de bad request (Code: 400) se produit.
 */
@ResponseStatus(HttpStatus.BAD_REQUEST)
public class BadRequestException extends RuntimeException {

	/**
	 * Constructor.
	 */
	public BadRequestException(String message) {
		super(message);
	}

}
