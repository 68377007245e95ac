/*
 * Prints percentages to a stream, normally System.out, in rows that each begin with an indented
 * "progress:" label. A new row starts every progressPerLine percent, and the setters return this
 * for chaining.
 */
package onyx.util;

import java.io.PrintStream;

public class StdoutProgressDisplay {
    private static final int DEFAULT_PER_LINE = 20;

    private int lastProgressDisplayed = -1;
    private int progressPerLine;
    private String indention = "  ";
    private PrintStream outStream = System.out;

    public StdoutProgressDisplay() {
        this(System.out, DEFAULT_PER_LINE);
    }

    public StdoutProgressDisplay(int progressPerLine) {
        this(System.out, progressPerLine);
    }

    private StdoutProgressDisplay(PrintStream stream, int progressPerLine) {
        this.outStream = stream;
        this.progressPerLine = progressPerLine;
    }

    public StdoutProgressDisplay setOutStream(PrintStream stream) {
        outStream = stream;
        return this;
    }

    /**
     * A repeat of the last shown value, or any value over 100, prints nothing. With 20 per line, 0
     * opens the first row and 20 starts a new one after a line break. 100 also ends the output
     * with a newline, and values below 10 get an extra space so the columns line up.
     */
    public void showProgress(int progressPercent) {
        if (lastProgressDisplayed == progressPercent) {
            return;
        }
        if (progressPercent > 100) {
            return;
        }
        if (progressPercent % progressPerLine == 0) {
            if (progressPercent > 0) {
                outStream.print("\n");
            }
            outStream.print(indention + "progress:");
        }
        outStream.print((progressPercent < 10 ? "  " : " ") + progressPercent + "%");
        if (progressPercent >= 100) {
            outStream.println();
        }
        outStream.flush();

        lastProgressDisplayed = progressPercent;
    }

    public String getIndention() {
        return indention;
    }

    public StdoutProgressDisplay setIndention(String indention) {
        this.indention = indention;
        return this;
    }
}
