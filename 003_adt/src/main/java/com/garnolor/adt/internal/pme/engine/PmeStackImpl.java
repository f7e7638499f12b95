/*
 * Implements the variable stack as a chain of layers of named DOM elements. push adds a layer
 * linked to the top one, lookups walk from the top layer down through its parents, and writes go
 * only to the top layer. So pop discards bindings made since the matching push, and earlier values
 * become visible again. The names "current" and "root" are the keys used by the current- and
 * root-variable accessors.
 */
package com.garnolor.adt.internal.pme.engine;

import com.garnolor.adt.pme.core.IPmeStack;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.w3c.dom.Element;

public class PmeStackImpl implements IPmeStack {

    private final String CURRENT = "current";
    private final String ROOT = "root";
    private final Stack<VariablesLayer> layers = new Stack<VariablesLayer>();
    
    public PmeStackImpl() {
        // The base layer exists from construction, so accesses work before any push; popping it
        // makes every later access throw IllegalStateException.
        layers.push(new VariablesLayer());
    }

    @Override
    public Element getCurrentVariable() {
        return getVariable(CURRENT);
    }

    @Override
    public Element getVariable(String name) {
        VariablesLayer currentLayer = currentLayer();
        return currentLayer.getVariable(name);
    }

    @Override
    public void pop() {
        layers.pop();
    }

    @Override
    public void push() {
        VariablesLayer currentLayer = currentLayer();
        layers.push(new VariablesLayer(currentLayer));
    }

    private VariablesLayer currentLayer() {
        if (layers.isEmpty()) {
            throw new IllegalStateException("Internal error.");
        }
        VariablesLayer currentLayer = layers.peek();
        return currentLayer;
    }

    @Override
    public void setCurrentVariable(Element o) {
        setVariable(o, CURRENT);
    }

    @Override
    public void setVariable(Element o, String name) {
        VariablesLayer currentLayer = currentLayer();
        currentLayer.setVariable(o, name);
    }
    
    private static class VariablesLayer {
        
        private final VariablesLayer parent;
        private final Map<String, Element> variables = new HashMap<String, Element>();

        public VariablesLayer() {
            parent = null;
        }
        
        
        public void setVariable(Element var, String name) {
            variables.put(name, var);
        }
        
        public Element getVariable(String name) {
            VariablesLayer layer = this;
            Element var;
            
            // A name bound to null counts as unbound, so the search continues outward; for
            // example, with "current" set to A in the base layer and to null after a push, lookup
            // returns A.
            while ((var = layer.variables.get(name)) == null) {
                layer = layer.parent;
                if (layer == null) {
                    return null;
                }
            }
            
            return var;
        }


        public VariablesLayer(VariablesLayer parent) {
            this.parent = parent;
        }
        
        private void replaceInt(Element oldEl, Element newEl) {
            for (Map.Entry<String, Element> e : variables.entrySet()) {
                // Matching is by identity, not equals; updating an entry's value during iteration
                // does not change the map's structure.
                if (e.getValue() == oldEl) {
                    e.setValue(newEl);
                }
            }
        }

        public void replace(Element oldEl, Element newEl) {
            VariablesLayer layer = this;
            
            // Every layer from this one to the base is updated, so the old element is replaced
            // under all names where it is visible or shadowed.
            do {
                layer.replaceInt(oldEl, newEl);
            } while ((layer = layer.parent) != null);
        }
    }

    @Override
    public Element getRootVariable() {
        return getVariable(ROOT);
    }

    @Override
    public void setRootVariable(Element o) {
        setVariable(o, ROOT);
    }

    @Override
    public void replace(Element oldEl, Element newEl) {
        VariablesLayer currentLayer = currentLayer();
        currentLayer.replace(oldEl, newEl);
    }
}
