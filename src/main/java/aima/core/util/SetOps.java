package aima.core.util;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Provides support routines for performing common set operations on parameterized sets.
 * 
 */
public class SetOps {
    /**
     * Retrieve the union of two sets
     * @param s1
     * 				a set
     * @param s2
     * 				a set
     * @return a set consisting of the union of the two sets.
     */
    public static <T> Set<T> union(Set<T> s1, Set<T> s2) {
    	
    	//As a shortcut - if both are the same set, we can simply return that set.
    	if(s1 != s2) {
    	// Retain the order
    	Set<T> theUnion = new LinkedHashSet<T>(s1);
        // The result is a new LinkedHashSet that keeps s1's order, with s2's extra elements
        // appended in s2's order.
        theUnion.addAll(s2);
        s1 = theUnion;
    	}
    	
    	// When both arguments are the same set, this returns that set itself rather than a copy,
    	// so changing the result changes s1.
    	return s1;
    }
    
    /**
     * 
     * @param s1
     * @param s2
     * @return a set consisting of the intersection of the two sets.
     */
    public static <T> Set<T> intersection(Set<T> s1, Set<T> s2) {
    	
    	//As a shortcut - if both are the same set, we can simply return that set.
    	if(s1 != s2) {
    	// Retain the order
    	Set<T> theIntersection = new LinkedHashSet<T>(s1);
        // Keeps s1's order. As with union, passing the same set twice returns that set itself.
        theIntersection.retainAll(s2);
        s1 = theIntersection;
    	}
    	return s1;
    }
    
    /**
     *
     * @param s1
     * @param s2
     * @return a set consisting of the difference/subtraction of the two sets: set(s1) - set(s2).
     */
    public static <T> Set<T> difference(Set<T> s1, Set<T> s2) {
    	
    	Set<T> theDifference;
        // The same set twice always gives a new empty set; otherwise a fresh copy of s1 in its own
        // order.
        if(s1 == s2) {
        	theDifference = new LinkedHashSet<T>();
        }
        else {
        	// Retain the order
        	theDifference = new LinkedHashSet<T>(s1);
        	theDifference.removeAll(s2);
        }
        
    	return theDifference;
    }
}
