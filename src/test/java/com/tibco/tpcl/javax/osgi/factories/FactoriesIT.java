/*
 * Starts an embedded Felix framework for each test, installs the bundle jar named by the
 * bundle.jar system property, and builds provider bundles on the fly whose META-INF/services entry
 * lists provider class names. Each test reaches FactoryFinderHelper by reflection through the
 * class as the installed bundle loads it, so lookups run against that bundle's own class space and
 * registry state. The tests cover registration on start, tracking providers as they are installed,
 * started or uninstalled, selection by key or class name, version preference, failure messages and
 * unregistration on stop. The framework is created in startFramework and stopped in stopFramework,
 * so no state is shared between tests.
 */
package com.tibco.tpcl.javax.osgi.factories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Runs the built bundle in an embedded Felix and calls it as other bundles do,
 * through its own FactoryFinderHelper.
 */
public class FactoriesIT {

	/**
	 * Used as the services entry name; every provider listed under it (ArrayList, Vector,
	 * LinkedList) implements List.
	 */
	private static final String ID = "java.util.List";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private Framework framework;
	private BundleContext context;
	private Bundle registry;

	@Before
	public void startFramework() throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		// A fresh temporary folder per test, cleaned on first init, keeps bundle caches from one
		// run out of the next.
		config.put( "org.osgi.framework.storage", temp.newFolder().getPath());
		config.put( "org.osgi.framework.storage.clean", "onFirstInit");
		framework = new FrameworkFactory().newFramework( config);
		framework.start();
		context = framework.getBundleContext();
		// The bundle is only installed here; each test starts it itself, some only after
		// installing providers.
		registry = context.installBundle( new File( System.getProperty( "bundle.jar")).toURI().toString());
	}

	@After
	public void stopFramework() throws Exception {
		framework.stop();
		// The wait is bounded at 10000 ms so that a framework that does not stop cannot hang the
		// run.
		framework.waitForStop( 10000);
	}

	@Test
	public void startRegistersServiceAndReadsInstalledBundles() throws Exception {
		// This provider is installed but never started, yet it is found, so the registry picks up
		// bundles already present when it starts.
		provider( "early", "1.0.0", ID, "java.util.ArrayList\n");
		registry.start();

		BundleContext registryContext = registry.getBundleContext();
		assertNotNull( registryContext.getServiceReference( ServiceProviderRegistry.class.getName()));
		// The service is looked up under both the interface name and the implementation class
		// name.
		assertNotNull( registryContext.getServiceReference( "com.tibco.tpcl.javax.osgi.factories.impl.ServiceProviderRegistryImpl"));
		assertEquals( true, call( "isFactoryRegistryInstalled"));
		assertEquals( ArrayList.class, call( "instantiateFactoryProvider", ID).getClass());
	}

	@Test
	public void tracksResolvedAndUnresolvedBundles() throws Exception {
		registry.start();
		Bundle provider = provider( "late", "1.0.0", ID, "java.util.ArrayList\n");
		// The provider is installed but not yet resolved, so it is not offered until start
		// resolves it.
		assertNull( call( "instantiateFactoryProvider", ID));
		provider.start();
		assertEquals( ArrayList.class, call( "instantiateFactoryProvider", ID).getClass());

		provider.uninstall();
		final CountDownLatch refreshed = new CountDownLatch( 1);
		// Uninstalling alone leaves the old wiring in place; the listener releases the latch on
		// PACKAGES_REFRESHED so the next lookup runs only after the refresh has finished.
		framework.adapt( FrameworkWiring.class).refreshBundles( Collections.singleton( provider), event -> {
			if( event.getType() == FrameworkEvent.PACKAGES_REFRESHED) {
				refreshed.countDown();
			}
		});
		assertTrue( refreshed.await( 10, TimeUnit.SECONDS));
		assertNull( call( "instantiateFactoryProvider", ID));
	}

	@Test
	public void findsByUriSchemeKey() throws Exception {
		// A bare line names a default provider and a key=class line binds a URI scheme key;
		// "vector" has no line, so its lookup yields null.
		started( "java.util.ArrayList\nlinked=java.util.LinkedList\n");
		assertEquals( LinkedList.class, call( "instantiateFactoryProvider", ID, "linked").getClass());
		assertNull( call( "instantiateFactoryProvider", ID, "vector"));
	}

	@Test
	public void findsNamedProviderAndLoadsItsClass() throws Exception {
		started( "java.util.ArrayList\njava.util.Vector\n");
		assertEquals( Vector.class, call( "instantiateFactoryProviderWithClass", ID, "java.util.Vector").getClass());
		assertEquals( Vector.class, call( "loadFactoryProviderClass", ID, "java.util.Vector"));
	}

	@Test
	public void findsAllProvidersOrThoseNamed() throws Exception {
		started( "java.util.ArrayList\njava.util.Vector\nlinked=java.util.LinkedList\n");
		// Only the two bare lines are counted; the keyed LinkedList line is not part of the
		// unkeyed list.
		assertEquals( 2, ((List<?>) call( "instantiateFactoryProviders", ID)).size());
		List<?> named = (List<?>) call( "instantiateFactoryProvidersWithClasses", ID, Arrays.asList( "java.util.Vector"));
		assertEquals( 1, named.size());
		assertEquals( Vector.class, named.get( 0).getClass());
		assertNull( call( "instantiateFactoryProvider", "no.such.Id"));
		assertTrue( ((List<?>) call( "instantiateFactoryProviders", "no.such.Id")).isEmpty());
	}

	@Test
	public void reportsFailureOnlyWhenNoProviderLoads() throws Exception {
		// The missing class is skipped while ArrayList still loads, so lookups succeed and the
		// list holds one instance.
		started( "java.util.ArrayList\nno.such.Provider\n");
		assertEquals( ArrayList.class, call( "instantiateFactoryProvider", ID).getClass());
		assertEquals( 1, ((List<?>) call( "instantiateFactoryProviders", ID)).size());

		provider( "broken", "1.0.0", "java.util.Set", "no.such.Provider\n").start();
		for( String method: new String[]{ "instantiateFactoryProvider", "instantiateFactoryProviders"}) {
			try {
				call( method, "java.util.Set");
				fail( method + " loaded a missing class");
			}
			catch( Exception exception) {
				// Both methods throw once no listed class loads, and the message carries the
				// missing class name.
				assertTrue( exception.getMessage(), exception.getMessage().startsWith( "failure loading any provider of java.util.Set: "));
				assertTrue( exception.getMessage(), exception.getMessage().contains( "no.such.Provider"));
			}
		}
	}

	@Test
	public void newerBundleVersionWins() throws Exception {
		registry.start();
		provider( "old.first", "1.0.0", ID, "java.util.ArrayList\n").start();
		provider( "old.first", "1.1.0", ID, "java.util.LinkedList\n").start();
		provider( "new.first", "2.0.0.b", "java.util.Collection", "java.util.LinkedList\n").start();
		provider( "new.first", "2.0.0.a", "java.util.Collection", "java.util.ArrayList\n").start();
		// Same symbolic name: 1.1.0 outranks 1.0.0, so LinkedList wins.
		assertEquals( LinkedList.class, call( "instantiateFactoryProvider", ID).getClass());
		// Qualifiers compare as strings, so 2.0.0.b outranks 2.0.0.a even though it was started
		// first.
		assertEquals( LinkedList.class, call( "instantiateFactoryProvider", "java.util.Collection").getClass());

		// bundles without a symbolic name are all kept
		provider( null, "1.0.0", "java.util.Map", "java.util.HashMap\n").start();
		provider( null, "1.0.0", "java.util.Map", "java.util.TreeMap\n").start();
		// Two instances come back because neither jar has a name to group by.
		assertEquals( 2, ((List<?>) call( "instantiateFactoryProviders", "java.util.Map")).size());
	}

	@Test
	public void lookupWhileItResolvesAnotherProviderOfTheID() throws Exception {
		// loading from a provider read while installed resolves the bundle it requires, a provider of the same ID
		Object[][] lookups = { { "instantiateFactoryProvider", "java.util.Set"}, { "instantiateFactoryProviders", "java.util.Queue"},
				{ "loadFactoryProviderClass", "java.util.Collection", "no.such.Provider"}};
		for( Object[] lookup: lookups) {
			// Each first provider requires a second bundle not yet installed, so it stays
			// unresolved when the registry reads it.
			provider( "first." + lookup[1], "1.0.0", (String) lookup[1], "no.such.Provider\n", "Require-Bundle", "second." + lookup[1]);
		}
		registry.start();
		for( Object[] lookup: lookups) {
			// The required bundle appears only after the registry has started, and it is never
			// started itself.
			provider( "second." + lookup[1], "1.0.0", (String) lookup[1], "java.util.ArrayList\n");
			try {
				// The remaining entries become the arguments; for example the last lookup passes
				// "java.util.Collection" and "no.such.Provider".
				call( (String) lookup[0], Arrays.copyOfRange( lookup, 1, lookup.length));
				fail( lookup[0] + " loaded a missing class");
			}
			catch( Exception exception) {
				// String.valueOf keeps a null message from failing with a NullPointerException
				// instead of the assertion.
				assertTrue( exception.toString(), String.valueOf( exception.getMessage()).startsWith( "failure loading any provider of " + lookup[1]));
			}
		}
	}

	@Test
	public void skipsInvalidFactoryID() throws Exception {
		registry.start();
		// A hyphenated name is not accepted as a factory ID, so the entry is ignored.
		provider( "invalid", "1.0.0", "java-util-List", "java.util.ArrayList\n").start();
		assertNull( call( "instantiateFactoryProvider", "java-util-List"));
	}

	@Test
	public void stopUnregistersService() throws Exception {
		started( "java.util.ArrayList\n");
		registry.stop();
		// OSGi returns null rather than an empty array when no service matches.
		assertNull( context.getAllServiceReferences( ServiceProviderRegistry.class.getName(), null));
		assertEquals( false, call( "isFactoryRegistryInstalled"));
		assertNull( call( "instantiateFactoryProvider", ID));
		assertTrue( ((List<?>) call( "instantiateFactoryProviders", ID)).isEmpty());
	}

	/**
	 * Starts the registry first, then a named provider of ID, so the provider is seen as it
	 * starts.
	 */
	private void started( String services) throws Exception {
		registry.start();
		provider( "provider", "1.0.0", ID, services).start();
	}

	/** A provider bundle; one without a name is a plain jar, headers are name, value pairs */
	private Bundle provider( String name, String version, String factoryID, String services, String... headers) throws Exception {
		Manifest manifest = new Manifest();
		Attributes attributes = manifest.getMainAttributes();
		attributes.put( Attributes.Name.MANIFEST_VERSION, "1.0");
		// Without a symbolic name the manifest also omits Bundle-ManifestVersion 2.
		if( name != null) {
			attributes.putValue( "Bundle-ManifestVersion", "2");
			attributes.putValue( "Bundle-SymbolicName", name);
		}
		attributes.putValue( "Bundle-Version", version);
		// Headers are read two at a time; an odd count throws ArrayIndexOutOfBoundsException on
		// the last name.
		for( int i = 0; i < headers.length; i += 2) {
			attributes.putValue( headers[i], headers[i + 1]);
		}
		File jar = temp.newFile();
		try( JarOutputStream out = new JarOutputStream( new FileOutputStream( jar), manifest)) {
			// The entry name is the factory ID, and its body is the list of provider lines.
			out.putNextEntry( new JarEntry( "META-INF/services/" + factoryID));
			out.write( services.getBytes( "UTF-8"));
		}
		return context.installBundle( jar.toURI().toString());
	}

	/** Calls a static method of FactoryFinderHelper as loaded by the running bundle */
	private Object call( String name, Object... args) throws Exception {
		// Loading through the bundle gives its copy of the class and its static state, not the
		// test classpath's.
		Class<?> helper = registry.loadClass( FactoryFinderHelper.class.getName());
		for( Method method: helper.getMethods()) {
			// Methods are matched by name and argument count only, and the first match is invoked.
			if( method.getName().equals( name) && method.getParameterTypes().length == args.length) {
				try {
					return method.invoke( null, args);
				}
				catch( InvocationTargetException exception) {
					// The invoked method's own exception is rethrown so tests can check its
					// message.
					throw (Exception) exception.getCause();
				}
			}
		}
		throw new NoSuchMethodException( name);
	}
}
