// Stand-in for the host framework (com.uvc): the spell checker of the notes editors: the words of the word list on the classpath (Resources/SpellCheck/words.txt, one a line) and the words the user added.
package com.uvc.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class SpellCheck {

    private static final String WORD_LIST = "/Resources/SpellCheck/words.txt";

    private final Set<String> words = new HashSet<>();

    public SpellCheck() {
        try (InputStream in = SpellCheck.class.getResourceAsStream(WORD_LIST)) {
            if (in != null) {
                BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                for (String line = r.readLine(); line != null; line = r.readLine()) {
                    if (line.trim().length() > 0)
                        words.add(line.trim().toLowerCase(Locale.ROOT));
                }
            }
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Whether the word is known (case ignored); numbers count as known. */
    public synchronized boolean isCorrect(String word) {
        String w = word.trim().toLowerCase(Locale.ROOT);
        return w.length() == 0 || w.chars().noneMatch(Character::isLetter) || words.contains(w);
    }

    /** Adds a word the user knows to be right. */
    public synchronized void addWord(String word) {
        words.add(word.trim().toLowerCase(Locale.ROOT));
    }
}
