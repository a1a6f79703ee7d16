/*
 * Shows a desktop notification by launching the platform's own tool in a child process: PowerShell
 * on Windows, notify-send on Linux, osascript on macOS. Each method starts the process and returns
 * without waiting, and launch failures are printed rather than thrown. Only the Windows method
 * takes a message; the other two send a fixed text.
 */
package bj.asin.bjeTokenDriver.utils;

public class NotificationSystem {

    private static String notificationTitle = "BJ eToken Driver";

    public static void showWindowsNotification(String message) {
        try {
            String iconPath = "C:\\AppSpace\\bj-etoken-driver\\src\\main\\resources\\static\\assets\\images\\logo.ico";
            // Échapper le texte pour une chaîne PowerShell entre apostrophes
            String safeMessage = String.valueOf(message).replace("'", "''").replace("\"", "");
            String command = "powershell -command \"[System.Reflection.Assembly]::LoadWithPartialName('System.Windows.Forms'); " +
                    "$notify = New-Object System.Windows.Forms.NotifyIcon; " +
                    "$notify.Icon = [System.Drawing.Icon]::ExtractAssociatedIcon('" + iconPath + "'); " +
                    "$notify.BalloonTipTitle = '" + notificationTitle + "'; " +
                    "$notify.BalloonTipText = '" + safeMessage + "'; " +
                    "$notify.Visible = $true; " +
                    "$notify.ShowBalloonTip(5000); " +
                    "Start-Sleep -Seconds 5; " +
                    "$notify.Dispose()\"";
            // The script sleeps 5 seconds before Dispose so the tray icon outlives the 5000 ms
            // balloon.
            Runtime.getRuntime().exec(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showLinuxNotification() {
        try {
            String message = "Message de la notification";
            String iconPath = "/chemin/vers/logo.png";
            // The array form passes each argument unchanged, with no shell parsing of the title or
            // message.
            String[] command = {"notify-send", "-i", iconPath, notificationTitle, message};
            Runtime.getRuntime().exec(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showMacOSNotification() {
        try {
            String message = "Message de la notification";
            String[] command = {"osascript", "-e", "display notification \"" + message + "\" with title \"" + notificationTitle + "\""};
            Runtime.getRuntime().exec(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
