/*
 * Collects words into phrases and joins them into text. The list always ends with the current
 * phrase, which addWord fills, while endPhrase sets the break flag on the last non-empty phrase
 * and opens a fresh current one.
 */
package app.mivara;

import java.util.ArrayList;

public final class TextBuilder {
    private ArrayList phrases;
    private Phrase    current;

    public TextBuilder() {
        phrases = new ArrayList ();
        current = new Phrase (this);

        phrases.add (current);
    }

    public final void endPhrase (boolean breakafter) {
        int i;
        Phrase prev;

        // Walks back past empty phrases so the flag lands on the last phrase with words; prev ends
        // null if all are empty.
        for (i = phrases.size() - 1, prev = null; i >= 0; --i) {
            prev = (Phrase) phrases.get (i);
            if (!prev.isEmpty())
                break;
            prev = null;
        }

        if (prev != null)
            prev.breakAfter = breakafter;

        current = new Phrase (this);
        phrases.add (current);
    }

    public final boolean addWord (String word) {
        boolean success = false;
        Phrase phrase = current;

        if (word != null && !word.isEmpty()) {
            phrase.words.add (word);
            success = true;
        }
        
        return success;
    }

    /**
     * Isolates the string as its own phrase: after addWord("a"), append("b c") renders "a. b
     * c.\n".
     */
    public final void append (String words) {
        if (!current.isEmpty())
            endPhrase (false);

        if (addWord (words))
            endPhrase (true);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();

        for (Phrase phrase : (ArrayList<Phrase>) phrases)
            if (!phrase.isEmpty()) { // skip empty phrases
                sb.append (phrase.toString());

                if (!phrase.breakAfter)
                    sb.append (' ');
            }

        // Prunes only a trailing space; a trailing newline from breakAfter is kept.
        if (sb.length() > 0 && sb.charAt (sb.length() - 1) != '\n')
            sb.setLength (sb.length() - 1); // prune last space

        return sb.toString();
    }
}
