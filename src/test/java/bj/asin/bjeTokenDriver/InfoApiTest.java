/*
 * Starts the whole application on a random port with the test profile. It checks that /info and
 * the root path both answer with the same version map, named "BJ eToken Driver" with versionCode
 * 100.
 */
package bj.asin.bjeTokenDriver;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.ActiveProfiles;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class InfoApiTest {

    @Autowired
    private TestRestTemplate rest;

    @Test
    void infoAndRootGiveTheVersion() {
        for (String path : new String[]{"/info", "/"}) {
            // The JSON body is read into a raw Map, so versionCode arrives as an Integer and
            // equals the int 100.
            Map<String, Object> version = rest.getForObject(path, Map.class);
            assertThat(version).containsEntry("name", "BJ eToken Driver").containsEntry("versionCode", 100);
        }
    }
}
