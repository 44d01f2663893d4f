/*
 * Stand-in for the IntelliJ platform's ParametersListUtil: splits a command-line string into
 * parameters at whitespace. Double quotes keep a parameter's whitespace and are removed, so
 * `a "b c"` gives `a` and `b c`, and `""` gives an empty parameter. A backslash before a double
 * quote gives the quote itself, so `"say \"hi\""` gives `say "hi"`.
 */
package com.intellij.util.execution;

import java.util.ArrayList;
import java.util.List;

public final class ParametersListUtil {
    private ParametersListUtil() {
    }

    public static List<String> parse(String parameterString) {
        List<String> parameters = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inParameter = false;
        boolean quoted = false;
        for (int i = 0; i < parameterString.length(); i++) {
            char c = parameterString.charAt(i);
            if (c == '"') {
                quoted = !quoted;
                inParameter = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (inParameter) {
                    parameters.add(current.toString());
                    current.setLength(0);
                    inParameter = false;
                }
            } else {
                // A backslash before a double quote stands for the quote itself.
                if (c == '\\' && i + 1 < parameterString.length() && parameterString.charAt(i + 1) == '"') {
                    c = parameterString.charAt(++i);
                }
                current.append(c);
                inParameter = true;
            }
        }
        if (inParameter) {
            parameters.add(current.toString());
        }
        return parameters;
    }
}
