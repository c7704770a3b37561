/*
 * Starts an embedded Felix framework whose cache and home folder sit in a class-wide temporary
 * folder, then starts the bundle's Activator against the framework's own context. Each test
 * registers file-backed stores through store(), which removeStores() unregisters again, so no test
 * sees another's active stores. Inactive stores are plain files placed in storeforwardDir. The
 * handler is looked up anew in every test, because its registration comes and goes with the
 * stores. Results are checked by reading private fields, since the info beans expose few getters.
 */
package com.ge.dspmicro.webconsole.storeforward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ge.dspmicro.storeforward.api.IStoreForward;
import com.ge.dspmicro.stubs.FileStore;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;

import org.apache.felix.framework.FrameworkFactory;
import org.apache.felix.webconsole.AbstractWebConsolePlugin;
import org.apache.felix.webconsole.SimpleWebConsolePlugin;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;

/**
 * Starts the bundle's Activator in an embedded Felix framework, registers file-backed stores
 * and calls each handler method through the handler taken from the service registry.
 */
public class StoreForwardBundleTest {
	/** Holds the stores, the framework cache and appdata/storeforward */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/** The embedded framework */
	private static Framework framework;

	/** The context the Activator is started with */
	private static BundleContext context;

	/** The folder searched for inactive stores */
	private static File storeforwardDir;

	/** The stores registered by the running test */
	private final List<ServiceRegistration<IStoreForward>> stores = new ArrayList<>();

	/** Starts the framework and the Activator. */
	@BeforeClass
	public static void start() throws Exception {
		// Set before the Activator starts, so the appdata/storeforward folder under the temporary
		// root is the one the handler lists inactive stores from.
		System.setProperty("predix.home.dir", tmp.getRoot().getPath());
		storeforwardDir = tmp.newFolder("appdata", "storeforward");
		// FRAMEWORK_STORAGE puts Felix's bundle cache in the temporary folder rather than a
		// default location.
		framework = new FrameworkFactory().newFramework(
				Collections.singletonMap(Constants.FRAMEWORK_STORAGE, tmp.newFolder("cache").getPath()));
		framework.start();
		context = framework.getBundleContext();
		// The Activator is not installed as a bundle; it runs with the system bundle's context, so
		// its services belong to that bundle.
		new Activator().start(context);
	}

	/** Stops the framework. */
	@AfterClass
	public static void stop() throws Exception {
		framework.stop();
		// Waits at most 10000 ms, so a framework that does not stop cannot hang the run.
		framework.waitForStop(10000);
	}

	/** Unregisters the test's stores. */
	@After
	public void removeStores() {
		// Unregistering every store also withdraws the handler, as handlerFollowsStores shows, so
		// the next test starts with none.
		for (ServiceRegistration<IStoreForward> store : stores) {
			store.unregister();
		}
	}

	/**
	 * Registers a store kept in a new folder.
	 * @param name the name of the store
	 * @param items the items' data, stored with ids 1, 2, ...
	 * @return the store's folder
	 */
	private File store(String name, String... items) throws Exception {
		// A fresh parent folder per call keeps equal store names apart, since a FileStore is named
		// by its folder.
		File dir = new File(tmp.newFolder(), name);
		dir.mkdir();
		for (int i = 0; i < items.length; i++) {
			// Files are named 1, 2, ... because FileStore only counts numeric names;
			// store("alpha", "a", "b") writes files 1 and 2.
			Files.write(new File(dir, Integer.toString(i + 1)).toPath(), items[i].getBytes("UTF-8"));
		}
		// The registration is kept so removeStores() can withdraw it after the test.
		stores.add(context.registerService(IStoreForward.class, new FileStore(dir), null));
		return dir;
	}

	/** @return the handler registered by the Activator */
	private static IStoreForwardWebRequestHandler handler() {
		return context.getService(context.getServiceReference(IStoreForwardWebRequestHandler.class));
	}

	/** Reads a field, as the JSON-RPC exporter does when it sends the result. */
	private static Object field(Object bean, String name) throws Exception {
		// getDeclaredField finds only fields declared on the bean's own class; setAccessible is
		// needed because they are private.
		Field f = bean.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(bean);
	}

	@Test
	public void pageFindsTemplateAndStyles() throws Exception {
		// The plugin is found as a Servlet by its web console label.
		ServiceReference<Servlet> ref = context.getServiceReferences(Servlet.class, "(felix.webconsole.label=storeforward)")
				.iterator().next();
		Object plugin = context.getService(ref);
		assertEquals("Predix", ((StoreForwardPlugin) plugin).getCategory());
		// The resource lookup is not public, so it is called by reflection; a non-null result
		// means the file is packaged under /storeforward/res/.
		Method getResource = SimpleWebConsolePlugin.class.getDeclaredMethod(AbstractWebConsolePlugin.GET_RESOURCE_METHOD_NAME,
				String.class);
		getResource.setAccessible(true);
		for (String res : new String[] { "body.html", "css/bootstrap.min.css", "css/bootstrap-theme.min.css", "css/app.css" }) {
			assertNotNull(res, getResource.invoke(plugin, "/storeforward/res/" + res));
		}
	}

	@Test
	public void handlerFollowsStores() throws Exception {
		store("alpha");
		ServiceReference<IStoreForwardWebRequestHandler> ref = context.getServiceReference(IStoreForwardWebRequestHandler.class);
		assertEquals("StoreForward", ref.getProperty("service.pid"));
		// Seven method names are exported; the JSON-RPC servlet only calls methods listed there as
		// PID/name, with PID StoreForward.
		assertEquals(7, ((String[]) ref.getProperty("remote.exported.methods")).length);
		stores.remove(0).unregister();
		// With no store left, the handler is no longer registered.
		assertNull(context.getServiceReference(IStoreForwardWebRequestHandler.class));
		store("beta");
		assertEquals("beta", handler().getAllStores().get(0).getName());
	}

	@Test
	public void listsActiveStores() throws Exception {
		store("alpha", "a", "b");
		store("beta");
		Map<String, Object> sizes = new HashMap<>();
		for (DataStoreInfo info : handler().getAllStores()) {
			sizes.put(info.getName(), field(info, "size"));
		}
		// Active store size is the item count, as a long: two files give 2L, none give 0L.
		assertEquals(2L, sizes.get("alpha"));
		assertEquals(0L, sizes.get("beta"));
	}

	@Test
	public void listsInactiveStoresLeavingOutActiveOnes() throws Exception {
		File old = new File(storeforwardDir, "old.mv.db");
		Files.write(old.toPath(), new byte[3]);
		new File(storeforwardDir, "alpha.mv.db").createNewFile();
		new File(storeforwardDir, "notes.txt").createNewFile();
		store("alpha");
		List<DataStoreInfo> inactive = handler().getInactiveStores();
		// Only old counts: alpha.mv.db matches an active store, and notes.txt lacks the .mv.db
		// suffix.
		assertEquals(1, inactive.size());
		assertEquals("old", inactive.get(0).getName());
		// The name drops .mv.db and the size is the file length, three bytes here.
		assertEquals(3L, field(inactive.get(0), "size"));
		assertEquals(old.lastModified(), field(inactive.get(0), "lastModifiedTimestamp"));
	}

	@Test
	public void showsOldestItem() throws Exception {
		store("alpha", "first", "second");
		// The oldest item is the lowest id, file 1.
		assertEquals("first", handler().getOldestItem("alpha"));
	}

	@Test
	public void cutsLargeOldestItemAndRefusesEmptyStore() throws Exception {
		store("big", String.join("", Collections.nCopies(1500, "x")));
		store("empty");
		String[] lines = handler().getOldestItem("big").split("\n");
		assertTrue(lines[0].startsWith("The item is too large"));
		// A 1500-character item comes back as a notice line followed by its first 1024 characters.
		assertEquals(1024, lines[1].length());
		DataStoreException e = assertThrows(DataStoreException.class, () -> handler().getOldestItem("empty"));
		assertEquals("No data is available in this store.", e.getMessage());
	}

	@Test
	public void showsFirstItems() throws Exception {
		File dir = store("alpha", "a", "b", "c");
		// Asking for 2 of 3 items returns ids 1 and 2, the lowest first, as strings.
		List<PersistenceItem> items = handler().getStoreContents("alpha", 2);
		assertEquals(2, items.size());
		assertEquals("1", field(items.get(0), "id"));
		assertEquals("2", field(items.get(1), "id"));
		assertEquals(new File(dir, "1").lastModified(), field(items.get(0), "timestamp"));
	}

	@Test
	public void deletesOneItem() throws Exception {
		File dir = store("alpha", "a", "b");
		handler().deleteItem("alpha", "1");
		assertFalse(new File(dir, "1").exists());
		assertTrue(new File(dir, "2").exists());
		// Deleting the same id again removes nothing, so the message reports a count of 0.
		DataStoreException e = assertThrows(DataStoreException.class, () -> handler().deleteItem("alpha", "1"));
		assertTrue(e.getMessage().contains("0"));
	}

	@Test
	public void emptiesStore() throws Exception {
		File dir = store("alpha", "a", "b");
		handler().deleteStoreContents("alpha");
		// Only item files were in the folder, so removing all items leaves it empty.
		assertEquals(0, dir.list().length);
	}

	@Test
	public void deletesInactiveStore() throws Exception {
		File old = new File(storeforwardDir, "gone.mv.db");
		old.createNewFile();
		store("alpha");
		File live = new File(storeforwardDir, "alpha.mv.db");
		live.createNewFile();
		handler().deleteInactiveStore("gone");
		assertFalse(old.exists());
		// A name that matches an active store is refused and its file stays.
		assertThrows(IllegalArgumentException.class, () -> handler().deleteInactiveStore("alpha"));
		assertTrue(live.exists());
	}

	@Test
	public void unknownStoreIsNamed() throws Exception {
		store("alpha");
		IStoreForwardWebRequestHandler handler = handler();
		// All five calls report a missing store with the same message.
		for (Exception e : new Exception[] {
				assertThrows(IllegalArgumentException.class, () -> handler.getOldestItem("nope")),
				assertThrows(IllegalArgumentException.class, () -> handler.getStoreContents("nope", 1)),
				assertThrows(IllegalArgumentException.class, () -> handler.deleteItem("nope", "1")),
				assertThrows(IllegalArgumentException.class, () -> handler.deleteStoreContents("nope")),
				assertThrows(IllegalArgumentException.class, () -> handler.deleteInactiveStore("nope")) }) {
			assertEquals("Store not found: nope", e.getMessage());
		}
	}
}
