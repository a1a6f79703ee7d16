package bj.asin.bjeTokenDriver.windows;

import bj.asin.bjeTokenDriver.BjEtokenDriverApplication;
import bj.asin.bjeTokenDriver.utils.Util;

import java.awt.BorderLayout;
import java.awt.Color;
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsentDialog extends JDialog {
    
    private static final Logger log = LoggerFactory.getLogger(ConsentDialog.class);
    private static final int AUTO_DENY_TIMEOUT_SECONDS = 60; // 60 secondes sans réponse = refus automatique
    
    /**
     * Stays null until a button, the close box or the timeout records a decision. Each of those
     * paths stops the timer first, so a later tick cannot overwrite the choice.
     */
    private final AtomicReference<ConsentResult> result = new AtomicReference<>(null);
    private final String siteDomain;
    private final String documentNames;
    private final Integer suggestedDurationMinutes;
    
    private Timer timeoutTimer;
    private JLabel countdownLabel;
    private int remainingSeconds;
    
    public ConsentDialog(String siteDomain, String documentNames, Integer suggestedDurationMinutes) {
        // The dialog is modal with no owner, so setVisible(true) blocks until dispose() is called
        // from one of the decision methods.
        super((Frame) null, "Demande de Consentement - BJ e-Token Driver", true);
        this.siteDomain = siteDomain != null ? siteDomain : "site inconnu";
        this.documentNames = documentNames != null ? documentNames : "document non spécifié";
        // A null suggestion is shown as 60 minutes. This only affects the label; the combo box
        // below has its own default.
        this.suggestedDurationMinutes = suggestedDurationMinutes != null ? suggestedDurationMinutes : 60;
        this.remainingSeconds = AUTO_DENY_TIMEOUT_SECONDS;
        
        initializeDialog();
        setupComponents();
        // The countdown starts here, before the dialog is shown, so it also counts the time spent
        // on layout and the sound.
        setupTimeoutTimer();
        pack();
        setLocationRelativeTo(null);
        setAlwaysOnTop(true);
        toFront();
        requestFocus();
        Util.playSound("mixkit-elevator-tone-2863.wav");
        // This logs the raw arguments, so a null shows as null rather than as the placeholder
        // text.
        log.info("Dialog de consentement affiché pour: {} - Documents: {}", siteDomain, documentNames);
    }
    
    /**
     * Affiche la dialog et retourne le résultat
     */
    public static ConsentResult showConsentDialog(String siteDomain, String documentNames, Integer suggestedDurationMinutes) {
        AtomicReference<ConsentResult> resultRef = new AtomicReference<>(null);
        
        try {
            // The modal setVisible(true) keeps pumping events inside this EDT task, so the timer
            // and buttons still work. getResult() is read only after dispose().
            SwingUtilities.invokeAndWait(() -> {
                ConsentDialog dialog = new ConsentDialog(siteDomain, documentNames, suggestedDurationMinutes);
                dialog.setVisible(true);
                resultRef.set(dialog.getResult());
            });
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        // This is null if the EDT call was interrupted or failed, since no decision was recorded;
        // callers must handle null.
        return resultRef.get();
    }
    
    private void initializeDialog() {
        // Closing the window is not ignored; windowClosing below turns it into a denial with its
        // own reason.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE); // Empêche la fermeture par X
        setAlwaysOnTop(true);
        setResizable(false);
        
        // Icône de l'application
        URL iconURL = BjEtokenDriverApplication.class.getResource("/static/assets/images/logo.png");
        if (iconURL != null) {
            try {
                Image image = new ImageIcon(iconURL).getImage().getScaledInstance(48, 48, Image.SCALE_SMOOTH);
                setIconImage(image);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        // Gestionnaire de fermeture via X
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                denyRequest("Fermé par l'utilisateur");
            }
        });
    }
    
	private void setupComponents() {
        setLayout(new BorderLayout(10, 10));
        
        // Panel principal
        JPanel mainPanel = new JPanel(new BorderLayout(15, 15));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        mainPanel.setBackground(Color.WHITE);
        
        // === Panel d'en-tête avec icône ===
        JPanel headerPanel = new JPanel(new BorderLayout(10, 10));
        headerPanel.setBackground(Color.WHITE);
        
        // Icône d'avertissement
        JLabel iconLabel = new JLabel();
        try {
            // If the resource is missing, getResource returns null and the ImageIcon constructor
            // throws, which leads to the text fallback.
            ImageIcon warningIcon = new ImageIcon(getClass().getResource("/javax/swing/plaf/metal/icons/ocean/warning.png"));
            iconLabel.setIcon(warningIcon);
        } catch (Exception e) {
            // Fallback si l'icône n'est pas trouvée
            iconLabel.setText("⚠");
            iconLabel.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 32));
            iconLabel.setForeground(Color.ORANGE);
        }
        iconLabel.setHorizontalAlignment(SwingConstants.CENTER);
        
        // Titre principal
        JLabel titleLabel = new JLabel("Demande d'Autorisation de Signature");
        titleLabel.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
        titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        
        headerPanel.add(iconLabel, BorderLayout.WEST);
        headerPanel.add(titleLabel, BorderLayout.CENTER);
        
        // === Panel d'informations ===
        JPanel infoPanel = new JPanel(new GridBagLayout());
        infoPanel.setBackground(Color.WHITE);
        infoPanel.setBorder(BorderFactory.createTitledBorder("Détails de la demande"));
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.anchor = GridBagConstraints.WEST;
        
        // Site source
        gbc.gridx = 0; gbc.gridy = 0;
        infoPanel.add(new JLabel("Site source:"), gbc);
        gbc.gridx = 1;
        // Escaped and wrapped like the document names, so that markup in the domain stays text.
        JLabel siteLabel = new JLabel("<html>" + escapeHtml(siteDomain) + "</html>");
        siteLabel.setFont(siteLabel.getFont().deriveFont(Font.BOLD));
        siteLabel.setForeground(new Color(0, 100, 200));
        infoPanel.add(siteLabel, gbc);
        
        // Document(s)
        gbc.gridx = 0; gbc.gridy = 1;
        infoPanel.add(new JLabel("Document(s):"), gbc);
        gbc.gridx = 1;
        // The <html> wrapper makes Swing render markup, so the names are escaped to keep
        // characters like "<" from being read as tags.
        JLabel docLabel = new JLabel("<html>" + escapeHtml(documentNames) + "</html>");
        docLabel.setFont(docLabel.getFont().deriveFont(Font.BOLD));
        infoPanel.add(docLabel, gbc);
        
        // Durée
        gbc.gridx = 0; gbc.gridy = 2;
        infoPanel.add(new JLabel("Durée du consentement:"), gbc);
        gbc.gridx = 1;
        String durationText = getDurationText(suggestedDurationMinutes);
        JLabel durationLabel = new JLabel(durationText);
        durationLabel.setFont(durationLabel.getFont().deriveFont(Font.BOLD));
        infoPanel.add(durationLabel, gbc);
        
        // === Panel de modification de durée ===
        JPanel durationPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        durationPanel.setBackground(Color.WHITE);
        durationPanel.setBorder(BorderFactory.createTitledBorder("Modifier la durée (optionnel)"));
        
        String[] durationOptions = {
            "5 minutes", "15 minutes", "30 minutes", "1 heure", 
            "4 heures", "1 jour", "1 semaine", "Sans limite", "Demander à chaque fois"
        };
        JComboBox<String> durationCombo = new JComboBox<>(durationOptions);
        // Index 3 is "1 heure", kept when no option matches suggestedDurationMinutes; else the
        // option of the suggested duration is selected, so approving untouched grants it.
        durationCombo.setSelectedIndex(3); // Valeur par défaut
        for (String option : durationOptions) {
            if (parseDurationFromCombo(option).equals(suggestedDurationMinutes)) durationCombo.setSelectedItem(option);
        }
        durationPanel.add(new JLabel("Nouvelle durée:"));
        durationPanel.add(durationCombo);
        
        // === Panel de boutons ===
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 10));
        buttonPanel.setBackground(Color.WHITE);
        
        // Bouton Autoriser (vert)
        JButton allowButton = new JButton("Autoriser la signature");
        setupButton(allowButton, new Color(0, 150, 0), Color.WHITE);
        allowButton.setFont(allowButton.getFont().deriveFont(Font.BOLD));
        allowButton.setPreferredSize(new Dimension(180, 35));
        allowButton.addActionListener(e -> {
            // The combo is not editable and always has a selection, so getSelectedItem() is one of
            // the option strings.
            Integer selectedDuration = parseDurationFromCombo(durationCombo.getSelectedItem().toString());
            approveRequest(selectedDuration);
        });
        
        // Bouton Refuser (rouge)
        JButton denyButton = new JButton("Refuser");
        setupButton(denyButton, new Color(200, 0, 0), Color.WHITE);
        denyButton.setFont(denyButton.getFont().deriveFont(Font.BOLD));
        denyButton.setPreferredSize(new Dimension(100, 35));
        denyButton.addActionListener(e -> denyRequest("Refusé par l'utilisateur"));
        
        // Bouton Bloquer le site (rouge foncé)
        JButton blockButton = new JButton("Bloquer ce site");
        setupButton(blockButton, new Color(150, 0, 0), Color.WHITE);
        blockButton.setPreferredSize(new Dimension(130, 35));
        blockButton.addActionListener(e -> blockSite());
        
        buttonPanel.add(allowButton);
        buttonPanel.add(denyButton);
        buttonPanel.add(blockButton);
        
        // === Panel de compte à rebours ===
        JPanel countdownPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        countdownPanel.setBackground(new Color(255, 255, 200));
        countdownPanel.setBorder(BorderFactory.createLineBorder(Color.ORANGE));
        
        countdownLabel = new JLabel();
        countdownLabel.setFont(countdownLabel.getFont().deriveFont(Font.BOLD));
        countdownLabel.setForeground(Color.RED);
        updateCountdownLabel();
        
        countdownPanel.add(new JLabel("⏰ "));
        countdownPanel.add(countdownLabel);
        
        // Assemblage du panel principal
        mainPanel.add(headerPanel, BorderLayout.NORTH);
        
        JPanel centerPanel = new JPanel(new BorderLayout(10, 10));
        centerPanel.setBackground(Color.WHITE);
        centerPanel.add(infoPanel, BorderLayout.NORTH);
        centerPanel.add(durationPanel, BorderLayout.CENTER);
        mainPanel.add(centerPanel, BorderLayout.CENTER);
        
        JPanel bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.setBackground(Color.WHITE);
        bottomPanel.add(countdownPanel, BorderLayout.NORTH);
        bottomPanel.add(buttonPanel, BorderLayout.CENTER);
        mainPanel.add(bottomPanel, BorderLayout.SOUTH);
        
        add(mainPanel);
        allowButton.requestFocusInWindow(); // Focus par défaut
    }
    
    private void setupTimeoutTimer() {
        timeoutTimer = new Timer(1000, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The value is decremented before the check, so 60 ticks of 1000 ms lead to the
                // denial, and the label briefly shows 0.
                remainingSeconds--;
                updateCountdownLabel();
                
                if (remainingSeconds <= 0) {
                    timeoutTimer.stop();
                    denyRequest("Timeout - aucune réponse de l'utilisateur");
                }
            }
        });
        timeoutTimer.start();
    }
    
    private void updateCountdownLabel() {
        countdownLabel.setText(String.format("Refus automatique dans %d secondes", remainingSeconds));
    }
    
    private void approveRequest(Integer durationMinutes) {
        // The timer is stopped first so a tick queued after the click cannot replace the approval
        // with a timeout denial.
        timeoutTimer.stop();
        result.set(new ConsentResult(true, false, durationMinutes, "Autorisé par l'utilisateur"));
        dispose();
    }
    
    private void denyRequest(String reason) {
        timeoutTimer.stop();
        // A denial carries no duration and does not block the site.
        result.set(new ConsentResult(false, false, null, reason));
        dispose();
    }
    
    private void blockSite() {
        timeoutTimer.stop();
        // A block is recorded as not approved, so callers that only check isApproved() treat it as
        // a denial.
        result.set(new ConsentResult(false, true, null, "Site bloqué par l'utilisateur"));
        dispose();
    }
    
    private ConsentResult getResult() {
        return result.get();
    }
    
    /**
     * Encoding shared with parseDurationFromCombo: null or 0 means ask each time, and -1 means
     * unlimited. Other values are truncated to whole hours or days, so 90 gives "1 heure(s)" and
     * 10080 gives "7 jour(s)".
     */
    private String getDurationText(Integer minutes) {
        if (minutes == null || minutes == 0) {
            return "Demander à chaque fois";
        } else if (minutes == -1) {
            return "Sans limite";
        } else if (minutes < 60) {
            return minutes + " minute(s)";
        } else if (minutes < 1440) { // moins d'un jour
            return (minutes / 60) + " heure(s)";
        } else {
            return (minutes / 1440) + " jour(s)";
        }
    }
    
    /**
     * The cases must match the durationOptions strings exactly. Any other text falls back to 60
     * minutes.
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
            case "Demander à chaque fois" -> 0;
            default -> 60;
        };
    }
    
    /**
     * "&" is replaced first; done later, it would re-escape the entities produced by the other
     * replacements.
     */
    private String escapeHtml(String text) {
        if (text == null) return "";
        return text.replace("&", "&amp;")
                   .replace("<", "&lt;")
                   .replace(">", "&gt;")
                   .replace("\"", "&quot;");
    }
    
    private void setupButton(JButton button, Color backgroundColor, Color textColor) {
        button.setBackground(backgroundColor);
        button.setForeground(textColor);
        button.setOpaque(true);
        button.setBorderPainted(true);
        button.setFocusPainted(false);
        button.setContentAreaFilled(true);
        
        // This swaps in the basic UI so the background color set above is actually painted instead
        // of the look-and-feel's own button background.
        button.setUI(new javax.swing.plaf.basic.BasicButtonUI());
        
        // Effet de hover
        button.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseEntered(java.awt.event.MouseEvent e) {
                // Disabled buttons keep their color, so hovering gives no sign that they can be
                // clicked.
                if (button.isEnabled()) {
                    button.setBackground(backgroundColor.brighter());
                }
            }
            @Override
            public void mouseExited(java.awt.event.MouseEvent e) {
                if (button.isEnabled()) {
                    button.setBackground(backgroundColor);
                }
            }
        });
    }
    
    /**
     * Classe de résultat retournée par la dialog
     */
    public static class ConsentResult {
        private final boolean approved;
        private final boolean siteBlocked;
        private final Integer durationMinutes;
        private final String reason;
        
        public ConsentResult(boolean approved, boolean siteBlocked, Integer durationMinutes, String reason) {
            this.approved = approved;
            this.siteBlocked = siteBlocked;
            this.durationMinutes = durationMinutes;
            this.reason = reason;
        }
        
        public boolean isApproved() { return approved; }
        public boolean isSiteBlocked() { return siteBlocked; }
        public Integer getDurationMinutes() { return durationMinutes; }
        public String getReason() { return reason; }
        
        @Override
        public String toString() {
            // Non-approved results have a null duration, which %d prints as "null".
            return String.format("ConsentResult{approved=%s, blocked=%s, duration=%d, reason='%s'}", 
                               approved, siteBlocked, durationMinutes, reason);
        }
    }
}
