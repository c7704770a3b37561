/*
 * Publishes a store-and-forward web console page and a JSON RPC handler, and tracks
 * store-and-forward services into a map keyed by name. The tracker callbacks add or remove map
 * entries, then call registerHandler or removeHandler to keep the handler's registration in step.
 * Both methods are synchronized and check handlerRegistration, so repeated calls register the
 * handler only once. start must run first, since the callbacks use the context and map it sets.
 */
package com.ge.dspmicro.webconsole.storeforward;

import com.ge.dspmicro.storeforward.api.IStoreForward;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Activator implements BundleActivator {
	private static Logger _logger = LoggerFactory.getLogger(Activator.class);
	private static final String REMOTE_EXPORTED_METHODS = "remote.exported.methods";
	private static final String SERVICE_EXPORTED_INTERFACES = "service.exported.interfaces";
	
	static ServiceTracker<IStoreForward, IStoreForward> sfTracker;
	/**
	 * The handler receives this same map object rather than a copy, so services added or removed
	 * later are visible to it.
	 */
	Map<String, IStoreForward> services;
	
	BundleContext bundleContext;
	private ServiceRegistration<IStoreForwardWebRequestHandler> handlerRegistration;
	
	@Override
	public void start(BundleContext context) throws Exception {
		bundleContext = context;
		services = new HashMap<>();
		// register the web console
		StoreForwardPlugin webConsolePlugin = new StoreForwardPlugin();
		webConsolePlugin.register(bundleContext);
		
		// listen for services that implement the store and forward interface	
		sfTracker = new ServiceTracker<IStoreForward, IStoreForward>(bundleContext, IStoreForward.class.getName(),  
				new ServiceTrackerCustomizer<IStoreForward, IStoreForward>() {
			// add the storeforward component if it is discovered by the tracker
			public IStoreForward addingService(ServiceReference<IStoreForward> reference) {
				IStoreForward sfService = bundleContext.getService(reference);
				// Services with equal names share one key, so a later one replaces the earlier
				// entry.
				services.put(sfService.getName(), sfService);
				registerHandler();
				return sfService;
			}

			public void modifiedService(ServiceReference<IStoreForward> reference, IStoreForward service) {
				// do nothing
			}

			// remove the storeforward component if it disappears
			public void removedService(ServiceReference<IStoreForward> reference, IStoreForward service) {
				String name = service.getName();
				services.remove(name);
				// Unregisters only if the tracker holds no other service (see removeHandler).
				removeHandler();
			}
		});
		sfTracker.open();
		// Registers the handler even with no service tracked yet, so requests can be answered with
		// empty results.
		registerHandler();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		if (sfTracker != null) {
			sfTracker.close();
			sfTracker = null;
		}
	}
	
	/**
	 * Creates and registers the JSON RPC handler.
	 */
	public synchronized final void registerHandler() {
		if (handlerRegistration == null) {
			Hashtable<String, Object> props = new Hashtable<>();
			props.put("service.pid", StoreforwardWebRequestHandler.SERVICE_PID);
			// These properties list the interfaces and the EXPORTED_METHODS names that the handler
			// exposes.
			props.put(SERVICE_EXPORTED_INTERFACES, StoreforwardWebRequestHandler.EXPORTED_INTERFACES);
			props.put(REMOTE_EXPORTED_METHODS, StoreforwardWebRequestHandler.EXPORTED_METHODS);
			handlerRegistration = bundleContext.registerService(IStoreForwardWebRequestHandler.class, 
					new StoreforwardWebRequestHandler(services), props);
			if (_logger.isDebugEnabled()) {
				_logger.debug("JSON RPC handler registered.");
			}
		}
	}

	/**
	 * Unregisters the JSON RPC Handler.
	 */
	public synchronized final void removeHandler() {
		// The registration is kept while the tracker still reports any service, even if one of
		// several was just removed.
		if (handlerRegistration != null && sfTracker.getService() == null) {
			handlerRegistration.unregister();
			handlerRegistration = null;
			if (_logger.isDebugEnabled()) {
				_logger.debug("JSON RPC handler removed.");
			}
		}
	}

}
