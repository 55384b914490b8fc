/*
 * Holds a piece of text with an optional localization label key and an optional argument list. A
 * null label key means no localization is needed, and arguments count only when the list is
 * non-null and non-empty.
 */
package com.valtarex.plugin.utils.parser;

import java.util.List;

public class Text {
    String text;
    String label_key;
    List<String> arguments;

    public Text(String text, String localizeLabel) {
        this.text = text;
        this.label_key = localizeLabel;
    }

    public void setArgs(List<String> args) {
        this.arguments = args;
    }

    public boolean needLocalization() {
        return this.label_key != null;
    }

    public String getText() {
        return this.text;
    }

    public String getLabel_key() {
        return this.label_key;
    }

    public boolean hasArgument() {
        return this.arguments != null && !this.arguments.isEmpty();
    }

    /**
     * Throws RuntimeException instead of returning an empty array, so callers check hasArgument
     * first.
     */
    public Object[] toArrayArgument() {
        if (this.hasArgument()) {
            return this.arguments.toArray();
        }
        throw new RuntimeException("No Argument");
    }
}
