/*
 * Builds a modal Swing dialog with three tabs: one for the default consent duration, one with a
 * table of per-site permissions, and one with a text summary of statistics. The constructor builds
 * every component before it calls loadData. That order matters because loadData fills the duration
 * spinner from the consent service's active configuration and rebuilds the table from the
 * site-permission service, writing into fields that setupComponents creates. Adding a site, or
 * deleting one through the table's button column, goes straight to the site-permission service and
 * then re-reads the whole list, while the default duration is written only by Apply or Save.
 */
package bj.asin.bjeTokenDriver.windows;

import bj.asin.bjeTokenDriver.BjEtokenDriverApplication;
import bj.asin.bjeTokenDriver.entities.consent.SitePermission;
import bj.asin.bjeTokenDriver.metier.consent.ConsentService;
import bj.asin.bjeTokenDriver.metier.consent.SitePermissionService;
import bj.asin.bjeTokenDriver.utils.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 🛡️ Interface graphique pour la configuration du consentement
 * Permet à l'utilisateur de gérer facilement les permissions des sites
 */
public class ConsentConfigDialog extends JDialog {

    private static final Logger log = LoggerFactory.getLogger(ConsentConfigDialog.class);
    /**
     * Supplies the active configuration, read at load time and for the statistics text, and
     * receives the new default duration on Apply or Save.
     */
    private final ConsentService consentService;
    /**
     * Backs every site operation: the listing, additions by type, removals from the table's button
     * column, and the counts on the statistics tab.
     */
    private final SitePermissionService sitePermissionService;

    // Composants de l'interface
    private JSpinner defaultDurationSpinner;
    private JTable sitesTable;
    /**
     * refreshSitesTable clears and refills this model from the service, so the rows are always a
     * copy of the stored permissions and never the only record of a change.
     */
    private DefaultTableModel tableModel;
    /**
     * This field and the two below are the inputs of the add-site row and are read only by
     * addNewSite.
     */
    private JTextField newSiteField;
    private JComboBox<String> newSiteTypeCombo;
    private JSpinner newSiteDurationSpinner;

    public ConsentConfigDialog(ConsentService consentService,
                             SitePermissionService sitePermissionService) {
        // A null owner Frame gives an ownerless dialog, and the last argument makes it modal, so
        // setVisible blocks until the dialog is disposed.
        super((Frame) null, "Configuration du Consentement - BJ e-Token Driver", true);

        this.consentService = consentService;
        this.sitePermissionService = sitePermissionService;

        // Components must exist before loadData writes the spinner and the table, and pack comes
        // after both so the preferred sizes set by the panel builders are taken into account.
        initializeDialog();
        setupComponents();
        loadData();

        pack();
        // Passing null centres the dialog on the screen.
        setLocationRelativeTo(null);
        setAlwaysOnTop(true);
        Util.setIcon(this);

        log.info("Dialog de configuration du consentement ouvert");
    }

    /**
     * Affiche le dialog de configuration
     */
    public static void showConfigDialog(ConsentService consentService,
                                      SitePermissionService sitePermissionService) {
        // Construction and display run on the Swing event thread, so any thread can call this, and
        // the call returns at once, before the user closes the dialog.
        SwingUtilities.invokeLater(() -> {
            ConsentConfigDialog dialog = new ConsentConfigDialog(consentService, sitePermissionService);
            dialog.setVisible(true);
        });
    }

    private void initializeDialog() {
        // Closing with the window control only disposes the dialog, so a changed default duration
        // that was not applied is lost.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setResizable(true);
        setMinimumSize(new Dimension(700, 500));

        // Icône
        URL iconURL = BjEtokenDriverApplication.class.getResource("/static/assets/images/logo.png");
        // A missing resource leaves the default window icon, and a failure while loading the image
        // is printed without stopping the dialog.
        if (iconURL != null) {
            try {
                final Image image = new ImageIcon(iconURL).getImage()
                        .getScaledInstance(32, 32, Image.SCALE_SMOOTH);
                setIconImage(image);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setupComponents() {
        setLayout(new BorderLayout(10, 10));

        // The statistics tab queries both services while it is being built, so the services must
        // already be usable when the constructor runs, not only when loadData is reached.
        JTabbedPane tabbedPane = new JTabbedPane();

        // Onglet 1: Configuration générale
        tabbedPane.addTab("Configuration Générale", createGeneralConfigPanel());

        // Onglet 2: Gestion des sites
        tabbedPane.addTab("Gestion des Sites", createSiteManagementPanel());

        // Onglet 3: Statistiques
        tabbedPane.addTab("Statistiques", createStatisticsPanel());

        add(tabbedPane, BorderLayout.CENTER);

        // Boutons du bas
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton saveButton = new JButton("Sauvegarder");
        saveButton.setBackground(new Color(0, 120, 0));
        saveButton.setForeground(Color.WHITE);
        saveButton.setFont(saveButton.getFont().deriveFont(Font.BOLD));
        // Save performs the same write as Apply and then closes the dialog.
        saveButton.addActionListener(e -> saveConfiguration());

        JButton cancelButton = new JButton("Annuler");
        // Cancel closes without writing the spinner value, but sites added or deleted earlier in
        // the session were already stored by then and stay changed.
        cancelButton.addActionListener(e -> dispose());

        JButton applyButton = new JButton("Appliquer");
        applyButton.addActionListener(e -> applyConfiguration());

        // With right alignment and this insertion order, the bar reads Apply, Cancel, Save from
        // left to right.
        buttonPanel.add(applyButton);
        buttonPanel.add(cancelButton);
        buttonPanel.add(saveButton);

        add(buttonPanel, BorderLayout.SOUTH);
    }

    private JPanel createGeneralConfigPanel() {
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

        // Panel de configuration par défaut
        JPanel defaultConfigPanel = new JPanel(new GridBagLayout());
        defaultConfigPanel.setBorder(BorderFactory.createTitledBorder("Configuration par Défaut"));

        GridBagConstraints gbc = new GridBagConstraints();
        // One constraints object serves every cell because GridBagLayout copies the constraints on
        // each add, so later changes to gridx or gridy do not move cells already placed.
        gbc.insets = new Insets(10, 10, 10, 10);
        gbc.anchor = GridBagConstraints.WEST;

        // Durée par défaut
        gbc.gridx = 0; gbc.gridy = 0;
        defaultConfigPanel.add(new JLabel("Durée par défaut du consentement:"), gbc);

        gbc.gridx = 1;
        // Upper bound 10080 = 7 × 24 × 60 minutes. The minimum is -1, the "sans limite" value from
        // the help text.
        defaultDurationSpinner = new JSpinner(new SpinnerNumberModel(60, -1, 10080, 5)); // -1 à 1 semaine
        defaultDurationSpinner.setPreferredSize(new Dimension(80, 25));
        defaultConfigPanel.add(defaultDurationSpinner, gbc);

        gbc.gridx = 2;
        defaultConfigPanel.add(new JLabel("minutes"), gbc);

        // Description
        gbc.gridx = 0; gbc.gridy = 1; gbc.gridwidth = 3;
        JLabel helpLabel = new JLabel(
            "<html><i>Cette durée s'applique aux nouveaux sites.<br>" +
            "0 = demander à chaque fois, -1 = sans limite</i></html>");
        helpLabel.setForeground(Color.GRAY);
        defaultConfigPanel.add(helpLabel, gbc);

        panel.add(defaultConfigPanel, BorderLayout.NORTH);

        // Instructions
        JPanel instructionsPanel = new JPanel(new BorderLayout());
        instructionsPanel.setBorder(BorderFactory.createTitledBorder("Instructions"));

        JTextArea instructionsArea = new JTextArea();
        instructionsArea.setText(
            "GESTION DU CONSENTEMENT:\n\n" +
            "• Sites APPROUVÉS: Autorisés pour la durée configurée\n" +
            "• Sites BLOQUÉS: Toujours refusés automatiquement\n" +
            "• DEMANDER CONSENTEMENT: Demander à l'utilisateur selon la durée\n\n" +
            "DURÉES:\n" +
            "• -1 minute = Sans limite (permanent)\n" +
            "• 0 minute = Demander à chaque signature\n" +
            "• Valeur positive = Durée en minutes\n\n" +
            "UTILISATION:\n" +
            "• Le logiciel tourne en arrière-plan\n" +
            "• Les demandes de consentement apparaissent automatiquement\n" +
            "• Configuration accessible via le menu SystemTray"
        );
        // The duration rules listed here match the range of both spinners in this dialog, from -1
        // up to 10080.
        instructionsArea.setEditable(false);
        instructionsArea.setBackground(new Color(248, 248, 248));
        instructionsArea.setFont(new Font("Monospaced", Font.PLAIN, 12));

        JScrollPane scrollPane = new JScrollPane(instructionsArea);
        scrollPane.setPreferredSize(new Dimension(400, 200));
        instructionsPanel.add(scrollPane, BorderLayout.CENTER);

        panel.add(instructionsPanel, BorderLayout.CENTER);

        return panel;
    }

    private JPanel createSiteManagementPanel() {
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

        // Table des sites
        String[] columnNames = {"Domaine", "Type", "Durée (min)", "Dernier Consentement", "Actions"};
        // Only the Actions column is editable, so the domain, type, duration and date cells cannot
        // be changed in place; changes go through the add row or the delete button.
        tableModel = new DefaultTableModel(columnNames, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return column == 4; // Seule la colonne Actions est éditable
            }
        };

        sitesTable = new JTable(tableModel);
        sitesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Renderer pour les boutons dans la table
        sitesTable.getColumn("Actions").setCellRenderer(new ButtonRenderer());
        // DefaultCellEditor needs a delegate component; the check box gives it a single-click
        // start, while the editor returns its own button.
        sitesTable.getColumn("Actions").setCellEditor(new ButtonEditor(new JCheckBox()));

        // Ajustement des colonnes
        sitesTable.getColumnModel().getColumn(0).setPreferredWidth(200); // Domaine
        sitesTable.getColumnModel().getColumn(1).setPreferredWidth(100); // Type
        sitesTable.getColumnModel().getColumn(2).setPreferredWidth(80);  // Durée
        sitesTable.getColumnModel().getColumn(3).setPreferredWidth(150); // Dernier consentement
        sitesTable.getColumnModel().getColumn(4).setPreferredWidth(100); // Actions

        JScrollPane tableScrollPane = new JScrollPane(sitesTable);
        tableScrollPane.setPreferredSize(new Dimension(600, 300));
        panel.add(tableScrollPane, BorderLayout.CENTER);

        // Panel pour ajouter un nouveau site
        JPanel addSitePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        addSitePanel.setBorder(BorderFactory.createTitledBorder("Ajouter un Nouveau Site"));

        addSitePanel.add(new JLabel("Domaine:"));
        newSiteField = new JTextField(20);
        addSitePanel.add(newSiteField);

        addSitePanel.add(new JLabel("Type:"));
        // These strings must equal the SitePermission.PermissionType constant names exactly,
        // because addNewSite converts the selected item with valueOf.
        String[] types = {"APPROVED", "BLOCKED", "ASK_CONSENT"};
        newSiteTypeCombo = new JComboBox<>(types);
        addSitePanel.add(newSiteTypeCombo);

        addSitePanel.add(new JLabel("Durée (min):"));
        // Like the default-duration spinner, this one goes down to -1, the "no limit" value in
        // the instructions.
        newSiteDurationSpinner = new JSpinner(new SpinnerNumberModel(60, -1, 10080, 5));
        newSiteDurationSpinner.setPreferredSize(new Dimension(80, 25));
        addSitePanel.add(newSiteDurationSpinner);

        JButton addButton = new JButton("Ajouter");
        addButton.setBackground(new Color(0, 150, 0));
        addButton.setForeground(Color.WHITE);
        addButton.addActionListener(e -> addNewSite());
        addSitePanel.add(addButton);

        panel.add(addSitePanel, BorderLayout.SOUTH);

        return panel;
    }

    private JPanel createStatisticsPanel() {
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

        JTextArea statsArea = new JTextArea();
        statsArea.setEditable(false);
        statsArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        statsArea.setBackground(new Color(248, 248, 248));

        JScrollPane scrollPane = new JScrollPane(statsArea);
        panel.add(scrollPane, BorderLayout.CENTER);

        // Bouton de rafraîchissement
        JButton refreshButton = new JButton("Actualiser les Statistiques");
        // The lambda captures this tab's text area, so a refresh rewrites the same area; the tab
        // does not refresh itself after sites are added or removed.
        refreshButton.addActionListener(e -> updateStatistics(statsArea));

        JPanel buttonPanel = new JPanel(new FlowLayout());
        buttonPanel.add(refreshButton);
        panel.add(buttonPanel, BorderLayout.SOUTH);

        // Charger les statistiques initiales
        updateStatistics(statsArea);

        return panel;
    }

    private void loadData() {
        // Charger la configuration actuelle
        Integer defaultDuration = consentService.getActiveConfig().getDefaultConsentDurationMinutes();
        // SpinnerNumberModel rejects a null value with an IllegalArgumentException, so the active
        // configuration must hold a default duration for the dialog to open.
        defaultDurationSpinner.setValue(defaultDuration);

        // Charger les sites
        refreshSitesTable();
    }

    private void refreshSitesTable() {
        // Every row is cleared first so that repeated refreshes never duplicate entries, and the
        // rows then follow the order the service returns.
        tableModel.setRowCount(0);
        List<SitePermission> sites = sitePermissionService.getAllPermissions();

        for (SitePermission site : sites) {
            // A null duration shows as Par défaut and a null last consent as Jamais, and the fifth
            // cell is the text the delete button shows; for example, a site with duration 30 and
            // no consent yet becomes [domain, APPROVED, 30, Jamais, Supprimer].
            Object[] row = {
                site.getDomain(),
                site.getPermissionType().name(),
                site.getConsentDurationMinutes() != null ? site.getConsentDurationMinutes() : "Par défaut",
                site.getLastConsentGiven() != null ? site.getLastConsentGiven().toString() : "Jamais",
                "Supprimer"
            };
            tableModel.addRow(row);
        }
    }

    private void addNewSite() {
        // Trimming removes surrounding spaces, so input made only of spaces counts as empty and is
        // refused; no other check on the domain is made here.
        String domain = newSiteField.getText().trim();
        if (domain.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                "Veuillez saisir un domaine",
                "Erreur", JOptionPane.ERROR_MESSAGE);
            return;
        }

        String type = (String) newSiteTypeCombo.getSelectedItem();
        // The cast to Integer holds because the model was built from int values, and the value may
        // be -1 or 0 as well as a positive count of minutes.
        Integer duration = (Integer) newSiteDurationSpinner.getValue();

        try {
            // valueOf throws IllegalArgumentException for a name with no matching constant, and
            // the catch below reports that with the same error dialog as a service failure.
            SitePermission.PermissionType permissionType = SitePermission.PermissionType.valueOf(type);

            switch (permissionType) {
                case APPROVED:
                    sitePermissionService.grantPermission(domain, duration);
                    break;
                case BLOCKED:
                    // BLOCKED ignores the duration chosen in the spinner.
                    sitePermissionService.blockSite(domain);
                    break;
                case ASK_CONSENT:
                    sitePermissionService.setConsentRequired(domain, duration);
                    break;
                default:
                    break;
            }

            // The field is cleared only on success, so after an error the same text stays for
            // correction, and the type and duration keep their selection.
            newSiteField.setText("");
            refreshSitesTable();

            JOptionPane.showMessageDialog(this,
                "Site ajouté avec succès",
                "Succès", JOptionPane.INFORMATION_MESSAGE);

        } catch (Exception e) {
            log.error("Erreur lors de l'ajout du site: {}", domain, e);
            JOptionPane.showMessageDialog(this,
                "Erreur lors de l'ajout: " + e.getMessage(),
                "Erreur", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void updateStatistics(JTextArea statsArea) {
        try {
            // The counts come from the statistics object, while the detail lists below are fetched
            // with separate service calls.
            SitePermissionService.PermissionStatistics stats = sitePermissionService.getStatistics();

            StringBuilder sb = new StringBuilder();
            sb.append("=== STATISTIQUES DU CONSENTEMENT ===\n\n");
            sb.append(String.format("Total des sites configurés: %d\n", stats.totalCount));
            sb.append(String.format("Sites approuvés: %d\n", stats.approvedCount));
            sb.append(String.format("Sites bloqués: %d\n", stats.blockedCount));
            sb.append(String.format("Sites nécessitant consentement: %d\n\n", stats.consentRequiredCount));

            sb.append("=== CONFIGURATION ACTUELLE ===\n\n");
            sb.append(String.format("Durée par défaut: %d minutes\n",
                consentService.getActiveConfig().getDefaultConsentDurationMinutes()));

            sb.append("\n=== DÉTAIL DES SITES ===\n\n");

            // Sites approuvés
            List<SitePermission> approvedSites = sitePermissionService.getApprovedSites();
            // Only approved and blocked sites are listed one by one, so ASK_CONSENT sites appear
            // only in the count above, and a group with no sites prints no heading.
            if (!approvedSites.isEmpty()) {
                sb.append("Sites approuvés:\n");
                for (SitePermission site : approvedSites) {
                    sb.append(String.format("  • %s (durée: %s)\n",
                        site.getDomain(),
                        site.getConsentDurationMinutes() != null ?
                            site.getConsentDurationMinutes() + " min" : "par défaut"));
                }
                sb.append("\n");
            }

            // Sites bloqués
            List<SitePermission> blockedSites = sitePermissionService.getBlockedSites();
            if (!blockedSites.isEmpty()) {
                sb.append("Sites bloqués:\n");
                for (SitePermission site : blockedSites) {
                    sb.append(String.format("  • %s\n", site.getDomain()));
                }
            }

            // The whole text is replaced on each call rather than appended to.
            statsArea.setText(sb.toString());

        } catch (Exception e) {
            log.error("Erreur lors du chargement des statistiques", e);
            // Output is built in the StringBuilder and set only at the end, so after a failure the
            // area shows only this message and none of the partial text.
            statsArea.setText("Erreur lors du chargement des statistiques: " + e.getMessage());
        }
    }

    private void applyConfiguration() {
        try {
            // The spinner returns its last committed value, an Integer in the -1–10080 range.
            Integer defaultDuration = (Integer) defaultDurationSpinner.getValue();
            // The value goes straight to the service, and the statistics tab keeps showing the old
            // default until its refresh button is pressed.
            consentService.updateDefaultConfig(defaultDuration);

            JOptionPane.showMessageDialog(this,
                "Configuration appliquée avec succès",
                "Succès", JOptionPane.INFORMATION_MESSAGE);

            log.info("Configuration du consentement appliquée: {} minutes par défaut", defaultDuration);

        } catch (Exception e) {
            log.error("Erreur lors de l'application de la configuration", e);
            JOptionPane.showMessageDialog(this,
                "Erreur lors de l'application: " + e.getMessage(),
                "Erreur", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void saveConfiguration() {
        // applyConfiguration reports its own result in a modal message, so dispose runs after that
        // message is closed, whether the write succeeded or not.
        applyConfiguration();
        dispose();
    }

    /**
     * Renderer pour les boutons dans la table
     */
    private class ButtonRenderer extends JButton implements TableCellRenderer {
        /**
         * A single button instance paints every Actions cell; only its text changes per cell, so
         * any look that should differ by row has to be set in getTableCellRendererComponent.
         */
        public ButtonRenderer() {
            setOpaque(true);
            setBackground(new Color(200, 0, 0));
            setForeground(Color.WHITE);
            setFont(getFont().deriveFont(Font.BOLD, 10f));
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            // A null cell value draws an empty button instead of failing.
            setText(value != null ? value.toString() : "");
            return this;
        }
    }

    /**
     * Éditeur pour les boutons dans la table
     */
    private class ButtonEditor extends DefaultCellEditor {
        private String label;
        private JButton button = new JButton();
        /**
         * The flag is true from the start of an edit until the value is read or editing is stopped
         * another way, and only a true flag leads to the delete prompt.
         */
        private boolean isPushed;
        /**
         * editingRow is the view row and is used as a model index, which matches here because the
         * table has no row sorter.
         */
        private int editingRow;

        public ButtonEditor(JCheckBox checkBox) {
            super(checkBox);
            button.setOpaque(true);
            button.setBackground(new Color(200, 0, 0));
            button.setForeground(Color.WHITE);
            button.setFont(button.getFont().deriveFont(Font.BOLD, 10f));
            // A click calls fireEditingStopped directly, not stopCellEditing, so isPushed is still
            // true when the table reads the value and the delete prompt is scheduled.
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    fireEditingStopped();
                }
            });
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value,
                boolean isSelected, int row, int column) {
            // The row and the label are recorded before the button is returned, so
            // getCellEditorValue knows which domain to remove.
            editingRow = row;
            label = value != null ? value.toString() : "";
            button.setText(label);
            isPushed = true;
            return button;
        }

        @Override
        public Object getCellEditorValue() {
            if (isPushed) {
                // The domain is read now, while the row still exists, and the lambda below
                // captures it.
                String domain = (String) tableModel.getValueAt(editingRow, 0);

                // Asked once the table has stored this value and ended the edit, so that the
                // rebuilt table, one row shorter, is never written at the old row.
                SwingUtilities.invokeLater(() -> {
                    // The prompt runs later on the event thread, and a No answer or closing the
                    // prompt leaves both the service and the table unchanged.
                    int confirm = JOptionPane.showConfirmDialog(ConsentConfigDialog.this,
                        "Êtes-vous sûr de vouloir supprimer le site: " + domain + " ?",
                        "Confirmation", JOptionPane.YES_NO_OPTION);

                    if (confirm == JOptionPane.YES_OPTION) {
                        try {
                            // Removal goes to the service first, and the table is then rebuilt
                            // from the service, so the row disappears only once the stored list no
                            // longer holds it.
                            sitePermissionService.removePermission(domain);
                            refreshSitesTable();
                            JOptionPane.showMessageDialog(ConsentConfigDialog.this,
                                "Site supprimé avec succès",
                                "Succès", JOptionPane.INFORMATION_MESSAGE);
                        } catch (Exception e) {
                            log.error("Erreur lors de la suppression du site: {}", domain, e);
                            JOptionPane.showMessageDialog(ConsentConfigDialog.this,
                                "Erreur lors de la suppression: " + e.getMessage(),
                                "Erreur", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                });
            }
            // The reset stops a later read of the value from asking again, and the unchanged label
            // is stored back into the cell.
            isPushed = false;
            return label;
        }

        @Override
        public boolean stopCellEditing() {
            // Clearing the flag first means an edit ended by the table, for example by a click on
            // another cell, stores the label without offering deletion; only the button's own
            // click keeps the flag set.
            isPushed = false;
            return super.stopCellEditing();
        }
    }
}
