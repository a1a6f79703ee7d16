/*
 * Collects a password from the user through Swing dialogs and hands back either the typed
 * characters or a PasswordWithDuration that also records whether and for how long to memorize it.
 * askPassword uses a JOptionPane confirm dialog on the calling thread. The other two methods build
 * their own modal JDialog inside SwingUtilities.invokeAndWait, so the caller blocks until the
 * dialog is disposed. OK or Enter writes the result into an AtomicReference; Cancel, closing the
 * window or an exception leaves it null, so null always means no answer. The main method runs the
 * memorization variant with no error message.
 */
package bj.asin.bjeTokenDriver.windows;

import bj.asin.bjeTokenDriver.BjEtokenDriverApplication;
import bj.asin.bjeTokenDriver.payload.enums.PasswordMemorizationDuration;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class PasswordPrompt {

    /**
     * Holder for the result of the memorization dialog. The constructor stores the password array
     * reference as given without copying it, so the caller holds the same array and can clear it
     * after use.
     */
    public static class PasswordWithDuration {
        private final char[] password;
        private final boolean shouldMemorize;
        private final PasswordMemorizationDuration duration;

        public PasswordWithDuration(char[] password, boolean shouldMemorize, PasswordMemorizationDuration duration) {
            this.password = password;
            this.shouldMemorize = shouldMemorize;
            this.duration = duration;
        }

        public char[] getPassword() { return password; }
        public boolean shouldMemorize() { return shouldMemorize; }
        public PasswordMemorizationDuration getDuration() { return duration; }
    }

    /**
     * Affiche une boîte de dialogue avec une icône personnalisée et un titre personnalisé
     */
    public static char[] askPassword(String appName, String iconPath) {
        // Builds the message panel with the label above a 20-column field. showConfirmDialog is
        // modal and returns only when the user answers or closes the window.
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        JLabel label = new JLabel("Entrez votre mot de passe :");
        JPasswordField pass = new JPasswordField(20);

        panel.add(label, BorderLayout.NORTH);
        panel.add(pass, BorderLayout.CENTER);

        // Charger l'icône depuis le classpath
        ImageIcon icon = null;
        // The path is resolved through BjEtokenDriverApplication's class, so a path without a
        // leading slash is relative to that class's package. A missing resource leaves icon null,
        // and the dialog then shows no icon.
        URL iconURL = BjEtokenDriverApplication.class.getResource(iconPath);
        if (iconURL != null) {
            icon = new ImageIcon(iconURL);
        }

        int result = JOptionPane.showConfirmDialog(
                null,
                panel,
                appName,                // Nom passé en argument
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE,
                icon                     // Icône chargée
        );

        // Only OK yields characters; Cancel and closing the window return null. OK on an empty
        // field gives an empty array, not null.
        if (result == JOptionPane.OK_OPTION) {
            return pass.getPassword(); // char[] pour sécurité
        }
        return null;
    }

    /**
     * Version bloquante simple - ouvre une fenêtre personnalisée et attend
     */
    public static char[] askPasswordBlocking(String appName, String iconPath) {
        // Lambdas can only capture effectively final locals, so the value typed on the event
        // thread comes back through this reference. It stays null unless OK or Enter sets it.
        final AtomicReference<char[]> passwordRef = new AtomicReference<>(null);

        try {
            // invokeAndWait runs the builder on the event dispatch thread and returns only when it
            // finishes. That happens after the user acts, because setVisible(true) on the modal
            // dialog blocks until dispose. Swing's invokeAndWait rejects calls made from the event
            // dispatch thread itself, so this method must be called from another thread.
            SwingUtilities.invokeAndWait(() -> {
                // Créer la fenêtre modale de saisie
                JDialog dialog = new JDialog((Frame)null, appName, true);
                dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

                // S'assurer que la fenêtre reste visible
                dialog.setAlwaysOnTop(true);

                JPanel panel = new JPanel(new BorderLayout(10, 10));
                panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

                JLabel label = new JLabel("Entrez votre mot de passe :");
                label.setHorizontalAlignment(SwingConstants.CENTER);

                JPasswordField pass = new JPasswordField(30);

                panel.add(label, BorderLayout.NORTH);
                panel.add(pass, BorderLayout.CENTER);

                // Boutons personnalisés
                JPanel buttonPanel = new JPanel(new FlowLayout());
                JButton okButton = new JButton("OK");
                JButton cancelButton = new JButton("Annuler");

                okButton.addActionListener(e -> {
                    // getPassword returns a new char array, which is stored before dispose
                    // unblocks setVisible and lets invokeAndWait return.
                    passwordRef.set(pass.getPassword());
                    dialog.dispose();
                });

                // Cancel disposes without setting the reference, so the method returns null.
                cancelButton.addActionListener(e -> {
                    dialog.dispose();
                });

                // Ajouter aussi Enter pour valider
                pass.addActionListener(e -> {
                    // Enter in a password field fires an action event, so Enter validates exactly
                    // as OK does.
                    passwordRef.set(pass.getPassword());
                    dialog.dispose();
                });

                buttonPanel.add(okButton);
                buttonPanel.add(cancelButton);
                panel.add(buttonPanel, BorderLayout.SOUTH);

                // Charger et définir l'icône
                URL iconURL = PasswordPrompt.class.getResource(iconPath);
                if (iconURL != null) {
                    try {
                        // Redimensionner l'icône pour l'affichage
                        Image image = new ImageIcon(iconURL).getImage();
                        // The image is scaled to 48×48 for the window icon. Any failure is printed
                        // and the dialog still opens without an icon.
                        Image scaledImage = image.getScaledInstance(48, 48, Image.SCALE_SMOOTH);
                        dialog.setIconImage(scaledImage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                dialog.setContentPane(panel);
                // pack fixes the size before setLocationRelativeTo, which needs that size to
                // center the window; a null argument centers it on the screen.
                dialog.pack();
                dialog.setLocationRelativeTo(null);
                dialog.setResizable(false);

                // Focus sur le champ de mot de passe
                pass.requestFocusInWindow();

                // S'assurer que la fenêtre est au premier plan
                dialog.toFront();
                dialog.requestFocus();

                // Blocks here until one of the listeners or the close button disposes the dialog.
                dialog.setVisible(true);
            });
        } catch (Exception e) {
            // Interruption or an exception thrown while building the dialog is only printed; the
            // method then returns whatever the reference holds, which is null unless the user had
            // already validated.
            e.printStackTrace();
        }

        return passwordRef.get();
    }

    /**
     * Version avec support de la mémorisation et durée de mémorisation
     */
    public static PasswordWithDuration askPasswordWithDuration(String appName, String iconPath) {
        // Passes no error message and attempt 0, so the dialog shows neither the red error line
        // nor the attempt counter.
        return askPasswordWithDuration(appName, iconPath, null, 0);
    }

    /**
     * Version avec support des messages d'erreur et nombre de tentatives
     */
    public static PasswordWithDuration askPasswordWithDuration(String appName, String iconPath, String errorMessage, int attemptNumber) {
        // Carries the combined result out of the event thread. It stays null on Cancel, on close
        // and on failure.
        final AtomicReference<PasswordWithDuration> resultRef = new AtomicReference<>(null);

        try {
            SwingUtilities.invokeAndWait(() -> {
                // Créer une fenêtre spécifique
                JDialog dialog = new JDialog((Frame)null, appName, true);
                dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

                // S'assurer que la fenêtre reste visible
                dialog.setAlwaysOnTop(true);

                JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
                mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

                // Panel pour l'erreur si nécessaire
                JPanel topPanel = new JPanel(new BorderLayout(5, 10));

                // Ajouter le message d'erreur si présent
                if (errorMessage != null && !errorMessage.isEmpty()) {
                    // Swing renders the label as HTML because the text starts with <html>, which
                    // draws the message in bold red.
                    JLabel errorLabel = new JLabel("<html><div style='color: red; font-weight: bold;'>" + errorMessage + "</div></html>");
                    errorLabel.setHorizontalAlignment(SwingConstants.CENTER);
                    topPanel.add(errorLabel, BorderLayout.NORTH);

                    // Ajouter le nombre de tentatives si > 0
                    if (attemptNumber > 0) {
                        // The counter adds one to attemptNumber and always shows a fixed total of
                        // 3. For example, attemptNumber 1 displays "Tentative 2 / 3". It appears
                        // only when an error message is present and attemptNumber is positive.
                        JLabel attemptLabel = new JLabel("<html><div style='color: #666;'>Tentative " + (attemptNumber + 1) + " / 3</div></html>");
                        attemptLabel.setHorizontalAlignment(SwingConstants.CENTER);
                        topPanel.add(attemptLabel, BorderLayout.SOUTH);
                    }
                }

                // Panel pour le mot de passe
                JLabel passwordLabel = new JLabel("Entrez votre mot de passe :");
                passwordLabel.setHorizontalAlignment(SwingConstants.LEFT);

                JPasswordField passwordField = new JPasswordField(30);

                JPanel passwordPanel = new JPanel(new BorderLayout(5, 5));
                passwordPanel.add(passwordLabel, BorderLayout.NORTH);
                passwordPanel.add(passwordField, BorderLayout.CENTER);

                // Panel pour la mémorisation
                JCheckBox memorizeCheckBox = new JCheckBox("Mémoriser le mot de passe", false);
                memorizeCheckBox.setHorizontalAlignment(SwingConstants.LEFT);

                JLabel durationLabel = new JLabel("Durée de mémorisation :");
                durationLabel.setHorizontalAlignment(SwingConstants.LEFT);
                durationLabel.setEnabled(false);

                // Lists every PasswordMemorizationDuration constant and preselects getDefault().
                // The combo stays disabled until the checkbox is ticked.
                JComboBox<PasswordMemorizationDuration> durationCombo = new JComboBox<>(PasswordMemorizationDuration.values());
                durationCombo.setSelectedItem(PasswordMemorizationDuration.getDefault());
                durationCombo.setEnabled(false);

                // Personnaliser l'affichage du ComboBox
                durationCombo.setRenderer(new DefaultListCellRenderer() {
                    @Override
                    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                        // The super call applies the selection colors and the default toString
                        // text; the text is then replaced by the display name for enum values.
                        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                        if (value instanceof PasswordMemorizationDuration) {
                            setText(((PasswordMemorizationDuration) value).getDisplayName());
                        }
                        return this;
                    }
                });

                // Activer/désactiver la combo selon la checkbox
                memorizeCheckBox.addActionListener(e -> {
                    // Only the enabled state follows the checkbox. The combo keeps its selection
                    // while disabled, so the result carries a duration even when shouldMemorize is
                    // false.
                    boolean isChecked = memorizeCheckBox.isSelected();
                    durationLabel.setEnabled(isChecked);
                    durationCombo.setEnabled(isChecked);
                });

                JPanel durationPanel = new JPanel(new BorderLayout(5, 5));
                durationPanel.add(memorizeCheckBox, BorderLayout.NORTH);
                durationPanel.add(durationLabel, BorderLayout.CENTER);
                durationPanel.add(durationCombo, BorderLayout.SOUTH);

                // Assembler le panel principal
                if (errorMessage != null && !errorMessage.isEmpty()) {
                    // With an error, the error panel goes north and the password and duration
                    // panels are nested in the center. Without an error, the password panel takes
                    // the north slot itself.
                    JPanel centerPanel = new JPanel(new BorderLayout(10, 10));
                    centerPanel.add(passwordPanel, BorderLayout.NORTH);
                    centerPanel.add(durationPanel, BorderLayout.CENTER);

                    mainPanel.add(topPanel, BorderLayout.NORTH);
                    mainPanel.add(centerPanel, BorderLayout.CENTER);
                } else {
                    mainPanel.add(passwordPanel, BorderLayout.NORTH);
                    mainPanel.add(durationPanel, BorderLayout.CENTER);
                }

                // Panel des boutons
                JPanel buttonPanel = new JPanel(new FlowLayout());
                JButton okButton = new JButton("OK");
                JButton cancelButton = new JButton("Annuler");

                okButton.addActionListener(e -> {
                    char[] password = passwordField.getPassword();
                    boolean shouldMemorize = memorizeCheckBox.isSelected();
                    // The duration is read whatever the checkbox state; callers must check
                    // shouldMemorize before using it.
                    PasswordMemorizationDuration duration = (PasswordMemorizationDuration) durationCombo.getSelectedItem();

                    resultRef.set(new PasswordWithDuration(password, shouldMemorize, duration));
                    dialog.dispose();
                });

                cancelButton.addActionListener(e -> {
                    dialog.dispose();
                });

                // Enter pour valider
                passwordField.addActionListener(e -> {
                    // Enter in the password field builds the same result as OK.
                    char[] password = passwordField.getPassword();
                    boolean shouldMemorize = memorizeCheckBox.isSelected();
                    PasswordMemorizationDuration duration = (PasswordMemorizationDuration) durationCombo.getSelectedItem();

                    resultRef.set(new PasswordWithDuration(password, shouldMemorize, duration));
                    dialog.dispose();
                });

                buttonPanel.add(okButton);
                buttonPanel.add(cancelButton);
                mainPanel.add(buttonPanel, BorderLayout.SOUTH);

                // Charger et définir l'icône
                URL iconURL = PasswordPrompt.class.getResource(iconPath);
                // Same icon handling as askPasswordBlocking: scaled to 48×48, and a failure is
                // only printed.
                if (iconURL != null) {
                    try {
                        Image image = new ImageIcon(iconURL).getImage();
                        Image scaledImage = image.getScaledInstance(48, 48, Image.SCALE_SMOOTH);
                        dialog.setIconImage(scaledImage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                dialog.setContentPane(mainPanel);
                // pack must come before centering so setLocationRelativeTo uses the real size.
                dialog.pack();
                dialog.setLocationRelativeTo(null);
                dialog.setResizable(false);

                // Focus sur le champ de mot de passe
                passwordField.requestFocusInWindow();

                // S'assurer que la fenêtre est au premier plan
                dialog.toFront();
                dialog.requestFocus();

                // Modal, so it blocks until an OK, Enter, Cancel or close handler disposes the
                // dialog.
                dialog.setVisible(true);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null means the user cancelled, closed the window or construction failed; callers cannot
        // tell these cases apart.
        return resultRef.get();
    }

    // Exemple d'utilisation
    public static void main(String[] args) {
        // Test de la version blocking avec durée
        PasswordWithDuration result = askPasswordWithDuration("BJ e-Token Driver", "/static/assets/images/logo.png");

        // A null result means cancelled or closed, so getPassword is called only when the dialog
        // returned a value.
        if (result != null) {
            System.out.println("Mot de passe saisi : " + new String(result.getPassword()));
            System.out.println("Mémoriser : " + result.shouldMemorize());
            // getDuration comes from the combo, which getDefault() preselected, even when
            // memorization is unchecked.
            System.out.println("Durée sélectionnée : " + result.getDuration().getDisplayName());
        } else {
            System.out.println("Annulé par l'utilisateur.");
        }
    }
}
