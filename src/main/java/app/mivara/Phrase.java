/*
 * Holds one phrase of a TextBuilder as a list of word strings. Renders them joined by comma and
 * space, closed with a period and, if breakAfter is set, a newline.
 */
package app.mivara;

import java.util.ArrayList;

final class Phrase {
    final TextBuilder owner;             // back reference to the owner
    ArrayList         words;
    boolean           breakAfter;

    public Phrase (TextBuilder owner) {
        this.owner      = owner;
        this.words      = new ArrayList ();
        this.breakAfter = false;
    }

    public final boolean isEmpty () {
        return (words.size() == 0);
    }

    @Override
    public final String toString() {
        int i = 0, num = words.size();
        StringBuilder sb = new StringBuilder();

        for (; i < num; ++i) {
            sb.append ((String) words.get (i));

            if (i != num - 1)
                sb.append (", ");
        }

        // With no words the result stays null rather than an empty string, so callers must skip
        // empty phrases first.
        String ret = null;

        if (num > 0) {
            sb.append ('.');

            if (breakAfter)
                sb.append ('\n');

            ret = sb.toString();
        }

        return ret;
    }
}
