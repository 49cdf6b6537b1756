/*
 * Joins condition fragments with AND or OR inside one pair of parentheses, so nested groups keep
 * their precedence.
 */
package com.torrotro.xlrelease.repository.query;

import com.google.common.base.Joiner;

import java.util.List;

public enum PredicateJoiner {

    AND {
        @Override
        public String join(List<String> queries) {
            return "(" + WITH_AND.join(queries) + ")";
        }
    },
    OR {
        @Override
        public String join(List<String> queries) {
            return "(" + WITH_OR.join(queries) + ")";
        }
    };

    /**
     * skipNulls drops empty conditions, such as those from containsAll with no options.
     */
    private static final Joiner WITH_AND = Joiner.on(" AND ").skipNulls();
    private static final Joiner WITH_OR = Joiner.on(" OR ").skipNulls();

    public abstract String join(List<String> queries);

}
