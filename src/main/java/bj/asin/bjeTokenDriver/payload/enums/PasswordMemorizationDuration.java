/*
 * Fixed choices for how long an entered password is remembered, each with minutes and a display
 * label.
 */
package bj.asin.bjeTokenDriver.payload.enums;

public enum PasswordMemorizationDuration {
    FIVE_MINUTES(5, "5 minutes"),
    FIFTEEN_MINUTES(15, "15 minutes"),
    THIRTY_MINUTES(30, "30 minutes"),
    ONE_HOUR(60, "1 heure (par défaut)");

    private final int minutes;
    private final String displayName;

    PasswordMemorizationDuration(int minutes, String displayName) {
        this.minutes = minutes;
        this.displayName = displayName;
    }

    public int getMinutes() {
        return minutes;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The 60L keeps the product in long arithmetic. For example, ONE_HOUR gives 60 * 60 * 1000 =
     * 3,600,000.
     */
    public long getMilliseconds() {
        return minutes * 60L * 1000L;
    }

    /**
     * ONE_HOUR, the constant whose label marks it as the default.
     */
    public static PasswordMemorizationDuration getDefault() {
        return ONE_HOUR;
    }
}
