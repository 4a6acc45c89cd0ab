/*
 * Keeps the A/B experiments in a map keyed by experiment id and copies every change into the
 * shared key-value store as one JSON text. loadExperimentsFromCache replaces the whole map and
 * mergeExperimentAndLoadCache overlays it; both then rewrite the stored text through save. Reads
 * walk the live map without taking the lock. The store manager must be initialised before either
 * writer runs, because save reaches it through IStoreManagerFactory.getStoreManager.
 */
package com.zenratra.sdk.cconfig.abtest.core;

import android.text.TextUtils;

import com.zenratra.sdk.cconfig.abtest.entity.Experiment;
import com.zenratra.sdk.cconfig.abtest.store.IStoreManagerFactory;
import com.zenratra.sdk.cconfig.abtest.utils.ABLog;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实验缓存：按 experiment_id 保存在内存和本地存储中，格式为 {"experiments": [...]}
 */
public class YFABTestCacheManager {
    public static final String KEY_EXPERIMENTS = "key_with_experiments";
    private static YFABTestCacheManager sInstance;
    /**
     * The field is volatile because loadExperimentsFromCache swaps in a whole new map, and readers
     * that do not lock must see that new map.
     */
    private volatile ConcurrentHashMap<String, Experiment> mExperiments = new ConcurrentHashMap<>();

    public static synchronized YFABTestCacheManager getInstance() {
        if (sInstance == null) {
            sInstance = new YFABTestCacheManager();
        }
        return sInstance;
    }

    /**
     * Replaces the cached experiments with those of json.
     */
    public synchronized void loadExperimentsFromCache(String json) {
        // An empty or unreadable text gives an empty map, so this call also clears the cache and
        // the stored copy.
        mExperiments = parse(json);
        save();
    }

    /**
     * Puts the experiments of json over the cached ones with the same id, and returns them all.
     */
    public synchronized ConcurrentHashMap<String, Experiment> mergeExperimentAndLoadCache(String json) {
        // Only ids in the new text are replaced. For example, a cache holding e1 that merges e2
        // ends with both, and merging a changed e1 replaces the old e1.
        mExperiments.putAll(parse(json));
        save();
        return mExperiments;
    }

    @SuppressWarnings("unchecked")
    public <T> T getExperimentValue(String name, T defaultValue) {
        // The first experiment that holds the name is returned. Iteration order over the map is
        // not defined, so when two experiments share a variable name, which value comes back is
        // not fixed.
        for (Experiment experiment : mExperiments.values()) {
            if (experiment.variables.has(name)) {
                // The value comes back as JSON stored it, for example an Integer for 20. A type
                // the caller did not expect fails only where the caller assigns the result.
                return (T) experiment.variables.opt(name);
            }
        }
        return defaultValue;
    }

    public String getExperimentValue(String path) {
        Object value = getExperimentValue(path, null);
        // A stored number is turned into text, so a variable of 20 gives "20"; a missing name
        // gives null.
        return value != null ? String.valueOf(value) : null;
    }

    private static ConcurrentHashMap<String, Experiment> parse(String json) {
        ConcurrentHashMap<String, Experiment> experiments = new ConcurrentHashMap<>();
        if (TextUtils.isEmpty(json)) {
            return experiments;
        }
        try {
            JSONArray array = new JSONObject(json).optJSONArray("experiments");
            // When the "experiments" array is missing, the map stays empty. A JSON error partway
            // through keeps the experiments already parsed.
            for (int i = 0; array != null && i < array.length(); i++) {
                Experiment experiment = new Experiment(array.getJSONObject(i));
                // If the same id appears twice in one text, the later entry wins.
                experiments.put(experiment.experimentId, experiment);
            }
        } catch (JSONException e) {
            ABLog.e("YFABTestCacheManager parse is error " + e.getMessage());
        }
        return experiments;
    }

    private void save() {
        JSONArray array = new JSONArray();
        for (Experiment experiment : mExperiments.values()) {
            array.put(experiment.json);
        }
        // The stored text has the same shape that parse reads, so loading it after a restart
        // rebuilds the same set of experiments.
        IStoreManagerFactory.getStoreManager().putString(KEY_EXPERIMENTS, "{\"experiments\":" + array + "}");
    }
}
