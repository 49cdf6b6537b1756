/*
 * Builds JCR-SQL2 WHERE conditions as a query fragment plus an ordered list of bind values.
 * Parametrized fragments leave one "$%s" slot per value, while literal fragments write their
 * values straight into the text. The and/or combinators wrap child fragments in parentheses and
 * concatenate the child values in the same order. JcrQueryBuilder later fills each "$%s" with a
 * variable name by formatting the fragment, so the n-th slot must match the n-th value, and
 * literal text must write "%" as "%%".
 */
package com.torrotro.xlrelease.repository.query;

import com.google.common.collect.Lists;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.StringValueConverter;
import com.torrotro.deployit.util.PasswordEncrypter;

import java.util.Collection;
import java.util.List;

import static com.google.common.collect.Iterables.isEmpty;
import static com.google.common.collect.Lists.newArrayList;
import static com.torrotro.xlrelease.repository.query.ParametrizedPredicate.EQUAL;
import static com.torrotro.xlrelease.repository.query.ParametrizedPredicate.LIKE;
import static com.torrotro.xlrelease.repository.query.ParametrizedPredicate.NOT_EQUAL;
import static com.torrotro.xlrelease.repository.query.PredicateJoiner.AND;
import static com.torrotro.xlrelease.repository.query.PredicateJoiner.OR;
import static java.lang.String.format;
import static java.util.stream.Collectors.toList;

public class JcrPredicate {

    /**
     * Fragment text; it is null for an empty condition, which the AND/OR joiners drop when it is
     * nested.
     */
    private String query;
    /**
     * Bind values, kept in the same order as their "$%s" slots appear in query.
     */
    private List<Object> parameters = newArrayList();

    private JcrPredicate(String query) {
        this.query = query;
    }

    private JcrPredicate(ParametrizedPredicate predicate, String field, Object parameter) {
        this.query = predicate.getQueryFor(field);
        parameters.add(parameter);
    }

    /**
     * Child values are appended in child order, so values stay aligned with slots after joining;
     * e.g. AND of "a = $%s" [x] and "b <> $%s" [y] gives "(a = $%s AND b <> $%s)" with [x, y].
     */
    private JcrPredicate(PredicateJoiner type, Collection<JcrPredicate> predicates) {
        List<String> queries = newArrayList();
        for (JcrPredicate predicate : predicates) {
            parameters.addAll(predicate.getParameters());
            queries.add(predicate.getQuery());
        }

        query = type.join(queries);
    }

    private static JcrPredicate equal(String field, String value) {
        return new JcrPredicate(EQUAL, field, value);
    }

    /**
     * Expands to one EQUAL per value joined by OR; with no values the result is "()" with no
     * parameters.
     */
    public static JcrPredicate oneOf(String field, String... values) {
        Collection<String> choices = Lists.newArrayList(values);
        return or(choices.stream().map(value -> JcrPredicate.equal(field, value)).collect(toList()));
    }

    public static JcrPredicate notEqual(String field, String value) {
        return new JcrPredicate(NOT_EQUAL, field, value);
    }

    /**
     * Lower-cases both the field, through the LOWER function, and the value, so the match ignores
     * case.
     */
    private static JcrPredicate equalIgnoringCase(String field, String value) {
        return equal("LOWER(" + field + ")", value.toLowerCase());
    }

    private static JcrPredicate like(String field, String value) {
        // Wrapping the value in "%" makes LIKE match it anywhere within the field.
        return new JcrPredicate(LIKE, field, "%" + value + "%");
    }

    public static JcrPredicate likeIgnoringCase(String field, String value) {
        return like("LOWER(" + field + ")", value.toLowerCase());
    }

    /**
     * Inclusive bound: the field is at or before the given time, written into the query as a
     * literal cast rather than a bind value.
     */
    public static JcrPredicate lowerThan(String field, long date) {
        return new JcrPredicate(format("%s <= CAST(%d AS DATE)", field, date));
    }

    /**
     * Inclusive bound at or after the given time, also written as a literal.
     */
    public static JcrPredicate greaterThan(String field, long date) {
        return new JcrPredicate(format("%s >= CAST(%d AS DATE)", field, date));
    }

    public static JcrPredicate equal(String field, long date) {
        return new JcrPredicate(format("%s = CAST(%d AS DATE)", field, date));
    }

    public static JcrPredicate and(JcrPredicate... predicates) {
        return new JcrPredicate(AND, newArrayList(predicates));
    }

    private static JcrPredicate and(Collection<JcrPredicate> predicates) {
        return new JcrPredicate(AND, predicates);
    }

    public static JcrPredicate or(JcrPredicate... predicates) {
        return new JcrPredicate(OR, newArrayList(predicates));
    }

    private static JcrPredicate or(Collection<JcrPredicate> predicates) {
        return new JcrPredicate(OR, predicates);
    }

    /**
     * Compares the node's type property with one exact type name; selector is the alias used in
     * FROM.
     */
    private static JcrPredicate getTypePredicate(String selector, Type type) {
        return new JcrPredicate(format("%s.[%s] = '%s'", selector, "$configuration.item.type", type));
    }

    /**
     * ORs the type with every subtype the registry returns, so nodes of derived types match as
     * well.
     */
    public static JcrPredicate as(String selector, Type type) {
        List<JcrPredicate> predicates = newArrayList();
        predicates.add(getTypePredicate(selector, type));
        for (Type subtype : DescriptorRegistry.getSubtypes(type)) {
            predicates.add(getTypePredicate(selector, subtype));
        }
        return JcrPredicate.or(predicates);
    }

    public static JcrPredicate as(String selector, Class clazz) {
        return as(selector, Type.valueOf(clazz));
    }

    public static JcrPredicate isChildNode(String childSelector, String parentPath) {
        // The path is escaped both for the string literal and for the later format pass in the
        // builder.
        return new JcrPredicate(format("ISCHILDNODE(%s, ['%s'])", childSelector, escapeLiteral(parentPath)));
    }

    static JcrPredicate isDescendantNode(String childSelector, String parentSelector) {
        return new JcrPredicate(format("ISDESCENDANTNODE(%s, %s)", childSelector, parentSelector));
    }

    public static JcrPredicate hasName(String childSelector, String name) {
        return new JcrPredicate(EQUAL, format("NAME(%s)", childSelector), name);
    }

    /**
     * The quoted path takes the place of the parent selector, so this matches any node below that
     * path.
     */
    public static JcrPredicate isInPath(String selector, String path) {
        String pathSelector = "'" + escapeLiteral(path) + "'";
        return isDescendantNode(selector, pathSelector);
    }

    /**
     * Doubling "'" keeps the value inside a SQL string literal; doubling "%" survives the
     * String.format in JcrQueryBuilder.build, which turns "%%" back into "%". Example: "a'b%"
     * becomes "a''b%%" here and "a''b%" in the final query.
     */
    private static String escapeLiteral(String value) {
        return value.replace("'", "''").replace("%", "%%");
    }

    public static JcrPredicate notNull(String field) {
        return new JcrPredicate(format("%s IS NOT NULL", field));
    }

    public static JcrPredicate containsAtLeastOne(String field, Collection<String> options) {
        // An empty option set yields a null-query predicate with no values, which vanishes when
        // nested in and/or.
        if (isEmpty(options)) {
            return new JcrPredicate(null);
        }

        return or(listContainsPredicates(field, options));
    }

    public static JcrPredicate containsAll(String field, Collection<String> options) {
        if (isEmpty(options)) {
            return new JcrPredicate(null);
        }

        return and(listContainsPredicates(field, options));
    }

    /**
     * Each option is passed through StringValueConverter first and then compared
     * case-insensitively against LOWER(field).
     */
    private static List<JcrPredicate> listContainsPredicates(String field, Collection<String> options) {
        StringValueConverter converter = new StringValueConverter(PasswordEncrypter.getInstance());
        return options.stream()
                .map(option -> {
                    String convertedOption = converter.convert(new StringValue(option), false);
                    return equalIgnoringCase(field, convertedOption);
                }).collect(toList());
    }

    /**
     * Unlike the list variants, this compares the converted value exactly, without lower-casing.
     */
    public static JcrPredicate contains(String field, String value) {
        StringValueConverter converter = new StringValueConverter(PasswordEncrypter.getInstance());
        String convertedOption = converter.convert(new StringValue(value), false);
        return equal(field, convertedOption);
    }

    /**
     * Read by the joining constructor and by JcrQueryBuilder, which pairs these with
     * getParameters.
     */
    String getQuery() {
        return query;
    }

    List<Object> getParameters() {
        return parameters;
    }

}
