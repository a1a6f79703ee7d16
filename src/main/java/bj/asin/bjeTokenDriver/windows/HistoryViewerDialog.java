/*
 * Shows signature-history records from SignatureHistoryService in a modal Swing dialog with a
 * read-only, sortable table, filters them in memory, exports a CSV and deletes old records. The
 * constructor builds the widgets, loads up to 1000 recent records into tableModel, then fills the
 * site combo from the same service call. Every filter control calls applyFilters, which installs
 * one RowFilter on tableSorter; the filter reads the display strings and Booleans stored in the
 * model's columns. Refresh and cleanup rerun the same three steps in order: reload rows, rebuild
 * the site list, reapply filters.
 */
package bj.asin.bjeTokenDriver.windows;

import bj.asin.bjeTokenDriver.BjEtokenDriverApplication;
import bj.asin.bjeTokenDriver.entities.consent.SignatureHistory;
import bj.asin.bjeTokenDriver.metier.consent.SignatureHistoryService;
import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;
import bj.asin.bjeTokenDriver.payload.enums.SignType;
import bj.asin.bjeTokenDriver.utils.SpringUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog pour afficher l'historique des signatures
 * avec filtres et export CSV
 */
public class HistoryViewerDialog extends JDialog {
    
    /**
     * Static so the static showHistoryDialog can log a failure before any instance exists.
     */
    private static final Logger log = LoggerFactory.getLogger(HistoryViewerDialog.class);
    
    // Services
    private SignatureHistoryService historyService = SpringUtil.getBean(SignatureHistoryService.class);
    
    // Composants UI
    private DefaultTableModel tableModel;
    /**
     * Sorting and filtering go through tableSorter, so row indices seen here are view indices and
     * may differ from model indices.
     */
    private JTable historyTable;
    private JTextField searchField;
    private JComboBox<String> siteFilter;
    private JComboBox<AssuranceLevel> assuranceFilter;
    private JComboBox<SignType> signTypeFilter;
    private JComboBox<String> statusFilter;
    private JLabel statusLabel;
    /**
     * Shares tableModel with historyTable; applyFilters replaces its RowFilter on each call
     * instead of stacking filters.
     */
    private TableRowSorter<DefaultTableModel> tableSorter;
    
    // Données
    private static final DateTimeFormatter DISPLAY_FORMATTER = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    
    /**
     * The dialog is modal with no owner frame. Steps run in order: widgets must exist before
     * loadHistoryData and updateSiteFilter write into tableModel, statusLabel and siteFilter.
     * pack() resizes to the preferred sizes, so the 950x400 scroll pane drives the final size
     * rather than the 1000x700 from initializeDialog.
     */
    public HistoryViewerDialog() {
    	super((Frame) null, "Historique des Signatures - BJ e-Token Driver", true);
        
        initializeDialog();
        setupComponents();
        loadHistoryData();
        updateSiteFilter();
        
        pack();
        setLocationRelativeTo(null);
        setAlwaysOnTop(true);
        
        log.info("Dialog d'historique des signatures ouvert");
    }
    
    /**
     * Builds and shows the dialog on the event thread. Because the dialog is modal, setVisible
     * blocks inside this task until it is closed. A construction failure, for example when the
     * service bean cannot be obtained, is logged and shown in an error box.
     */
    public static void showHistoryDialog() {
        SwingUtilities.invokeLater(() -> {
            try {
                HistoryViewerDialog dialog = new HistoryViewerDialog();
                dialog.setVisible(true);
            } catch (Exception e) {
                log.error("Erreur lors de l'ouverture du dialog d'historique", e);
                JOptionPane.showMessageDialog(null,
                    "Erreur lors de l'ouverture de l'historique: " + e.getMessage(),
                    "Erreur", JOptionPane.ERROR_MESSAGE);
            }
        });
    }
    
    /**
     * DISPOSE_ON_CLOSE frees the dialog's resources on close. No other instance state depends on
     * the window once it is closed.
     */
    private void initializeDialog() {
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setSize(1000, 700);
        setResizable(true);
        setAlwaysOnTop(true);
        
        // Icône
        URL iconURL = BjEtokenDriverApplication.class.getResource("/static/assets/images/logo.png");
        // A missing icon resource only leaves the default icon; loading or scaling errors are
        // logged as warnings and never abort the dialog.
        if (iconURL != null) {
            try {
                Image image = new ImageIcon(iconURL)
                        .getImage().getScaledInstance(48, 48, Image.SCALE_SMOOTH);
                setIconImage(image);
            } catch (Exception e) {
                log.warn("Impossible de charger l'icône", e);
            }
        }
    }
    
    /**
     * The filter, table and button panels share one padded main panel, and the status bar sits
     * outside it at the bottom edge of the dialog.
     */
    private void setupComponents() {
        setLayout(new BorderLayout());
        
        // Panel principal
        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(new EmptyBorder(15, 15, 15, 15));
        
        // Panel de filtres (haut)
        JPanel filterPanel = createFilterPanel();
        
        // Table d'historique (centre)
        JPanel tablePanel = createTablePanel();
        
        // Panel de boutons (bas)
        JPanel buttonPanel = createButtonPanel();
        
        // Panel de statut (bas)
        JPanel statusPanel = createStatusPanel();
        
        mainPanel.add(filterPanel, BorderLayout.NORTH);
        mainPanel.add(tablePanel, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        
        add(mainPanel, BorderLayout.CENTER);
        add(statusPanel, BorderLayout.SOUTH);
    }
    
    /**
     * Creates the widgets that applyFilters reads, so it must run before any filter is applied.
     * The text field applies nothing on typing; filtering by text only runs through the search or
     * clear buttons.
     */
    private JPanel createFilterPanel() {
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createTitledBorder("Filtres et Recherche"));
        
        // Première ligne : Recherche textuelle
        JPanel searchPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        searchPanel.add(new JLabel("Recherche:"));
        searchField = new JTextField(20);
        searchField.setToolTipText("Rechercher dans les noms de documents...");
        searchPanel.add(searchField);
        
        // Typing in searchField does not trigger filtering; this button or the clear button must
        // be pressed.
        JButton searchButton = new JButton("🔍");
        searchButton.setToolTipText("Rechercher");
        searchButton.addActionListener(e -> applyFilters());
        searchPanel.add(searchButton);
        
        JButton clearButton = new JButton("✖");
        clearButton.setToolTipText("Effacer la recherche");
        clearButton.addActionListener(e -> {
            searchField.setText("");
            applyFilters();
        });
        searchPanel.add(clearButton);
        
        // Deuxième ligne : Filtres avancés
        JPanel filtersPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        
        // Filtre par site
        filtersPanel.add(new JLabel("Site:"));
        // Starts with only the "Tous les sites" entry; updateSiteFilter adds the real sites after
        // data is loaded. applyFilters treats that label as no site filter.
        siteFilter = new JComboBox<>();
        siteFilter.addItem("Tous les sites");
        siteFilter.addActionListener(e -> applyFilters());
        filtersPanel.add(siteFilter);
        
        filtersPanel.add(Box.createHorizontalStrut(10));
        
        // Filtre par niveau d'assurance
        filtersPanel.add(new JLabel("Niveau:"));
        assuranceFilter = new JComboBox<>();
        // A null first item stands for "no level filter"; applyFilters skips the level check when
        // the selection is null.
        assuranceFilter.addItem(null); // Tous
        for (AssuranceLevel level : AssuranceLevel.values()) {
            assuranceFilter.addItem(level);
        }
        // Without this renderer the null entry would show as an empty row; only the null value
        // gets the "all levels" label, and enum values keep their default text.
        assuranceFilter.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value,
                    int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value == null) {
                    setText("Tous niveaux");
                }
                return this;
            }
        });
        assuranceFilter.addActionListener(e -> applyFilters());
        filtersPanel.add(assuranceFilter);
        
        filtersPanel.add(Box.createHorizontalStrut(10));
        
        // Filtre par type de signature
        filtersPanel.add(new JLabel("Type:"));
        signTypeFilter = new JComboBox<>();
        signTypeFilter.addItem(null); // Tous
        for (SignType type : SignType.values()) {
            signTypeFilter.addItem(type);
        }
        signTypeFilter.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value,
                    int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value == null) {
                    setText("Tous types");
                }
                return this;
            }
        });
        signTypeFilter.addActionListener(e -> applyFilters());
        filtersPanel.add(signTypeFilter);
        
        filtersPanel.add(Box.createHorizontalStrut(10));
        
        // Filtre par statut
        filtersPanel.add(new JLabel("Statut:"));
        // The status labels are matched by exact string in applyFilters, so renaming them here
        // requires the same change there.
        statusFilter = new JComboBox<>(new String[]{"Tous", "Réussi", "Échoué"});
        statusFilter.addActionListener(e -> applyFilters());
        filtersPanel.add(statusFilter);
        
        panel.add(searchPanel, BorderLayout.NORTH);
        panel.add(filtersPanel, BorderLayout.CENTER);
        
        return panel;
    }
    
    private JPanel createTablePanel() {
        JPanel panel = new JPanel(new BorderLayout());
        
        // Modèle de table
        String[] columnNames = {
            "Date", "Site Source", "Documents", "Niveau", "Type", 
            "Certificat", "IP Utilisateur", "Consentement", "Succès", "Erreur"
        };
        
        // Overriding isCellEditable keeps every cell read-only. Rows are only replaced through
        // setRowCount and addRow in loadHistoryData.
        tableModel = new DefaultTableModel(columnNames, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false; // Lecture seule
            }
        };
        
        historyTable = new JTable(tableModel);
        historyTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // With auto-resize off, the preferred widths below add up to 1170 pixels. That is wider
        // than the 950-pixel scroll pane, so a horizontal scrollbar appears instead of squeezed
        // columns.
        historyTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        
        // Largeurs des colonnes
        historyTable.getColumnModel().getColumn(0).setPreferredWidth(120);  // Date
        historyTable.getColumnModel().getColumn(1).setPreferredWidth(150);  // Site
        historyTable.getColumnModel().getColumn(2).setPreferredWidth(200);  // Documents
        historyTable.getColumnModel().getColumn(3).setPreferredWidth(80);   // Niveau
        historyTable.getColumnModel().getColumn(4).setPreferredWidth(100);  // Type
        historyTable.getColumnModel().getColumn(5).setPreferredWidth(120);  // Certificat
        historyTable.getColumnModel().getColumn(6).setPreferredWidth(100);  // IP
        historyTable.getColumnModel().getColumn(7).setPreferredWidth(90);   // Consentement
        historyTable.getColumnModel().getColumn(8).setPreferredWidth(60);   // Succès
        historyTable.getColumnModel().getColumn(9).setPreferredWidth(150);  // Erreur
        
        // Renderers pour les colonnes booléennes
        historyTable.getColumnModel().getColumn(7).setCellRenderer(new BooleanRenderer("✓", "✗"));
        // Columns 7 (consent) and 8 (success) hold Boolean values, and BooleanRenderer turns them
        // into coloured check and cross marks.
        historyTable.getColumnModel().getColumn(8).setCellRenderer(new BooleanRenderer("✓", "✗"));
        
        // Tri
        tableSorter = new TableRowSorter<>(tableModel);
        // The sorter gives click-to-sort headers and is also the object that applyFilters gives
        // its RowFilter to.
        historyTable.setRowSorter(tableSorter);
        
        JScrollPane scrollPane = new JScrollPane(historyTable);
        scrollPane.setPreferredSize(new Dimension(950, 400));
        
        panel.add(scrollPane, BorderLayout.CENTER);
        
        return panel;
    }
    
    private JPanel createButtonPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 10));
        
        JButton refreshButton = new JButton("🔄 Actualiser");
        // Order matters: the model is refilled first, the site list is rebuilt from fresh data,
        // and the current filter selections are then applied again.
        refreshButton.addActionListener(e -> {
            loadHistoryData();
            updateSiteFilter();
            applyFilters();
        });
        
        JButton exportButton = new JButton("📁 Exporter CSV");
        exportButton.addActionListener(e -> exportToCSV());
        
        JButton cleanButton = new JButton("🗑 Nettoyer l'historique");
        cleanButton.addActionListener(e -> cleanHistory());
        
        JButton closeButton = new JButton("Fermer");
        closeButton.addActionListener(e -> dispose());
        
        panel.add(refreshButton);
        panel.add(exportButton);
        panel.add(cleanButton);
        panel.add(Box.createHorizontalStrut(30));
        panel.add(closeButton);
        
        return panel;
    }
    
    private JPanel createStatusPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.setBorder(BorderFactory.createEtchedBorder());
        
        statusLabel = new JLabel("Prêt");
        panel.add(statusLabel);
        
        return panel;
    }
    
    /**
     * Asks the service for at most 1000 recent records and turns each into one table row. The
     * service call runs on the calling thread, while the model update is queued on the event
     * thread. An exception from the service is logged and shown, and the table keeps its previous
     * rows.
     */
    private void loadHistoryData() {
        try {
            // Queued rather than set directly, so the text change reaches the label in event-queue
            // order with the row update below.
            SwingUtilities.invokeLater(() -> statusLabel.setText("Chargement de l'historique..."));
            
            // Charge l'historique récent (1000 dernières entrées max)
            List<SignatureHistory> historyList = historyService.getRecentSignatures(1000);
            
            // Clearing and refilling happen in one queued task, so the table never shows a mix of
            // old and new rows.
            SwingUtilities.invokeLater(() -> {
                // Vide la table
                tableModel.setRowCount(0);
                
                // Ajoute les données
                for (SignatureHistory record : historyList) {
                    // Column order must match columnNames and the indices used in applyFilters.
                    // Enums are stored as name() or "" when null, long texts are cut by
                    // truncateText, and null Booleans become false. That means columns 7 and 8
                    // always hold a Boolean.
                    Object[] row = {
                        record.getSignatureDate().format(DISPLAY_FORMATTER),
                        record.getSourceSite(),
                        truncateText(record.getDocumentNames(), 50),
                        record.getAssuranceLevel() != null ? record.getAssuranceLevel().name() : "",
                        record.getSignType() != null ? record.getSignType().name() : "",
                        truncateText(record.getCertificateAlias(), 30),
                        record.getUserIp(),
                        record.getConsentGiven() != null ? record.getConsentGiven() : false,
                        record.getSignatureSuccess() != null ? record.getSignatureSuccess() : false,
                        truncateText(record.getErrorMessage(), 40)
                    };
                    tableModel.addRow(row);
                }
                
                statusLabel.setText(String.format("Historique chargé: %d enregistrements", historyList.size()));
            });
            
        } catch (Exception e) {
            log.error("Erreur lors du chargement de l'historique", e);
            
            SwingUtilities.invokeLater(() -> {
                statusLabel.setText("Erreur lors du chargement");
                JOptionPane.showMessageDialog(this,
                    "Erreur lors du chargement de l'historique: " + e.getMessage(),
                    "Erreur", JOptionPane.ERROR_MESSAGE);
            });
        }
    }
    
    /**
     * Runs a second getRecentSignatures(1000) call to list distinct source sites, sorted, after
     * the "all sites" entry. A failure only logs a warning and leaves the combo as it was.
     */
    private void updateSiteFilter() {
        try {
            // Charge les sites distincts pour le filtre
            List<SignatureHistory> historyList = historyService.getRecentSignatures(1000);
            
            // Clearing and re-adding items can fire siteFilter's action listener, so applyFilters
            // may run during this rebuild.
            siteFilter.removeAllItems();
            siteFilter.addItem("Tous les sites");
            
            // distinct() drops repeated sites before sorting, so each site appears once, in
            // natural String order.
            historyList.stream()
                .map(SignatureHistory::getSourceSite)
                .distinct()
                .sorted()
                .forEach(siteFilter::addItem);
                
        } catch (Exception e) {
            log.warn("Erreur lors de la mise à jour des filtres de site", e);
        }
    }
    
    /**
     * Reads every filter control once, then installs a RowFilter that keeps a row only if it
     * passes each active check. The visible row count goes into the status bar. Exceptions are
     * logged as warnings and leave the previous filter in place.
     */
    private void applyFilters() {
        try {
            // Applique les filtres sur la table à partir des données en mémoire
            String searchText = searchField.getText().toLowerCase().trim();
            // The selection can be null while siteFilter is being emptied; null is handled like
            // "all sites" below.
            String selectedSite = (String) siteFilter.getSelectedItem();
            AssuranceLevel selectedAssurance = (AssuranceLevel) assuranceFilter.getSelectedItem();
            SignType selectedSignType = (SignType) signTypeFilter.getSelectedItem();
            String selectedStatus = (String) statusFilter.getSelectedItem();
            
            // Crée un filtre composite
            RowFilter<DefaultTableModel, Integer> filter = new RowFilter<DefaultTableModel, Integer>() {
                // Checks run in sequence and the first one that fails rejects the row. For
                // example, with text "contrat" and status "Réussi", a row needs "contrat" in
                // column 2 and true in column 8.
                @Override
                public boolean include(Entry<? extends DefaultTableModel, ? extends Integer> entry) {
                    // Filtre de recherche textuelle
                    if (!searchText.isEmpty()) {
                        // Matches only the text shown in column 2, lowercased on both sides. That
                        // text was cut by truncateText to at most 50 characters.
                        String documents = entry.getStringValue(2).toLowerCase();
                        if (!documents.contains(searchText)) {
                            return false;
                        }
                    }
                    
                    // Filtre par site
                    if (selectedSite != null && !"Tous les sites".equals(selectedSite)) {
                        // An exact, case-sensitive comparison against the site string shown in
                        // column 1.
                        String site = entry.getStringValue(1);
                        if (!selectedSite.equals(site)) {
                            return false;
                        }
                    }
                    
                    // Filtre par niveau d'assurance
                    if (selectedAssurance != null) {
                    	
                        // Column 3 holds the enum name() written in loadHistoryData, so comparing
                        // names matches the selected constant; rows with no level hold "" and
                        // never match a specific level.
                        String assurance = entry.getStringValue(3);
                        if (!selectedAssurance.name().equals(assurance)) {
                            return false;
                        }
                    }
                    
                    // Filtre par type de signature
                    if (selectedSignType != null) {
                        String signType = entry.getStringValue(4);
                        if (!selectedSignType.name().equals(signType)) {
                            return false;
                        }
                    }
                    
                    // Filtre par statut
                    if (!"Tous".equals(selectedStatus)) {
                        // Column 8 was filled with a Boolean in every row by loadHistoryData, with
                        // null stored as false. "Réussi" keeps true rows, "Échoué" keeps false
                        // rows.
                        boolean success = (Boolean) entry.getValue(8);
                        if ("Réussi".equals(selectedStatus) && !success) {
                            return false;
                        }
                        if ("Échoué".equals(selectedStatus) && success) {
                            return false;
                        }
                    }
                    
                    return true;
                }
            };
            
            // Replacing the filter makes the sorter re-evaluate every model row at once.
            tableSorter.setRowFilter(filter);
            
            // Met à jour le statut
            int visibleRows = historyTable.getRowCount();
            // getRowCount on the JTable returns the number of rows visible after filtering, not
            // the model size.
            statusLabel.setText(String.format("Affichage: %d enregistrements", visibleRows));
            
        } catch (Exception e) {
            log.warn("Erreur lors de l'application des filtres", e);
        }
    }
    
    /**
     * Lets the user pick a target file, then writes whatever the service returns for the last 12
     * months. The table's current filters and its 1000-row limit do not affect the export. A
     * cancelled chooser does nothing, and any exception is logged and reported in an error box.
     */
    private void exportToCSV() {
        try {
            JFileChooser fileChooser = new JFileChooser();
            // The suggested file name carries a yyyyMMdd_HHmmss timestamp, so successive exports
            // get distinct default names.
            fileChooser.setSelectedFile(new File("historique_signatures_" +
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + ".csv"));
            
            if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                File file = fileChooser.getSelectedFile();
                
                // Génère le CSV depuis le service (12 derniers mois)
                String csvContent = historyService.exportToCsv(
                    LocalDateTime.now().minusMonths(12),
                    LocalDateTime.now()
                );
                
                // Écrit le fichier
                try (FileWriter writer = new FileWriter(file)) {
                    // try-with-resources closes the writer even when write throws; the exception
                    // then reaches the outer catch.
                    writer.write(csvContent);
                }
                
                statusLabel.setText("Export réussi: " + file.getName());
                JOptionPane.showMessageDialog(this,
                    "Historique exporté avec succès vers:\n" + file.getAbsolutePath(),
                    "Export réussi", JOptionPane.INFORMATION_MESSAGE);
            }
            
        } catch (Exception e) {
            log.error("Erreur lors de l'export CSV", e);
            JOptionPane.showMessageDialog(this,
                "Erreur lors de l'export: " + e.getMessage(),
                "Erreur d'export", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    private void cleanHistory() {
        // The option index is used directly as an index into the days array below, so the first
        // four labels must stay aligned with it. "Annuler" must stay last.
        String[] options = {"7 jours", "30 jours", "90 jours", "1 an", "Annuler"};
        int choice = JOptionPane.showOptionDialog(this,
            "Supprimer l'historique plus ancien que:",
            "Nettoyer l'historique",
            JOptionPane.YES_NO_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            null, options, options[2]);
        
        // Index 4 ("Annuler") and -1, returned when the dialog is closed without a choice, both
        // skip deletion. For example, choice 1 selects "30 jours", which is 30 days.
        if (choice >= 0 && choice < 4) {
            // 365 days stands in for the "1 an" option.
            int[] days = {7, 30, 90, 365};
            int daysToKeep = days[choice];
            
            int confirm = JOptionPane.showConfirmDialog(this,
                String.format("Êtes-vous sûr de vouloir supprimer l'historique\nplus ancien que %d jours?", daysToKeep),
                "Confirmation", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            
            if (confirm == JOptionPane.YES_OPTION) {
                try {
                    // The returned count is shown to the user; then the table, the site list and
                    // the filters are refreshed so deleted records disappear.
                    int deletedCount = historyService.cleanOldHistory(daysToKeep);
                    
                    JOptionPane.showMessageDialog(this,
                        String.format("%d enregistrements supprimés", deletedCount),
                        "Nettoyage terminé", JOptionPane.INFORMATION_MESSAGE);
                    
                    // Recharge les données
                    loadHistoryData();
                    // Rebuilt after deletion because a site may have no remaining records.
                    updateSiteFilter();
                    applyFilters();
                    
                } catch (Exception e) {
                    log.error("Erreur lors du nettoyage de l'historique", e);
                    JOptionPane.showMessageDialog(this,
                        "Erreur lors du nettoyage: " + e.getMessage(),
                        "Erreur", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }
    
    /**
     * Null becomes an empty string, so table cells never hold null. Longer text keeps maxLength -
     * 3 characters plus "...", giving exactly maxLength. For example, a 60-character name with
     * maxLength 50 becomes 47 characters plus "..." (50 in total). maxLength is expected to be at
     * least 3.
     */
    private String truncateText(String text, int maxLength) {
        if (text == null) return "";
        if (text.length() <= maxLength) return text;
        // The result length equals maxLength, so the column widths set in createTablePanel stay in
        // proportion to the content.
        return text.substring(0, maxLength - 3) + "...";
    }
    
    /**
     * Renderer personnalisé pour les colonnes booléennes
     */
    private static class BooleanRenderer extends DefaultTableCellRenderer {
        /**
         * The symbols shown for true and false values; one instance is created per Boolean column.
         */
        private final String trueText;
        private final String falseText;
        
        public BooleanRenderer(String trueText, String falseText) {
            this.trueText = trueText;
            this.falseText = falseText;
            setHorizontalAlignment(SwingConstants.CENTER);
        }
        
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            
            // Boolean values show the given symbols in dark green or dark red; any other value is
            // blanked in black, so a reused renderer does not keep the previous cell's text or
            // colour.
            if (value instanceof Boolean) {
                Boolean boolValue = (Boolean) value;
                setText(boolValue ? trueText : falseText);
                setForeground(boolValue ? Color.GREEN.darker() : Color.RED.darker());
            } else {
                setText("");
                setForeground(Color.BLACK);
            }
            
            return this;
        }
    }
}
