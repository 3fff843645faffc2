/*
 * Static entry points for finding service providers from code that holds no bundle context. Each
 * method reads the context stored by the activator, looks up the registry service by its interface
 * name and delegates to it, so results reflect the bundles resolved at call time. When the bundle
 * is not started or no registry service is registered, the calls return without throwing: null for
 * single results and for the class-filtered list, and an empty list for the unfiltered one.
 */
package com.tibco.tpcl.javax.osgi.factories;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.ServiceReference;

public class FactoryFinderHelper {
	

	/**
	 * True only between the activator's start and stop, since stop resets the static context to
	 * null.
	 */
	public static boolean isFactoryRegistryInstalled() {
		if(Activator.getBundleContext()!= null) {
			return true;
		}
		return false;
	}

	/**
	 * A null provider URI makes the registry return the first plain provider class it can
	 * instantiate, skipping URI-keyed entries.
	 */
	public static Object instantiateFactoryProvider(String factoryID) throws Exception {
		return instantiateFactoryProvider(factoryID, null);
	}

	public static Object instantiateFactoryProvider(String factoryID, String providerURI) throws Exception {
		if(Activator.getBundleContext()!= null) {
			ServiceReference reference = Activator.getBundleContext().getServiceReference(ServiceProviderRegistry.class.getName());
			if (reference!=null) {
				return ((ServiceProviderRegistry)Activator.getBundleContext().getService(reference)).find(factoryID, providerURI);
			}
		}
		return null;
	}
	
	public static Object instantiateFactoryProviderWithClass(String factoryID, String providerClass) throws Exception {
		if(Activator.getBundleContext()!= null) {
			ServiceReference reference = Activator.getBundleContext().getServiceReference(ServiceProviderRegistry.class.getName());
			if (reference!=null) {
				return ((ServiceProviderRegistry)Activator.getBundleContext().getService(reference)).findClass(factoryID, providerClass);
			}
		}
		return null;
	}
	
	
	public static List<Object> instantiateFactoryProviders(String factoryID) throws Exception {		
		if(Activator.getBundleContext()!= null) {
			ServiceReference reference = Activator.getBundleContext().getServiceReference(ServiceProviderRegistry.class.getName());
			if (reference!=null) {				
				return ((ServiceProviderRegistry)Activator.getBundleContext().getService(reference)).findAll(factoryID);
			}
		}
		// Returns an empty list here, whereas the filtered variant below returns null in the same
		// situation.
		return new ArrayList<Object>();		
	}
	
	public static List<Object> instantiateFactoryProvidersWithClasses(String factoryID, List<String> providerClasses) throws Exception {		
		if(Activator.getBundleContext()!= null) {
			ServiceReference reference = Activator.getBundleContext().getServiceReference(ServiceProviderRegistry.class.getName());
			if (reference!=null) {				
				return ((ServiceProviderRegistry)Activator.getBundleContext().getService(reference)).findAllClasses(factoryID, providerClasses);
			}
		}
		return null;		
	}	
		
	
	/**
	 * 
	 * @param factoryID
	 * @param providerClass
	 * @return provider class
	 * @throws Exception
	 */
	public static Class<?> loadFactoryProviderClass(String factoryID, String providerClass) throws Exception {
		if(Activator.getBundleContext()!= null) {
			ServiceReference reference = Activator.getBundleContext().getServiceReference(ServiceProviderRegistry.class.getName());
			if (reference!=null) {
				return ((ServiceProviderRegistry)Activator.getBundleContext().getService(reference)).findProviderClass(factoryID, providerClass);
			}
		}
		return null;
	}


}
