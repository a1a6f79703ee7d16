/*
 * A modeless, always-on-top Swing dialog with an image on the left, HTML text in the centre and an
 * OK button that disposes it. The constructor lays out empty labels only. setMessage fills them,
 * then packs and centres the window, so it has to run before the dialog is shown for the window to
 * get its size. Image paths are classpath resources such as the ALERT_IMAGE and INFO_IMAGE
 * constants.
 */
package bj.asin.bjeTokenDriver.windows;

import bj.asin.bjeTokenDriver.BjEtokenDriverApplication;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Fenêtre d'information : un message, une liste HTML et une image d'alerte ou d'information
 */
public class InfoDialog extends JDialog {

    public static final String ALERT_IMAGE = "/static/assets/images/alert.png";
    public static final String INFO_IMAGE = "/static/assets/images/info.png";

    private final JLabel imageLabel = new JLabel();
    private final JLabel messageLabel = new JLabel();

    public InfoDialog() {
        // A null owner makes this a top-level dialog. The false flag makes it modeless, so showing
        // it does not block the caller.
        super((Frame) null, "Information - BJ e-Token Driver", false);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setAlwaysOnTop(true);

        JPanel mainPanel = new JPanel(new BorderLayout(15, 15));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        mainPanel.add(imageLabel, BorderLayout.WEST);
        mainPanel.add(messageLabel, BorderLayout.CENTER);

        JButton okButton = new JButton("OK");
        okButton.addActionListener(e -> dispose());
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.add(okButton);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        setContentPane(mainPanel);
    }

    /**
     * Shows the message, then the HTML list below it, beside the image named by its resource path.
     */
    public void setMessage(String info, String htmlList, String image) {
        // The fixed 380px div makes the label wrap long text. info and htmlList are placed into
        // the HTML exactly as given, so they may carry markup such as a list.
        messageLabel.setText("<html><div style='width: 380px;'>" + info + "<br><br>" + htmlList + "</div></html>");
        URL imageURL = BjEtokenDriverApplication.class.getResource(image);
        // An unknown resource path clears the icon rather than failing.
        imageLabel.setIcon(imageURL != null ? new ImageIcon(imageURL) : null);
        // pack resizes the dialog to the new text and image. Centring comes after it, so it uses
        // the final size.
        pack();
        setLocationRelativeTo(null);
    }
}
