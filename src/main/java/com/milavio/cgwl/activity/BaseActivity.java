/*
 * Gives every screen a shared base. Each instance is kept in a static list while it is alive, so
 * quit() can finish all of them. Two helpers write or remove string entries in the private "CGWL"
 * preferences file. initProvinceDatas parses a bundled XML resource into province, city and
 * district arrays plus a district-to-zipcode map. Subclasses must call initProvinceDatas before
 * reading the m* area fields, and it also sets the current selection to the first entry at each
 * level.
 */
package com.milavio.cgwl.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.milavio.cgwl.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Base of every screen: the shared "CGWL" preferences, quitting the app, and the province, city and
 * district data of the area wheel.
 */
public class BaseActivity extends FragmentActivity {

    /**
     * Static, so the list spans every screen in the process. onCreate adds each instance and
     * onDestroy removes it, so the list holds only screens that have not yet been destroyed.
     */
    private static final List<BaseActivity> activities = new ArrayList<BaseActivity>();

    /**
     * Lets anonymous listeners in subclasses reach the enclosing screen without a qualified this.
     */
    protected BaseActivity activity = this;
    /**
     * Shared scratch field: subclasses overwrite it with whichever intent they built last.
     */
    protected Intent intent;

    protected String[] mProvinceDatas;
    /**
     * Maps each province name to its city names in file order; filled at the end of
     * initProvinceDatas.
     */
    protected Map<String, String[]> mCitisDatasMap = new HashMap<String, String[]>();
    /**
     * Keyed by city name alone, so a city name that repeats across provinces keeps the districts
     * of the last one parsed.
     */
    protected Map<String, String[]> mDistrictDatasMap = new HashMap<String, String[]>();
    /**
     * Keyed by district name, so a repeated district name keeps the zipcode of the last one
     * parsed.
     */
    protected Map<String, String> mZipcodeDatasMap = new HashMap<String, String>();
    protected String mCurrentProviceName;
    protected String mCurrentCityName;
    protected String mCurrentDistrictName = "";
    protected String mCurrentZipCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activities.add(this);
    }

    @Override
    protected void onDestroy() {
        activities.remove(this);
        super.onDestroy();
    }

    public void savaInitParams(String key, String value) {
        // commit writes synchronously and returns only once the value is stored, so a read right
        // after the call sees it.
        SharedPreferences.Editor edit = getSharedPreferences("CGWL", MODE_PRIVATE).edit();
        edit.putString(key, value);
        edit.commit();
    }

    public void removeInitParams(String key) {
        SharedPreferences.Editor edit = getSharedPreferences("CGWL", MODE_PRIVATE).edit();
        edit.remove(key);
        edit.commit();
    }

    /**
     * Ends the app by finishing every screen that is still open.
     */
    public void quit() {
        // Loops over a copy, so removals that onDestroy makes from the static list cannot disturb
        // the iteration.
        for (BaseActivity a : new ArrayList<BaseActivity>(activities)) {
            a.finish();
        }
    }

    /**
     * Reads res/xml/province_data.xml and selects the first province, city and district.
     */
    protected void initProvinceDatas() {
        // A LinkedHashMap keeps provinces in document order, so mProvinceDatas[0] below is the
        // first province in the file.
        Map<String, List<String>> cities = new LinkedHashMap<String, List<String>>();
        List<String> districts = null;
        String province = null;
        try {
            XmlResourceParser parser = getResources().getXml(R.xml.province_data);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getAttributeValue(null, "name");
                    if (parser.getName().equals("province")) {
                        province = name;
                        // Each province starts an empty city list that later city tags append to,
                        // so every city must appear after its province in the file.
                        cities.put(province, new ArrayList<String>());
                    } else if (parser.getName().equals("city")) {
                        cities.get(province).add(name);
                        // Starts a fresh district list for each city; districts are collected into
                        // it until that city's end tag.
                        districts = new ArrayList<String>();
                    } else if (parser.getName().equals("district")) {
                        districts.add(name);
                        mZipcodeDatasMap.put(name, parser.getAttributeValue(null, "zipcode"));
                    }
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals("city")) {
                    // At a city end tag, the city just closed is the last name in its province's
                    // list. For example, with cities A then B under one province, the </city> of B
                    // gives [A, B] and stores the districts under "B".
                    String[] cityNames = cities.get(province).toArray(new String[0]);
                    mDistrictDatasMap.put(cityNames[cityNames.length - 1], districts.toArray(new String[0]));
                }
            }
            parser.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mProvinceDatas = cities.keySet().toArray(new String[0]);
        for (Map.Entry<String, List<String>> entry : cities.entrySet()) {
            mCitisDatasMap.put(entry.getKey(), entry.getValue().toArray(new String[0]));
        }
        // Needs at least one province with at least one city and one district; these lines sit
        // outside the try, so an empty level makes the indexing throw.
        mCurrentProviceName = mProvinceDatas[0];
        mCurrentCityName = mCitisDatasMap.get(mCurrentProviceName)[0];
        mCurrentDistrictName = mDistrictDatasMap.get(mCurrentCityName)[0];
        mCurrentZipCode = mZipcodeDatasMap.get(mCurrentDistrictName);
    }
}
