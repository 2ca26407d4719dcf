/*
 * Keeps one score record per game id in a map, filled for a contiguous id range by init and reset,
 * and hands out records sorted by total score. init must be called first, because reset and every
 * lookup use the map it creates. putRate replaces entries, and getRate falls back to a default for
 * unknown ids. Sorting goes through createRateComparator, which subclasses may override.
 */
package ru.belnotra.cardsdk.game;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Сервис управления методами связанных с рейтингами. Каждый рейтинг
 * ассоциируется с игровым ID. На клиентской стороне можне работать с рейтингами 2-ух последних игресов
 * на серверной стороне с рейтингов всех игроков находящихся на столе.
 * 
 * На клиентской стороне 
 * firstSmartId = 0
 * size = 2
 * 
 * На серверной стороне 
 * firstSmartId = 0
 * size = playerSize
 */
public class RateService implements Serializable {

	private static final long serialVersionUID = -2684322203498254256L;

	private int size;
	private int firstSmartId = 0;
	
	/**
	 * Created only on the first init call and null until then.
	 */
	private HashMap<Integer, Rate> rateMap;
	
	/**
	 * Класс для хранения рейтингов
	 *
	 */
	static public class Rate implements Serializable {

		private static final long serialVersionUID = 5808776749589345096L;
		
		public int id;
		public int totalScore = 0;
		public int score = 0;
		
		public Rate(int id) {
			this.id = id;
		}
		
		public Rate(int id, int totalScore, int score) {
			this.id = id;
			this.totalScore = totalScore;
			this.score = score;
		}
		
	}
	
	/**
	 * Компаратор рейтингов (сравнивает по общему количеству очков)
	 *
	 */
	static public class RateComparator implements Comparator<Rate>, Serializable {

		private static final long serialVersionUID = 3046863444086141004L;

		@Override
		public int compare(Rate lhs, Rate rhs) {
			int result = 0;
			
			// Equal ids compare as 0, so a TreeSet keeps only one record per id; otherwise the
			// higher totalScore sorts first, e.g. 120 comes before 80.
			if (lhs.id == rhs.id) {
				result = 0;
			} else {
				if (lhs.totalScore < rhs.totalScore) {
					result = 1;
				} else {
					result = -1;
				}
			}
			
			return result;
		}
		
	}
	
	public void init(int firstSmartId, int size) {
		this.size = size;
		this.firstSmartId = firstSmartId;
		
		// Later calls only change size and firstSmartId; the map keeps its old entries until reset
		// is called.
		if (rateMap == null) {
			rateMap = new HashMap<Integer, Rate>(size);

			reset();
		}
	}
	
	public int getSize() {
		return size;
	}
	
	public int getFirstSmartId() {
		return firstSmartId;
	}
	
	public void reset() {
		rateMap.clear();
		// Fills ids firstSmartId to firstSmartId + size - 1, e.g. firstSmartId 0 and size 2 give
		// records for ids 0 and 1, each with zero scores.
		for (int id = firstSmartId, i = 0; i < size; i++, id++) {
			rateMap.put(id, createRate(id));
		}
	}

	protected Rate createRate(int id) {
		return new Rate(id, 0, 0);
	}
	
	@Deprecated
	public void putRate(int id, int totalScore, int score) {
		Rate rate = new Rate(id, totalScore, score);
		
		rateMap.put(id, rate);
	}
	
	public void putRate(Rate rate) {
		rateMap.put(rate.id, rate);
	}
	
	@Deprecated
	public Rate getRate(int id) {
		Rate result = rateMap.get(id);
		
		if (result == null) {
			result = new Rate(id, 0, 0);
		}
		
		return result;
	}
	
	public Rate getRate(int id, Rate defRate) {
		Rate result = rateMap.get(id);
		
		if (result == null) {
			// The default is returned but is not stored in the map.
			result = defRate;
		}
		
		return result;
	}
	
	public SortedSet<Rate> getRatesAll() {
		TreeSet<Rate> result = new TreeSet<RateService.Rate>(createRateComparator());
		result.addAll(rateMap.values());
		
		return result;
	}
	
	public SortedSet<Rate> getRates(Collection<Integer> ids) {
		TreeSet<Rate> result = new TreeSet<RateService.Rate>(createRateComparator());
		
		for (int id : ids) {
			result.add(rateMap.get(id));
		}
		
		return result;
	}
	
	protected Comparator<Rate> createRateComparator() {
		return new RateComparator();
	}
}
