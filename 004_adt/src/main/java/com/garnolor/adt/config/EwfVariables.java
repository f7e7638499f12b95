/*
 * Holds a workflow's variable definitions as two arrays. Input variables carry only a name and a
 * comment. Derived variables add an expression that is marked for checking as a workflow
 * expression. Both arrays start empty, and the setters replace null with a new empty array, so the
 * getters never return null. The nested types are display beans whose label shows the variable
 * name.
 */
package com.garnolor.adt.config;

import com.garnolor.dqc.commons.annotations.DisplayExpression;
import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.Expanded;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.model.annotations.WorkflowExpression;

public class EwfVariables
{
    private EwfInputVariable[] input = new EwfInputVariable[0];
    private EwfDerivedVariable[] derived = new EwfDerivedVariable[0];

    @Expanded
    public EwfInputVariable[] getInput() {
        return input;
    }

    public void setInput(EwfInputVariable[] input) {
        if (input == null) input = new EwfInputVariable[0];
        this.input = input;
    }

    @Expanded
    public EwfDerivedVariable[] getDerived() {
        return derived;
    }

    public void setDerived(EwfDerivedVariable[] derived) {
        if (derived == null) derived = new EwfDerivedVariable[0];
        this.derived = derived;
    }

    @DisplayName("wf.label.inputVariable")
    @DisplayExpression("${name}")
    public static class EwfInputVariable {
        private String name;
        private String comment;
        
        @Required
        public String getName() {
            return name;
        }
        
        public void setName(String name) {
            this.name = name;
        }

        /**
         * The comment has no getX/setX pair, so it is not exposed as a standard JavaBean property,
         * unlike name.
         */
        public void doSetComment(String comment) {
            this.comment = comment;
        }
        
        public String doGetComment() {
            return comment;
        }
    }
    
    @DisplayName("wf.label.derivedVariable")
    @DisplayExpression("${name}")
    public static class EwfDerivedVariable {
        private String name;
        private String expression;
        
        /**
         * Priority 1 here and priority 2 on the expression set the relative display order of the
         * two fields.
         */
        @Required
        @DisplayPriority(priority = 1)
        public String getName() {
            return name;
        }
        
        public void setName(String name) {
            this.name = name;
        }
        
        @Required
        @WorkflowExpression
        @DisplayPriority(priority = 2)
        public String getExpression() {
            return expression;
        }
        
        public void setExpression(String expr) {
            this.expression = expr;
        }
    }
}
