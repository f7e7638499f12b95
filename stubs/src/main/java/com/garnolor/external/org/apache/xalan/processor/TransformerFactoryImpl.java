// Stand-in for the host platform's bundled XSLT factory: Xalan's own TransformerFactoryImpl under the host's package.
package com.garnolor.external.org.apache.xalan.processor;

public class TransformerFactoryImpl extends org.apache.xalan.processor.TransformerFactoryImpl {
}
