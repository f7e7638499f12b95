/*
 * Turns a delimited string into an iteration. The instance resolves the set expression in
 * evaluate, splits it on the literal separator in iterate and binds the configured variable to
 * each element in turn. nextValue and iterationValues both build new values from the same split
 * array, so listing the values neither advances nor resets the walk done by nextValue.
 */
package com.garnolor.adt.task.iterators;

import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.variables.VarValue;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.iterator.ArrayIterator;
import com.garnolor.dqc.model.annotations.WorkflowExpression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * SetIterator iterate over a set of values which are delimited using a arbitrary separator.
 */
public class SetIterator extends TaskIterator {

    /** Values delimited by the separator. */
    private String set;

    /** Separator in set. */
    private String separator;

    /** Variable where to save iterated item. */
    private String iterableItem;


    @Required
    @DisplayPriority(priority = 1)
    @WorkflowExpression(semiExpression = true)
    public String getSet() {
        return set;
    }

    public void setSet(String set) {
        this.set = set;
    }

    /**
     * Unlike set, the separator has no expression annotation and evaluate leaves it as configured.
     */
    @Required
    @DisplayPriority(priority = 1)
    public String getSeparator() {
        return separator;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    @Required
    @DisplayPriority(priority = 11)
    public String getIterableItem() {
        return iterableItem;
    }

    public void setIterableItem(String iterableItem) {
        this.iterableItem = iterableItem;
    }



    @Override
    public ITaskIteratorInstance createInstance(IEwfTaskExecutionContext context) {
        return new SetIteratorInstance(this);
    }


    /**
     * Set iterator instance.
     */
    private static final class SetIteratorInstance extends TaskIteratorInstance {

        private String set;
        private String separator;
        private String iterableItem;
        /**
         * Walks elements for nextValue; it is created in iterate, so nextValue needs iterate to
         * have run.
         */
        private ArrayIterator<String> it;
        private String[] elements;

        /**
         * @param config configuration of the task
         */
        public SetIteratorInstance(SetIterator config) {
            super(config);
            set = config.getSet();
            separator = config.getSeparator();
            iterableItem = config.getIterableItem();
        }

        @Override
        public void iterate(IEwfTaskExecutionContext context) {
            // The separator is taken literally, and trailing empty elements are dropped, so "a,b,,"
            // gives two items.
            elements = set.split(Pattern.quote(separator));
            // Splitting an empty set gives a one-element array holding an empty string, so the
            // iteration then runs once with an empty value.
            it = new ArrayIterator<String>(elements);
        }

        @Override
        public List<IIterationValue> iterationValues() {
            // Builds new IterationValue objects on every call, independent of the current position
            // of it.
            List<IIterationValue> ret = new ArrayList<IIterationValue>();
            for (String el : elements) {
                ret.add(new IterationValue(mergeVariableAndResultMap(Collections.singletonMap(iterableItem, new VarValue(el)))));
            }
            return ret;
        }

        @Override
        public IIterationValue nextValue() {
            if (it.hasNext()) {
                return new IterationValue(mergeVariableAndResultMap(Collections.singletonMap(iterableItem, new VarValue(it.next()))));
            } else {
                return null;
            }
        }

        @Override
        public void evaluate(IEwfTaskExecutionContext context) {
            super.evaluate(context);
            // Only set is resolved here; iterate must follow so that the split uses the resolved
            // text.
            set = context.evaluateEwfSemiExpressionToString(set, false);
        }

        @Override
        public int iterationSize() {
            // Zero before iterate; afterwards the element count. For example, 'a;b' with separator
            // ';' gives 2.
            return elements != null ? elements.length : 0;
        }
    }
}
