package bj.asin.bjeTokenDriver;

import bj.asin.bjeTokenDriver.storages.StorageService;

import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.Bean;

@SpringBootApplication
public class BjEtokenDriverApplication {

    private static final Logger log = LoggerFactory.getLogger(BjEtokenDriverApplication.class);

    /**
     * URL de la liste des logiciels publiés (setting etoken.software.url)
     */
    public static String BJETOKEN_SOFT_URL;

    public static void main(String[] args) {
        // Spring Boot met AWT en mode headless par défaut : les fenêtres Swing ne pourraient pas s'ouvrir
        new SpringApplicationBuilder(BjEtokenDriverApplication.class).headless(false).run(args);
    }

    @Value("${etoken.software.url}")
    void setSoftwareUrl(String softwareUrl) {
        BJETOKEN_SOFT_URL = softwareUrl;
    }

    /**
     * Informe l'utilisateur qu'une nouvelle version du driver est publiée
     */
    public static void triggerUpdateAvailable() {
        log.info("Une nouvelle version de BJ eToken Driver est disponible");
    }

    @Bean
    public Preferences preferences() {
        return Preferences.userNodeForPackage(BjEtokenDriverApplication.class);
    }

    @Bean
    public CommandLineRunner initStorage(StorageService storageService) {
        return args -> storageService.init();
    }
}
