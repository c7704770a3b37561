package com.ge.dspmicro.stubs;

import com.ge.dspmicro.storeforward.api.IStoreForward;

import java.io.File;
import java.util.Hashtable;

import javax.servlet.Servlet;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Stand-in for the gateway's store-and-forward service and JSON-RPC exporter, which are not served:
 * registers one store per sub-folder of the folder named by {@code stubs.storeforward.dir},
 * and the JSON-RPC servlet at {@code /jsonrpc}.
 */
public class Activator implements BundleActivator {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		String dir = context.getProperty("stubs.storeforward.dir");
		File[] stores = dir == null ? null : new File(dir).listFiles(File::isDirectory);
		if (stores != null) {
			for (File store : stores) {
				context.registerService(IStoreForward.class, new FileStore(store), null);
			}
		}
		Hashtable<String, Object> props = new Hashtable<>();
		props.put("osgi.http.whiteboard.servlet.pattern", "/jsonrpc");
		context.registerService(Servlet.class, new JsonRpcServlet(context), props);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// the framework withdraws the services
	}
}
