/*
 * A configurable SOAP call step whose bean properties hold endpoint, action, version, timeout and
 * credentials. createExecutor checks the version and builds a SoapDownloader fixed to UTF-8,
 * registering its dispose with the configuration context. execute turns each response into the
 * single body data element or throws a PmeException. The downloader copies the settings when
 * created, so later setter calls change only the location and action used in error messages.
 */
package com.garnolor.adt.pme.calls;

import com.garnolor.adt.pme.core.IPmeCall;
import com.garnolor.adt.pme.core.IPmeConfigContext;
import com.garnolor.adt.pme.core.IPmeExecutionContext;
import com.garnolor.adt.pme.core.PmeConfigException;
import com.garnolor.adt.pme.core.PmeException;
import com.garnolor.adt.pme.core.PmeFaultException;
import com.garnolor.adt.pme.handlers.PmeCallException;
import com.garnolor.dqc.commons.annotations.Password;
import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.dqc.model.services.SoapVersion;

import java.net.MalformedURLException;

import org.w3c.dom.Element;

public class WebSoapCall implements IPmeCall {

	private String location;
	private String soapAction;
	private SoapVersion soapVersion;
	/**
	 * The default of 0 runs calls with no abort timer and no HttpClient time limits.
	 */
	private long timeoutMs = 0;
	private String username;
	private String password;

	private class TheInstance implements IPmeCall.IPmeCallExecutor {

		private final SoapDownloader downloader;

		/**
		 * Constructor throws exception if there are problems with configuration
		 * 
		 * @param ctx
		 * @throws PmeConfigException
		 */
		public TheInstance(IPmeConfigContext ctx) throws PmeConfigException {
			// Only the version is checked; location and action may still be null here.
			if (soapVersion == null) {
				throw new PmeConfigException(ctx.getCurrentConfigurationArtifact(), "Soap version must not be null.");
			}

			try {
				downloader = new SoapDownloader(location, soapAction, timeoutMs, soapVersion, "UTF-8", username,
                        password);
			} catch (MalformedURLException e) {
				throw new PmeConfigException(ctx.getCurrentConfigurationArtifact(), "Malformed url '" + location + "'.");
			}

			// Ties the downloader's timer and any open calls to the configuration's lifetime.
			ctx.addDisposableHandler(new IDisposableHandler() {

				@Override
				public void dispose() throws Exception {
					downloader.dispose();
				}
			});
		}

		@Override
		public Element execute(Element input, IPmeExecutionContext executionContext) throws PmeException {
			// The checks run in order: a timeout wins over everything, and a fault reply with a
			// non-2xx status raises PmeFaultException rather than the unknown-response error.
			SoapDownloader.SoapResponse response = downloader.call(input, executionContext);
			if (response.isTimeout()) {
				throw new PmeCallException(location, soapAction, "Call was time out.");
			}
			if (response.isFault()) {
				throw new PmeFaultException("Received fault error from client.", location, soapAction, response.getFault());
			}
			if (response.isUnknown()) {
				throw new PmeCallException(location, soapAction, "Response was unknown.", response.getResponseCode(), response
						.getException());
			}
			// Reached only for 2xx replies; covers unparsable XML, a missing Body and a Body
			// without exactly one child.
			if (response.getProcessError() != null) {
				throw new PmeCallException(location, soapAction, response.getProcessError());
			}
			// Not null here, since processError is null for text only when a single data element
			// was found, and replies without text carry code -1 and fail the unknown check above.
			Element responseEl = response.getDataEl();
			return responseEl;
		}

	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getSoapAction() {
		return soapAction;
	}

	public void setSoapAction(String soapAction) {
		this.soapAction = soapAction;
	}

	public SoapVersion getSoapVersion() {
		return soapVersion;
	}

	public void setSoapVersion(SoapVersion soapVersion) {
		this.soapVersion = soapVersion;
	}

	/**
	 * @return the timeoutMs
	 */
	public long getTimeoutMs() {
		return timeoutMs;
	}

	/**
	 * @param timeoutMs the timeoutMs to set
	 */
	public void setTimeoutMs(long timeoutMs) {
		this.timeoutMs = timeoutMs;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IPmeCallExecutor createExecutor(IPmeConfigContext ctx) throws PmeConfigException {
		return new TheInstance(ctx);
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Password(encrypt = true)
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
