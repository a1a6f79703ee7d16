/*
 * Starts Spring Boot with AWT allowed to open windows, then, once the context is ready, builds a
 * tray icon on the Swing event thread. The icon's menu opens the consent management window, the
 * consent configuration dialog or the signature history, or shuts the application down. Two static
 * fields are shared with static callers: BJETOKEN_SOFT_URL, filled by Spring through a setter, and
 * trayIcon, which triggerUpdateAvailable needs before it can show a balloon. The class also
 * supplies a per-user Preferences bean and a startup runner that prepares local storage.
 */
package bj.asin.bjeTokenDriver;

import bj.asin.bjeTokenDriver.metier.consent.ConsentService;
import bj.asin.bjeTokenDriver.metier.consent.SitePermissionService;
import bj.asin.bjeTokenDriver.storages.StorageService;
import bj.asin.bjeTokenDriver.utils.Util;
import bj.asin.bjeTokenDriver.windows.ConsentConfigDialog;
import bj.asin.bjeTokenDriver.windows.ConsentManagementPanel;
import bj.asin.bjeTokenDriver.windows.HistoryViewerDialog;

import java.awt.AWTError;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.EventListener;

@SpringBootApplication
public class BjEtokenDriverApplication {

    private static final Logger log = LoggerFactory.getLogger(BjEtokenDriverApplication.class);

    /**
     * URL de la liste des logiciels publiés (setting etoken.software.url)
     */
    public static String BJETOKEN_SOFT_URL;

    /**
     * Icône du driver dans la zone de notification, null si le bureau n'en a pas
     */
    private static TrayIcon trayIcon;

    public static void main(String[] args) {
        // Spring Boot met AWT en mode headless par défaut : les fenêtres Swing ne pourraient pas s'ouvrir
        new SpringApplicationBuilder(BjEtokenDriverApplication.class).headless(false).run(args);
    }

    /**
     * The setter is an instance method because Spring does not inject into static fields.
     * BJETOKEN_SOFT_URL stays null until Spring builds this bean.
     */
    @Value("${etoken.software.url}")
    void setSoftwareUrl(String softwareUrl) {
        BJETOKEN_SOFT_URL = softwareUrl;
    }

    /**
     * Informe l'utilisateur qu'une nouvelle version du driver est publiée
     */
    public static void triggerUpdateAvailable() {
        log.info("Une nouvelle version de BJ eToken Driver est disponible");
        // trayIcon is still null before the ready-event task has run, on desktops without a tray,
        // or when adding the icon failed; in those cases only the log line reports the update.
        if (trayIcon != null) {
            trayIcon.displayMessage("BJ eToken Driver", "Une nouvelle version de BJ eToken Driver est disponible.",
                    TrayIcon.MessageType.INFO);
        }
    }

    /**
     * Place l'icône du driver dans la zone de notification, avec le menu des fenêtres de gestion
     */
    @EventListener(ApplicationReadyEvent.class)
    public void showTrayIcon(ApplicationReadyEvent event) {
        ConfigurableApplicationContext context = event.getApplicationContext();
        try {
            // The tray and its menu are built later on the Swing event thread, so this listener
            // returns at once without waiting for the icon.
            SwingUtilities.invokeLater(() -> {
                if (!SystemTray.isSupported()) {
                    log.warn("Pas de zone de notification sur ce bureau : l'icône du driver n'est pas affichée");
                    return;
                }
                PopupMenu menu = new PopupMenu();
                menu.add(menuItem("Gestion des consentements", e -> showConsentManagement()));
                // Both services are fetched from the context each time the item is clicked, not
                // when the menu is built.
                menu.add(menuItem("Configuration du consentement", e -> ConsentConfigDialog.showConfigDialog(
                        context.getBean(ConsentService.class), context.getBean(SitePermissionService.class))));
                menu.add(menuItem("Historique des signatures", e -> HistoryViewerDialog.showHistoryDialog()));
                menu.addSeparator();
                // SpringApplication.exit closes the context and returns an exit code, which
                // System.exit then uses to end the JVM.
                menu.add(menuItem("Quitter", e -> System.exit(SpringApplication.exit(context))));
                // The image is read from the classpath; setImageAutoSize then scales it to
                // whatever size the tray uses.
                TrayIcon icon = new TrayIcon(new ImageIcon(BjEtokenDriverApplication.class.getResource("/static/assets/images/logo.png")).getImage(),
                        "BJ eToken Driver", menu);
                icon.setImageAutoSize(true);
                try {
                    SystemTray.getSystemTray().add(icon);
                    // The field is assigned only after add succeeds, so triggerUpdateAvailable
                    // never sends a message to an icon that is not in the tray.
                    trayIcon = icon;
                } catch (Exception e) {
                    log.warn("Impossible d'afficher l'icône du driver : {}", e.getMessage());
                }
            });
        } catch (AWTError e) {
            log.warn("Pas d'affichage graphique : l'icône du driver n'est pas affichée ({})", e.getMessage());
        }
    }

    private static void showConsentManagement() {
        JFrame frame = new JFrame("Gestion des consentements - BJ eToken Driver");
        // DISPOSE_ON_CLOSE frees this window without ending the application. Every click builds a
        // fresh frame and panel, so several windows can be open at once.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setContentPane(new ConsentManagementPanel());
        Util.setIcon(frame);
        // Assez large pour que les cinq boutons du panneau tiennent sur une ligne
        frame.setSize(660, 460);
        // Passing null centres the window on the screen.
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    private static MenuItem menuItem(String label, ActionListener action) {
        MenuItem item = new MenuItem(label);
        item.addActionListener(action);
        return item;
    }

    @Bean
    public Preferences preferences() {
        // A per-user preferences node keyed by this class's package, so every user of the machine
        // gets a separate node.
        return Preferences.userNodeForPackage(BjEtokenDriverApplication.class);
    }

    @Bean
    public CommandLineRunner initStorage(StorageService storageService) {
        // Runs after the context has started, so the storage folders exist before the application
        // uses storage.
        return args -> storageService.init();
    }
}
