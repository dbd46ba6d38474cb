package com.telmerex.ambientdata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Dependency graph analysis that determines for a set of objects subject to binary dependency relationships a total
 * ordering that respects the dependency ordering imposed by the relationships, i.e. for an object <code>B</code>
 * depending on an object <code>A</code>, <code>A</code> will be ordered before <code>B</code>.
 * <p/>
 * The dependency relationships are determined by calls to an object instance implementing the
 * {@link DependencyAnalyzer.DepChecker} interface.
 */
class DependencyAnalyzer<T> {

    /**
     * Equality and hashing go by the wrapped object, so equal objects would share one node in a
     * HashSet.
     */
    private static class Node<T> {

        private final T object;
        private final Set<Node<T>> dependencies = new HashSet<Node<T>>();
        /**
         * True only while this node's dependencies are being visited. Reaching a marked node again
         * means a cycle.
         */
        private boolean mark;

        public Node(T object) {
            this.object = object;
        }

        public T getObject() {
            return object;
        }

        public boolean hasDependencies() {
            return !dependencies.isEmpty();
        }

        public Set<Node<T>> getDependencies() {
            return Collections.unmodifiableSet(dependencies);
        }

        public void addDependency(Node<T> node) {
            dependencies.add(node);
        }

        public boolean isMarked() {
            return mark;
        }

        public void setMark(boolean mark) {
            this.mark = mark;
        }

        @Override
        @SuppressWarnings("unchecked")
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            } else if (getClass() != obj.getClass()) {
                return false;
            }
            final Node<T> other = (Node<T>) obj;
            if (this.object != other.object && (this.object == null || !this.object.equals(other.object))) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return object != null ? object.hashCode() : 0;
        }
    }

    /**
     * Determines whether a binary dependency relationship holds between two objects instances; that is to say, whether
     * object 1 depends on object 2.
     */
    public interface DepChecker<T> {

        /**
         * Checks whether a binary dependency relationship holds between two objects instances.
         * 
         * @param obj1 object 1
         * @param obj2 object 2
         * @return <code>true</code> if object 1 depends on object 2, otherwise <code>false</code>
         */
        boolean dependsOn(T obj1, T obj2);
    }

    /**
     * Determines an ordering of objects that respects the dependency ordering of a set of objects subject to binary
     * dependency relationships. The dependency relationships are determined by calls to a dependency checker instance.
     * <br>
     * For an object B depending on an object A, A will be ordered before B.
     * 
     * @param objects the objects that will be used to determine the graph
     * @param depChecker the dependency checker
     * @return the ordered list of objects
     * @throws com.telmerex.ambientdata.AmbientDataException if cyclical dependencies are present in the graph
     */
    public List<T> determineOrder(Set<T> objects, DepChecker<T> depChecker) throws AmbientDataException {
        // buildGraph
        final Set<Node<T>> graph = new HashSet<Node<T>>();
        for (T object : objects) {
            graph.add(new Node<T>(object));
        }

        // analyse dependencies
        for (Node<T> node1 : graph) {
            for (Node<T> node2 : graph) {
                // Every ordered pair is checked, so n objects cost n*(n-1) dependsOn calls, e.g.
                // 12 calls for 4 objects. The identity check stops a node from depending on
                // itself.
                if (node1 != node2 && depChecker.dependsOn(node1.getObject(), node2.getObject())) {
                    node1.addDependency(node2);
                }
            }
        }

        // sort
        final List<Node<T>> list = new ArrayList<Node<T>>();
        // Every node starts a depth-first walk. Dependencies are appended before their dependents,
        // and later walks do not move nodes already placed.
        for (Node<T> node : graph) {
            buildList(node, list);
        }

        // convert
        final List<T> result = new ArrayList<T>();
        for (Node<T> node : list) {
            result.add(node.getObject());
        }
        return result;
    }

    // populates the result list with an ordered list of nodes
    private void buildList(Node<T> node, List<Node<T>> list) throws AmbientDataException {
        if (node.isMarked()) {
            throw new AmbientDataException("Cyclic dependency detected");
        }
        // A node without dependencies is never marked, since it cannot close a cycle.
        if (node.hasDependencies()) {
            node.setMark(true);
            for (Node<T> dependency : node.getDependencies()) {
                buildList(dependency, list);
            }
            // The mark is cleared on the way back, so a node reached along two separate paths (A
            // to B and C, both to D) is not taken for a cycle.
            node.setMark(false);
        }
        // Each node appears only once, at its first placement. The linear contains makes this step
        // quadratic in the number of nodes.
        if (!list.contains(node)) {
            list.add(node);
        }
    }
}
