/*
 * Stand-in for the IntelliJ platform's console Filter: looks at one line of console output and
 * answers the ranges to highlight or link (null: nothing in this line). Offsets in a result count
 * from the start of the whole console text; entireLength is where the line ends in it.
 */
package com.intellij.execution.filters;

import java.util.List;

public interface Filter {
    Result applyFilter(String line, int entireLength);

    /** A range of the console text, with the link it carries (or none). */
    class ResultItem {
        private final int highlightStartOffset;
        private final int highlightEndOffset;
        private final HyperlinkInfo hyperlinkInfo;

        public ResultItem(int highlightStartOffset, int highlightEndOffset, HyperlinkInfo hyperlinkInfo) {
            this.highlightStartOffset = highlightStartOffset;
            this.highlightEndOffset = highlightEndOffset;
            this.hyperlinkInfo = hyperlinkInfo;
        }

        public int getHighlightStartOffset() {
            return highlightStartOffset;
        }

        public int getHighlightEndOffset() {
            return highlightEndOffset;
        }

        public HyperlinkInfo getHyperlinkInfo() {
            return hyperlinkInfo;
        }
    }

    /** What a filter found in one line. */
    class Result {
        private final List<ResultItem> resultItems;

        public Result(List<ResultItem> resultItems) {
            this.resultItems = List.copyOf(resultItems);
        }

        public List<ResultItem> getResultItems() {
            return resultItems;
        }
    }
}
