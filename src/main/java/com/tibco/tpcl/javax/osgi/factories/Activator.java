/*
 * Starts and stops the bundle's service-provider lookup. Start builds one registry, publishes it
 * as an OSGi service under its implementation and interface names, keeps it current through a
 * bundle listener and then feeds it every installed bundle. The static context lets the static
 * lookup helpers reach the registry until stop clears it.
 */
package com.tibco.tpcl.javax.osgi.factories;

import com.tibco.tpcl.javax.osgi.factories.impl.ServiceProviderRegistryImpl;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {

	private ServiceBundleListener bundleListener;
	private ServiceRegistration serviceProviderRegistryServiceRegistration;
	private static BundleContext bundleContext;

	public void start(BundleContext bundleContext) {
		Activator.bundleContext = bundleContext;
		// Register service provider service
		ServiceProviderRegistryImpl serviceProviderRegistry = new ServiceProviderRegistryImpl();

		serviceProviderRegistryServiceRegistration = bundleContext.registerService(
				new String[]{ServiceProviderRegistryImpl.class.getName(), ServiceProviderRegistry.class.getName()},
				serviceProviderRegistry, null);
		// Register service bundle listener
		bundleListener = new ServiceBundleListener( serviceProviderRegistry);
		// Added before the scan so bundles that resolve meanwhile are not missed; the registry
		// ignores a repeat add of the same bundle version.
		bundleContext.addBundleListener( bundleListener);

		// Process existing bundles
		for( Bundle b: bundleContext.getBundles()) {
			serviceProviderRegistry.add( b);
		}		
	}

	public void stop(BundleContext bundleContext) {
		// Unregister service bundle listener
		bundleContext.removeBundleListener( bundleListener);
		// Unregister service provider service
		if( serviceProviderRegistryServiceRegistration != null) {
			serviceProviderRegistryServiceRegistration.unregister();
		}
		Activator.bundleContext = null;
	}

	public static BundleContext getBundleContext() {
		return bundleContext;
	}
}
