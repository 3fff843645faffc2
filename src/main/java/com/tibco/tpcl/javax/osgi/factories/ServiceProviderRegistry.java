package com.tibco.tpcl.javax.osgi.factories;

import java.util.List;

import org.osgi.framework.Bundle;

/**
 * Maps factory IDs to provider classes contributed by bundles. Lookups by an unknown factory ID
 * return null, or an empty list, rather than throwing. Providers come from bundles that are added
 * and are dropped again on remove. An exception is thrown only when at least one matching provider
 * exists but loading failed. With findAll, it is thrown only when none at all could be loaded.
 */
public interface ServiceProviderRegistry {
	
	/**
	 * Find first registered provider that can be loaded for a given factory ID
	 * @param factoryID
	 * @return provider instance
	 * @throws Exception if one or more providers were found but couldn't be instantiated 
	 */
	public Object find( String factoryID) throws Exception;

	/**
	 * Find first registered provider that can be loaded for a given factory ID
	 * and provider URI scheme
	 * @param factoryID
	 * @param providerURI scheme
	 * @return provider instance
	 * @throws Exception if one or more providers were found but couldn't be instantiated 
	 */
	public Object find( String factoryID, String providerURI) throws Exception;
	
	/**
	 * Load first registered provider class that can be loaded for a given factory ID
	 * and provider class name
	 * @param factoryID
	 * @param providerClass
	 * @return class
	 * @throws Exception if one or more providers were found but couldn't be loaded 
	 */
	public Class<?> findProviderClass(String factoryID, String providerClass) throws Exception;
	
	/**
	 * Find first instance of a registered service provider, given a factory id and a provider class
	 * @param factoryID
	 * @param providerClass
	 * @return instance
	 * @throws Exception
	 */
	public Object findClass( String factoryID, String providerClass) throws Exception;
	
	/**
	 * Find all registered providers that can be loaded for a given factory ID
	 * @param factoryID
	 * @return list of provider instances
	 * @throws Exception if providers were found but none could be instantiated 
	 */
	public List<Object> findAll( String factoryID) throws Exception;
	
	/**
	 * Find all instances of registered service providers, given a factory id and a list of provider classes
	 * @param factoryID
	 * @param providerClasses
	 * @return list of provider instances
	 * @throws Exception
	 */
	public List<Object> findAllClasses( String factoryID, List<String> providerClasses) throws Exception;
	

	
	/**
	 * Add services from a bundle to registry
	 * @param bundle
	 */
	public void add( Bundle bundle);
	/**
	 * Remove services of a bundle from registry
	 * @param bundle
	 */
	public void remove( Bundle bundle);

	
	
}
