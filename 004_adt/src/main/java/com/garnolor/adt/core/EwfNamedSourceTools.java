/*
 * Parses and builds workflow paths of the form sourceId:namePath. EwfWorkflowPath splits the text,
 * splitWfPath resolves the source id through a provider to a directory, and composeWsName rebuilds
 * the text. Parsing and then calling toString gives back the same string.
 */
package com.garnolor.adt.core;

public class EwfNamedSourceTools {

    public static class EwfWorkflowPath {
        private final String sourceId;
        private final String namePath;
        private final boolean isSourcePath;

        public EwfWorkflowPath(String path) {
            // check for a colon separator
            int idx = path.indexOf(EwfNamedSourceTools.SOURCE_ID_SEPARATOR_CHAR);
            if (idx >= 0) {
                this.namePath = path.substring(idx + 1);
                this.sourceId = path.substring(0, idx);
                this.isSourcePath = true;
            } else {
                this.namePath = path;
                this.sourceId = null;
                this.isSourcePath = false;
            }
        }

        public String getSourceId() {
            return sourceId;
        }

        public String getNamePath() {
            return namePath;
        }

        public boolean isSourcePath() {
            return isSourcePath;
        }

        @Override
        public String toString() {
            return composeWsName(sourceId, namePath);
        }
    }

    private static final String SOURCE_ID_SEPARATOR_CHAR = ":";

    public static EwfNamedPathInfo splitWfPath(IEwfNamedSourceProvider env, String path) {
        final EwfWorkflowPath workflowPath = new EwfWorkflowPath(path);
        String sourceId = workflowPath.getSourceId();
        String namePath = workflowPath.getNamePath();
        // With no colon the source id is null and is passed to the provider unchanged. A null
        // result from the provider makes this method return null.
        IEwfNamedSource ws = env.getNamedSource(sourceId);
        if (ws == null) return null;
        else {
            return new EwfNamedPathInfo(ws.getPath(), namePath, sourceId);
        }
    }

    public static String composeWsName(String sourceId, String name) {
        return (sourceId != null ? sourceId + EwfNamedSourceTools.SOURCE_ID_SEPARATOR_CHAR : "") + name;
    }
}
