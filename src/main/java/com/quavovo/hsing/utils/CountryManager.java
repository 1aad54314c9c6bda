/*
 * Keeps the app's country list. It fetches the list from one of two endpoints chosen by
 * ApiConfig.appName, caches the returned JSON array in the data-directory file country_list_new,
 * and indexes countries by code in memory. Listeners stay registered until removed, while
 * pendingListeners are notified once and then cleared after each fetch result, failure or cache
 * load. getCountryName, getCountryCodes and loadCountriesFromCache read the cached file, so they
 * return data only after some successful fetch has written it. One instance is shared through
 * getInstance.
 */
package com.quavovo.hsing.utils;

import com.quavovo.hsing.model.Country;
import com.quavovo.hsing.utils.http.ApiClient;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryManager implements ApiClient.Callback
{
	/**
	 * volatile lets the double-checked lock in getInstance publish a fully built instance to other
	 * threads.
	 */
	private static volatile CountryManager instance;
	private ArrayList<CountryListener> listeners = new ArrayList<CountryListener>();
	/**
	 * Listeners added here get one callback, from whichever fetch result, failure or cache load
	 * comes next, and are then dropped.
	 */
	private ArrayList<CountryListener> pendingListeners = new ArrayList<CountryListener>();
	/**
	 * Keyed by Country.code; a successful fetch or cache load clears it and refills it.
	 */
	private Map<Integer, Country> countriesByCode = new HashMap<Integer, Country>();
	private Map<Integer, String> mobileCodeNames;
	private CountryManager()
	{
	}
	
	public static CountryManager getInstance()
	{
		if (instance == null)
		{
			synchronized (CountryManager.class)
			{
				if (instance == null)
				{
					instance = new CountryManager();
				}
			}
		}
		return instance;
	}
	
	public void addListener(CountryListener listener)
	{
		if (listeners.contains(listener) == false)
		{
			listeners.add(listener);
		}
	}
	
	public void addPendingListener(CountryListener listener)
	{
		if (pendingListeners.contains(listener) == false)
		{
			pendingListeners.add(listener);
		}
	}
	
	public void removeListener(CountryListener listener)
	{
		listeners.remove(listener);
	}
	
	public void requestCountryList(int requestCode)
	{
		// The "gosing" app uses the shared index endpoint with an action parameter; other builds
		// call a separate country endpoint with no parameters. onResult treats requestCode 1 as a
		// country-list response and passes requestData, the caller's code, back to listeners.
		if(ApiConfig.appName.equals("gosing")){
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("action", "countryZone.getZonelist");
			params.put("iv", 1);
			ApiClient.request(ApiConfig.indexUrl, "countryZone.getZonelist", ApiClient.HttpMethod.GET, params, this, 1, requestCode);
		}else{
			ApiClient.request(ApiConfig.countryUrl, "get_country_code", ApiClient.HttpMethod.GET, null, this, 1, requestCode);
		}
	}

	@Override
	public void onResult(int responseCode, String result, int requestCode, Object requestData)
	{
		// Any HTTP status other than 200 is reported as a failed fetch with an empty list.
		if (responseCode != HttpURLConnection.HTTP_OK)
		{
			notifyFetchFailed(requestCode, requestData);
			return;
		}
		try
		{
			JSONObject json = new JSONObject(result);
			boolean success = false;
			// Success means no error code in the response for "gosing", and a rescode field equal
			// to 200 otherwise.
			if(ApiConfig.appName.equals("gosing")){
				success = ResponseParser.hasNoCode(json);
			}else{
				if (json.has("rescode") && json.getInt("rescode") == 200)
				{
					success = true;
				}
			}
			if (requestCode == 1)
			{
				ArrayList<Country> countries = new ArrayList<Country>();
				if (success)
				{
					JSONArray countryList = null;
                    if(ApiConfig.appName.equals("gosing")){
                        countryList = ResponseParser.getResponseArray(json);
                    }else{
                        countryList = json.getJSONArray("countryList");
                    }
                    result = countryList.toString();
                    // An empty array still reports success but leaves the cache file and the code
                    // map untouched, so listeners receive success with an empty list.
                    if(countryList != null && countryList.length() > 0)
                    {
                    	FileUtils.writeFile(new File(FileUtils.getDataDir(),"country_list_new"), result, false);
                        countriesByCode.clear();
                        for(int i = 0, len = countryList.length(); i < len; i++)
                        {
                            Country country = Country.parseCountryFromJson(countryList.getJSONObject(i));
                            countries.add(country);
                            countriesByCode.put(country.code, country);
                        }
                    }
				}
				for (CountryListener listener : listeners)
				{
					listener.onCountriesFetched(success, countries, (Integer)requestData);
				}
				for (CountryListener listener : pendingListeners)
				{
					listener.onCountriesFetched(success, countries, (Integer)requestData);
				}
				// Pending listeners are one-shot and are dropped after this notification.
				pendingListeners.clear();
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			notifyFetchFailed(requestCode, requestData);
		}
	}

	private void notifyFetchFailed(int requestCode, Object requestData)
	{
		// Only country-list requests have listeners to notify; other request codes are ignored.
		if (requestCode != 1)
		{
			return;
		}
		ArrayList<Country> countries = new ArrayList<Country>();
		for (CountryListener listener : listeners)
		{
			listener.onCountriesFetched(false, countries, (Integer)requestData);
		}
		for (CountryListener listener : pendingListeners)
		{
			listener.onCountriesFetched(false, countries, (Integer)requestData);
		}
		pendingListeners.clear();
	}

    public String getCountryName(int mobileCode){
        // The map is rebuilt whenever it is null or empty, so while the file is missing or empty
        // every call checks the disk again. Once filled, it is not rebuilt when onResult writes a
        // newer file. Returns null for an unknown mobile code.
        if(mobileCodeNames == null || mobileCodeNames.isEmpty()){
            File file = new File(FileUtils.getDataDir(), "country_list_new");
            mobileCodeNames = new HashMap<Integer,String>();
            if (file.exists())
            {
                try
                {
                    String result = FileUtils.readFile(file, false);
                    JSONArray countryList = new JSONArray(result);

                    if(countryList != null && countryList.length() > 0)
                    {
                        for(int i = 0, len = countryList.length(); i < len; i++)
                        {
                            Country country = Country.parseCountryFromJson(countryList.getJSONObject(i));
                            mobileCodeNames.put(country.mobileCode,country.name);
                        }
                    }
                }catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return mobileCodeNames.get(mobileCode);
    }
	
	public boolean loadCountriesFromCache(int requestCode)
	{
		File file = new File(FileUtils.getDataDir(), "country_list_new");
		boolean success = false;
		ArrayList<Country> countries = new ArrayList<Country>();
		// With no file or an empty array, listeners get onCountriesLoaded with false and an empty
		// list, and the method returns false.
		if (file.exists())
		{
			try
			{
				String result = FileUtils.readFile(file, false);
				JSONArray countryList = new JSONArray(result);

                if(countryList != null && countryList.length() > 0)
                {
                	// The map is cleared only when the cache holds countries, so an empty cache
                	// keeps whatever was loaded before.
                	countriesByCode.clear();
					success = true;
                    for(int i = 0, len = countryList.length(); i < len; i++)
                    {
                        Country country = Country.parseCountryFromJson(countryList.getJSONObject(i));
                        countries.add(country);
                        countriesByCode.put(country.code, country);
                    }
                }
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		for (CountryListener listener : listeners)
		{
			listener.onCountriesLoaded(success, countries, requestCode);
		}
		for (CountryListener listener : pendingListeners)
		{
			listener.onCountriesLoaded(success, countries, requestCode);
		}
		pendingListeners.clear();
		return success;
	}
	
	public boolean hasCountries()
	{
		return countriesByCode != null && countriesByCode.isEmpty() == false;
	}
	
	public ArrayList<String> getCountryCodes()
	{
		// Parses the cache file on every call; entries without fs_code are skipped, and a missing
		// or malformed file gives an empty list.
		File file = new File(FileUtils.getDataDir(), "country_list_new");
		ArrayList<String> fireSkyCodes = new ArrayList<String>();
		if (file.exists())
		{
			try
			{
				String result = FileUtils.readFile(file, false);
				JSONArray countryList = new JSONArray(result);

                if(countryList != null && countryList.length() > 0)
                {
                    for(int i = 0, len = countryList.length(); i < len; i++)
                    {
                        Country country = Country.parseCountryFromJson(countryList.getJSONObject(i));
                        if(country.fs_code != null){
                        	fireSkyCodes.add(country.fs_code);
                        }
                    }
                }
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return fireSkyCodes;
	}
	
	public Country getCountry(int code)
	{
		// Null until a fetch or cache load fills the map, or when no country has this code.
		return countriesByCode.get(code);
	}
	
	
	public interface CountryListener
	{
		/**
		 * Called from loadCountriesFromCache; onCountriesFetched is called when a network request
		 * finishes or fails.
		 */
		public void onCountriesLoaded(boolean status, ArrayList<Country> countryList, int requestCode);
		public void onCountriesFetched(boolean status, ArrayList<Country> countryList, int requestCode);
	}
}
