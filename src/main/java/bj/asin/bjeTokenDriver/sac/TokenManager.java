/*
 * Registers an empty Spring component that holds no state and defines no methods.
 */
package bj.asin.bjeTokenDriver.sac;

import org.springframework.stereotype.Component;

@Component
public class TokenManager {

}
