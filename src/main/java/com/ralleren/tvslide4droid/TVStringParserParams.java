/*
 * Builds string predicates from comma-separated values and applies them field by field to
 * database-style items. BDDFilter is the base and accepts everything by default; its subclasses
 * compare the input with the string held in object, and group filters combine child filters with
 * AND or OR. CustomBDDFilters maps field names to filters and creates them by reflection through a
 * constructor taking one Object. It accepts a candidate only when each field that has a filter
 * passes. The outer class keeps these filter sets in a map with integer keys.
 */
package com.ralleren.tvslide4droid;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;

public class TVStringParserParams {
	
	private final static String TAG = "TVStringParserParams";
	
	public static class BDDFilter {
		/**
		 * The comparison value; each concrete filter casts it to String inside filter(), so a
		 * non-String value fails there with ClassCastException.
		 */
		Object object;
		public BDDFilter(Object object) {
			this.object = object;
		}
		/**
		 * The base accepts every string, and so does a plain GroupFilter, which does not override
		 * this.
		 */
		public boolean filter(String str) { return true; }
	}
	
	public static class GroupFilter extends BDDFilter {
		public GroupFilter(Object object) {
			super(object);
		}
		public ArrayList<BDDFilter> filters = new ArrayList<BDDFilter>();
		public void addFilter(BDDFilter filter) {
			filters.add(filter);
		}
	}
	
	public static class GroupAndFilter extends GroupFilter {
		public GroupAndFilter(Object object) {
			super(object);
		}
		public boolean filter(String str) {
			// Stops at the first child that rejects, and an empty AND group accepts every string.
			for (int i = 0; i < filters.size(); i ++) {
				if (!filters.get(i).filter(str)) return false;
			}
			return true;
		}
		public String toString() {
			String result = "";
			for (int i = 0; i < filters.size(); i ++) {
				if (i>0) result += " AND ";
				result += filters.get(i).toString();
			}
			return result;
		}
	}
	
	public static class GroupOrFilter extends GroupFilter {
		public GroupOrFilter(Object object) {
			super(object);
		}
		public boolean filter(String str) {
			// Stops at the first child that accepts, and an empty OR group rejects every string.
			for (int i = 0; i < filters.size(); i ++) {
				if (filters.get(i).filter(str)) return true;
			}
			return false;
		}
		public String toString() {
			String result = "";
			for (int i = 0; i < filters.size(); i ++) {
				if (i>0) result += " OR ";
				result += filters.get(i).toString();
			}
			return result;
		}
	}

	public static class EqualFilter extends BDDFilter {
		public EqualFilter(Object object) {
			super(object);
		}
		public boolean filter(String str) {
			// Whole-string match that ignores case, unlike the prefix and ordering filters below,
			// which are case-sensitive.
			return str.equalsIgnoreCase((String) object);
		}
		public String toString() {
			return "(equals " + object.toString() + ")";
		}
	}
	
	public static class StartWithFilter extends BDDFilter {
		public StartWithFilter(Object object) {
			super(object);
		}
		public boolean filter(String str) {
			return str.startsWith((String) object);
		}
		public String toString() {
			return "(starts with " + object.toString() + ")";
		}
	}
	
	public static class SuperiorFilter extends BDDFilter {
		public SuperiorFilter(Object object) {
			super(object);
		}
		public boolean filter(String str) {
			// Inclusive lexicographic comparison by UTF-16 code unit: "b" passes against "a" and
			// "a" passes against "a", but "B" fails against "a" because 'B' sorts before 'a'.
			return str.compareTo((String) object) >= 0;
		}
		public String toString() {
			return "(superior to " + object.toString() + ")";
		}
	}
	
	public static class InferiorFilter extends BDDFilter {
		public InferiorFilter(Object object) {
			super(object);
		}
		public boolean filter(String str) {
			// Inclusive upper bound under the same ordering, so a value equal to object passes.
			return str.compareTo((String) object) <= 0;
		}
		public String toString() {
			return "(inferior to " + object.toString() + ")";
		}
	}
	
	public static class CustomBDDFilters {
		
		public int lastIndex = 0;
		public int maxPlayedPerCycle = 0;
		public int pageDuration = 0;
		public int maxRecords = 0;
		
		/**
		 * Holds one filter per field name, so adding a second filter for the same name replaces
		 * the first.
		 */
		private final HashMap<String, BDDFilter> filters = new HashMap<String, BDDFilter>();
		public void addFilter(String fieldName, BDDFilter fieldFilter) {
			filters.put(fieldName, fieldFilter);
		}
		
		private BDDFilter getNewFilter(Class<?> filtClass, String str) {
			try {
				// The class needs a public constructor that takes exactly Object, and every filter
				// class above has one; any failure is logged and yields null.
				Constructor<?> constructor = filtClass.getConstructor(Object.class);
				BDDFilter filter = (BDDFilter) constructor.newInstance(str);
				return filter;
			} catch (Exception e) {
				TVLog.w(TAG,"Error creating filter: " + e.toString());
			}
			return null;
		}
		public void addFilters(String fieldname, String str, Class<?> group, Class<?> filtClass) {
			TVLog.i(TAG,"Creating filters for " + fieldname + " from \"" + str + "\"");
			// "a" yields a single filter and "a,b" yields a group of two; "" gives one empty
			// value, while "," splits to nothing and leaves the map unchanged.
			String[] values = str.split(",");
			if (values.length == 1) {
				BDDFilter newFilter = getNewFilter(filtClass,values[0]);
				if (newFilter != null) filters.put(fieldname, newFilter);
			} else if (values.length > 1) {
				GroupFilter newGroupFilter = (GroupFilter) getNewFilter(group,"");
				for (int i = 0; i < values.length; i ++) {
					BDDFilter newFilter = getNewFilter(filtClass,values[i]);
					if (newFilter != null) newGroupFilter.addFilter(newFilter);
				}
				// The group is stored even when none of its children could be built.
				filters.put(fieldname, newGroupFilter);
			}
			TVLog.i(TAG,"Filters for " + fieldname + ": " + filters.get(fieldname));
		}
		
		public boolean filter(ELDesign.XMLDesignBDDFieldInfo[] bddFields, ELDesign.XMLDesignBDDItem candidate) {
			// Field i of the candidate is paired with bddFields[i] by position, so bddFields needs
			// at least nbFields entries; fields without a filter pass.
			for (int i = 0; i < candidate.nbFields; i ++) {
				String fieldName = bddFields[i].name;
				BDDFilter filter = filters.get(fieldName);
				if (filter != null) {
					if (!filter.filter(candidate.fields[i].getValue())) {
						return false;
					}
				}
			}
			return true;
		}
		
		public int size() {
			return filters.size();
		}
		
	}
	
	int logoSet = 0;
	String widgetVariables[] = new String[10];
	/**
	 * Filter sets stored under integer keys.
	 */
	HashMap<Integer,CustomBDDFilters> bddFilters = new HashMap<Integer,CustomBDDFilters>();
	
}
