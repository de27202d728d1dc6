package com.welranex.together.entities;

import java.util.LinkedHashMap;

/**
 * Query parameters in the order they were put; values are sent as their toString(), unencoded.
 */
public class NameValues extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;
}
