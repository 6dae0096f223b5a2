package com.prinevia.zdetection.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Lists the files of one folder whose names match any of the given patterns. A pattern is a plain
 * name or a glob in which '*' stands for any run of characters and '?' for one character.
 */
public class FilePatternMatcher {

    private final File directory;
    private final List<Pattern> patterns = new ArrayList<>();

    public FilePatternMatcher(File directory, String[] globs) {
        this.directory = directory;
        for (String glob : globs) {
            StringBuilder regex = new StringBuilder();
            for (String part : glob.split("(?=[*?])|(?<=[*?])")) {
                if (part.equals("*")) {
                    regex.append(".*");
                } else if (part.equals("?")) {
                    regex.append('.');
                } else if (!part.isEmpty()) {
                    regex.append(Pattern.quote(part));
                }
            }
            patterns.add(Pattern.compile(regex.toString()));
        }
    }

    /**
     * @return the matching files, in the folder's listing order; empty if the folder can't be read
     */
    public List<File> findFiles() {
        List<File> found = new ArrayList<>();
        File[] files = directory == null ? null : directory.listFiles();
        if (files == null) {
            return found;
        }
        for (File file : files) {
            if (!file.isFile()) {
                continue;
            }
            for (Pattern pattern : patterns) {
                if (pattern.matcher(file.getName()).matches()) {
                    found.add(file);
                    break;
                }
            }
        }
        return found;
    }
}
