/*
 * Shows a modal dialog that edits one site's consent status and duration and saves the choice
 * through ConsentService. The constructor runs in a fixed order: it creates the widgets, lays them
 * out, fills them from the SitePermission, then wires the listeners. populateFields turns the
 * permission type and minute count into combo labels, and savePermission turns the selected labels
 * back into a consent decision. The confirmed flag tells the caller whether a save went through.
 * Combo entries are matched as exact French strings in the combo list, in populateFields, in
 * savePermission and in parseDurationFromCombo, so any label change must be made in all of them.
 */
package bj.asin.bjeTokenDriver.windows;

import bj.asin.bjeTokenDriver.entities.consent.SitePermission;
import bj.asin.bjeTokenDriver.metier.consent.ConsentService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicButtonUI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog pour modifier les permissions d'un domaine
 */
public class SitePermissionEditDialog extends JDialog {
    private static final Logger log = LoggerFactory.getLogger(SitePermissionEditDialog.class);

    /**
     * Only read here: its domain, type and minutes fill the fields. Changes go to consentService,
     * not into this object.
     */
    private final SitePermission permission;
    private final ConsentService consentService;
    /**
     * Becomes true only after a save completes without an exception. Cancel, closing the window or
     * a failed save leave it false.
     */
    private boolean confirmed = false;

    // Composants UI
    private JTextField domainField;
    private JComboBox<String> statusCombo;
    private JComboBox<String> durationCombo;
    private JButton saveButton;
    private JButton cancelButton;

    public SitePermissionEditDialog(Window parent, SitePermission permission, ConsentService consentService) {
        // APPLICATION_MODAL makes the caller's setVisible(true) block until dispose, so
        // isConfirmed can be read right after the dialog closes.
        super(parent, "Modifier la permission du site", ModalityType.APPLICATION_MODAL);
        this.permission = permission;
        this.consentService = consentService;

        // The order is required: populateFields and setupEventListeners use combos created by
        // initializeComponents. Because listeners are attached last, the selections made while
        // populating fire none of them.
        initializeComponents();
        setupLayout();
        populateFields();
        setupEventListeners();

        pack();
        setLocationRelativeTo(parent);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    private void initializeComponents() {
        // Champ domaine (non éditable)
        domainField = new JTextField(20);
        // The domain identifies the permission being edited and is passed as-is to the service, so
        // it is shown but cannot be edited.
        domainField.setEditable(false);
        domainField.setBackground(Color.LIGHT_GRAY);

        // Statut
        statusCombo = new JComboBox<>(new String[]{
                "Approuvé",
                "Bloqué",
                "Demander consentement"
        });

        // Durée
        durationCombo = new JComboBox<>(new String[]{
                "Par défaut",
                "Demander à chaque fois",
                "5 minutes",
                "15 minutes",
                "30 minutes",
                "1 heure",
                "4 heures",
                "1 jour",
                "1 semaine",
                "Sans limite"
        });

        // Boutons
        saveButton = new JButton("Enregistrer");
        // Green background with white text; setupButton also adds the hover brightening.
        setupButton(saveButton, new Color(0, 150, 0), Color.WHITE);
        saveButton.setPreferredSize(new Dimension(120, 30));

        cancelButton = new JButton("Annuler");
        cancelButton.setPreferredSize(new Dimension(120, 30));
    }

    private void setupLayout() {
        setLayout(new BorderLayout());

        // Panel principal
        JPanel mainPanel = new JPanel(new GridBagLayout());
        mainPanel.setBorder(new EmptyBorder(20, 20, 20, 20));

        // One constraints object is reused for every row. Each label cell resets fill and weightx
        // so that only the value column stretches horizontally.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.anchor = GridBagConstraints.WEST;

        // Domaine
        gbc.gridx = 0; gbc.gridy = 0;
        mainPanel.add(new JLabel("Domaine:"), gbc);
        gbc.gridx = 1; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.weightx = 1.0;
        mainPanel.add(domainField, gbc);

        // Statut
        gbc.gridx = 0; gbc.gridy = 1; gbc.fill = GridBagConstraints.NONE; gbc.weightx = 0;
        mainPanel.add(new JLabel("Statut:"), gbc);
        gbc.gridx = 1; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.weightx = 1.0;
        mainPanel.add(statusCombo, gbc);

        // Durée
        gbc.gridx = 0; gbc.gridy = 2; gbc.fill = GridBagConstraints.NONE; gbc.weightx = 0;
        mainPanel.add(new JLabel("Durée:"), gbc);
        gbc.gridx = 1; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.weightx = 1.0;
        mainPanel.add(durationCombo, gbc);

        // Note explicative
        gbc.gridx = 0; gbc.gridy = 3; gbc.gridwidth = 2;
        // gridwidth 2 makes the note span both columns; it is the last row, so the width is never
        // reset.
        JLabel infoLabel = new JLabel("<html><i>La durée s'applique uniquement si le statut est 'Approuvé' ou 'Demander consentement'</i></html>");
        infoLabel.setForeground(Color.GRAY);
        mainPanel.add(infoLabel, gbc);

        // Panel des boutons
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
        buttonPanel.add(saveButton);
        buttonPanel.add(cancelButton);

        add(mainPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
    }

    private void populateFields() {
        // The status switch has no default branch, so a type other than the three handled keeps
        // the combo's first item, "Approuvé".
        domainField.setText(permission.getDomain());

        // Statut
        switch (permission.getPermissionType()) {
            case APPROVED:
                statusCombo.setSelectedItem("Approuvé");
                break;
            case BLOCKED:
                statusCombo.setSelectedItem("Bloqué");
                break;
            case ASK_CONSENT:
                statusCombo.setSelectedItem("Demander consentement");
                break;
        }

        // Durée
        Integer duration = permission.getConsentDurationMinutes();
        // Minutes map to labels: null is the default, 0 asks every time, -1 means no limit, and
        // for example 240 shows "4 heures". Any other value falls back to "Par défaut", so saving
        // without touching the combo sends null for it.
        if (duration == null) {
            durationCombo.setSelectedItem("Par défaut");
        } else if (duration == 0) {
            durationCombo.setSelectedItem("Demander à chaque fois");
        } else if (duration == 5) {
            durationCombo.setSelectedItem("5 minutes");
        } else if (duration == 15) {
            durationCombo.setSelectedItem("15 minutes");
        } else if (duration == 30) {
            durationCombo.setSelectedItem("30 minutes");
        } else if (duration == 60) {
            durationCombo.setSelectedItem("1 heure");
        } else if (duration == 240) {
            durationCombo.setSelectedItem("4 heures");
        } else if (duration == 1440) {
            durationCombo.setSelectedItem("1 jour");
        } else if (duration == 10080) {
            durationCombo.setSelectedItem("1 semaine");
        } else if (duration == -1) {
            durationCombo.setSelectedItem("Sans limite");
        } else {
            // Durée personnalisée - sélectionner par défaut
            durationCombo.setSelectedItem("Par défaut");
        }
    }

    private void setupEventListeners() {
        saveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                savePermission();
            }
        });

        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        // Désactiver la durée si le statut est "Bloqué"
        statusCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String status = (String) statusCombo.getSelectedItem();
                // Only the duration combo's enabled state changes; its selection is kept, although
                // a blocked save ignores it.
                durationCombo.setEnabled(!"Bloqué".equals(status));
            }
        });
    }

    /**
     * Reads both combos, converts the duration, calls the service according to the status, then
     * closes the dialog and confirms. The dialog stays open if any step throws.
     */
    private void savePermission() {
        try {
            String status = (String) statusCombo.getSelectedItem();
            String durationStr = (String) durationCombo.getSelectedItem();

            // The duration is parsed before the switch, but only the approved branch uses it.
            Integer duration = parseDurationFromCombo(durationStr);

            // Appliquer les changements
            switch (status) {
                case "Approuvé":
                    // An approval is recorded as true with the parsed minutes, which may be null
                    // for the default.
                    consentService.recordConsentDecision(permission.getDomain(), true, duration);
                    break;
                case "Bloqué":
                    // A block is recorded as false with a null duration, whatever the duration
                    // combo shows.
                    consentService.recordConsentDecision(permission.getDomain(), false, null);
                    break;
                case "Demander consentement":
                    // Aucune décision n'est enregistrée, seule une trace est émise
                    log.info("Configuration du consentement requis pour {}", permission.getDomain());
                    break;
            }

            // The flag is set and the dialog disposed before the success message, so the message
            // appears after the edit window has closed, over its parent.
            confirmed = true;
            dispose();

            JOptionPane.showMessageDialog(getParent(),
                    "Permission mise à jour pour " + permission.getDomain(),
                    "Succès",
                    JOptionPane.INFORMATION_MESSAGE);

        } catch (Exception e) {
            // An exception leaves confirmed false and keeps the dialog open, so the user can
            // correct the choice and save again.
            log.error("Erreur lors de la sauvegarde", e);
            JOptionPane.showMessageDialog(this,
                    "Erreur lors de la sauvegarde: " + e.getMessage(),
                    "Erreur",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Inverse of the label mapping in populateFields; for example "1 semaine" gives 10080, that is
     * 7 × 1440 minutes. An unknown label gives null, the same as the default.
     */
    private Integer parseDurationFromCombo(String selection) {
        switch (selection) {
            case "Par défaut": return null;
            case "Demander à chaque fois": return 0;
            case "5 minutes": return 5;
            case "15 minutes": return 15;
            case "30 minutes": return 30;
            case "1 heure": return 60;
            case "4 heures": return 240;
            case "1 jour": return 1440;
            case "1 semaine": return 10080;
            case "Sans limite": return -1;
            default: return null;
        }
    }

    private void setupButton(JButton button, Color backgroundColor, Color textColor) {
        button.setBackground(backgroundColor);
        button.setForeground(textColor);
        button.setOpaque(true);
        button.setBorderPainted(true);
        button.setFocusPainted(false);
        button.setContentAreaFilled(true);
        // BasicButtonUI replaces the look-and-feel delegate so the custom background color is
        // actually painted.
        button.setUI(new BasicButtonUI());

        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                // Hover brightens the button only while it is enabled, and exiting restores the
                // original color captured by this listener.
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
     * Meaningful after the modal dialog has closed: true only when the last save completed without
     * an exception.
     */
    public boolean isConfirmed() {
        return confirmed;
    }
}
