/*
 * Indexes the provider files that bundles ship under META-INF/services and creates providers from
 * them on request. add reads each file whose name passes the factory-ID check as a properties file
 * and files its entries under that name, keeping one version per bundle symbolic name; remove
 * drops a bundle's entries. Lookups copy a factory ID's entry list under the map's lock, then load
 * classes through the owning bundle outside it, in insertion order. Load failures are reported as
 * one exception only when no result was produced.
 */
package com.tibco.tpcl.javax.osgi.factories.impl;

import com.tibco.tpcl.javax.osgi.factories.ServiceProviderRegistry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.osgi.framework.Bundle;

public class ServiceProviderRegistryImpl implements ServiceProviderRegistry {

	private static final String SERVICES_ROOT = "META-INF/services";	
	
	public ServiceProviderRegistryImpl() {		
	}	

	public Object find( String factoryID) throws Exception {
		return find( factoryID, null, null);
	}
	
	/**
	 * Lookups here use only the plain class name, so URI-keyed map entries are skipped whether or
	 * not providerClasses filters the list.
	 */
	public List<Object> findAll( String factoryID) throws Exception {
		return findAll( factoryID, null);
	}
	
	public List<Object> findAllClasses( String factoryID, List<String> providerClasses) throws Exception {
		return findAll( factoryID, providerClasses);
	}
	
	public Object find( String factoryID, String uriKey) throws Exception {
		return find( factoryID, uriKey, null);
	}
	
	public Object findClass( String factoryID, String providerClass) throws Exception {
		return find( factoryID, null, providerClass);
	}
	
	public Class<?> findProviderClass( String factoryID, String providerClass) throws Exception {
		return findProviderClass( factoryID, null, providerClass);
	}

	public void add( Bundle bundle) {
		// getEntryPaths gives null when the bundle has no such directory, which the loop condition
		// covers.
		Enumeration<String> paths = bundle.getEntryPaths( SERVICES_ROOT);
		while( paths != null && paths.hasMoreElements()) {
			URL url = bundle.getEntry( paths.nextElement());
			// The factory ID is the bare file name, e.g.
			// META-INF/services/javax.xml.parsers.SAXParserFactory gives
			// javax.xml.parsers.SAXParserFactory.
			String factoryID = new File( url.getFile()).getName();
			if( !isValidFactoryID( factoryID)) {
				continue;
			}

			InputStream stream;
			try {
				stream = url.openConnection().getInputStream();
			}
			catch( Exception exception) {
				// An unopenable file is skipped and the remaining files are still read.
				continue;
			}

			try {
				Properties props = new Properties();
				props.load( stream);
				synchronized( registry) {
					List<ServiceEntry> entList = registry.get( factoryID);
					if( entList == null) {
						entList = new ArrayList<ServiceEntry>();
						registry.put( factoryID, entList);						
					}
										
					List<ServiceEntry> addedItems = new ArrayList<ServiceEntry>();
					int nEmpty = 0;

					// Keys without a value are plain provider class names;
					// keys with a value map a URI key to a provider class name
					for( Map.Entry<Object, Object> prop: props.entrySet()) {
						String key = (String) prop.getKey();
						String value = (String) prop.getValue();
						// A bare line such as com.example.Impl loads as a key with an empty value,
						// so each such key becomes its own plain-class entry.
						if( value == null || value.length() == 0) {
							nEmpty++;
							ServiceEntry ent = new ServiceEntry( key, bundle);
							addedItems.add( ent);
						}

					}

					// If any key has a value, one extra entry holds the whole properties map; e.g.
					// a file with com.example.Impl and http=com.example.HttpImpl has size 2 and
					// nEmpty 1, giving two entries.
					if( nEmpty < props.size()) {
						ServiceEntry ent = new ServiceEntry( props, bundle);
						addedItems.add( ent);
					}

					if( addedItems.size() > 0)  {						
						
						// All new entries come from one bundle, so the first one's name and
						// version stand for the whole batch.
						String addedSymbolicName = addedItems.get(0).getBundleSymbolicName();
						VersionNumber addedVersion = addedItems.get(0).getBundleVersion();

						boolean add = true;

						// Older versions of the same bundle are removed; an equal or newer listed
						// version drops the whole batch. A bundle without a symbolic name is never
						// compared and is always added.
						for( Iterator<ServiceEntry> i = entList.iterator(); i.hasNext();) {
							ServiceEntry ent = i.next();
							if( addedSymbolicName != null && addedSymbolicName.equals( ent.getBundleSymbolicName())) {
								if( ent.getBundleVersion().compareTo( addedVersion) < 0) {
									i.remove();
								}
								else {
									add = false;
									break;
								}
							}
						}

						if( add) {
							entList.addAll( addedItems);
						}
						
					}
					
				}
				
			}
			catch( IOException exception) {
			}
			finally {
				// Runs whether or not loading the properties failed, so the stream is always
				// closed.
				try {
					stream.close();
				}
				catch( IOException exception) {						
				}
			}
		}
	}

	/**
	 * Matches entries by bundle identity, then deletes factory IDs left empty so later lookups for
	 * them find nothing.
	 */
	public void remove( Bundle bundle) {
		synchronized( registry) {
			for( Iterator<Map.Entry<String, List<ServiceEntry>>> i = registry.entrySet().iterator(); i.hasNext();) {
				Map.Entry<String, List<ServiceEntry>> entList = i.next();
				for( Iterator<ServiceEntry> j = entList.getValue().iterator(); j.hasNext();) {
					ServiceEntry ent = j.next();
					if( ent.getBundle() == bundle) {
						j.remove();
					}
				}

				if( entList.getValue().size() == 0) {
					i.remove();
				}	
			}
		}
	}


	/**
	 * Returns a new instance from the first entry whose name, chosen by uriKey, matches className
	 * when given. A failing entry does not stop a later one from succeeding; it throws only if
	 * nothing succeeded and something failed.
	 */
	private Object find( String factoryID, String uriKey, String className) throws Exception {

		List<ServiceEntry> entList;
		synchronized( registry) {
			entList = registry.get( factoryID);
			if( entList != null) {
				// The copy lets classes load without holding the lock and shields the loop from
				// concurrent add or remove.
				entList = new ArrayList<ServiceEntry>( entList);
			}
		}

		if( entList == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder();

		for( ServiceEntry ent: entList) {
			String providerClassName = ent.getProviderClassName( uriKey);
			try {
				if( providerClassName == null) {
					continue;
				}
				if( className == null || className.equals( providerClassName)) {
					return ent.getBundle().loadClass( providerClassName).newInstance();
				}
			}
			catch( Exception exception) {
				if( sb.length() > 0) {
					sb.append( ", ");					
				}
				
				// A failure without a message falls back to toString so each one leaves text in
				// the joined list.
				String exMsg = exception.getMessage();
				if( exMsg == null || exMsg.length() == 0) {
					exMsg = exception.toString();
				}
				sb.append( exMsg);
			}
		}

		if( sb.length() > 0) {
			throw new Exception( "failure loading any provider of " + factoryID + ": " + sb.toString());
		}

		return null;
	}
	
	/**
	 * Instantiates every plain-class entry, filtered by providerClasses when not null. It throws
	 * only when none was created and at least one failed; no matching entries give an empty list.
	 */
	public List<Object> findAll( String factoryID, List<String> providerClasses) throws Exception {
		
		List<Object> factoryList = new ArrayList<Object>();
		
		List<ServiceEntry> entList;
		synchronized( registry) {
			entList = registry.get( factoryID);
			if( entList != null) {
				entList = new ArrayList<ServiceEntry>( entList);
			}
		}

		if( entList == null) {
			return factoryList;
		}

		StringBuilder sb = new StringBuilder();

		for( ServiceEntry ent: entList) {
			String providerClassName = ent.getProviderClassName( null);
			try {
				if( providerClassName == null) {
					continue;
				}
				if( providerClasses == null || providerClasses.contains(providerClassName)) {
					factoryList.add( ent.getBundle().loadClass( providerClassName).newInstance());
				}
			}
			catch( Exception exception) {
				if( sb.length() > 0) {
					sb.append( ", ");					
				}
				
				String exMsg = exception.getMessage();
				if( exMsg == null || exMsg.length() == 0) {
					exMsg = exception.toString();
				}
				sb.append( exMsg);
			}
		}

		if( factoryList.size() == 0 && sb.length() > 0) {
			throw new Exception( "failure loading any provider of " + factoryID + ": " + sb.toString());
		}

		return factoryList;
		
	}	

	/**
	 * Same selection as find but returns the loaded class without instantiating it, so only
	 * loadClass errors are collected.
	 */
	private Class<?> findProviderClass( String factoryID, String uriKey, String className) throws Exception {

		List<ServiceEntry> entList;
		synchronized( registry) {
			entList = registry.get( factoryID);
			if( entList != null) {
				entList = new ArrayList<ServiceEntry>( entList);
			}
		}

		if( entList == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder();

		for( ServiceEntry ent: entList) {
			String providerClassName = ent.getProviderClassName( uriKey);
			try {
				if( providerClassName == null) {
					continue;
				}
				if( className == null || className.equals( providerClassName)) {
					return ent.getBundle().loadClass( providerClassName);
				}
			}
			catch( Exception exception) {
				if( sb.length() > 0) {
					sb.append( ", ");					
				}
				
				String exMsg = exception.getMessage();
				if( exMsg == null || exMsg.length() == 0) {
					exMsg = exception.toString();
				}
				sb.append( exMsg);
			}
		}

		if( sb.length() > 0) {
			throw new Exception( "failure loading any provider of " + factoryID + ": " + sb.toString());
		}

		return null;
	}	

	/**
	 * Accepts dotted Java-identifier shapes: e.g. "my-factory" fails on the hyphen and "1abc" on
	 * its first character.
	 */
	private static boolean isValidFactoryID( String factoryID) {
		if( factoryID == null || factoryID.length() == 0) {
			return false;
		}

		if( ! Character.isJavaIdentifierStart( factoryID.charAt(0))) {
			return false;
		}

		for( int i = 1; i < factoryID.length(); i++) {
			char c = factoryID.charAt(i);

			if( c != '.' && !Character.isJavaIdentifierPart( c)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Bundle version of up to four dot-separated parts, ordered by major, minor, service pack,
	 * then qualifier. The no-argument form is 0.0.0 with an empty qualifier.
	 */
	private class VersionNumber implements Cloneable, Comparable<VersionNumber> {		

		public VersionNumber() {
		}

		public VersionNumber( String versionStr) throws IllegalArgumentException {
			if( versionStr == null) {
				throw new IllegalArgumentException();
			}

			// E.g. "2.1" gives 2, 1, 0 and an empty qualifier; "1.0.3.beta" sets qualifier beta;
			// five parts or a non-numeric part throw.
			String[] parts = versionStr.split( "\\."); 
			int len = parts.length;			

			try {				
				if( !(len >= 1 && len <= 4)) {
					throw new IllegalArgumentException(); 
				}

				boolean hasQualifier;
				
				if( len == 4) {
					len = 3;
					hasQualifier = true;
				}
				else {
					hasQualifier = false;
				}
				
				int[] numbers = new int[3];
				
				int i;								
				
				for( i = 0; i < len; i++) {
					// parseInt accepts a leading minus, so negative parts are rejected here and
					// become IllegalArgumentException below.
					int versionPart = Integer.parseInt( parts[i]);
					if( versionPart < 0) {
						throw new NumberFormatException();
					}					
					numbers[i] = versionPart;
				}
				
				for( ; i < 3; i++) {
					numbers[i] = 0;
				}
				
				major = numbers[0];
				minor = numbers[1];
				servicePack = numbers[2];

				if( hasQualifier) {
					for( int j = 0; j < parts[3].length(); j++) {
						char c = parts[3].charAt( j);
						if( !Character.isLetterOrDigit( c) && c != '-' && c != '_') {
							throw new IllegalArgumentException();
						}
					}					
					qualifier = parts[3];
				}					
			}
			catch( NumberFormatException e) {
				throw new IllegalArgumentException();
			}
		}
		
		public int getMajor() {
			return major;
		}	
		
		public int getMinor() {
			return minor;
		}
				
		public int getServicePack() {
			return servicePack;
		}
		
		public String getQualifier() {
			return qualifier;
		}

		public boolean equals( Object s) {
			return s == this || (s instanceof String && toString().equals( s)) || (s instanceof VersionNumber
					&& ((VersionNumber)s).major == major && ((VersionNumber)s).minor == minor && ((VersionNumber)s).servicePack == servicePack && ((VersionNumber)s).qualifier.equals( qualifier));
		}
		
		public int hashCode() {
			return major ^ minor ^ servicePack ^ qualifier.hashCode();
		}
		
		public Object clone() {
			try {
				return super.clone();
			}
			catch( CloneNotSupportedException e) {
				throw new RuntimeException( e);
			}
		}	

		/**
		 * Subtracting parts that are never negative cannot overflow, so diff's sign gives the
		 * order; e.g. 1.4 against 1.10 gives 4 - 10 = -6. A null argument counts as greater.
		 */
		public int compareTo( VersionNumber v) {
			if( v == this) {
				return 0;
			}		
			if( v == null) {
				return -1;
			}

			int diff;
			
			if( (diff = major - v.major) != 0) {
				return diff;
			}
			
			if( (diff = minor - v.minor) != 0) {
				return diff;
			}
			
			if( (diff = servicePack - v.servicePack) != 0) {
				return diff;
			}		
			
			return qualifier.compareTo( v.qualifier);
		}
		
		private int major;
		private int minor;
		private int servicePack;
		private String qualifier = "";				
	}

	/**
	 * One provider declaration: either a plain class name or the file's whole properties map,
	 * never both, with the owning bundle and its parsed version.
	 */
	private class ServiceEntry {
		public ServiceEntry( String providerClassName, Bundle bundle) {
			this.providerClassName = providerClassName;
			this.bundle = bundle;

			try {
				// get gives null when the header is absent, which the version constructor rejects,
				// so missing and malformed versions both fall back to 0.0.0.
				bundleVersion = new VersionNumber( this.bundle.getHeaders().get( "Bundle-Version"));
			}
			catch( IllegalArgumentException e) {
				bundleVersion = new VersionNumber();
			}
		}

		public ServiceEntry( Properties providerClassNameMap, Bundle bundle) {
			this.providerClassNameMap = providerClassNameMap;
			this.bundle = bundle;

			try {
				bundleVersion = new VersionNumber( this.bundle.getHeaders().get( "Bundle-Version"));
			}
			catch( IllegalArgumentException e) {
				bundleVersion = new VersionNumber();
			}
		}

		public String getProviderClassName() {
			return providerClassName;
		}

		/**
		 * A null key selects the plain class name and a non-null key the map value, so each entry
		 * answers only one kind of lookup.
		 */
		public String getProviderClassName( String key) {
			if( key == null) {
				return providerClassName;
			}
			else {
				return providerClassNameMap == null ? null : providerClassNameMap.getProperty( key); 
			}
		}

		public Bundle getBundle() {
			return bundle;
		}

		public VersionNumber getBundleVersion() {
			return bundleVersion;
		}
		
		public String getBundleSymbolicName() {
			return bundle.getSymbolicName();
		}

		private String providerClassName;

		private Bundle bundle;

		private VersionNumber bundleVersion;

		private Properties providerClassNameMap;
	}

	/**
	 * Factory ID to entries in insertion order; every access synchronizes on this map.
	 */
	private Map<String, List<ServiceEntry>> registry = new HashMap<String, List<ServiceEntry>>();
}
