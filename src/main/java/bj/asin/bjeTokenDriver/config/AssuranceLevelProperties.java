/*
 * Binds the assurance-level high, substantial and low properties as comma-separated OID strings
 * and tells which level an OID is listed under. Each check re-splits the raw string, so an OID
 * listed under two levels matches both.
 */
package bj.asin.bjeTokenDriver.config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Propriétés pour la gestion des niveaux d'assurance
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@Configuration
@ConfigurationProperties(prefix = "assurance-level")
public class AssuranceLevelProperties {
    private String high;
    private String substantial;
    private String low;
    
    public List<String> getHighOids() {
        return parseOids(high);
    }
    
    public List<String> getSubstantialOids() {
        return parseOids(substantial);
    }
    
    public List<String> getLowOids() {
        return parseOids(low);
    }
    
    /**
     * Null or blank input gives an empty list, so the matching is...Level check is always false.
     */
    private List<String> parseOids(String oids) {
        if (oids == null || oids.trim().isEmpty()) {
            return Collections.emptyList();
        }
        // Only whitespace around commas is dropped, so "1.2 , 3.4" gives [1.2, 3.4]; the list
        // returned is fixed-size.
        return Arrays.asList(oids.split("\\s*,\\s*"));
    }
    
    public boolean isHighLevel(String oid) {
        return getHighOids().contains(oid);
    }
    
    public boolean isSubstantialLevel(String oid) {
        return getSubstantialOids().contains(oid);
    }
    
    public boolean isLowLevel(String oid) {
        return getLowOids().contains(oid);
    }
}
