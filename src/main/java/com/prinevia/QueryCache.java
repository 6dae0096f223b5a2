/*
 * Caches search results. A static LruList of ten entries maps each search term to the package
 * names it found, while the AppRisk for each package is stored through RiskLookupCache. Call of to
 * look up a term, then getRisk to rebuild the list from the per-package cache, or save to store a
 * new result. The term cache is shared by all instances.
 */
package com.prinevia;

import com.prinevia.zdetection.api.v1.apprisk.AppRisk;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.List;

public class QueryCache {
    /**
     * Shared by all instances and holds at most ten search terms.
     */
    private final static LruList cache = new LruList(10);
    private final String searchTerm;

    /**
     * Found at construction or created by save; null means there is no cached result for the term.
     */
    private SearchNode searchNode;

    /**
     * Copies the package names, so later changes to the caller's list do not reach the node.
     */
    class SearchNode extends LruNode {
        private String name;
        private List<String> packageNames = new ArrayList<>();

        SearchNode(String searchTerm, List<String> packageNames) {
            this.name = searchTerm;
            this.packageNames.addAll(packageNames);
        }

        @Override
        public String getKey() {
            return name;
        }
    }

    private QueryCache(String searchTerm) {
        log("QueryCache: " + searchTerm);
        this.searchTerm = searchTerm;

        // The lookup uses get, so creating a QueryCache for a cached term already makes that term
        // the most recently used.
        searchNode = (SearchNode)cache.get(searchTerm);
        if(searchNode != null) {
            log("\tFound in searched cache: " + searchNode.packageNames.size());
        }
    }

    public static QueryCache of(String searchTerm) {
        return new QueryCache(searchTerm);
    }

    private static void log(String msg) {
        ZLog.i("QueryCache: " + msg);
    }

    /**
     * Each risk is written to RiskLookupCache before the node is stored, so that getRisk can later
     * find every listed package.
     */
    public void save(List<AppRisk> risks) {
        log("save: " + risks.size());

        List<String> packageNames = new ArrayList<>();
        for (AppRisk risk : risks) {
            packageNames.add(risk.getPackageName());
            RiskLookupCache.of(ZDetectionInternal.getAppContext(), risk.getPackageName()).save(risk);
        }

        if(searchNode == null) {
            log("\tCreating new SearchNode: " + risks.size());
            searchNode = new SearchNode(searchTerm, packageNames);
            cache.put(searchNode);
        } else {
            log("\tUpdating the SearchNode");
            // update returns false when the node was evicted after construction; in that case it
            // is put back.
            if(cache.update(searchNode) == false) {
                log("\tAdded to searched LRU.");
                cache.put(searchNode);
            } else {
                log("\tUpdated searched LRU.");
            }
        }
    }

    public List<AppRisk> getRisk() {
        log("getRisk: " + searchTerm);

        // Do we already have a cached results?
        if(searchNode == null || searchNode.packageNames == null) {
            return null;
        }

        List<AppRisk> risks = new ArrayList<>();
        for(String packageName : searchNode.packageNames) {
            // All apps results must be in the LookupCache.
            RiskLookupCache entry = RiskLookupCache.of(ZDetectionInternal.getAppContext(), packageName);
            if(entry.getRisk() != null) {
                risks.add(entry.getRisk());
            } else {
                // An app is missing from the LookupCache, so the cached result is incomplete.
                return null;
            }
        }
        return risks;
    }
}
