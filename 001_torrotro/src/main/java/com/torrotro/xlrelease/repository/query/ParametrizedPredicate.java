/*
 * Supplies comparison templates for a field, each leaving one "$%s" slot that the query builder
 * later replaces with a bind-variable name.
 */
package com.torrotro.xlrelease.repository.query;

public enum ParametrizedPredicate {

    EQUAL {
        @Override
        public String getQueryFor(String field) {
            return field + " = $%s";
        }
    },
    NOT_EQUAL {
        @Override
        public String getQueryFor(String field) {
            return field + " <> $%s";
        }
    },
    LIKE {
        @Override
        public String getQueryFor(String field) {
            return field + " LIKE $%s";
        }
    };

    public abstract String getQueryFor(String field);

}
