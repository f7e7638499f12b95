// Stand-in for the host platform's Hadoop support implementation: a list of clusters, declared as a contributed support.
package com.garnolor.dqc.tasks.hadoop.support;

public class HadoopSupport implements IHadoopSupport {
    private Hadoop[] clusters;

    public Hadoop[] getClusters() {
        return clusters;
    }

    public void setClusters(Hadoop[] clusters) {
        this.clusters = clusters;
    }

    @Override
    public Hadoop getHadoopByName(String name) {
        if (clusters == null || name == null) {
            return null;
        }
        for (Hadoop h : clusters) {
            if (name.equals(h.getName())) {
                return h;
            }
        }
        return null;
    }
}
