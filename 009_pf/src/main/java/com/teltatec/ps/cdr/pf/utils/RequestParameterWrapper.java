/*
 * Lets code change request parameters after the request arrives. The constructor copies every
 * parameter name and its values into one map, addParameter and removeParameter edit that map, and
 * each overridden getter builds its result from the map on every call.
 */
package com.teltatec.ps.cdr.pf.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Copies the request's parameters into a mutable map so they can be added or removed.
 * getParameter, getParameterNames, getParameterValues and getParameterMap read only this map.
 */
public class RequestParameterWrapper extends HttpServletRequestWrapper {

	private final Map<String,List<String>> parameters = new HashMap<String,List<String>>();
	
	public RequestParameterWrapper(final HttpServletRequest request) {
		super(request);
		
		if (request.getParameterNames() != null) {
			Enumeration<String> parameterNames = request.getParameterNames();
			while (parameterNames.hasMoreElements()) {
				String parameterName = parameterNames.nextElement();
				String[] parameterValues = request.getParameterValues(parameterName);
				// A LinkedList is used because the fixed-size list from Arrays.asList would throw
				// when addParameter later appends to it.
				parameters.put(parameterName, new LinkedList<String>(Arrays.asList(parameterValues)));
			}
		}
	}
	
	public void addParameter(String name, String value) {

		// Null values are ignored, and a value already present under the name is not added again,
		// so adding "a" twice leaves ["a"].
		if (value == null)
			return;
		
		List<String> parameterValues = null;
		
		if (parameters.containsKey(name)) {
			parameterValues = parameters.get(name);
		}
		
		if (parameterValues == null) {
			parameterValues = new ArrayList<String>();
		}
		
		if (!parameterValues.contains(value))
			parameterValues.add(value);
		
		parameters.put(name, parameterValues);
	}

	public void removeParameter(String name) {
		if (parameters.containsKey(name)) {
			parameters.remove(name);
		}
	}

	@Override
	public String getParameter(String name) {
		String parameterValue = null;
		
		// A name with an empty value list returns null, the same as an absent name.
		if (parameters.containsKey(name) && parameters.get(name).size() > 0) {
			parameterValue = parameters.get(name).get(0); 
		}
		
		return parameterValue;
	}

	@Override
	public Enumeration<String> getParameterNames() {
		List<String> names = new ArrayList<String>();
		
		for (String name : parameters.keySet()) {
			names.add(name);
		}
		
		return Collections.enumeration(names);
	}

	public Map<String, String[]> getParameterMap() {
    	Map<String,String[]> returnMap = new HashMap<String,String[]>();
    	
    	for (String key : parameters.keySet()) {
    		returnMap.put(key, getParameterValues(key));    		
    	}
    	
    	return returnMap;
    }
	
	/**
	 * An unknown name gives an empty array rather than null.
	 */
	public String[] getParameterValues(String name) {
		if (parameters.containsKey(name)) {
			String[] returnValues = new String[parameters.get(name).size()];
			
			for (int counter = 0; counter < parameters.get(name).size(); counter++) {
				returnValues[counter] = parameters.get(name).get(counter);
			}
			
			return returnValues;
		}
		return new String[] {};
	}
}
