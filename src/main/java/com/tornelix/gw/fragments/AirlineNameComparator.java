/*
 * Orders airlines by name with letter case ignored. compare casts both arguments to Airline, so
 * any other element type throws ClassCastException.
 */
package com.tornelix.gw.fragments;

import com.tornelix.gw.entity.Airline;

import java.util.Comparator;

class AirlineNameComparator implements Comparator<Object> {
	public int compareNames(Airline a1, Airline a2) {
		return a1.getName().compareToIgnoreCase(a2.getName());
	}
	
	@Override
	public int compare(Object o1, Object o2) {
		return compareNames((Airline)o1,(Airline)o2); 
	}
}
