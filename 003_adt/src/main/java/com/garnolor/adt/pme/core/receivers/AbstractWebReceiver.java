/*
 * Publishes the services of a PME service container as a SOAP-over-HTTP endpoint. start checks the
 * location, obtains a listener proxy from the HTTP dispatcher, adds one MyRequestHandler at that
 * location for both values of addHandler's boolean flag, calls the subclass's registerService for
 * each defined service, and removes the handler again on disposal. A POST request becomes an
 * execution context, is mapped to a service by findHandle, parsed, checked against the configured
 * SOAP envelope namespace, validated, executed and wrapped in a SOAP response; a failure at any
 * step is answered through the fault writer instead. Other HTTP methods go to handleGet.
 */
package com.garnolor.adt.pme.core.receivers;

import com.garnolor.adt.internal.pme.engine.PmeConfigUtil;
import com.garnolor.adt.internal.pme.engine.PmeMessageException;
import com.garnolor.adt.internal.pme.engine.TransformUtil;
import com.garnolor.adt.pme.core.IPmeCallContext;
import com.garnolor.adt.pme.core.IPmeConfigContext;
import com.garnolor.adt.pme.core.IPmeDebugRecord;
import com.garnolor.adt.pme.core.IPmeExecutionContext;
import com.garnolor.adt.pme.core.IPmeService;
import com.garnolor.adt.pme.core.IPmeServiceContainer;
import com.garnolor.adt.pme.core.PmeAuthorizationException;
import com.garnolor.adt.pme.core.PmeConfigException;
import com.garnolor.adt.pme.core.PmeException;
import com.garnolor.adt.pme.core.PmeFaultException;
import com.garnolor.adt.pme.handlers.transform.IPmeXmlTransform;
import com.garnolor.dqc.commons.annotations.DisableProtocol;
import com.garnolor.dqc.commons.annotations.FileName;
import com.garnolor.dqc.commons.annotations.Invisible;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.io.commons.FsUtil;
import com.garnolor.dqc.io.commons.MimeType;
import com.garnolor.dqc.model.services.SoapVersion;
import com.garnolor.dqc.online.WSHelper;
import com.garnolor.dqc.online.soap.SoapUtil;
import com.garnolor.dqc.online.soap.xml.SoapBody;
import com.garnolor.dqc.online.soap.xml.SoapMessage;
import com.garnolor.dqc.server.ServerRuntimeException;
import com.garnolor.dqc.web.AuthorizationException;
import com.garnolor.dqc.web.DelegatedWebRequest;
import com.garnolor.dqc.web.IHttpDispatcher;
import com.garnolor.dqc.web.IListenerProxy;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.IWebRequestHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Subclasses supply the request-to-service mapping (findHandle), per-service registration
 * (registerService) and non-POST handling (handleGet). start reads listenerNames, errorTransformer
 * and requestSchemaFile once when building the handler, so later changes to these have no effect
 * on a started receiver.
 */
public abstract class AbstractWebReceiver implements IPmeReceiver
{
  /**
   * Request handler which handles soap request and produces soap response.
   * 
   * When debugging is enabled, request input and output are logged to the debug record.
   */
  private class MyRequestHandler implements IWebRequestHandler
  {
    /**
     * Receives warnings when debug logging in LoggingRequest fails.
     */
    private final ILogger logger;
    /**
     * Writes every SOAP fault response; built in start by FaultWriterFactory from the SOAP version
     * and error transformer set at that time.
     */
    private final IPmeFaultWriter faultWriter;
    /**
     * Checks the payload element against requestSchemaFile before the service runs.
     */
    private final XmlValidator validator;
    
    public MyRequestHandler(ILogger logger,
                            IPmeFaultWriter faultWriter,
                            XmlValidator validator)
    {
      this.logger = logger;
      this.faultWriter = faultWriter;
      this.validator = validator;
    }
    
    /**
     * Returns true only when the service ran and a SOAP response was written, false when a fault
     * was written instead, and handleGet's result for non-POST requests. AuthorizationException
     * from processInput propagates to the caller; the response output stream is closed in every
     * case.
     */
    @Override
    public boolean handleRequest(IWebRequest request)
      throws Exception
    {
      IWebRequest loggingRequest = null;
      // Both are declared before the try so the finally block can close the stream of the right
      // object.
      IPmeDebugRecord debugRecord = null;
      try
      {
        // Methods other than POST skip context creation and debug logging entirely.
        if (!"POST".equals(request.getMethod()))
        {
          return handleGet(request);
        }
        
        // The execution context is created before the service lookup so that even the 'No
        // service.' fault is written with it; the identity is read from the request each time
        // getIdentity is called.
        IPmeExecutionContext execCtx = currentServiceContainer.makeExecutionContext(new IPmeCallContext() {
          @Override
          public IIdentity getIdentity()
          {
            return request.getUserIdentity();
          }
        });
        
        final IPmeService handler = findHandle(request);
        if (handler == null)
        {
          faultWriter.writeFault(request, "No service.", null, false, null, execCtx);
          return false;
        }
        
        // The correlation id header is set before any body bytes are written, because headers
        // cannot follow the body.
        request.setResponseHeader(IPmeExecutionContext.CORRELATION_ID, Long.toString(execCtx.getCorrelationId()));
        
        MimeType mime = request.getContentType();
        // Without a Content-Type the charset is taken as utf-8; with a Content-Type lacking a
        // charset parameter it stays null, and getInputData then parses the raw stream just as for
        // utf-8.
        final String charset = mime != null ? mime.getParam("charset") : "utf-8"; //$NON-NLS-1$ //$NON-NLS-2$
                                                                                  
        debugRecord = execCtx.getDebugRecord();
        // When debug is on, the wrapper captures request and response bytes. All later reads and
        // writes must go through loggingRequest so that they are logged; without a charset
        // parameter they are logged as UTF-8.
        loggingRequest = createLoggingRequest(request, debugRecord, charset != null ? charset : "utf-8",
          "SoapWebReceiver:'" + location + "'");
        // Null means getInputData has already written a fault, so nothing more may be written.
        Element inputEl = getInputData(loggingRequest, execCtx, charset, handler.getName());
        if (inputEl == null)
        {
          return false;
        }
        processInput(inputEl, loggingRequest, handler, execCtx);
        return true;
      }
      finally
      {
        // When debugging is off, loggingRequest is the request itself; when on, closing the
        // wrapper's stream is what triggers logging of the response bytes.
        try
        {
          if (loggingRequest != null)
          {
            loggingRequest.getOutputStream().close();
          }
          else
          {
            request.getOutputStream().close();
          }
        }
        catch (IOException e)
        {
          // debugRecord is still null when the request was not a POST, or when no service was
          // found; it is closed here only if closing the stream threw an IOException.
          if (debugRecord != null)
          {
            debugRecord.close();
          }
        }
      }
    }
    
    /**
     * Returns the request unchanged when the record's debug() is false, so no capture buffers are
     * allocated; otherwise wraps it so that request and response bytes are logged under name.
     */
    private IWebRequest createLoggingRequest(IWebRequest request,
                                             IPmeDebugRecord debugLogger,
                                             String charset,
                                             String name)
    {
      if (!debugLogger.debug())
      {
        return request;
      }
      return new LoggingRequest(request, debugLogger, charset, logger, name);
    }
    
    /**
     * Validation, execution and response writing run in that order; each failure writes a single
     * fault and returns without writing a SOAP body. Only PmeAuthorizationException escapes,
     * rethrown as AuthorizationException carrying the service name.
     */
    private void processInput(Element inputEl,
                              IWebRequest request,
                              IPmeService handler,
                              IPmeExecutionContext execCtx)
      throws IOException,
        AuthorizationException
    {
      Element outputEl = null;
      
      try
      {
        validator.validate(inputEl);
      }
      catch (PmeException e)
      {
        debugException("Validation failed", e, execCtx);
        faultWriter.writeValidateFault(request, e.getLocalizedMessage(), handler.getName(), execCtx);
        return;
      }
      
      try
      {
        outputEl = handler.execute(inputEl, execCtx);
      }
      catch (PmeAuthorizationException e)
      {
        throw new AuthorizationException(handler.getName());
      }
      catch (PmeFaultException e)
      {
        debugException("Got PME fault", e, execCtx);
        // The fault's serialised element is passed on as detail, with the boolean flag true.
        faultWriter.writeFault(request, e.getLocalizedMessage(), e.getErrorDetail(), true, handler.getName(), execCtx);
        return;
      }
      catch (PmeMessageException e)
      {
        debugException("Got message exception", e, execCtx);
        // The flag passed here comes from the exception's own isServerError().
        faultWriter.writeFault(request, e.getLocalizedMessage(), null, e.isServerError(), handler.getName(), execCtx);
        return;
      }
      catch (Throwable e)
      {
        debugException("Got unhandled exception", e, execCtx);
        faultWriter.writeFault(request, e, false, handler.getName(), execCtx);
        return;
      }
      
      // The response envelope uses the same namespace that getInputData required of the request,
      // and its body carries the single output element.
      SoapMessage sm = new SoapMessage(getNs());
      SoapBody sb = new SoapBody(getNs());
      sb.setData(new Element[] { outputEl });
      sm.setSoapBody(sb);
      SoapUtil.writeResponse(request, sm);
    }
    
    /**
     * Collects and logs the stack trace only when debugging is on, so nothing is built otherwise.
     */
    private void debugException(String message,
                                Throwable t,
                                IPmeExecutionContext execCtx)
    {
      IPmeDebugRecord debugger = execCtx.getDebugRecord();
      if (!debugger.debug())
      {
        return;
      }
      debugger.log(ExceptionUtil.collectStackTrace(t),
        "Service executor: " + message);
    }
    
    /**
     * Any version other than SOAP11 maps to the SOAP 1.2 envelope namespace; soapVersion is read
     * on every call.
     */
    private String getNs()
    {
      if (SoapVersion.SOAP11.equals(soapVersion))
      {
        return "http://schemas.xmlsoap.org/soap/envelope/";
      }
      else
      {
        return "http://www.w3.org/2003/05/soap-envelope";
      }
    }
    
    /**
     * Returns the only child element of the SOAP Body, or null after writing a fault on a read or
     * parse error, a namespace mismatch, a missing Body, or a Body with zero or several child
     * elements.
     */
    private Element getInputData(IWebRequest request,
                                 IPmeExecutionContext execCtx,
                                 String charset,
                                 String serviceName)
      throws IOException
    {
      Element eData = null;
      try
      {
        // For example, charset ISO-8859-1 reads the whole stream into a string in that charset
        // before parsing, while utf-8 in any case, or null, lets the XML parser read the bytes
        // directly.
        if (charset != null && !charset.equalsIgnoreCase("utf-8")) { //$NON-NLS-1$
          String content = WSHelper.readStreamContent(request.getInputStream(), charset);
          eData = XmlDomUtil.createRootElementFromString(content);
        }
        else
        {
          eData = XmlDomUtil.createRootElementFromStream(request.getInputStream());
        }
      }
      catch (IOException e)
      {
        faultWriter.writeFault(request, e, false, serviceName, execCtx);
        return null;
      }
      catch (SAXException e)
      {
        faultWriter.writeFault(request, e, false, serviceName, execCtx);
        return null;
      }
      
      SoapMessage soapMessage = new SoapMessage(getNs());
      // A SOAP 1.2 envelope sent to a SOAP11 receiver, or the reverse, ends here with a
      // version-mismatch fault.
      if (!checkVersion(getNs(), eData, request, serviceName, execCtx))
      {
        return null;
      }
      soapMessage.initFromXml(eData);
      Element[] data = null;
      SoapBody soapBody = soapMessage.getSoapBody();
      if (soapBody != null)
      {
        data = soapBody.getData();
      }
      if (data == null || data.length != 1)
      {
        faultWriter.writeFault(request, "SOAP Body element must have exactly one child element.", null, false,
          serviceName, execCtx);
        return null;
      }
      else
      {
        TransformUtil.setAsRoot(data[0]);
        return data[0];
      }
    }
    
    private boolean checkVersion(String ns,
                                 Element eData,
                                 IWebRequest request,
                                 String serviceName,
                                 IPmeExecutionContext execCtx)
      throws IOException
    {
      // Only the root element's namespace is compared; the envelope's children are not inspected
      // here.
      if (!ObjectUtils.objectsEqual(eData.getNamespaceURI(), ns))
      {
        faultWriter.writeVersionMismatchFault(request, serviceName, execCtx);
        return false;
      }
      return true;
    }
  }
  
  /**
   * Passed to createListenerProxy in start; 'all' by default.
   */
  private String listenerNames = "all";
  
  protected String location;
  
  /**
   * Optional; when set it is initialised in start and handed to the fault writer.
   */
  private IPmeXmlTransform errorTransformer;
  
  /**
   * Passed to XmlValidator when start builds the handler.
   */
  private String requestSchemaFile;
  
  /**
   * SOAP11 by default; selects the envelope namespace expected on requests and used on responses,
   * and the fault writer variant chosen in start.
   */
  protected SoapVersion soapVersion = SoapVersion.SOAP11;
  
  /**
   * Set in start before the handler is added, so every request handled sees it.
   */
  private IPmeServiceContainer currentServiceContainer;
  
  /**
   * Wrapper for request which logs input and output of request to the debug record.
   */
  protected static class LoggingRequest
    extends DelegatedWebRequest
  {
    private final IPmeDebugRecord debugRecord;
    private final String charset;
    /**
     * Copy of the bytes read from the request input, logged on the first close of the input
     * wrapper.
     */
    private final ByteArrayOutputStream isLog = new ByteArrayOutputStream();
    /**
     * Copy of every byte written to the response, logged on the first close of the output wrapper.
     */
    private final ByteArrayOutputStream osLog = new ByteArrayOutputStream();
    private final ILogger logger;
    /**
     * Both wrappers are cached so repeated getter calls return the same object, giving one buffer
     * and one closed flag per direction.
     */
    private OutputStream delegateOs = null;
    private InputStream delegateIs = null;
    /**
     * Operation label passed with both log entries.
     */
    private final String name;
    
    public LoggingRequest(IWebRequest delegate,
                          IPmeDebugRecord debugRecord,
                          String charset,
                          ILogger logger,
                          String name)
    {
      super(delegate);
      this.debugRecord = debugRecord;
      this.charset = charset;
      this.logger = logger;
      this.name = name;
    }
    
    @Override
    public InputStream getInputStream()
      throws IOException
    {
      if (delegateIs != null) { return delegateIs; }
      
      final InputStream is = delegate.getInputStream();
      // Only the single-byte read is overridden; InputStream's bulk read methods call read() per
      // byte, so bulk reads are captured too.
      return delegateIs = new InputStream() {
        private boolean closed = false;
        
        @Override
        public int read()
          throws IOException
        {
          int c;
          c = is.read();
          // Values of zero or below, including -1 at end of stream, are returned without being
          // written to isLog.
          if (c <= 0) { return c; }
          isLog.write(c);
          return c;
        }
        
        @Override
        public void close()
          throws IOException
        {
          // The real stream is closed first; logging happens in finally, so it runs even if that
          // close throws, and the closed flag stops a second close from logging again; a logging
          // failure only produces a warning.
          try
          {
            is.close();
          }
          finally
          {
            if (!closed)
            {
              try
              {
                debugRecord.log(isLog.toString(charset), name);
              }
              catch (Throwable t)
              {
                // Logging failure must not break request processing.
                logger.warn("Problem when logging.", t);
              }
              closed = true;
            }
          }
        }
      };
    }
    
    @Override
    public OutputStream getOutputStream()
      throws IOException
    {
      if (delegateOs != null) { return delegateOs; }
      
      final OutputStream os = delegate.getOutputStream();
      return delegateOs = new OutputStream() {
        private boolean closed = false;
        
        // Each write goes to the real stream first and then to osLog, so bytes whose real write
        // throws are not logged.
        @Override
        public void write(int b)
          throws IOException
        {
          os.write(b);
          osLog.write(b);
        }
        
        @Override
        public void write(byte[] b)
          throws IOException
        {
          os.write(b);
          osLog.write(b);
        }
        
        @Override
        public void write(byte[] b,
                          int off,
                          int len)
          throws IOException
        {
          os.write(b, off, len);
          osLog.write(b, off, len);
        }
        
        // closed is set on the first close even if logging failed, so the response is logged at
        // most once.
        @Override
        public void close()
          throws IOException
        {
          try
          {
            os.close();
          }
          finally
          {
            if (!closed)
            {
              try
              {
                debugRecord.log(osLog.toString(charset), name);
              }
              catch (Throwable t)
              {
                // Logging failure must not break request processing.
                logger.warn("Problem when logging.", t);
              }
            }
            closed = true;
          }
        }
        
        // Only the real stream needs flushing; osLog is in memory.
        @Override
        public void flush()
          throws IOException
        {
          os.flush();
        }
      };
    }
  }
  
  public AbstractWebReceiver()
  {
  }
  
  public SoapVersion getSoapVersion()
  {
    return soapVersion;
  }
  
  public void setSoapVersion(SoapVersion soapVersion)
  {
    this.soapVersion = soapVersion;
  }
  
  public String getLocation()
  {
    return location;
  }
  
  public void setLocation(String location)
  {
    this.location = location;
  }
  
  public String getListenerNames()
  {
    return listenerNames;
  }
  
  public void setListenerNames(String listenerNames)
  {
    this.listenerNames = listenerNames;
  }
  
  /**
   * If no listener matches listenerNames, start only warns and returns: no handler is added, no
   * service is registered and no disposal hook is set.
   */
  @Override
  public void start(IPmeServiceContainer serviceContainer,
                    IPmeConfigContext ctx)
    throws PmeConfigException
  {
    // A null location stops start here, before any state is changed.
    PmeConfigUtil.assertNotNull(location, "Location can't be null.", ctx);
    
    this.currentServiceContainer = serviceContainer;
    
    final IHttpDispatcher httpDispatcher = ctx.getComponentService(IHttpDispatcher.class);
    AssertUtil.assertNotNull(httpDispatcher, "No http dispatcher.");
    
    ILogger logger = ctx.getLogger();
    final IListenerProxy listenerProxy;
    try
    {
      listenerProxy = httpDispatcher.createListenerProxy(listenerNames);
    }
    catch (ServerRuntimeException e)
    {
      logger.warn("No listener found.");
      return;
    }
    
    if (errorTransformer != null)
    {
      errorTransformer.init(ctx);
    }
    XmlValidator validator = new XmlValidator(requestSchemaFile, ctx);
    final MyRequestHandler requestHandler = new MyRequestHandler(logger, FaultWriterFactory.create(soapVersion,
      errorTransformer), validator);
    // The same handler is added twice at the same location, once for each value of the boolean
    // argument; disposal removes it by location alone.
    listenerProxy.addHandler(location, false, requestHandler);
    listenerProxy.addHandler(location, true, requestHandler);
    
    // registerService runs only after the handler is in place, once per defined service.
    for (IPmeService svc : serviceContainer.getDefinedServices())
    {
      registerService(svc);
    }
    
    // Disposal removes the handler by the location held at that time, so location must not change
    // after start.
    ctx.addDisposableHandler(new IDisposableHandler() {
      
      @Override
      public void dispose()
        throws Exception
      {
        listenerProxy.removeHandler(location);
      }
    });
  }
  
  /**
   * Streams the named artifact into the response, or an HTML 'no artifact' page when the service
   * returns null for that name. Returns false on every path; an IOException while copying closes
   * both streams quietly and is not rethrown.
   */
  protected boolean handleArtifact(IWebRequest request,
                                   String artifactName,
                                   IPmeService handler)
    throws IOException
  {
    InputStream artifactIs = handler.getArtifact(artifactName);
    
    if (artifactIs == null)
    {
      noSuchArtifact(request, artifactName, handler);
      return false;
    }
    
    try
    {
      FsUtil.copy(artifactIs, request.getOutputStream());
      return false;
    }
    catch (IOException e)
    {
      FsUtil.safeClose(artifactIs);
      try
      {
        FsUtil.safeClose(request.getOutputStream());
      }
      catch (IOException e1)
      {
        // pass - already closed, whatever
      }
      return false;
    }
  }

  /**
   * Both names are HTML-escaped because they are placed into markup, e.g. artifact a<b appears as
   * a&lt;b; the page is written as UTF-8.
   */
  private void noSuchArtifact(IWebRequest request,
                              String artifactName,
                              IPmeService handler)
    throws IOException
  {
    StringBuilder htmlArtifactsList = new StringBuilder();
    htmlArtifactsList.append("<html>");
    htmlArtifactsList.append("<body>");
    htmlArtifactsList.append("No artifact '" + escapeHtml(artifactName) +  "' for service '").append(escapeHtml(handler.getName())).append("'.");
    htmlArtifactsList.append("</body>");
    htmlArtifactsList.append("</html>");

    FsUtil.copy(new StringReader(htmlArtifactsList.toString()), new OutputStreamWriter(request.getOutputStream(), StandardCharsets.UTF_8));
  }

  /**
   * Escapes the five HTML-special characters. For example, a<b&"c" becomes
   * a&lt;b&amp;&quot;c&quot;. A null input returns null.
   */
  private static String escapeHtml(String text)
  {
    if (text == null)
    {
      return null;
    }
    // The input length is used as the initial capacity; each escape only makes the text longer.
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      switch (c)
      {
        case '&':
          sb.append("&amp;");
          break;
        case '<':
          sb.append("&lt;");
          break;
        case '>':
          sb.append("&gt;");
          break;
        case '"':
          sb.append("&quot;");
          break;
        case '\'':
          sb.append("&#39;");
          break;
        default:
          sb.append(c);
      }
    }
    return sb.toString();
  }
  
  /**
   * Handles requests other than POST.
   */
  protected abstract boolean handleGet(IWebRequest request)
    throws IOException;
  
  /**
   * Returns the service for a POST request, or null, which makes handleRequest write a 'No
   * service.' fault and return false.
   */
  protected abstract IPmeService findHandle(IWebRequest request);
  
  /**
   * Called once per defined service at the end of a successful start.
   */
  protected abstract void registerService(IPmeService service);
  
  /**
   * Builds an anchor that opens location in a new tab with a query string made from name/value
   * pairs; e.g. appendLink(sb, "svc", "WSDL", "wsdl", "") appends <a target="_blank"
   * href="svc?wsdl=">WSDL</a>. Names are URL-encoded as UTF-8, while values, location and name are
   * appended as given; with no pairs the href ends in a bare '?'.
   */
  protected void appendLink(StringBuilder sb,
                            String location,
                            String name,
                            String... parNameValues)
  {
    sb.append("<a target=\"_blank\" href=\"").append(location).append("?");
    int i = 0;
    // A pair needs both elements, so with three values the third is skipped.
    while (i + 1 < parNameValues.length)
    {
      String par = parNameValues[i];
      String value = parNameValues[i + 1];
      
      // The '&' separator goes before every pair but the first.
      if (i > 0)
      {
        sb.append("&");
      }
      
      try
      {
        sb.append(URLEncoder.encode(par, "UTF-8")).append("=").append(value);
      }
      catch (UnsupportedEncodingException e)
      {
        // UTF-8 support is required on every Java platform, so this branch is not expected to run.
        throw new IllegalStateException("Internal error.");
      }
      
      i += 2;
    }
    sb.append("\">").append(name).append("</a>");
  }
  
  /**
   * Produces, for example, '<simple class name> registered in 'all' listeners.' with the default
   * listenerNames.
   */
  @Override
  @Invisible
  public String getConsoleInfo()
  {
    StringBuilder sb = new StringBuilder();
    sb.append(getClass().getSimpleName()).append(" registered in '").append(listenerNames).append("' listeners.");
    return sb.toString();
  }
  
  public IPmeXmlTransform getErrorTransformer()
  {
    return errorTransformer;
  }
  
  public void setErrorTransformer(IPmeXmlTransform errorTransformer)
  {
    this.errorTransformer = errorTransformer;
  }
  
  /**
   * XSD schema against which incoming requests are validated.
   * 
   * @return XSD schema to validate requests against
   */
  @FileName(existing = true)
  @DisableProtocol(resource = true)
  public String getRequestSchemaFile()
  {
    return requestSchemaFile;
  }
  
  public void setRequestSchemaFile(String requestSchemaFile)
  {
    this.requestSchemaFile = requestSchemaFile;
  }
}
