/*
 * Word-wraps text into lines whose width in a given Font does not exceed maxWidth. splitWords cuts
 * the trimmed text after each space or newline. wrap adds words to a buffer and emits a line when
 * the next word would overflow or a word ends in a newline. A word too wide on its own goes to
 * wrapLine, which splits it by measured width.
 */
import java.util.Vector;

public final class TextWrap {
    /**
     * Each word keeps its trailing separator, so "a b\nc" gives "a ", "b\n", "c". Runs of spaces
     * give one-space words, and empty text gives a single empty string.
     */
    private static Vector splitWords(String text) {
        String trimmed = text.trim();
        Vector words = new Vector();
        int start = 0;
        for (int i = 0; i < trimmed.length(); i++) {
            if (trimmed.charAt(i) == ' ' || trimmed.charAt(i) == '\n') {
                int wordEnd = i;
                words.addElement(trimmed.substring(start, wordEnd + 1));
                start = i + 1;
            }
        }
        // The last word has no separator; it is added even when empty.
        words.addElement(trimmed.substring(start, trimmed.length()));
        return words;
    }

    // Breaks a single over-long line, preferring to cut after '@' or '.'
    private static Vector wrapLine(int maxWidth, String line, Font font) {
        Vector parts = new Vector();
        int start = 0;

        // Each step measures the prefix from start up to, but not including, i.
        for (int i = 0; i < line.length(); i++) {
            String sub = line.substring(start, i);
            int width = font.stringWidth(sub);

            // On overflow it cuts after the last '@' or '.' between start and i, or else one
            // character before i.
            if (width > maxWidth) {
                int atIndex = line.lastIndexOf('@', i - 1);
                int dotIndex = line.lastIndexOf('.', i - 1);

                if (atIndex >= start) {
                    parts.addElement(line.substring(start, atIndex + 1));
                    start = atIndex + 1;
                } else if (dotIndex >= start) {
                    parts.addElement(line.substring(start, dotIndex + 1));
                    start = dotIndex + 1;
                } else {
                    // The fallback piece stops one character short of the prefix that overflowed,
                    // and that character starts the next piece.
                    parts.addElement(line.substring(start, i - 1));
                    start = i - 1;
                }
            }
        }

        // The remainder after the last cut is always returned last; wrap keeps it as the open
        // buffer instead of a finished line.
        parts.addElement(line.substring(start, line.length()));
        return parts;
    }

    public static String[] wrap(int maxWidth, String text, Font font) {
        Vector words = splitWords(text);
        Vector lines = new Vector();
        String buffer = "";
        int wordCount = 0;

        for (int i = 0; i < words.size(); i++) {
            String word = (String) words.elementAt(i);
            // The width includes the word's trailing space, so a word can be pushed to the next
            // line by that space alone.
            int width = font.stringWidth(buffer + word);

            if (width > maxWidth) {
                // An empty buffer means the word by itself is too wide. All split pieces but the
                // last become lines, and the last stays in the buffer with wordCount 1, so the
                // next word can join it or push it out.
                if (wordCount == 0) {
                    Vector parts = wrapLine(maxWidth, buffer + word, font);
                    for (int j = 0; j < parts.size() - 1; j++) {
                        lines.addElement(((String) parts.elementAt(j)).trim());
                    }
                    buffer = (String) parts.elementAt(parts.size() - 1);
                    wordCount = 1;
                } else {
                    buffer.trim();
                    lines.addElement(buffer.trim());
                    buffer = "";
                    wordCount = 0;
                    // On the retry the word either fits or takes the split branch, so the loop
                    // always moves on.
                    i--;
                }
            } else {
                buffer += word;
                wordCount++;

                // A word ending in a newline forces a break, and the newline is cut from the
                // emitted line.
                if (word.length() > 0 && word.charAt(word.length() - 1) == '\n') {
                    lines.addElement(buffer.substring(0, buffer.length() - 1).trim());
                    buffer = "";
                    wordCount = 0;
                }
            }
        }

        // The final buffer is always added, so the result holds at least one line, which may be
        // empty.
        lines.addElement(buffer.trim());

        String[] result = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    private TextWrap() {}
}
