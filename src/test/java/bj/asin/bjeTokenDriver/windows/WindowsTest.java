/*
 * Drives the consent, site-management, configuration, history and PIN windows from the test thread
 * while the Spring Boot application runs on a random port, and checks each choice made in a window
 * against the services and the repository. Each step pairs an action that opens a window (an HTTP
 * request, a queued button press or a static show method) with a watcher for that window's title.
 * The test then waits up to ten seconds on the watcher's future. Replies to the follow-up messages
 * are awaited strictly in the order the program shows them. Every read or change of a Swing
 * component runs on the event thread: through invokeLater when the step may open a modal dialog,
 * and through invokeAndWait or onEventThread when the test needs a result. Tests that change the
 * default duration set it back to 60 minutes.
 */
package bj.asin.bjeTokenDriver.windows;

import static bj.asin.bjeTokenDriver.SigningSupport.click;
import static bj.asin.bjeTokenDriver.SigningSupport.find;
import static bj.asin.bjeTokenDriver.SigningSupport.whenShown;
import static org.assertj.core.api.Assertions.assertThat;

import bj.asin.bjeTokenDriver.SigningSupport;
import bj.asin.bjeTokenDriver.entities.consent.ConsentConfig;
import bj.asin.bjeTokenDriver.entities.consent.SignatureHistory;
import bj.asin.bjeTokenDriver.entities.consent.SitePermission;
import bj.asin.bjeTokenDriver.metier.consent.ConsentService;
import bj.asin.bjeTokenDriver.metier.consent.SignatureHistoryService;
import bj.asin.bjeTokenDriver.metier.consent.SitePermissionService;
import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;
import bj.asin.bjeTokenDriver.payload.enums.SignType;
import bj.asin.bjeTokenDriver.repositories.ConsentConfigRepository;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.test.context.ActiveProfiles;

/**
 * The program's windows, driven through their Swing components against its own services.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class WindowsTest {

    /**
     * JOptionPane takes its button texts from these UIManager keys, so looking them up makes the
     * clicks match whatever locale the look-and-feel uses.
     */
    private static final String YES = UIManager.getString("OptionPane.yesButtonText");
    private static final String OK = UIManager.getString("OptionPane.okButtonText");

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private ConsentService consentService;
    @Autowired
    private SitePermissionService sitePermissionService;
    @Autowired
    private SignatureHistoryService historyService;
    @Autowired
    private ConsentConfigRepository consentConfigRepository;

    @Test
    void theConsentDialogApprovesRefusesAndBlocksASite() throws Exception {
        // "Demander à chaque fois" stores a duration of 0 minutes, so the next request from the
        // same site opens the dialog again and can be refused with 401.
        assertThat(requestFrom("ask.example", "Demander à chaque fois", "Autoriser la signature")).isEqualTo(HttpStatus.OK);
        assertThat(sitePermissionService.getPermissionForDomain("ask.example").getConsentDurationMinutes()).isZero();
        assertThat(requestFrom("ask.example", null, "Refuser")).isEqualTo(HttpStatus.UNAUTHORIZED);

        // A one-week grant lets the second request through with 200 and no dialog; the null button
        // means no watcher is set, so an unexpected dialog would stay open instead of being
        // answered.
        assertThat(requestFrom("week.example", "1 semaine", "Autoriser la signature")).isEqualTo(HttpStatus.OK);
        assertThat(requestFrom("week.example", null, null)).as("no dialog within the week").isEqualTo(HttpStatus.OK);

        // After a block, the next request is refused with 403 without any dialog being shown.
        assertThat(requestFrom("bad.example", null, "Bloquer ce site")).isEqualTo(HttpStatus.FORBIDDEN);
        assertThat(requestFrom("bad.example", null, null)).isEqualTo(HttpStatus.FORBIDDEN);
        assertThat(sitePermissionService.getPermissionForDomain("bad.example").getPermissionType())
                .isEqualTo(SitePermission.PermissionType.BLOCKED);

        // With a default of 1440 minutes, the dialog's preselected duration is left alone and the
        // stored grant is one day; the default then goes back to 60.
        consentService.updateDefaultConfig(1440);
        assertThat(requestFrom("day.example", null, "Autoriser la signature")).as("the suggested day, untouched").isEqualTo(HttpStatus.OK);
        assertThat(sitePermissionService.getPermissionForDomain("day.example").getConsentDurationMinutes()).isEqualTo(1440);
        consentService.updateDefaultConfig(60);

        // This watcher answers the next dialog itself, which is why the request below passes a
        // null button. It also captures the label that shows the domain.
        CompletableFuture<String> shownSite = new CompletableFuture<>();
        CompletableFuture<Void> refused = whenShown("Demande de Consentement", d -> {
            shownSite.complete(find(d, JLabel.class, l -> l.getText().contains("spoof")).getText());
            click(d, "Refuser");
        });
        assertThat(requestFrom("<html><b>spoof", null, null)).isEqualTo(HttpStatus.UNAUTHORIZED);
        refused.get(10, TimeUnit.SECONDS);
        // The domain "<html><b>spoof" appears with its angle brackets escaped inside the label's
        // own html wrapper, so the tags show as literal text.
        assertThat(shownSite.get()).as("a domain that begins with markup shows as text").isEqualTo("<html>&lt;html&gt;&lt;b&gt;spoof</html>");
    }

    @Test
    void theManagementWindowApprovesBlocksEditsAndRemovesSites() throws Exception {
        // one.example starts as needing consent (5 minutes) and two.example as granted for 60
        // minutes; each section below acts on one of these rows.
        sitePermissionService.setConsentRequired("one.example", 5);
        sitePermissionService.grantPermission("two.example", 60);
        // The frame and its panel are built and shown on the event thread; the frame comes back
        // through onEventThread.
        JFrame frame = onEventThread(() -> {
            JFrame window = new JFrame("Gestion des consentements");
            window.setContentPane(new ConsentManagementPanel());
            window.pack();
            window.setVisible(true);
            return window;
        });
        JTable table = find(frame, JTable.class, t -> true);

        select(table, "one.example");
        // press only queues the click, which leaves the test thread free to answer the modal
        // dialogs it opens: the approval dialog, then Information, then Succès, each awaited by
        // title in turn.
        press(frame, "Approuver");
        whenShown("Approuver le site", d -> {
            find(d, JComboBox.class, c -> true).setSelectedItem("1 jour");
            click(d, OK);
        }).get(10, TimeUnit.SECONDS);
        answer("Information", OK);
        answer("Succès", OK);
        // "1 jour" is stored as 1440 minutes.
        assertThat(sitePermissionService.getPermissionForDomain("one.example").getConsentDurationMinutes()).isEqualTo(1440);

        select(table, "two.example");
        press(frame, "Bloquer");
        answer("Confirmation de blocage", YES);
        answer("Information", OK);
        answer("Succès", OK);
        assertThat(sitePermissionService.getPermissionForDomain("two.example").getPermissionType()).isEqualTo(SitePermission.PermissionType.BLOCKED);

        select(table, "two.example");
        // The cell rectangle of the row's first column is read on the event thread. A
        // MOUSE_CLICKED event with a click count of 2 and a point 5 pixels inside that rectangle
        // acts as a double-click, which opens the edit dialog.
        Rectangle row = onEventThread(() -> table.getCellRect(rowOf(table, "two.example"), 0, true));
        SwingUtilities.invokeLater(() -> table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, row.x + 5, row.y + 5, 2, false)));
        whenShown("Modifier la permission du site", d -> {
            // The two combo boxes are told apart by their current values: "Bloqué" is the status
            // and "Par défaut" is the duration.
            find(d, JComboBox.class, c -> "Bloqué".equals(c.getSelectedItem())).setSelectedItem("Approuvé");
            find(d, JComboBox.class, c -> "Par défaut".equals(c.getSelectedItem())).setSelectedItem("30 minutes");
            // The click is queued rather than run inside the handler, so the handler returns and
            // its future completes before whatever Enregistrer opens; Succès then Information are
            // answered here, the reverse of the other actions.
            SwingUtilities.invokeLater(() -> click(d, "Enregistrer"));
        }).get(10, TimeUnit.SECONDS);
        answer("Succès", OK);
        answer("Information", OK);
        assertThat(sitePermissionService.getPermissionForDomain("two.example").getConsentDurationMinutes()).isEqualTo(30);

        select(table, "one.example");
        press(frame, "Supprimer");
        answer("Confirmation de suppression", YES);
        answer("Information", OK);
        answer("Succès", OK);
        assertThat(sitePermissionService.getPermissionForDomain("one.example")).isNull();

        // The status label's "Bloqués:" count must equal the blocked count the service reports.
        assertThat(onEventThread(() -> find(frame, JLabel.class, l -> l.getText().contains("Total:")).getText()))
                .contains("Bloqués: " + sitePermissionService.getStatistics().blockedCount);
        press(frame, "Historique");
        whenShown("Historique des Signatures", JDialog::dispose).get(10, TimeUnit.SECONDS);
        // The frame is disposed on the event thread so that no window remains for the other tests.
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    @Test
    void theConfigurationDialogChangesTheDefaultDurationAddsAndRemovesSites() throws Exception {
        // A second config row of 45 minutes is saved so the store holds more than one; the
        // assertions below show that Appliquer changes the config getActiveConfig returns. The row
        // is deleted at the end.
        ConsentConfig second = new ConsentConfig();
        second.setDefaultConsentDurationMinutes(45);
        consentConfigRepository.save(second);
        ConsentConfigDialog.showConfigDialog(consentService, sitePermissionService);
        JDialog config = shown("Configuration du Consentement");

        SwingUtilities.invokeLater(() -> {
            // The duration spinner is the one whose model minimum is -1; it is set to 15 and
            // applied in the same queued task.
            find(config, JSpinner.class, s -> Integer.valueOf(-1).equals(((SpinnerNumberModel) s.getModel()).getMinimum())).setValue(15);
            click(config, "Appliquer");
        });
        answer("Succès", OK);
        assertThat(consentService.getActiveConfig().getDefaultConsentDurationMinutes()).isEqualTo(15);
        // A site never seen before now gets the new default of 15 minutes as its suggestion.
        assertThat(consentService.checkConsentRequired("https://new.example/page").getSuggestedDurationMinutes()).isEqualTo(15);

        // Ajouter with the domain field still empty gives an Erreur message instead of adding a
        // row.
        SwingUtilities.invokeLater(() -> click(config, "Ajouter"));
        answer("Erreur", OK);

        SwingUtilities.invokeLater(() -> {
            // The domain field is the text field with 20 columns, and the permission combo is the
            // one showing APPROVED; BLOCKED is chosen before adding.
            find(config, JTextField.class, f -> f.getColumns() == 20).setText("added.example");
            find(config, JComboBox.class, c -> "APPROVED".equals(c.getSelectedItem())).setSelectedItem("BLOCKED");
            click(config, "Ajouter");
        });
        answer("Succès", OK);
        assertThat(sitePermissionService.getPermissionForDomain("added.example").getPermissionType())
                .isEqualTo(SitePermission.PermissionType.BLOCKED);

        JTable sites = find(config, JTable.class, t -> true);
        // Row count and domain are read on the event thread before the row is removed, so the
        // domain can be checked in the service afterwards.
        int last = onEventThread(() -> sites.getRowCount() - 1);
        String lastSite = onEventThread(() -> (String) sites.getValueAt(last, 0));
        SwingUtilities.invokeLater(() -> {
            // Column 4 holds a button editor. Starting the edit and clicking its component removes
            // the row once the confirmation is answered Yes.
            sites.editCellAt(last, 4);
            ((AbstractButton) sites.getEditorComponent()).doClick();
        });
        answer("Confirmation", YES);
        answer("Succès", OK);
        assertThat(sitePermissionService.getPermissionForDomain(lastSite)).isNull();
        // The table must no longer be editing, even though the row being edited is gone.
        assertThat(onEventThread(sites::isEditing)).as("the edit of the removed last row has ended").isFalse();
        SwingUtilities.invokeAndWait(() -> click(config, "Annuler"));
        // Default duration and the extra config row are restored so the other tests start from the
        // same state.
        consentService.updateDefaultConfig(60);
        consentConfigRepository.delete(second);
    }

    @Test
    void theHistoryDialogListsFiltersAndExportsSignatures() throws Exception {
        // Two records for the same site differ in document name and sign type; only facture.pdf
        // with IMAGE passes the filter below.
        historyService.saveSignatureRecord(new SignatureHistory("histo.example", "facture.pdf", AssuranceLevel.SUBSTANTIAL,
                SignType.IMAGE, null, "substantial", "127.0.0.1", true));
        historyService.saveSignatureRecord(new SignatureHistory("histo.example", "contrat.pdf", AssuranceLevel.HIGH,
                SignType.TRANSPARENT, null, "high", "127.0.0.1", true));
        HistoryViewerDialog.showHistoryDialog();
        JDialog dialog = shown("Historique des Signatures");
        JTable table = find(dialog, JTable.class, t -> true);
        int all = onEventThread(table::getRowCount);
        assertThat(all).isGreaterThanOrEqualTo(2);
        // The site filter is the combo whose first item is "Tous les sites". A non-editable
        // JComboBox ignores setSelectedItem for an item it does not list, so reading histo.example
        // back proves the site was listed when the dialog opened.
        JComboBox<?> sites = find(dialog, JComboBox.class, c -> "Tous les sites".equals(c.getItemAt(0)));
        SwingUtilities.invokeAndWait(() -> sites.setSelectedItem("histo.example"));
        assertThat(onEventThread(sites::getSelectedItem)).as("sites listed from the start").isEqualTo("histo.example");

        SwingUtilities.invokeAndWait(() -> {
            find(dialog, JTextField.class, f -> true).setText("facture");
            // The type filter is the combo whose second item is TRANSPARENT. Text "facture" plus
            // IMAGE leaves exactly one row, with facture.pdf in column 2.
            find(dialog, JComboBox.class, c -> c.getItemCount() > 1 && c.getItemAt(1) == SignType.TRANSPARENT).setSelectedItem(SignType.IMAGE);
        });
        assertThat(onEventThread(table::getRowCount)).isEqualTo(1);
        assertThat(onEventThread(() -> table.getValueAt(0, 2))).isEqualTo("facture.pdf");

        // The export goes to historique.csv in the user's home folder; the save chooser is found
        // by the look-and-feel's title for save dialogs.
        Path csv = Paths.get(System.getProperty("user.home"), "historique.csv");
        SwingUtilities.invokeLater(() -> click(dialog, "📁 Exporter CSV"));
        whenShown(UIManager.getString("FileChooser.saveDialogTitleText"), d -> {
            JFileChooser chooser = find(d, JFileChooser.class, c -> true);
            chooser.setSelectedFile(csv.toFile());
            chooser.approveSelection();
        }).get(10, TimeUnit.SECONDS);
        answer("Export réussi", OK);
        assertThat(Files.readAllLines(csv).get(0)).startsWith("Date,Site Source,Documents");
        // contrat.pdf is in the file although the filter hides it from the table, so the export is
        // not limited to the filtered rows.
        assertThat(Files.readString(csv)).contains("\"facture.pdf\"", "\"contrat.pdf\"");
        SwingUtilities.invokeAndWait(dialog::dispose);
    }

    @Test
    void thePasswordPromptRunsAlone() throws Exception {
        // System.out is replaced so the prompt's printed result can be read, and restored in
        // finally even if main throws.
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            // The answer is set up before main, with PIN 4321 and true for the option the output
            // reports as "Mémoriser".
            SigningSupport.answerPin("BJ e-Token Driver", "4321", true);
            PasswordPrompt.main(new String[0]);
        } finally {
            System.setOut(console);
        }
        // The duration was never changed, so the default "1 heure" is reported.
        assertThat(out.toString()).contains("Mot de passe saisi : 4321", "Mémoriser : true", "Durée sélectionnée : 1 heure (par défaut)");
    }

    /**
     * Sends a request to process a file from the site, answers the consent dialog (choosing the
     * duration if given) or checks that none opens, and returns the answer's status.
     */
    private HttpStatus requestFrom(String site, String duration, String button) throws Exception {
        // The watcher is set before the POST, because the status depends on the button clicked and
        // the request does not complete until the dialog is answered.
        CompletableFuture<Void> answer = button == null ? null : whenShown("Demande de Consentement", d -> {
            if (duration != null) {
                find(d, JComboBox.class, c -> true).setSelectedItem(duration);
            }
            click(d, button);
        });
        HttpHeaders headers = new HttpHeaders();
        headers.set("Referer", "https://" + site + "/page");
        HttpStatus status = rest.postForEntity("/api/sign/process-file",
                new HttpEntity<>(SigningSupport.signForm("doc.pdf", "substantial", "TRANSPARENT", "consent"), headers), String.class)
                .getStatusCode();
        // Waiting on the watcher makes a dialog that never opened fail with a timeout instead of
        // passing.
        if (answer != null) {
            answer.get(10, TimeUnit.SECONDS);
        }
        return status;
    }

    private static JDialog shown(String title) throws Exception {
        // The one-element array lets the lambda hand the dialog out; it is filled before get
        // returns.
        JDialog[] dialog = new JDialog[1];
        whenShown(title, d -> dialog[0] = d).get(10, TimeUnit.SECONDS);
        return dialog[0];
    }

    private static void answer(String title, String button) throws Exception {
        // Uses the predicate form of whenShown and waits for the click; the title must match
        // exactly.
        whenShown(d -> title.equals(d.getTitle()), d -> click(d, button)).get(10, TimeUnit.SECONDS);
    }

    private static void press(Container window, String button) {
        // Queued with invokeLater and not awaited, so a modal dialog opened by the button cannot
        // block the test thread. The button is matched by its exact text.
        SwingUtilities.invokeLater(() -> find(window, AbstractButton.class, b -> button.equals(b.getText())).doClick());
    }

    private static void select(JTable table, String domain) throws Exception {
        // rowOf and the selection run together on the event thread, so the row index cannot go
        // stale between the lookup and the selection.
        SwingUtilities.invokeAndWait(() -> {
            int row = rowOf(table, domain);
            table.setRowSelectionInterval(row, row);
        });
    }

    /**
     * Scans column 0 in view order and returns the first row whose value equals the domain; a
     * domain that is missing throws IllegalStateException.
     */
    private static int rowOf(JTable table, String domain) {
        for (int row = 0; row < table.getRowCount(); row++) {
            if (domain.equals(table.getValueAt(row, 0))) {
                return row;
            }
        }
        throw new IllegalStateException(domain + " not listed");
    }

    private static <T> T onEventThread(Callable<T> action) throws Exception {
        // The FutureTask carries the Callable's result or its exception out of invokeAndWait; get
        // then returns the value or throws ExecutionException.
        FutureTask<T> task = new FutureTask<>(action);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }
}
