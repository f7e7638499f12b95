/*
 * Turns a workflow filter (its conditions, one optional order and paging) into the parts the
 * relational layer's queries take. Order and paging are handed back as given. The conditions
 * become a customizer callback that adds one expression per condition under an AND root when it is
 * run against a filter definition, creating that root if the caller passed none. Column kinds
 * named in the conditions are mapped to physical columns through the given table's findColumn.
 */
package com.garnolor.adt.runtime.state.storage.db;

import com.garnolor.adt.persistence.EwfCondition;
import com.garnolor.adt.persistence.EwfOrderDefinition;
import com.garnolor.adt.persistence.EwfPaging;
import com.garnolor.adt.runtime.state.storage.WorkflowFilterDefinition;
import com.garnolor.xrdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.xrdm.dblayer.persistence.physical.RdmFilterDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

public class EwfRdmFilterPartsResolver {
    private final EwfTable table;
    /**
     * Filled from the caller's list, so later changes to that list do not reach this resolver;
     * stays empty when the list is null.
     */
    private final List<EwfCondition> conditions = new ArrayList<>();
    private final EwfPaging paging;
    private final List<EwfOrderDefinition> ordering;

    public EwfRdmFilterPartsResolver(WorkflowFilterDefinition filterDefinition, EwfTable table) {
        this(filterDefinition.getConditions(), filterDefinition.getOrder(), filterDefinition.getPaging(), table);
    }

    public EwfRdmFilterPartsResolver(List<EwfCondition> conditions, EwfOrderDefinition order,
                                     EwfPaging paging, EwfTable table) {
        Optional.ofNullable(conditions).ifPresent(this.conditions::addAll);
        // A null order gives an empty list, so callers never get null for ordering.
        this.ordering = order != null ? Collections.singletonList(order) : Collections.emptyList();
        this.paging = paging;
        this.table = table;
    }

    public List<EwfOrderDefinition> resolveOrdering() {
        return ordering;
    }

    public EwfPaging resolvePaging() {
        return paging;
    }

    /**
     * Creates an "and" operator and installs it as the filter's root only when rootExpr is null;
     * otherwise it returns rootExpr unchanged, just as ensureRootOperator does.
     */
    private static RdmFilterDefinition.IRdmMultiOperator ensureMultiOperator(RdmFilterDefinition filter,
                                                                             RdmFilterDefinition.IRdmMultiOperator rootExpr) {
        if (rootExpr == null) {
            rootExpr = filter.createMultiOperator("and");
            filter.setRootExpression(rootExpr);
        }
        return rootExpr;
    }

    /**
     * Adds an IN test on col built from the values in valueSet, for example the state column IN
     * ("DONE", "FAILED"). A null set adds nothing and does not create a root either.
     */
    public static void setupSetOfValuesToFilter(final RdmFilterDefinition filter, RdmFilterDefinition.IRdmMultiOperator rootExpr,
                                                IRdmTableNaturalColumn col, Set<?> valueSet) {
        Optional.ofNullable(valueSet).ifPresent(states -> {
            RdmFilterDefinition.IRdmMultiOperator rootExpr2 = ensureMultiOperator(filter, rootExpr);
            rootExpr2.addExpression(filter.createInOperator(filter.createColumnExpression(col),
                    new ArrayList<>(valueSet), col.getType()));
        });

    }

    /**
     * A Set value becomes an IN test. Any other value becomes an equality test, or CONTAINS when
     * the condition asks for a like match, with the literal typed by the column's type.
     */
    private void resolveCondition(RdmFilterDefinition filter, RdmFilterDefinition.IRdmMultiOperator rootExpr,
                                  EwfCondition c, EwfTable table) {
        if (c.getValue() instanceof Set) {
            setupSetOfValuesToFilter(filter, rootExpr, table.findColumn(c.getColumn()), (Set) c.getValue());
        } else {
            IRdmTableNaturalColumn col = table.findColumn(c.getColumn());
            ensureMultiOperator(filter, rootExpr)
                    .addExpression(filter
                            .createBinaryOperator(
                                    c.isLikeMatch() ? "CONTAINS" : "=",
                                    filter.createColumnExpression(col),
                                    filter.createLiteralExpression(c.getValue(), col.getType())
                            )
                    );
        }
    }

    private static RdmFilterDefinition.IRdmMultiOperator ensureRootOperator(RdmFilterDefinition filter,
                                                                            RdmFilterDefinition.IRdmMultiOperator rootExpr) {
        if (rootExpr != null) {
            return rootExpr;
        }

        RdmFilterDefinition.IRdmMultiOperator op = filter.createMultiOperator("and");
        filter.setRootExpression(op);
        return op;
    }


    /**
     * The returned callback does nothing when there are no conditions, so the filter's root is
     * left as it was. Otherwise it resolves the root once and passes it to every condition, so all
     * conditions end up in the same AND group.
     */
    public BiConsumer<RdmFilterDefinition, RdmFilterDefinition.IRdmMultiOperator> resolveAdditionalCustomizer() {
        return (filter, rootExpr) -> {
            if (!conditions.isEmpty()) {
                RdmFilterDefinition.IRdmMultiOperator rootOp = ensureRootOperator(filter, rootExpr);
                conditions.forEach(c -> resolveCondition(filter, rootOp, c, table));
            }

        };
    }
}
