/*
 * Public endpoints that return a new Version object for both the root path and /info, so the two
 * answer identically.
 */
package bj.asin.bjeTokenDriver.web;

import bj.asin.bjeTokenDriver.payload.Version;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoints publics de l'application
 * 
 */
@RestController
@RequestMapping("")
@CrossOrigin(origins = "*", allowedHeaders = "*")
public class InfoController {

	/**
	 * Les informations sur le service
	 * @return {@link Version} 
	 */
	@GetMapping("info")
	public Version getInfo(){
		return new Version();
	}

	@GetMapping("")
	public Version home(){
		return new Version();
	}
	
	
}
