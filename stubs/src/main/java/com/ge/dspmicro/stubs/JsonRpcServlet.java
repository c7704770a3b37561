package com.ge.dspmicro.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Stand-in for the gateway's JSON-RPC exporter, which is not served: takes JSON-RPC 2.0 requests by POST
 * and calls method {@code PID/name} on the service whose {@code service.pid} is PID and whose
 * {@code remote.exported.methods} lists {@code PID/name}.
 */
public class JsonRpcServlet extends HttpServlet {
	/** Serial Version UID*/
	private static final long serialVersionUID = 1L;

	/** Converts the params and results */
	private static final Gson GSON = new GsonBuilder().serializeNulls().create();

	/** The context to find the services in */
	private final transient BundleContext context;

	/**
	 * Constructs the servlet.
	 * @param context the context to find the services in
	 */
	public JsonRpcServlet(BundleContext context) {
		this.context = context;
	}

	/**
	 * Answers one JSON-RPC request.
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		JsonObject request = JsonParser.parseReader(req.getReader()).getAsJsonObject();
		String method = request.get("method").getAsString();
		JsonArray params = request.has("params") ? request.getAsJsonArray("params") : new JsonArray();
		JsonObject response = new JsonObject();
		response.addProperty("jsonrpc", "2.0");
		response.add("id", request.get("id"));
		try {
			response.add("result", call(method, params));
		} catch (InvocationTargetException e) {
			response.add("error", error(-32000, e.getCause().getMessage()));
		} catch (NoSuchMethodException e) {
			response.add("error", error(-32601, "Method not found: " + method));
		} catch (Exception e) {
			response.add("error", error(-32602, e.toString()));
		}
		resp.setContentType("application/json");
		resp.setCharacterEncoding("UTF-8");
		GSON.toJson(response, resp.getWriter());
	}

	/**
	 * Calls an exported method.
	 * @param method the method, as PID/name
	 * @param params the params, by position
	 * @return the result as JSON
	 */
	private JsonElement call(String method, JsonArray params) throws Exception {
		String filter = "(&(service.pid=" + method.split("/")[0] + ")(remote.exported.methods=" + method + "))";
		ServiceReference<?>[] refs = context.getServiceReferences((String) null, filter);
		String name = method.substring(method.lastIndexOf('/') + 1);
		if (refs != null) {
			Object service = context.getService(refs[0]);
			try {
				for (Method m : service.getClass().getMethods()) {
					if (m.getName().equals(name) && m.getParameterCount() == params.size()) {
						Object[] args = new Object[params.size()];
						for (int i = 0; i < args.length; i++) {
							args[i] = GSON.fromJson(params.get(i), m.getGenericParameterTypes()[i]);
						}
						return GSON.toJsonTree(m.invoke(service, args));
					}
				}
			} finally {
				context.ungetService(refs[0]);
			}
		}
		throw new NoSuchMethodException(method);
	}

	/**
	 * Makes a JSON-RPC error.
	 * @param code the error code
	 * @param message the message
	 * @return the error object
	 */
	private static JsonObject error(int code, String message) {
		JsonObject error = new JsonObject();
		error.addProperty("code", code);
		error.addProperty("message", message);
		return error;
	}
}
