/*
 * Assembles a JCR-SQL2 query string clause by clause in call order, then binds a JcrPredicate's
 * values as named variables. The fluent methods must be called in SQL clause order (select,
 * selectTypeAs, from, joinWithParent, where, orderBy), and where must come before build, since
 * build reads the stored predicate.
 */
package com.torrotro.xlrelease.repository.query;

import com.torrotro.deployit.jcr.JcrQueryTemplate;
import com.torrotro.deployit.repository.QueryTemplate;

import java.util.List;
import java.util.Map;

import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Maps.newHashMap;
import static java.lang.String.format;

public class JcrQueryBuilder {

    /**
     * The whole text is later used as a format string, so apart from the WHERE slot it must hold
     * no bare "%".
     */
    private StringBuilder query = new StringBuilder();

    private JcrPredicate predicate;

    /**
     * At least one field is required because the first one is read unconditionally; selectTypeAs
     * appends further columns after these.
     */
    private JcrQueryBuilder(String... selectedFields) {
        query.append("SELECT ");
        query.append(selectedFields[0]);
        for (int i = 1; i < selectedFields.length; i++) {
            query.append(", ").append(selectedFields[i]);
        }
    }

    public static JcrQueryBuilder select(String... fields) {
        return new JcrQueryBuilder(fields);
    }

    public JcrQueryBuilder selectTypeAs(String selector, String alias) {
        query.append(", ").append(selector).append(".[").append("$configuration.item.type");
        query.append("] AS ").append(alias);
        return this;
    }

    public JcrQueryBuilder from(String selector) {
        query.append(" FROM [");
        query.append("deployit:configurationItem");
        query.append("] AS ");
        query.append(selector);
        return this;
    }

    public JcrQueryBuilder joinWithParent(String childSelector, String parentSelector) {
        query.append(" INNER JOIN [");
        query.append("deployit:configurationItem");
        query.append("] AS ");
        query.append(parentSelector);
        query.append(" ON ");
        query.append(JcrPredicate.isDescendantNode(childSelector, parentSelector).getQuery());
        return this;
    }

    public JcrQueryBuilder where(JcrPredicate predicate) {
        // The "%s" slot is filled with the predicate text only in build.
        query.append(" WHERE %s ");
        this.predicate = predicate;
        return this;
    }

    public JcrQueryBuilder orderBy(String expression) {
        query.append(" ORDER BY ");
        query.append(expression);
        return this;
    }

    /**
     * Example: a predicate "(a = $%s OR a = $%s)" with [x, y] becomes "(a = $_0 OR a = $_1)" with
     * the map {_0=x, _1=y}, and that text then replaces the WHERE slot.
     */
    public QueryTemplate build() {
        int count = 0;
        Map<String, Object> parameters = newHashMap();
        List<String> variables = newArrayList();
        // Each predicate parameter becomes a bind variable named _0, _1, ...
        for (Object value : predicate.getParameters()) {
            String key = format("_%s", count++);
            parameters.put(key, value);
            variables.add(key);
        }

        // This format pass also turns escaped "%%" in literal fragments back into "%".
        String conditions = format(predicate.getQuery(), variables.toArray());
        return new JcrQueryTemplate(format(query.toString(), conditions), parameters);
    }
}
