/*
 * Keeps the registry in step with bundle state: a bundle's providers are added when it resolves
 * and dropped when it unresolves, and every other event is ignored. Being synchronous, it runs
 * while the framework makes the state change.
 */
package com.tibco.tpcl.javax.osgi.factories;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.SynchronousBundleListener;

public class ServiceBundleListener implements SynchronousBundleListener {

	private ServiceProviderRegistry serviceProviderRegistry;

	public ServiceBundleListener( ServiceProviderRegistry serviceProviderRegistry) {
		this.serviceProviderRegistry = serviceProviderRegistry;
	}

	public void bundleChanged( BundleEvent bundleEvent) {
		Bundle bundle = bundleEvent.getBundle();
		switch( bundleEvent.getType()) {
			case BundleEvent.RESOLVED:
				serviceProviderRegistry.add( bundle);
				break;
			case BundleEvent.UNRESOLVED:
				serviceProviderRegistry.remove( bundle);
				break;
		}
	}
}
