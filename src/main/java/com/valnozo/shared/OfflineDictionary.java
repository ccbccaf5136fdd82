package com.valnozo.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Per-member offline cache of three lists ("trips", "airports", "agencies"), each holding string
 * maps. Every entry carries a "savedDate" in epoch milliseconds, which drives both ordering and
 * expiry.
 */
public class OfflineDictionary implements Serializable
{

	private long memberId = 0;
	/**
	 * Keyed by list name. The accessors below recreate a missing list, so a key that is absent or
	 * null reads as an empty list.
	 */
	private HashMap dictionary;
	
	public OfflineDictionary(long memberId)
	{
		this.memberId = memberId;
		
		ArrayList trips = new ArrayList();
		ArrayList airports = new ArrayList();
		ArrayList agencies = new ArrayList();
		dictionary = new HashMap();
		
		dictionary.put("trips", trips);
		dictionary.put("airports", airports);
		dictionary.put("agencies", agencies);
	}
	
	public long getMemberId()
	{
		return this.memberId;
	}
	
	public void setMemberId(long memberId)
	{
		this.memberId = memberId;
	}
	
	/**
	 * Returns the stored list itself, not a copy, re-sorted in place by savedDate ascending on
	 * every call. Changes the caller makes to it persist in the dictionary.
	 */
	public ArrayList<HashMap<String, String>> trips()
	{
		// Make sure the list exists in the dictionary
		if( dictionary.get("trips") == null )
		{
			dictionary.put("trips", new ArrayList());
		}
		
		// return the arraylist
		ArrayList tripsArray = (ArrayList)dictionary.get("trips");

		// Sort
		if( tripsArray != null ) Collections.sort(tripsArray, new MapComparator());
		
		return tripsArray;
	}

	public ArrayList<HashMap<String, String>> airports()
	{
		// Make sure the list exists in the dictionary
		if( dictionary.get("airports") == null )
		{
			dictionary.put("airports", new ArrayList());
		}
		
		// return the arraylist
		ArrayList airportsArray = (ArrayList)dictionary.get("airports");

		// Sort
		if( airportsArray != null ) Collections.sort(airportsArray, new MapComparator());
		
		return airportsArray;
	}
	
	public ArrayList<HashMap<String, String>> agencies()
	{
		// Make sure the list exists in the dictionary
		if( dictionary.get("agencies") == null )
		{
			dictionary.put("agencies", new ArrayList());
		}
		
		// return the arraylist
		ArrayList agenciesArray = (ArrayList)dictionary.get("agencies");

		// Sort
		if( agenciesArray != null ) Collections.sort(agenciesArray, new MapComparator());
		
		return agenciesArray;
	}
	
	public HashMap<String, String> getEmptyTripDictionary()
	{
		HashMap<String, String> newMap = new HashMap<String, String>();
		newMap.put("id", "");
		newMap.put("fileName", "");
		newMap.put("name", "");
		newMap.put("displayDate", "");
		newMap.put("comment", "");
		newMap.put("image", "");
		// Stamped when the empty map is built, so cleanDictionaries ages the entry from this
		// moment unless the caller overwrites savedDate.
		newMap.put("savedDate", "" + System.currentTimeMillis());
		return newMap;
	}

	public HashMap<String, String> getEmptyAirportDictionary()
	{
		HashMap<String, String> newMap = new HashMap<String, String>();
		newMap.put("tId", "");
		newMap.put("fileName", "");
		newMap.put("name", "");
		newMap.put("direction", "");
		newMap.put("image", "airport_guide_tile");
		newMap.put("savedDate", "" + System.currentTimeMillis());
		return newMap;
	}

	public HashMap<String, String> getEmptyAgencyDictionary()
	{
		HashMap<String, String> newMap = new HashMap<String, String>();
		newMap.put("code", "");
		newMap.put("fileName", "");
		newMap.put("name", "");
		newMap.put("image", "");
		newMap.put("savedDate", "" + System.currentTimeMillis());
		return newMap;
	}

	/**
	 * Returns the first trip whose "id" equals tripId, scanning oldest savedDate first. Returns
	 * null when none matches or the list is empty.
	 */
	public HashMap<String, String> getTripMap(String tripId)
	{
		ArrayList<HashMap<String, String>> mapList = trips();
		
		// Iterate over list and return one with matching id
		if(mapList != null && mapList.isEmpty() == false)
		{
			for(HashMap<String, String> map: mapList)
			{
				if( map.get("id") != null && map.get("id").equals(tripId) )
				{
					return map;
				}
			}
		}
		return null;
	}
	
	/**
	 * Only the last entry matching tripId is removed; any earlier duplicates stay. mapValue must
	 * be non-null, and its "id" is set to tripId, so the caller's own map is changed and then
	 * stored.
	 */
	public void setTripMap(String tripId, HashMap<String, String> mapValue)
	{
		ArrayList<HashMap<String, String>> mapList = trips();
		
		// Iterate over list and remove existing map
		int indexToRemove = -1;
		if(mapList != null && mapList.isEmpty() == false)
		{
			for( int i = 0; i < mapList.size(); i++)
			{
				HashMap<String, String> map = mapList.get(i);
				if( map != null && map.get("id") != null && map.get("id").equals(tripId) )
				{
					indexToRemove = i;
				}
			}
		}
		
		// Remove if found
		if( indexToRemove > -1 )
		{
			mapList.remove(indexToRemove);
		}
		
		// Add new
		if( mapValue.get("id") == null || !mapValue.get("id").equals(tripId) )
		{
			mapValue.put("id", tripId);
		}
		// Appended at the end; the next trips() call re-sorts it into savedDate order.
		mapList.add(mapValue);
		
		// Set back into dictionary
		dictionary.put("trips", mapList);
	}

	public HashMap<String, String> getAgencyMap(String code)
	{
		ArrayList<HashMap<String, String>> mapList = agencies();
		
		// Iterate over list and return one with matching code
		if(mapList != null && mapList.isEmpty() == false)
		{
			for(HashMap<String, String> map: mapList)
			{
				if( map.get("code") != null && map.get("code").equals(code) )
				{
					return map;
				}
			}
		}
		return null;
	}
	
	/**
	 * Same replace rule as setTripMap, keyed on "code" instead of "id".
	 */
	public void setAgencyMap(String code, HashMap<String, String> mapValue)
	{
		ArrayList<HashMap<String, String>> mapList = agencies();
		
		// Iterate over list and remove existing map
		int indexToRemove = -1;
		if(mapList != null && mapList.isEmpty() == false)
		{
			for( int i = 0; i < mapList.size(); i++)
			{
				HashMap<String, String> map = mapList.get(i);
				if( map != null && map.get("code") != null && map.get("code").equals(code) )
				{
					indexToRemove = i;
				}
			}
		}
		
		// Remove if found
		if( indexToRemove > -1 )
		{
			mapList.remove(indexToRemove);
		}
		
		// Add new
		if( mapValue.get("code") == null || !mapValue.get("code").equals(code) )
		{
			mapValue.put("code", code);
		}
		mapList.add(mapValue);
		
		// Set back into dictionary
		dictionary.put("agencies", mapList);
	}
	
	/**
	 * Searches the airports list and needs both "tId" and "direction" to match; an entry matching
	 * only one of them is skipped.
	 */
	public HashMap<String, String> getAgencyMap(String tripId, String direction)
	{
		ArrayList<HashMap<String, String>> mapList = airports();
		
		// Iterate over list and return one with matching id
		if(mapList != null && mapList.isEmpty() == false)
		{
			for(HashMap<String, String> map: mapList)
			{
				if( map.get("tId") != null && map.get("tId").equals(tripId) )
				{
					if( map.get("direction") != null && map.get("direction").equals(direction) )
					{
											
					}
					else
					{
						continue;
					}
				}
				else
				{
					continue;
				}
				
				
				// If we reach here we got to the end, return the found map
				return map;
			}
		}
		return null;
	}
	
	/**
	 * Removes the last airport entry matching both tripId and direction, then writes both keys
	 * into mapValue before adding it.
	 */
	public void setAirportMap(String tripId, String direction, HashMap<String, String> mapValue)
	{
		ArrayList<HashMap<String, String>> mapList = airports();
		
		// Iterate over list and remove existing map
		int indexToRemove = -1;
		if(mapList != null && mapList.isEmpty() == false)
		{
			for( int i = 0; i < mapList.size(); i++ )
			{
				HashMap<String, String> map = mapList.get(i);
				if( map != null && map.get("tId") != null && map.get("tId").equals(tripId) )
				{
					if( map.get("direction") != null && map.get("direction").equals(direction) )
					{
											
					}
					else
					{
						continue;
					}
				}
				else
				{
					continue;
				}
				
				
				// If we reach here we got to the end, set index to remove
				indexToRemove = i;
			}
		}
		
		// Remove if found
		if( indexToRemove > -1 )
		{
			mapList.remove(indexToRemove);
		}
		
		// Add new
		if( mapValue.get("direction") == null 
				|| !mapValue.get("direction").equals(direction) )
		{
			mapValue.put("direction", direction);
		}
		if( mapValue.get("tId") == null || !mapValue.get("tId").equals(tripId) )
		{
			mapValue.put("tId", tripId);
		}
		mapList.add(mapValue);
		
		// Set back into dictionary
		dictionary.put("airports", mapList);
	}	
	
	/**
	 * Drops entries from all three lists whose savedDate is more than 1061832704 ms old
	 * (1061832704 / 86400000 is about 12.29 days). A missing or non-numeric savedDate throws
	 * NumberFormatException, so that entry is kept. A savedDate in the future gives a negative age
	 * and is also kept.
	 */
	public void cleanDictionaries()
	{
		// Clean Trips
		ArrayList<HashMap<String, String>> mapList = trips();

		// Iterate over list and check date and remove if older than the limit
		if(mapList != null && mapList.isEmpty() == false)
		{
			Iterator<HashMap<String, String>> iterator = mapList.iterator();
			while(iterator.hasNext())
			{
				HashMap<String, String> map = iterator.next();
				try
				{
					long longDate = Long.valueOf(map.get("savedDate"));
					
					// Roughly 12 days in milliseconds
					if(System.currentTimeMillis() - longDate > 1061832704)
					{
						// Removal must go through the iterator; removing through the list during
						// iteration would throw ConcurrentModificationException.
						iterator.remove();
					}
				}
				catch(NumberFormatException nfe)
				{
					
				}
			}
		}

		// Attempt to re-add
		dictionary.put("trips", mapList);
		
		// Clean Airports
		mapList = airports();

		// Iterate over list and check date and remove if older than the limit
		if(mapList != null && mapList.isEmpty() == false)
		{
			Iterator<HashMap<String, String>> iterator = mapList.iterator();
			while(iterator.hasNext())
			{
				HashMap<String, String> map = iterator.next();
				try
				{
					long longDate = Long.valueOf(map.get("savedDate"));
					
					// Roughly 12 days in milliseconds
					if(System.currentTimeMillis() - longDate > 1061832704)
					{
						iterator.remove();
					}
				}
				catch(NumberFormatException nfe)
				{
					
				}
			}
		}

		// Attempt to re-add
		dictionary.put("airports", mapList);
		
		// Clean Agencies
		mapList = agencies();

		// Iterate over list and check date and remove if older than the limit
		if(mapList != null && mapList.isEmpty() == false)
		{
			Iterator<HashMap<String, String>> iterator = mapList.iterator();
			while(iterator.hasNext())
			{
				HashMap<String, String> map = iterator.next();
				try
				{
					long longDate = Long.valueOf(map.get("savedDate"));
					
					// Roughly 12 days in milliseconds
					if(System.currentTimeMillis() - longDate > 1061832704)
					{
						iterator.remove();
					}
				}
				catch(NumberFormatException nfe)
				{
					
				}
			}
		}

		// Attempt to re-add
		dictionary.put("agencies", mapList);
	}
	
	
	// Utility
	public String toString()
	{
		// Goes through the accessors, so printing also sorts each list in place and creates any
		// missing list.
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("OFFLINE DICTIONARY\n");

		int i;
		
		ArrayList<HashMap<String, String>> trips = trips();
		if( trips != null )
		{
			stringBuilder.append("trips\n");
			for(i = 0; i < trips.size(); i++)
			{
				stringBuilder.append(trips.get(i).toString());
				stringBuilder.append("\n");
			}
		}
		
		ArrayList<HashMap<String, String>> airports = airports();
		if( airports != null )
		{
			stringBuilder.append("airports\n");
			for(i = 0; i < airports.size(); i++)
			{
				stringBuilder.append(airports.get(i).toString());
				stringBuilder.append("\n");
			}
		}
		
		ArrayList<HashMap<String, String>> agencies = agencies();
		if( agencies != null )
		{
			stringBuilder.append("agencies\n");
			for(i = 0; i < agencies.size(); i++)
			{	
				stringBuilder.append(agencies.get(i).toString());
				stringBuilder.append("\n");
			}
		}
		
		return stringBuilder.toString();
	}
	
	/**
	 * Orders by savedDate ascending, oldest first. If either value is missing or non-numeric, the
	 * pair compares as equal.
	 */
	private class MapComparator implements Comparator<HashMap<String, String>>
	{
		public int compare(HashMap<String, String> obj1, HashMap<String, String> obj2)
		{
			try
			{
				return Long.valueOf(obj1.get("savedDate")).compareTo(Long.valueOf(obj2.get("savedDate")));
			}
			catch(Exception exc)
			{
				return 0;
			}
		}
	}
}
