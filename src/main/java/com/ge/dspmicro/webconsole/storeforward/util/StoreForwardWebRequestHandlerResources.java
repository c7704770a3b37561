package com.ge.dspmicro.webconsole.storeforward.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoreForwardWebRequestHandlerResources
{
    private static final String BUNDLE = "StoreForwardWebRequestHandlerResources";

    private static Logger _logger = LoggerFactory.getLogger(StoreForwardWebRequestHandlerResources.class);
    private static StoreForwardWebRequestHandlerResources _resource;

    private ResourceBundle resources;

    /**
     * Constructs the resource bundle
     */
    protected StoreForwardWebRequestHandlerResources()
    {
        try
        {
            // The base name has no package prefix, so the bundle is looked up at the classpath
            // root for the default locale.
            resources = ResourceBundle.getBundle(BUNDLE);
        }
        catch (MissingResourceException ee)
        {
            // On failure, resources stays null, and every getString call then returns the key
            // instead.
            _logger.error("Missing Resource Bundle " + BUNDLE, ee);
        }
    }

    /**
     * Gets the shared instance of this class
     * @return StoreForwardWebRequestHandlerResources
     */
    public static StoreForwardWebRequestHandlerResources getInstance()
    {
        // The instance is created on the first call and reused afterwards.
        if (_resource == null)
        {
            _resource = new StoreForwardWebRequestHandlerResources();
        }
        return _resource;
    }

    /**
     * Returns Resource Bundle
     * @return the bundle, or null if it could not be loaded
     */
    public ResourceBundle getResourceBundle()
    {
        return resources;
    }
        
    /**
     * Get a string from the resource bundle
     * @param key the resource key
     * @return String, or the key itself if it cannot be resolved
     */
    public String getString(String key)
    {
        if (resources == null)
        {
            _logger.error("Missing Resource Bundle " + BUNDLE);
            return key;
        }
        try
        {
            return resources.getString(key);
        }
        catch (MissingResourceException ee)
        {
            _logger.warn("Missing resource key=" + key);
            return key;
        }
    }

    /**
     * Get a formatted string from the resource bundle
     * @param key the resource key
     * @param args the format arguments
     * @return String
     */
    public String getString(String key, Object... args)
    {
        // If the key cannot be resolved, the key itself becomes the pattern. A single quote in a
        // pattern starts quoted text, so a literal apostrophe must be written twice. For example,
        // "Queue {0} holds {1}" with ("q1", 5) gives "Queue q1 holds 5".
        MessageFormat formatter = new MessageFormat(getString(key));
        return formatter.format(args);
    }
}
