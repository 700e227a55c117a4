/*
 * Probabilistic string set (a Bloom filter) over 2^25 bits with seven seeded hash functions. add
 * sets one bit per function. contains answers true only when all seven bits are set, so it can
 * report false positives but never misses an added value.
 */
package com.dalteria.myreader.utils;

import java.io.Serializable;
import java.util.BitSet;

public class BloomFilter implements Serializable {

    /**
     * A power of two, so that masking with cap - 1 in hash acts as a modulo.
     */
    private final int DEFAULT_SIZE = 1 << 25;

    private final int[] seeds = new int[]{5, 7, 11, 13, 31, 37, 61};

    private BitSet bits = new BitSet(DEFAULT_SIZE);

    private SimpleHash[] func = new SimpleHash[seeds.length];

    public BloomFilter() {
        for (int i = 0; i < seeds.length; i++){
            func[i] = new SimpleHash(DEFAULT_SIZE, seeds[i]);
        }
    }

    public void add(String value){
        for (SimpleHash f : func){
            bits.set(f.hash(value), true);
        }
    }

    public boolean contains(String value){
        // Null is reported as absent, but add(null) would throw when hashing.
        if (value == null) return false;
        boolean ret = true;
        for (SimpleHash f : func){
            ret = ret && bits.get(f.hash(value));
        }
        return ret;
    }
    
    public static class SimpleHash implements Serializable{
    	private int cap;
    	private int seed;

    	public SimpleHash(int cap, int seed){
    		this.cap = cap;
    		this.seed = seed;
    	}

    	public int hash(String value){
    		int result = 0;
    		int len = value.length();
    		for (int i = 0; i < len; i++){
    			// Polynomial hash with the seed as base, for example "ab" with seed 5 gives
    			// 5*97+98 = 583. Overflow may make the result negative.
    			result = seed * result + value.charAt(i);
    		}
    		// The mask keeps the low 25 bits, so even a negative result becomes an index in
    		// 0..cap-1.
    		return (cap - 1) & result;
    	}    	
    	
    }
}
