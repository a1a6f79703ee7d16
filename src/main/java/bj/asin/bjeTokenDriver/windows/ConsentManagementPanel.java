/*
 * Builds a Swing panel that lists per-domain site permissions in a table, shows summary counts
 * below it, and lets the user approve, block, remove or edit the selected entry, or open a history
 * dialog. Both services come from the Spring context and are the only source of data: every action
 * calls a service method and then `refreshData`, which reloads the whole list into the table model
 * and recomputes the statistics label. The table model holds the loaded list, and two cell
 * renderers turn the status text and the last-consent timestamp into coloured or formatted cells.
 * Action buttons stay disabled until a row is selected.
 */
package bj.asin.bjeTokenDriver.windows;

import bj.asin.bjeTokenDriver.entities.consent.SitePermission;
import bj.asin.bjeTokenDriver.metier.consent.ConsentService;
import bj.asin.bjeTokenDriver.metier.consent.SitePermissionService;
import bj.asin.bjeTokenDriver.utils.SpringUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Panel de gestion des consentements.
 * Affiche la liste des sites avec leurs permissions et permet leur modification.
 */
public class ConsentManagementPanel extends JPanel {

    private static final Logger log = LoggerFactory.getLogger(ConsentManagementPanel.class);

    /**
     * Field initializers run before the constructor body, so both services are already looked up
     * from the Spring context when `initializeComponents` calls `updateStatsLabel`.
     */
    private final SitePermissionService sitePermissionService = SpringUtil.getBean(SitePermissionService.class);
    private final ConsentService consentService = SpringUtil.getBean(ConsentService.class);

    private JTable sitesTable;
    private SitePermissionTableModel tableModel;
    private JLabel statsLabel;
    private JButton refreshButton;
    private JButton removeButton;
    private JButton blockButton;
    private JButton approveButton;
    private JButton historyButton;

    /**
     * The order matters: components must exist before `setupLayout` adds them, and `loadData`
     * fills the model before the listeners are attached, so the initial load fires no selection
     * events into them.
     */
    public ConsentManagementPanel() {
        initializeComponents();
        setupLayout();
        loadData();
        setupEventListeners();
    }

    private void initializeComponents() {
        setPreferredSize(new Dimension(500, 400));
        setBorder(new EmptyBorder(10, 10, 10, 10));

        // Table model et table
        tableModel = new SitePermissionTableModel();
        // Until `loadData` succeeds, the model's list is null and `getRowCount` reports zero rows,
        // so the table starts empty.
        sitesTable = new JTable(tableModel);
        // With single selection, `getSelectedRow` is the one row every action works on.
        sitesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        sitesTable.setRowHeight(25);
        sitesTable.getTableHeader().setReorderingAllowed(false);

        // Configuration des colonnes
        setupTableColumns();

        // Boutons
        refreshButton = new JButton("Actualiser");
        refreshButton.setIcon(new ImageIcon("🔄"));

        removeButton = new JButton("Supprimer");
        removeButton.setIcon(new ImageIcon("🗑"));
        setupButton(removeButton, new Color(200, 50, 50), Color.WHITE); // Rouge
        // Remove, block and approve start disabled and are switched on only by the selection
        // listener; history and refresh stay enabled throughout.
        removeButton.setEnabled(false);

        blockButton = new JButton("Bloquer");
        blockButton.setIcon(new ImageIcon("🚫"));
        setupButton(blockButton, new Color(150, 0, 0), Color.WHITE); // Rouge foncé
        blockButton.setEnabled(false);

        approveButton = new JButton("Approuver");
        approveButton.setIcon(new ImageIcon("✅"));
        setupButton(approveButton, new Color(0, 150, 0), Color.WHITE); // Vert
        approveButton.setEnabled(false);

        historyButton = new JButton("Historique");
        historyButton.setIcon(new ImageIcon("📋"));
        setupButton(historyButton, new Color(50, 100, 150), Color.WHITE); // Bleu

        // Statistiques
        statsLabel = new JLabel();
        statsLabel.setBorder(BorderFactory.createTitledBorder("Statistiques"));
        statsLabel.setVerticalAlignment(SwingConstants.TOP);
        // Runs a statistics query during construction; on failure it shows a fallback text rather
        // than throwing, so the panel still builds.
        updateStatsLabel();
    }

    private void setupLayout() {
        setLayout(new BorderLayout(10, 10));

        // Panneau principal avec la table
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(new TitledBorder("Sites et Consentements"));

        JScrollPane scrollPane = new JScrollPane(sitesTable);
        scrollPane.setPreferredSize(new Dimension(450, 250));
        mainPanel.add(scrollPane, BorderLayout.CENTER);

        // Panneau de boutons
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
        buttonPanel.add(refreshButton);
        buttonPanel.add(approveButton);
        buttonPanel.add(blockButton);
        buttonPanel.add(removeButton);
        buttonPanel.add(historyButton);

        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        // Layout principal
        add(mainPanel, BorderLayout.CENTER);
        add(statsLabel, BorderLayout.SOUTH);
    }

    private void setupTableColumns() {
        TableColumnModel columnModel = sitesTable.getColumnModel();

        // Largeurs des colonnes
        columnModel.getColumn(0).setPreferredWidth(150); // Domaine
        columnModel.getColumn(1).setPreferredWidth(100); // Statut
        columnModel.getColumn(2).setPreferredWidth(100); // Durée
        columnModel.getColumn(3).setPreferredWidth(130); // Dernier consentement

        // Rendus personnalisés pour les colonnes statut et date
        columnModel.getColumn(1).setCellRenderer(new StatusCellRenderer());
        columnModel.getColumn(3).setCellRenderer(new DateCellRenderer());
    }

    private void setupEventListeners() {
        // Sélection dans la table
        sitesTable.getSelectionModel().addListSelectionListener(e -> {
            // Skipping adjusting events avoids toggling the buttons on every intermediate step of
            // a mouse drag; only the final selection counts.
            if (!e.getValueIsAdjusting()) {
                boolean hasSelection = sitesTable.getSelectedRow() != -1;
                removeButton.setEnabled(hasSelection);
                blockButton.setEnabled(hasSelection);
                approveButton.setEnabled(hasSelection);
            }
        });

        // Double-clic pour modifier
        sitesTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The first click of a double-click has already selected the row, so reading the
                // selection here gives the row that was clicked.
                if (e.getClickCount() == 2) {
                    int row = sitesTable.getSelectedRow();
                    if (row != -1) {
                        editSitePermission(row);
                    }
                }
            }
        });

        // Boutons
        refreshButton.addActionListener(e -> refreshData());
        removeButton.addActionListener(e -> removeSitePermission());
        blockButton.addActionListener(e -> blockSite());
        approveButton.addActionListener(e -> approveSite());
        historyButton.addActionListener(e -> showHistory());
    }

    /**
     * Charge les données dans la table.
     */
    private void loadData() {
        // If the service throws, the model is left untouched, so the table keeps the rows from the
        // previous successful load while the error dialog is shown.
        try {
            List<SitePermission> permissions = sitePermissionService.getAllPermissions();
            tableModel.setSitePermissions(permissions);
            updateStatsLabel();
            log.info("Chargement de {} permissions de sites", permissions.size());
        } catch (Exception e) {
            log.error("Erreur lors du chargement des permissions", e);
            JOptionPane.showMessageDialog(this,
                "Erreur lors du chargement des données: " + e.getMessage(),
                "Erreur",
                JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Actualise les données.
     */
    private void refreshData() {
        // Always pops an information dialog after reloading, so each action that calls this shows
        // that dialog before its own success message.
        loadData();
        JOptionPane.showMessageDialog(this,
            "Données actualisées",
            "Information",
            JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Édite une permission de site.
     */
    private void editSitePermission(int row) {
        SitePermission permission = tableModel.getSitePermission(row);
        if (permission != null) {
            // The dialog is modal-style: `setVisible` is expected to return once the user closes
            // it, and the table is reloaded only when the dialog reports a confirmed change.
            SitePermissionEditDialog dialog = new SitePermissionEditDialog(
                SwingUtilities.getWindowAncestor(this), permission, consentService);
            dialog.setVisible(true);

            if (dialog.isConfirmed()) {
                refreshData(); // Refresh après modification
            }
        }
    }

    /**
     * Supprime une permission de site.
     */
    private void removeSitePermission() {
        // Each action re-reads the selection and bails out on -1 or an out-of-range row, since
        // `getSitePermission` returns null there.
        int row = sitesTable.getSelectedRow();
        if (row == -1) return;

        SitePermission permission = tableModel.getSitePermission(row);
        if (permission == null) return;

        int result = JOptionPane.showConfirmDialog(this,
            "Êtes-vous sûr de vouloir supprimer la permission pour '" + permission.getDomain() + "' ?\n" +
            "Le site reviendra aux paramètres par défaut.",
            "Confirmation de suppression",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE);

        if (result == JOptionPane.YES_OPTION) {
            try {
                // The domain string is the key passed to the service; the selected
                // `SitePermission` object itself is not modified.
                sitePermissionService.removePermission(permission.getDomain());
                refreshData();
                JOptionPane.showMessageDialog(this,
                    "Permission supprimée pour " + permission.getDomain(),
                    "Succès",
                    JOptionPane.INFORMATION_MESSAGE);
            } catch (Exception e) {
                log.error("Erreur lors de la suppression", e);
                JOptionPane.showMessageDialog(this,
                    "Erreur lors de la suppression: " + e.getMessage(),
                    "Erreur",
                    JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Bloque un site.
     */
    private void blockSite() {
        int row = sitesTable.getSelectedRow();
        if (row == -1) return;

        SitePermission permission = tableModel.getSitePermission(row);
        if (permission == null) return;

        int result = JOptionPane.showConfirmDialog(this,
            "Êtes-vous sûr de vouloir bloquer '" + permission.getDomain() + "' ?\n" +
            "Toutes les demandes de ce site seront automatiquement refusées.",
            "Confirmation de blocage",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE);

        if (result == JOptionPane.YES_OPTION) {
            try {
                sitePermissionService.blockSite(permission.getDomain());
                refreshData();
                JOptionPane.showMessageDialog(this,
                    "Site bloqué: " + permission.getDomain(),
                    "Succès",
                    JOptionPane.INFORMATION_MESSAGE);
            } catch (Exception e) {
                log.error("Erreur lors du blocage", e);
                JOptionPane.showMessageDialog(this,
                    "Erreur lors du blocage: " + e.getMessage(),
                    "Erreur",
                    JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Approuve un site pour une durée choisie.
     */
    private void approveSite() {
        int row = sitesTable.getSelectedRow();
        if (row == -1) return;

        SitePermission permission = tableModel.getSitePermission(row);
        if (permission == null) return;

        // Dialogue pour choisir la durée
        String[] durationOptions = {
            "5 minutes", "15 minutes", "30 minutes",
            "1 heure", "4 heures", "1 jour", "1 semaine", "Sans limite"
        };

        // Returns null when the user cancels or closes the dialog, which skips the grant;
        // otherwise it returns one of the option strings.
        String selected = (String) JOptionPane.showInputDialog(this,
            "Choisir la durée d'approbation pour '" + permission.getDomain() + "':",
            "Approuver le site",
            JOptionPane.QUESTION_MESSAGE,
            null,
            durationOptions,
            "1 heure");

        if (selected != null) {
            // For example, choosing "4 heures" gives 240 minutes, and "Sans limite" gives -1, the
            // same sentinel that `getDurationText` displays as "Sans limite".
            Integer durationMinutes = parseDurationFromCombo(selected);
            try {
                sitePermissionService.grantPermission(permission.getDomain(), durationMinutes);
                refreshData();
                JOptionPane.showMessageDialog(this,
                    "Site approuvé: " + permission.getDomain() + " (" + selected + ")",
                    "Succès",
                    JOptionPane.INFORMATION_MESSAGE);
            } catch (Exception e) {
                log.error("Erreur lors de l'approbation", e);
                JOptionPane.showMessageDialog(this,
                    "Erreur lors de l'approbation: " + e.getMessage(),
                    "Erreur",
                    JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Affiche le dialogue d'historique.
     */
    private void showHistory() {
        try {
            // Trouver la fenêtre parent avant d'ouvrir le dialogue
            Window parentWindow = SwingUtilities.getWindowAncestor(this);

            // The parent window can be null when the panel is not yet inside a window;
            // `setLocationRelativeTo(null)` then centres the dialog on the screen.
            HistoryViewerDialog historyDialog = new HistoryViewerDialog();

            // Centrer par rapport à la fenêtre parent si disponible
            historyDialog.setLocationRelativeTo(parentWindow);

            historyDialog.setVisible(true);

        } catch (Exception e) {
            log.error("Erreur lors de l'affichage de l'historique", e);
            JOptionPane.showMessageDialog(this,
                "Erreur lors de l'affichage de l'historique: " + e.getMessage(),
                "Erreur",
                JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Maps each fixed option label to minutes: an hour is 60, a day 1440, a week 7 × 1440 = 10080,
     * and -1 means no limit. Any string outside the list falls back to 60, the same as the
     * dialog's default "1 heure".
     */
    private Integer parseDurationFromCombo(String selection) {
        return switch (selection) {
            case "5 minutes" -> 5;
            case "15 minutes" -> 15;
            case "30 minutes" -> 30;
            case "1 heure" -> 60;
            case "4 heures" -> 240;
            case "1 jour" -> 1440;
            case "1 semaine" -> 10080;
            case "Sans limite" -> -1;
            default -> 60;
        };
    }

    private void updateStatsLabel() {
        try {
            // The four counts come from one service call and fill the HTML template in order:
            // total, approved, blocked, then consent required.
            SitePermissionService.PermissionStatistics stats = sitePermissionService.getStatistics();
            String statsText = String.format(
                "<html><b>Statistiques des sites:</b><br>" +
                "Total: %d sites<br>" +
                "Approuvés: %d<br>" +
                "Bloqués: %d<br>" +
                "Consentement requis: %d</html>",
                stats.totalCount, stats.approvedCount, stats.blockedCount, stats.consentRequiredCount);
            statsLabel.setText(statsText);
        } catch (Exception e) {
            log.warn("Erreur lors de la mise à jour des statistiques", e);
            statsLabel.setText("<html><b>Statistiques non disponibles</b></html>");
        }
    }

    /**
     * Styles a coloured action button and adds a hover effect that lightens it while the pointer
     * is over it.
     */
    private void setupButton(JButton button, Color backgroundColor, Color textColor) {
        button.setBackground(backgroundColor);
        button.setForeground(textColor);
        button.setOpaque(true);
        button.setBorderPainted(true);
        button.setFocusPainted(false);
        button.setContentAreaFilled(true);
        // Replaces the look-and-feel delegate with the basic one, which paints the background
        // colour set above instead of the platform's own button rendering.
        button.setUI(new javax.swing.plaf.basic.BasicButtonUI());

        // Effet de survol
        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                // Disabled buttons are left alone, so hovering over a greyed-out button does not
                // change its colour; the original colour is captured by the closure and restored
                // on exit.
                if (button.isEnabled()) {
                    button.setBackground(backgroundColor.brighter());
                }
            }
            @Override
            public void mouseExited(MouseEvent e) {
                if (button.isEnabled()) {
                    button.setBackground(backgroundColor);
                }
            }
        });
    }

    /**
     * Table model pour les permissions de sites.
     */
    private static class SitePermissionTableModel extends AbstractTableModel {
        private final String[] columnNames = {"Domaine", "Statut", "Durée", "Dernier consentement"};
        /**
         * Replaced wholesale by each load and never copied here, so the model reads whatever list
         * the service returned.
         */
        private List<SitePermission> sitePermissions;

        public void setSitePermissions(List<SitePermission> sitePermissions) {
            this.sitePermissions = sitePermissions;
            // Tells the table that every row may have changed, which also makes the table drop its
            // current selection.
            fireTableDataChanged();
        }

        public SitePermission getSitePermission(int row) {
            // Rows outside the loaded list yield null, which every caller treats as "nothing to
            // act on".
            if (row >= 0 && row < sitePermissions.size()) {
                return sitePermissions.get(row);
            }
            return null;
        }

        @Override
        public int getRowCount() {
            return sitePermissions != null ? sitePermissions.size() : 0;
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public String getColumnName(int column) {
            return columnNames[column];
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Rows past the end of the list return null instead of throwing, which
            // `DateCellRenderer` then shows as "Jamais" in the date column.
            if (sitePermissions == null || rowIndex >= sitePermissions.size()) {
                return null;
            }

            SitePermission permission = sitePermissions.get(rowIndex);
            return switch (columnIndex) {
                case 0 -> permission.getDomain();
                // Status and duration are converted to display text here, so the status renderer
                // receives the French label, not the enum value.
                case 1 -> getStatusText(permission.getPermissionType());
                case 2 -> getDurationText(permission.getConsentDurationMinutes());
                // Returned raw; `DateCellRenderer` does the formatting, so sorting or comparison
                // on this column sees the timestamp object.
                case 3 -> permission.getLastConsentGiven();
                default -> null;
            };
        }

        private String getStatusText(SitePermission.PermissionType type) {
            // The default branch covers any enum constant besides the three listed, which are
            // shown as "Inconnu" and rendered white.
            return switch (type) {
                case APPROVED -> "Approuvé";
                case BLOCKED -> "Bloqué";
                case ASK_CONSENT -> "Demander";
                default -> "Inconnu";
            };
        }

        /**
         * Checks run from special values to ranges, using integer division: 45 gives "45 min", 90
         * gives "1h", 2000 gives "1j". Null means "Par défaut", -1 "Sans limite", 0 "À chaque
         * fois", and any other negative number falls into the "min" branch, e.g. -5 gives "-5
         * min".
         */
        private String getDurationText(Integer minutes) {
            if (minutes == null) return "Par défaut";
            if (minutes == -1) return "Sans limite";
            if (minutes == 0) return "À chaque fois";
            if (minutes < 60) return minutes + " min";
            if (minutes < 1440) return (minutes / 60) + "h";
            return (minutes / 1440) + "j";
        }
    }

    /**
     * Renderer personnalisé pour la colonne statut.
     */
    private static class StatusCellRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                                                     boolean isSelected, boolean hasFocus,
                                                     int row, int column) {
            // The superclass call sets up the label text and the selection colours first; the code
            // below overrides only the colours.
            Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            // Selected rows keep the table's selection colours so the highlight stays visible.
            // Because the renderer component is reused for every cell, each branch sets both
            // colours, including the white/black fallback.
            if (!isSelected) {
                String status = (String) value;
                if ("Approuvé".equals(status)) {
                    c.setBackground(new Color(200, 255, 200)); // Vert clair
                    c.setForeground(new Color(0, 100, 0));
                } else if ("Bloqué".equals(status)) {
                    c.setBackground(new Color(255, 200, 200)); // Rouge clair
                    c.setForeground(new Color(150, 0, 0));
                } else if ("Demander".equals(status)) {
                    c.setBackground(new Color(255, 255, 200)); // Jaune clair
                    c.setForeground(new Color(150, 100, 0));
                } else {
                    c.setBackground(Color.WHITE);
                    c.setForeground(Color.BLACK);
                }
            }

            return c;
        }
    }

    /**
     * Renderer pour les dates.
     */
    private static class DateCellRenderer extends DefaultTableCellRenderer {
        private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                                                     boolean isSelected, boolean hasFocus,
                                                     int row, int column) {
            // Timestamps are shown as day/month/year hour:minute, for example "05/03/2024 14:07";
            // null becomes "Jamais", and any other value type is passed through unchanged.
            if (value != null && value instanceof LocalDateTime) {
                LocalDateTime date = (LocalDateTime) value;
                value = date.format(formatter);
            } else if (value == null) {
                value = "Jamais";
            }

            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
    }
}
