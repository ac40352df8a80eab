/** Stand-in for Minecraft's CrashReport: a titled throwable with named detail categories. */
package net.minecraft;

public class CrashReport {
    private final String title;
    private final Throwable exception;

    public CrashReport(String title, Throwable exception) {
        this.title = title;
        this.exception = exception;
    }

    public static CrashReport forThrowable(Throwable exception, String title) {
        return new CrashReport(title, exception);
    }

    /**
     * Unlike Minecraft, the returned category is not kept in the report.
     */
    public CrashReportCategory addCategory(String name) {
        return new CrashReportCategory(name);
    }

    public String getTitle() {
        return title;
    }

    public Throwable getException() {
        return exception;
    }
}
