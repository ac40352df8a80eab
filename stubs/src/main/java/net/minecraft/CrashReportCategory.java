/** Stand-in for Minecraft's CrashReportCategory: a named section of a crash report. */
package net.minecraft;

public class CrashReportCategory {
    private final String title;

    public CrashReportCategory(String title) {
        this.title = title;
    }
}
