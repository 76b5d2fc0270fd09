// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.common.objects.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a filter tree into one native query through the create methods. A create method that
 * returns null cannot express its part: under an AND the other side alone is kept, under an OR the
 * whole OR is dropped (everything is selected). NOT is pushed down to the leaves.
 */
public abstract class AbstractFilterTranslator<T> implements FilterTranslator<T> {

    @Override
    public final List<T> translate(Filter filter) {
        List<T> queries = new ArrayList<>();
        T query = filter == null ? null : translate(filter, false);
        if (query != null) {
            queries.add(query);
        }
        return queries;
    }

    private T translate(Filter filter, boolean not) {
        if (filter instanceof NotFilter) {
            return translate(((NotFilter) filter).getFilter(), !not);
        }
        if (filter instanceof CompositeFilter) {
            CompositeFilter composite = (CompositeFilter) filter;
            T left = translate(composite.getLeft(), not);
            T right = translate(composite.getRight(), not);
            boolean and = (filter instanceof AndFilter) != not;
            if (left == null || right == null) {
                return and ? (left == null ? right : left) : null;
            }
            return and ? createAndExpression(left, right) : createOrExpression(left, right);
        }
        if (filter instanceof EqualsFilter) {
            return createEqualsExpression((EqualsFilter) filter, not);
        }
        if (filter instanceof ContainsFilter) {
            return createContainsExpression((ContainsFilter) filter, not);
        }
        if (filter instanceof StartsWithFilter) {
            return createStartsWithExpression((StartsWithFilter) filter, not);
        }
        if (filter instanceof EndsWithFilter) {
            return createEndsWithExpression((EndsWithFilter) filter, not);
        }
        return null;
    }

    protected T createAndExpression(T left, T right) {
        return null;
    }

    protected T createOrExpression(T left, T right) {
        return null;
    }

    protected T createEqualsExpression(EqualsFilter filter, boolean not) {
        return null;
    }

    protected T createContainsExpression(ContainsFilter filter, boolean not) {
        return null;
    }

    protected T createStartsWithExpression(StartsWithFilter filter, boolean not) {
        return null;
    }

    protected T createEndsWithExpression(EndsWithFilter filter, boolean not) {
        return null;
    }
}
