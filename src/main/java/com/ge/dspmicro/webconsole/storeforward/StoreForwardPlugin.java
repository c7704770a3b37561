package com.ge.dspmicro.webconsole.storeforward;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.webconsole.SimpleWebConsolePlugin;

/**
 * Display storeforward information.
 */
public class StoreForwardPlugin extends SimpleWebConsolePlugin {
	/** Serial Version UID*/
	private static final long serialVersionUID = 6616444879517733819L;

	/** Human readable plugin title */
	private static final String TITLE = "%plugin.title"; //$NON-NLS-1$

	/** URL label for this plugin */
	private static final String LABEL = "storeforward"; //$NON-NLS-1$

	/** CSS URL's */
	private static final String[] CSS_REFS = new String[] { 
				"/storeforward/res/css/bootstrap.min.css",
				"/storeforward/res/css/bootstrap-theme.min.css",
				"/storeforward/res/css/app.css" 
			};

	/** The contents of the plugin page read from a file and cached */
	private final String TEMPLATE;
	
	/**
	 * Category under which the console groups this plugin.
	 */
	private static final String CATEGORY = "Predix";

	/**
	 * Constructs the plugin.
	 */
	public StoreForwardPlugin() {
		// LABEL becomes the console URL segment, and the stylesheets are requested from paths
		// under that same label.
		super(LABEL, TITLE, CSS_REFS);
		// Read once at construction and reused for every request. Changes to the file are not
		// picked up until a new plugin is created.
		TEMPLATE = this.readTemplateFile("/res/body.html"); //$NON-NLS-1$
	}

	/**
	 * 
	 * @{inheritDoc}
	 * 
	 * @see org.apache.felix.webconsole.AbstractWebConsolePlugin#renderContent(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void renderContent(HttpServletRequest req, HttpServletResponse response) 
			throws ServletException, IOException {
		
		PrintWriter pw = response.getWriter();
		// The cached page is written unchanged. The request is not inspected.
		pw.println(TEMPLATE);
	}
	
	@Override
	public String getCategory(){
		return CATEGORY;
	}      

}
